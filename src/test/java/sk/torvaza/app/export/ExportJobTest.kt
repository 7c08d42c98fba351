package sk.torvaza.app.export

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.ui.export.ExportViewModel

/** Job 18: trips → export → send intent with the JSON report and the .xlsx log. */
@RunWith(AndroidJUnit4::class)
class ExportJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { TestEnv.reset(); Dispatchers.setMain(UnconfinedTestDispatcher()) }
    @After fun tearDown() { Dispatchers.resetMain(); TestEnv.reset() }

    private fun read(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun exportSendsJsonAndXlsxThenMarksItemsExported(): Unit = runBlocking {
        val loc = ServiceLocator.provide(app)
        loc.settingsRepository.update { it.copy(reportEmail = "uctaren@firma.sk") }
        val vId = loc.vehicleRepository.insert(Vehicle(name = "Octavia", initialOdometerKm = 1000.0))
        val t0 = 1_700_000_000_000L
        loc.tripRepository.insert(Trip(vehicleId = vId, startTime = t0, endTime = t0 + 900_000,
            distanceKm = 12.3, startLabel = "Domov", endLatitude = 48.1486, endLongitude = 17.1077,
            purpose = "Stretnutie"))
        loc.fuelRepository.insert(FuelEntry(vehicleId = vId, date = t0 + 3_600_000, liters = 40.0,
            totalCost = 60.0, odometerKm = 1012.3, locationName = "Slovnaft"))

        val vm = ExportViewModel(app)
        assertEquals(2, vm.state.first { !it.loading }.checked.size) // unexported come pre-checked
        var chooser: Intent? = null
        vm.export({ chooser = it }, { error(it) }).join()

        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith("| 1 jázd, 1 tankovaní"))
        val body = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body.contains("Jázd: 1") && body.contains("Tankovaní: 1") && body.contains("Spolu km: 12,3"))
        assertEquals("uctaren@firma.sk", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val (jsonUri, xlsxUri) = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

        val entries = JSONObject(read(jsonUri).toString(Charsets.UTF_8)).getJSONArray("entries")
        assertEquals(listOf("trip", "fuel"), (0 until entries.length()).map { entries.getJSONObject(it).getString("type") })

        val parts = HashMap<String, String>()
        ZipInputStream(read(xlsxUri).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { parts[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        val sheet = parts.getValue("xl/worksheets/sheet1.xml")
        listOf("KNIHA JÁZD", "Účel cesty / zákazka", "Domov", "Stretnutie", "<v>12.3</v>")
            .forEach { assertTrue(it, sheet.contains(it)) }
        // The fuel row's style is a solid fill.
        val style = Regex("""s="(\d+)" t="inlineStr"><is><t xml:space="preserve">TANKOVANIE \(Slovnaft\)""")
            .find(sheet)!!.groupValues[1].toInt()
        val styles = parts.getValue("xl/styles.xml")
        val fillId = Regex("""<xf numFmtId="\d+" fontId="\d+" fillId="(\d+)"""")
            .findAll(styles.substringAfter("<cellXfs")).elementAt(style).groupValues[1].toInt()
        assertTrue(Regex("<fill>.*?</fill>").findAll(styles).elementAt(fillId).value.contains("solid"))
        // The trip's end cell links to the map.
        assertTrue(sheet.contains("<hyperlink ref=\"D4\""))
        assertTrue(parts.getValue("xl/worksheets/_rels/sheet1.xml.rels")
            .contains("Target=\"https://maps.google.com/?q=48.148600,17.107700\" TargetMode=\"External\""))

        // Both items are now exported and unchecked; exporting nothing gives the message.
        assertTrue(vm.state.value.items.all { it.exported } && vm.state.value.checked.isEmpty())
        assertTrue(loc.tripRepository.getAll().single().exportedAt != null)
        var message: String? = null
        chooser = null
        vm.export({ chooser = it }, { message = it }).join()
        assertEquals("Nie je vybraná žiadna položka.", message)
        assertNull(chooser)
    }
}
