/*
 * Runs settings and trip-list jobs through MainActivity's Compose UI under Robolectric with native
 * graphics. A rule chain seeds the database and a synchronous test WorkManager before the compose
 * rule launches the activity, then resets TestEnv afterwards. Tests find controls by their Slovak
 * labels and wait by idling the main looper between checks. They act as the system picker by
 * answering the activity's pending result request. Results are checked in the repositories, in the
 * unique backup work, in written files, in started activities and services, and in rendered
 * pixels.
 */
package sk.torvaza.app.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sk.torvaza.app.MainActivity
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.stubs.LocalDocumentsProvider
import sk.torvaza.app.tracking.EventLog
import sk.torvaza.app.tracking.TrackingService
import sk.torvaza.app.ui.theme.AccentColor
import sk.torvaza.app.ui.theme.Neutrals

/** Jobs 18-22: export, CSV, backup, thresholds/theme/wipe and the event log, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val loc get() = ServiceLocator.provide(app)
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Onboarded, one vehicle, an exported and an unexported finished trip — before MainActivity starts. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Outer rule: runs before the compose rule starts the activity, so the activity sees the
        // seeded data.
        override fun before() {
            TestEnv.reset()
            // SynchronousExecutor runs enqueued work on the calling thread.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            db {
                settingsRepository.update { it.copy(onboardingCompleted = true) }
                val v = vehicleRepository.insert(Vehicle(name = "Octavia", initialOdometerKm = 1000.0))
                // Already exported an hour after T0, so the export screen leaves it unchecked.
                tripRepository.insert(Trip(vehicleId = v, startTime = T0, endTime = T0 + 1_800_000,
                    durationSeconds = 1800, distanceKm = 12.5, purpose = "Porada", exportedAt = T0 + 3_600_000))
                // One DAY later and never exported, so it is preselected for export.
                tripRepository.insert(Trip(vehicleId = v, startTime = T0 + DAY, endTime = T0 + DAY + 2_400_000,
                    durationSeconds = 2400, distanceKm = 30.0, purpose = "Sklad"))
            }
        }
        override fun after() = TestEnv.reset()
    }).around(compose)

    /**
     * Runs a suspend block against the ServiceLocator and blocks until it returns.
     */
    private fun <T> db(block: suspend ServiceLocator.() -> T): T = runBlocking { loc.block() }
    /**
     * Up to 10 s, idling the main looper before each check.
     */
    private fun until(check: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    private fun shown(text: String, sub: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text first so the node exists when clicked.
     */
    private fun tap(text: String) { shown(text); compose.onNodeWithText(text).performClick() }
    private fun scrollTap(text: String) { shown(text); compose.onNodeWithText(text).performScrollTo().performClick() }

    /** Plays the system picker: takes the launched request and answers it with [result]. */
    private fun answerPicker(action: String, result: Uri): Intent {
        // Idle first so the picker request has been started.
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // The request is consumed here, so each call answers the next picker.
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        // RESULT_OK with the Uri as data, as a picker returning a choice.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(result))
        return request
    }

    /**
     * States of every work item under the unique name the backup uses.
     */
    private fun backupWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("drivelog_backup").get().map { it.state }

    @Test fun job18_exportChecksUnexported_selectionAndEmail_startChooser_marksExported() {
        tap("Jazdy")
        tap("Export")
        shown("30.0 km")
        // Only the unexported trip starts checked.
        compose.onNodeWithText("30.0 km").assertIsOn()
        compose.onNodeWithText("12.5 km").assertIsOff()
        // Žiadne clears the whole selection.
        tap("Žiadne")
        compose.onNodeWithText("30.0 km").assertIsOff()
        tap("12.5 km")
        // Typing into the only text field enters the report address.
        compose.onNode(hasSetTextAction()).performTextInput("uctovna@firma.sk")
        tap("Exportovať")

        until { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        // The share intent goes out wrapped in a chooser; the inner intent carries the address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("uctovna@firma.sk"), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val trips = db { tripRepository.getAll() }.associateBy { it.distanceKm }
        // The newly exported trip gets a timestamp later than its old one.
        assertTrue(trips.getValue(12.5).exportedAt!! > T0 + 3_600_000)
        assertEquals(null, trips.getValue(30.0).exportedAt)
        // The typed address is saved in settings as reportEmail.
        assertEquals("uctovna@firma.sk", db { settingsRepository.getOrDefault().reportEmail })
    }

    @Test fun job19_csvToChosenFile_thenImportOfThatFile() {
        tap("Nastavenia")
        scrollTap("Uložiť CSV")
        val file = File(app.cacheDir, "vyber.csv")
        // The picker returns a file in the cache dir, so the written CSV can be read back.
        val request = answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        // The suggested name is kniha_jazd_, eight digits, an underscore, six digits and .csv.
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("kniha_jazd_\\d{8}_\\d{6}\\.csv")))
        shown("CSV uložené: 2 jázd")
        val lines = file.readLines()
        // Semicolon-separated with a header line; column 4 holds the purpose.
        assertTrue(lines[0].startsWith("Datum;Vozidlo;Odkial;Kam;Ucel;Km;"))
        assertEquals(listOf("Porada", "Sklad"), lines.drop(1).map { it.split(';')[4] }.sorted())
        tap("OK")

        // Hard-deletes both trips so the import is the only source of the rows that follow.
        db { tripRepository.getAll().forEach { tripRepository.deleteHard(it.id) } }
        scrollTap("Importovať CSV")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        shown("Importované jazdy: 2, preskočené riadky: 0")
        val trips = db { tripRepository.getAll() }.sortedBy { it.startTime }
        // Purposes and distances come back unchanged from the file.
        assertEquals(listOf("Porada" to 12.5, "Sklad" to 30.0), trips.map { it.purpose to it.distanceKm })
    }

    @Test fun job20_folderFrequencyBackupRestoreClear() {
        // Registers LocalDocumentsProvider under its authority; the test reads its folder
        // directly.
        val docs = Robolectric.setupContentProvider(LocalDocumentsProvider::class.java, LocalDocumentsProvider.AUTHORITY)
        val tree = LocalDocumentsProvider.treeUri
        tap("Nastavenia")
        // Ručne selects manual backup, so choosing a folder schedules nothing.
        scrollTap("Ručne")
        scrollTap("Zvoliť priečinok")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        until { db { settingsRepository.getOrDefault().backupDirUri } == tree.toString() }
        assertTrue(WorkInfo.State.ENQUEUED !in backupWork())
        scrollTap("Týždenne")
        // Týždenne enqueues exactly one unique periodic work item.
        until { backupWork() == listOf(WorkInfo.State.ENQUEUED) }
        // The periodic backup's first run comes at once; its file is cleared so "back up now" leaves the only one.
        until { db { settingsRepository.getOrDefault().lastBackupAt } > 0 }
        docs.folder.listFiles()!!.forEach { it.delete() }

        scrollTap("Zálohovať teraz")
        shown("Záloha uložená", sub = true)
        val backup = docs.folder.listFiles()!!.single()
        // The dialog reports the backup's size in bytes, matching the file.
        compose.onNodeWithText("Záloha uložená: ${backup.length()} B").assertExists()
        tap("OK")
        // After the dialog closes, the size also shows in the last-backup line.
        shown("· ${backup.length()} B", sub = true)

        scrollTap("Obnoviť zo zálohy")
        // The backup is picked as a document under the chosen tree.
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, DocumentsContract.buildDocumentUriUsingTree(tree, "root/${backup.name}"))
        shown("Obnovené: vozidlá 1, jazdy 2, body 0, tankovania 0, chyby 0", sub = true)
        // Restore adds to the existing data: 2 seeded plus 2 restored trips make 4.
        assertEquals(4, db { tripRepository.getAll() }.size)
        tap("OK")

        scrollTap("Zrušiť priečinok")
        // Clearing the folder cancels the periodic backup.
        until { backupWork() == listOf(WorkInfo.State.CANCELLED) }
    }

    @Test fun job21_thresholdsReachDetector_darkGreenTheme_wipeAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The service is started directly so its detector runs while the settings change.
        val service = Robolectric.buildService(TrackingService::class.java, Intent(app, TrackingService::class.java))
            .create().startCommand(0, 1)
        until { TrackingService.diagnostics.value.detectorState == "IDLE" }
        tap("Nastavenia")
        // Opens the setting by its label, replaces the number in the dialog's field and saves.
        fun setNumber(label: String, value: String) {
            scrollTap(label)
            compose.onNode(hasSetTextAction()).performTextReplacement(value)
            tap("Uložiť")
        }
        setNumber("Rýchlosť pre štart (km/h)", "22")
        until { db { settingsRepository.getOrDefault() }.startSpeedThresholdKmh == 22.0 }
        setNumber("Potvrdenie zastavenia (min)", "7")
        // Waits on both values, so the second save kept the first.
        until { db { settingsRepository.getOrDefault() }.let { it.startSpeedThresholdKmh == 22.0 && it.stopConfirmationMinutes == 7 } }
        // The running detector takes the new start speed on the next fix: 20 km/h no longer starts (default 15).
        val t = System.currentTimeMillis()
        fun fix(sec: Int, kmh: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // Each second moves 1e-4 degrees north; elapsedRealtimeNanos is the real clock
                // plus sec seconds.
                latitude = 48.15 + sec * 1e-4; longitude = 17.1; time = t + sec * 1000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + sec * 1_000_000_000L; speed = (kmh / 3.6).toFloat(); accuracy = 5f
            })
        // 20 km/h is below the new 22 km/h start speed.
        fix(0, 20.0)
        until { TrackingService.diagnostics.value.lastSampleSpeedKmh > 19.9 }
        // The fix has reached the detector, yet the state is still IDLE.
        assertEquals("IDLE", TrackingService.diagnostics.value.detectorState)
        // 25 km/h passes the 22 km/h threshold.
        fix(10, 25.0)
        until { TrackingService.diagnostics.value.detectorState == "MAYBE_STARTING" }
        service.destroy()

        scrollTap("Tmavá")
        until { db { settingsRepository.getOrDefault() }.themeMode == "DARK" }
        scrollTap("Zelená")
        until { db { settingsRepository.getOrDefault() }.let { it.themeMode == "DARK" && it.accentColor == "GREEN" } }
        compose.waitForIdle()
        // The only Switch on the screen; its window bounds locate the pixels read below.
        val switch = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
            .performScrollTo().fetchSemanticsNode().boundsInWindow
        val view = compose.activity.window.decorView
        // Draws the whole window into a bitmap so real colours can be read.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val dp = compose.density.density
        val y = switch.center.y.toInt()
        // 8 dp inside the switch's left edge the track shows AccentColor.GREEN.dark.
        assertEquals(AccentColor.GREEN.dark.toArgb(), shot.getPixel((switch.left + 8 * dp).toInt(), y))
        // 16 dp left of the switch is page background, Neutrals.DarkBackground.
        assertEquals(Neutrals.DarkBackground.toArgb(), shot.getPixel((switch.left - 16 * dp).toInt(), y))

        scrollTap("Vymazať všetky údaje")
        tap("Vymazať")
        until { db { tripRepository.getAll().isEmpty() && vehicleRepository.getAll().isEmpty() } }
        // Settings go back to their defaults, onboarding included.
        until { db { settingsRepository.getOrDefault() } == Settings() }
        // Drains queued start requests until one carries ACTION_STOP; the sequence ends when the
        // queue returns null.
        until { generateSequence { shadowOf(app).nextStartedService }.any { it.action == TrackingService.ACTION_STOP } }
    }

    @Test fun job22_eventLogNewestFirst_thenClear() {
        EventLog.gps(app, "Prvý fix", "±8 m")
        until { db { eventLogRepository.recent() }.size == 1 }
        // Keeps the two entries' timestamps apart, so their order is fixed.
        Thread.sleep(5)
        EventLog.trip(app, "Jazda začala", "Octavia")
        until { db { eventLogRepository.recent() }.size == 2 }
        tap("Nastavenia")
        scrollTap("Denník udalostí")
        shown("Jazda začala")
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // Newest first: the later entry sits higher on screen.
        assertTrue(top("Jazda začala") < top("Prvý fix"))
        // Each entry shows its category after a middle dot.
        compose.onNodeWithText(" · JAZDA", substring = true).assertExists()
        compose.onNodeWithText(" · GPS", substring = true).assertExists()
        compose.onNodeWithText("±8 m").assertExists()
        // The clear action is found by its content description.
        compose.onNodeWithContentDescription("Vymazať denník").performClick()
        shown("Denník je prázdny.")
        assertTrue(db { eventLogRepository.recent() }.isEmpty())
    }

    private companion object {
        const val T0 = 1_717_236_000_000L // 1. 6. 2024
        /**
         * Milliseconds in a day; the second seeded trip starts one DAY after the first.
         */
        const val DAY = 86_400_000L
    }
}
