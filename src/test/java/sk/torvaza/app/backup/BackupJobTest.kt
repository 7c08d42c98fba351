package sk.torvaza.app.backup

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.stubs.LocalDocumentsProvider

/** Job 20: backup into the picked folder, restore, the periodic worker and its schedule. */
@RunWith(AndroidJUnit4::class)
class BackupJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var picked: LocalDocumentsProvider

    @Before fun setUp() {
        TestEnv.reset()
        picked = Robolectric.setupContentProvider(LocalDocumentsProvider::class.java, LocalDocumentsProvider.AUTHORITY)
    }
    @After fun tearDown() = TestEnv.reset()

    private suspend fun pickFolder(frequency: String = "WEEKLY") = ServiceLocator.provide(app).settingsRepository
        .update { it.copy(backupDirUri = LocalDocumentsProvider.treeUri.toString(), backupFrequency = frequency) }

    @Test
    fun backupIntoPickedFolderRestoresIntoEmptiedDatabase(): Unit = runBlocking {
        val loc = ServiceLocator.provide(app)
        pickFolder()
        // Ids that a fresh database would not hand out, so remapping shows.
        val placeId = loc.placeRepository.insert(Place(id = 5, name = "Firma", latitude = 48.1, longitude = 17.1))
        val vId = loc.vehicleRepository.insert(Vehicle(id = 7, name = "Octavia", initialOdometerKm = 1000.0))
        val tId = loc.tripRepository.insert(Trip(id = 9, vehicleId = vId, startTime = 1_700_000_000_000L,
            distanceKm = 5.0, startPlaceId = placeId, endPlaceId = placeId))
        loc.tripRepository.appendPoint(TripPoint(tripId = tId, timestamp = 1, latitude = 48.1, longitude = 17.1))
        loc.tripRepository.appendPoint(TripPoint(tripId = tId, timestamp = 2, latitude = 48.2, longitude = 17.2))
        loc.fuelRepository.insert(FuelEntry(vehicleId = vId, date = 1_700_000_100_000L, liters = 40.0, totalCost = 60.0))

        val size = BackupRepository(app).writeBackup()

        val written = picked.folder.listFiles()!!.single()
        assertTrue(written.name.endsWith(".json"))
        assertEquals(written.length(), size)
        val s = loc.settingsRepository.getOrDefault()
        assertEquals(size, s.lastBackupSizeBytes)
        assertTrue(s.lastBackupAt > 0)

        TestEnv.reset()
        val doc = DocumentsContract.buildDocumentUriUsingTree(LocalDocumentsProvider.treeUri, "root/${written.name}")
        val result = BackupRepository(app).restoreBackup(doc)

        assertEquals(BackupRepository.RestoreResult(vehicles = 1, trips = 1, points = 2, fuelEntries = 1, errors = 0), result)
        val db = ServiceLocator.provide(app)
        val vehicle = db.vehicleRepository.getAll().single()
        val place = db.placeRepository.getAll().single()
        val trip = db.tripRepository.getAll().single()
        assertNotEquals(7L, vehicle.id)
        assertEquals(listOf(vehicle.id, place.id, place.id), listOf(trip.vehicleId, trip.startPlaceId, trip.endPlaceId))
        assertEquals(2, db.tripRepository.pointsFor(trip.id).size)
        assertEquals(vehicle.id, db.fuelRepository.all().single().vehicleId)
    }

    @Test
    fun backupOfNewerFormatIsRefusedAndInsertsNothing(): Unit = runBlocking {
        val file = File(app.cacheDir, "novsia.json")
        file.writeText("""{"formatVersion": 4, "vehicles": [{"id": 1, "name": "Octavia"}]}""")
        val result = BackupRepository(app).restoreBackup(Uri.fromFile(file))
        assertTrue(result.message!!.contains("novšej verzie"))
        assertEquals(0, result.vehicles)
        assertTrue(ServiceLocator.provide(app).vehicleRepository.getAll().isEmpty())
    }

    @Test
    fun workerSkipsWithoutFolderOrWhenManualAndScheduleFollowsFrequency(): Unit = runBlocking {
        fun worker() = TestListenableWorkerBuilder<BackupWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker().doWork()) // no folder picked
        pickFolder(BackupWorker.FREQUENCY_MANUAL)
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        assertTrue(picked.folder.listFiles()!!.isEmpty())

        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("drivelog_backup").get().single()
        BackupWorker.schedule(app, BackupWorker.FREQUENCY_DAILY)
        assertFalse(work().state.isFinished)
        assertEquals(TimeUnit.DAYS.toMillis(1), work().periodicityInfo!!.repeatIntervalMillis)
        BackupWorker.schedule(app, BackupWorker.FREQUENCY_MANUAL)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }
}
