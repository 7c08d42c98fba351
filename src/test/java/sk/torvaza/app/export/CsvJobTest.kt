package sk.torvaza.app.export

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.TripType
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator

/** Job 19: the trips CSV written, shared, and read back in. */
@RunWith(AndroidJUnit4::class)
class CsvJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = TestEnv.reset()
    @After fun tearDown() = TestEnv.reset()

    @Test
    fun csvWrittenByExporterImportsBackAsTheSameTrips(): Unit = runBlocking {
        val loc = ServiceLocator.provide(app)
        val octavia = Vehicle(name = "Octavia", initialOdometerKm = 1000.0)
            .let { it.copy(id = loc.vehicleRepository.insert(it)) }
        val fabia = Vehicle(id = 99, name = "Fabia", initialOdometerKm = 0.0) // not in the database
        val t0 = 1_700_000_040_000L - 1_700_000_040_000L % 60_000
        val trips = listOf(
            Trip(id = 1, vehicleId = octavia.id, startTime = t0, endTime = t0 + 1_200_000, durationSeconds = 1200,
                distanceKm = 12.3, odometerStartKm = 1000.0, odometerEndKm = 1012.3,
                startLabel = "Sklad; brána \"B\"", endLabel = "Klient", purpose = "Dodávka",
                averageSpeedKmh = 36.9, maxSpeedKmh = 80.0, tripType = TripType.BUSINESS,
                isConfirmed = true, note = "prvý\ndruhý riadok"),
            Trip(id = 2, vehicleId = octavia.id, startTime = t0 + 7_200_000, endTime = t0 + 7_800_000,
                durationSeconds = 600, distanceKm = 7.7, odometerStartKm = 1012.3, odometerEndKm = 1020.0,
                tripType = TripType.PRIVATE),
            Trip(id = 3, vehicleId = fabia.id, startTime = t0, distanceKm = 1.0, status = TripStatus.FINISHED),
        )
        val vehicles = mapOf(octavia.id to octavia, fabia.id to fabia)
        val file = File(app.cacheDir, "jazdy.csv")
        file.outputStream().use { CsvExporter.writeTo(it, vehicles, trips) }

        val result = CsvImporter.importFromUri(app, Uri.fromFile(file))

        assertEquals(CsvImporter.Result(imported = 2, skipped = 1), result)
        fun plain(t: Trip) = t.copy(id = 0, createdAt = 0, updatedAt = 0)
        assertEquals(trips.take(2).map(::plain), loc.tripRepository.getAll().sortedBy { it.startTime }.map(::plain))

        // The shared copy opens through the FileProvider.
        val uri = CsvExporter.exportTrips(app, vehicles, trips)
        val text = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(text.startsWith("Datum;Vozidlo;Odkial;Kam;") && text.contains("\"\"B\"\"\";Klient;"))
    }
}
