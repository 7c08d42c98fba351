package sk.torvaza.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.TripType
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.tracking.TrackingService
import sk.torvaza.app.ui.theme.AccentColor
import sk.torvaza.app.ui.theme.Neutrals

/** Jobs 1, 2, 5 and 12: start, navigation, onboarding, theme and dashboard, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val loc get() = ServiceLocator.provide(app)

    private val setup = object : TestWatcher() {
        override fun starting(d: Description) {
            TestEnv.reset()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // Only the first-launch test starts before onboarding.
            if (!d.methodName.startsWith("job1_first")) {
                runBlocking { loc.settingsRepository.update { it.copy(onboardingCompleted = true) } }
            }
        }
        override fun finished(d: Description) = TestEnv.reset()
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(setup).around(rule)

    private fun shown(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun until(cond: suspend () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { cond() } }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    private fun tab(label: String) {
        rule.onNode(hasText(label) and isSelectable()).performClick()
        rule.onNode(hasText(label) and isSelected()).assertExists()
    }

    /** Drains the services started so far up to the first TrackingService intent with [action]. */
    private fun sent(action: String?): Intent {
        var found: Intent? = null
        rule.waitUntil(5_000) {
            rule.waitForIdle()
            found = generateSequence { shadowOf(app).nextStartedService }.firstOrNull {
                it.component?.className == TrackingService::class.java.name && it.action == action
            }
            found != null
        }
        return found!!
    }

    @Test fun job1_firstLaunchOnboardsThenDashboardTabsAndRelaunch() {
        shown("Vitaj v TorvaZa")
        rule.onAllNodes(hasText("Prehľad") and isSelectable()).assertCountEquals(0)
        tap("Povoliť prístup")
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS)))
        tap("Pokračovať")
        shown("Sledovanie jazdy")
        until { loc.settingsRepository.getOrDefault().onboardingCompleted }
        tab("Jazdy"); shown("Žiadne jazdy v tomto období")
        tab("Vozidlá"); shown("Zatiaľ žiadne vozidlá. Pridaj prvé tlačidlom dole.")
        tab("Tankovanie"); shown("Zatiaľ žiadne tankovania.")
        tab("Nastavenia"); shown("Sledovanie jázd")
        tab("Prehľad"); shown("Sledovanie jazdy")

        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("Sledovanie jazdy")
            rule.onAllNodesWithText("Vitaj v TorvaZa").assertCountEquals(0)
        }
    }

    @Test fun job1_storedThemeModeAndAccentAreDrawn() {
        shown("Sledovanie jazdy")
        val sw = rule.onNode(isToggleable()).fetchSemanticsNode().boundsInWindow
        val trackX = sw.left.toInt() + with(rule.density) { 10.dp.roundToPx() }
        val y = sw.center.y.toInt()
        fun pixel(x: Int): Int {
            rule.waitForIdle()
            val v = rule.activity.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            return b.getPixel(x, y)
        }
        runBlocking { loc.settingsRepository.update { it.copy(themeMode = "LIGHT", accentColor = "BLUE") } }
        rule.waitUntil(5_000) { pixel(2) == Neutrals.LightBackground.toArgb() }
        assertEquals(AccentColor.BLUE.light.toArgb(), pixel(trackX))

        runBlocking { loc.settingsRepository.update { it.copy(themeMode = "AMOLED") } }
        rule.waitUntil(5_000) { pixel(2) == Neutrals.AmoledBackground.toArgb() }
        assertEquals(AccentColor.BLUE.dark.toArgb(), pixel(trackX))
    }

    @Test fun job2_openVehiclesExtraOpensVehicles_plainLaunchOpensDashboard() {
        shown("Sledovanie jazdy")
        rule.onNode(hasText("Prehľad") and isSelected()).assertExists()
        rule.activityRule.scenario.close()
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_VEHICLES, true)
        ActivityScenario.launch<MainActivity>(intent).use {
            shown("Zatiaľ žiadne vozidlá. Pridaj prvé tlačidlom dole.")
            rule.onNode(hasText("Vozidlá") and isSelected()).assertExists()
        }
    }

    @Test fun job5_dashboardRestartsDeadService_switchStopsAndStarts() {
        shown("Obnovuje sa po reštarte systému…")
        sent(null)
        rule.onNode(isToggleable()).performClick()
        until { !loc.settingsRepository.getOrDefault().trackingEnabled }
        sent(TrackingService.ACTION_STOP)
        shown("Vypnuté")
        rule.onNode(isToggleable()).performClick()
        until { loc.settingsRepository.getOrDefault().trackingEnabled }
        sent(null)
    }

    @Test fun job12_dashboardFiguresRecentTripsDetailAndLiveCard() {
        shown("Sledovanie jazdy")
        val monthStart = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        runBlocking {
            val v = loc.vehicleRepository.insert(Vehicle(name = "Octavia", initialOdometerKm = 1000.0))
            loc.settingsRepository.update { it.copy(activeVehicleId = v) }
            fun trip(start: Long, km: Double, type: TripType, status: TripStatus = TripStatus.FINISHED,
                     purpose: String? = null) = Trip(vehicleId = v, startTime = start, endTime = start + 60_000,
                distanceKm = km, tripType = type, status = status, purpose = purpose)
            listOf(
                trip(monthStart - 86_400_000, 33.0, TripType.BUSINESS),
                trip(monthStart + 60_000, 1.5, TripType.PRIVATE),
                trip(monthStart + 120_000, 2.0, TripType.BUSINESS),
                trip(monthStart + 180_000, 7.0, TripType.UNCLASSIFIED, TripStatus.CANCELLED),
                trip(monthStart + 240_000, 5.5, TripType.PRIVATE),
                trip(monthStart + 300_000, 10.0, TripType.BUSINESS, purpose = "Porada u klienta"),
            ).forEach { loc.tripRepository.insert(it) }
        }
        // The newest trip is listed only once the state is built from every insert.
        rule.waitUntil(5_000) { runCatching { scrollTo("10.0 km") }.isSuccess }
        // Odometer counts every non-cancelled trip; the month count includes the cancelled one.
        scrollTo("Tachometer: 1052 km")
        listOf("Octavia", "Jazdy: 5", "Najazdené: 19.0 km", "Firemné: 12.0 km", "Súkromné: 7.0 km",
            "10.0 km", "5.5 km", "7.0 km", "2.0 km", "1.5 km", "Diagnostika detekcie").forEach { scrollTo(it) }
        rule.onAllNodesWithText("33.0 km").assertCountEquals(0)
        scrollTo("10.0 km"); tap("10.0 km")
        shown("Porada u klienta")
        rule.activity.onBackPressedDispatcher.onBackPressed()

        // A calibration on the vehicles tab shows on the dashboard, which lives on while the tabs switch.
        tab("Vozidlá"); shown("1052.0 km"); tap("1052.0 km"); shown("Aktuálny stav tachometra")
        rule.onNodeWithText("km").performTextInput("1100")
        tap("Uložiť"); shown("1100.0 km")
        tab("Prehľad")
        rule.waitUntil(5_000) { runCatching { scrollTo("Tachometer: 1100 km") }.isSuccess }

        scrollTo("Spustiť jazdu"); tap("Spustiť jazdu")
        val service = Robolectric.buildService(TrackingService::class.java, sent(TrackingService.ACTION_MANUAL_START))
            .create().startCommand(0, 1)
        shown("Prebieha jazda")
        scrollTo("Pauza"); tap("Pauza")
        sent(TrackingService.ACTION_PAUSE_TRIP)
        tap("Ukončiť jazdu")
        sent(TrackingService.ACTION_MANUAL_END)
        service.destroy()
    }
}
