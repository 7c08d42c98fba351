/*
 * Drives MainActivity through Compose UI actions and checks the results both on screen and in the
 * repositories reached through ServiceLocator. Before each test, the seed resource resets TestEnv
 * and stores settings, then the compose rule launches the activity. Helpers wait up to five
 * seconds for text to appear or vanish, or for a store condition to hold, because the view models
 * write asynchronously. One test covers the vehicle list, one covers Bluetooth binding behind a
 * permission step, and one covers fill-up totals, editing, deletion and the per-vehicle filter.
 */
package sk.torvaza.app.ui.vehicles

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import sk.torvaza.app.MainActivity
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator

/** Jobs 3, 4 and 17: vehicles, their Bluetooth binding and fuel fill-ups, used through MainActivity. */
@RunWith(AndroidJUnit4::class)
class VehiclesFuelJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls ServiceLocator.provide again instead of keeping a lookup made
     * when the test class was constructed.
     */
    private val loc get() = ServiceLocator.provide(app)

    private val seed = object : ExternalResource() {
        override fun before() {
            TestEnv.reset()
            // Written before the activity exists, so the first screen already reads these
            // settings.
            runBlocking { loc.settingsRepository.update { it.copy(onboardingCompleted = true, trackingEnabled = false) } }
        }
        // Runs after the outer rule has finished the activity, so no screen still reads the store
        // while it resets.
        override fun after() = TestEnv.reset()
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * seed is the outer rule: its before() precedes the activity launch and its after() follows
     * the activity teardown.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(seed).around(rule)

    /** Stores the vehicles before their tab is opened; the first is the current one. */
    private fun vehicles(vararg names: String): List<Long> = runBlocking {
        val ids = names.map { loc.vehicleRepository.insert(Vehicle(name = it, initialOdometerKm = 0.0)) }
        // Throws when called with no names, because ids[0] needs at least one id.
        loc.settingsRepository.update { it.copy(activeVehicleId = ids[0]) }
        ids
    }

    /**
     * waitUntil throws once the five seconds pass without a matching node.
     */
    private fun shown(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    // waitForIdle lets the main looper run the view models' coroutines between the store reads.
    private fun until(cond: suspend () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { cond() } }
    /**
     * Waiting first avoids the failure onNodeWithText gives when no node matches yet; it still
     * fails if several nodes share the text.
     */
    private fun tap(text: String) { shown(text); rule.onNodeWithText(text).performClick() }
    /**
     * Text replacement overwrites a prefilled value, as the edit dialog in job17 needs; scrolling
     * first brings fields below the fold into reach.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)
    private val settings get() = runBlocking { loc.settingsRepository.getOrDefault() }
    /**
     * The !! fails the test if the row is gone, so callers rely on deleted vehicles staying
     * stored.
     */
    private fun vehicle(id: Long) = runBlocking { loc.vehicleRepository.get(id)!! }

    private fun addVehicle(name: String, km: String) {
        rule.onNodeWithContentDescription("Pridať vozidlo").performClick()
        rule.onNodeWithText("Názov vozidla").performTextInput(name)
        // performTextInput appends, which is fine here because the dialog opens with empty fields.
        rule.onNodeWithText("Aktuálny tachometer (km)").performTextInput(km)
        tap("Uložiť"); shown(name)
    }

    @Test fun job3_addActivateCalibrateDeactivateDelete() {
        tap("Vozidlá"); shown("Zatiaľ žiadne vozidlá. Pridaj prvé tlačidlom dole.")
        rule.onNodeWithContentDescription("Pridať vozidlo").performClick()
        rule.onNodeWithText("Aktuálny tachometer (km)").performTextInput("1000")
        tap("Uložiť")
        rule.onNodeWithText("Nové vozidlo").assertExists() // blank name: refused
        assertTrue(runBlocking { loc.vehicleRepository.getAll().isEmpty() })
        tap("Zrušiť")
        addVehicle("Octavia", "1000"); shown("Aktuálne vozidlo")
        val octavia = runBlocking { loc.vehicleRepository.getAll() }.single().id
        // The list is empty before the insert, so single() finds exactly Octavia.
        assertEquals(octavia, settings.activeVehicleId) // the first vehicle becomes the current one
        addVehicle("Fabia", "5000")
        val fabiaId = runBlocking { loc.vehicleRepository.getAll() }.single { it.name == "Fabia" }.id
        assertEquals(octavia, settings.activeVehicleId)

        tap("Nastaviť ako aktuálne")
        until { settings.activeVehicleId == fabiaId }

        // The tile shows the initial odometer as a Double, so 5000 is rendered as "5000.0 km".
        tap("5000.0 km"); shown("Aktuálny stav tachometra")
        rule.onNodeWithText("km").performTextInput("5123.5")
        tap("Uložiť"); shown("5123.5 km")
        // The correction is the entered reading minus the stored one: 5123.5 − 5000 = 123.5.
        assertEquals(123.5, vehicle(fabiaId).odometerCorrectionKm, 1e-9)

        // Both vehicles have the button, so the first match is picked.
        rule.onAllNodesWithText("Deaktivovať")[0].performClick() // Octavia, listed first
        gone("Octavia")
        assertEquals(false, vehicle(octavia).isActive)

        // Only Fabia is left on screen, so exactly one node carries this description.
        rule.onNodeWithContentDescription("Vymazať").performClick()
        shown("Vymazať vozidlo?"); tap("Vymazať")
        shown("Zatiaľ žiadne vozidlá. Pridaj prvé tlačidlom dole.")
        // The row is still stored after deletion, marked inactive rather than removed.
        assertEquals(false, vehicle(fabiaId).isActive)
        until { settings.activeVehicleId == null } // it was the current one

        addVehicle("Superb", "100"); until { settings.activeVehicleId != null }
        tap("Deaktivovať"); gone("Superb")
        until { settings.activeVehicleId == null } // deactivating the current one clears it too
    }

    @Test fun job4_bindPairedCarDevice_permissionStep_clear() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val car = adapter.getRemoteDevice("00:11:22:33:44:55")
        val kit = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(car).setName("Škoda Car")
        shadowOf(kit).setName("Handsfree")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(car, kit))
        val octavia = vehicles("Octavia")[0]

        tap("Vozidlá"); shown("Octavia")
        tap("BT trigger")
        // Without BLUETOOTH_CONNECT the dialog shows only the permission text and lists no bonded
        // device.
        rule.onNodeWithText("Aplikácia potrebuje Bluetooth povolenie", substring = true).assertExists()
        rule.onNodeWithText("Škoda Car").assertDoesNotExist()
        tap("Zrušiť")

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        tap("BT trigger")
        // Each bonded device is listed by name and address.
        shown("Handsfree"); shown("00:11:22:33:44:55")
        tap("Škoda Car")
        until { vehicle(octavia).bluetoothDeviceAddress == "00:11:22:33:44:55" }
        assertEquals("Škoda Car", vehicle(octavia).bluetoothDeviceName)

        tap("🔵 Škoda Car"); tap("Vymazať väzbu")
        until { vehicle(octavia).bluetoothDeviceAddress == null }
        assertNull(vehicle(octavia).bluetoothDeviceName)
        gone("🔵 Škoda Car")
    }

    @Test fun job17_fillUpsTotalsAverage_editDelete_filter_location() {
        val (octavia, fabia) = vehicles("Octavia", "Fabia")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix carries the current wall and elapsed-realtime clocks, so an age check against
        // either clock sees a fresh fix.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.15; longitude = 17.1; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        tap("Tankovanie"); shown("Octavia"); shown("Zatiaľ žiadne tankovania.")
        rule.onNodeWithContentDescription("Pridať tankovanie").performClick()
        type("Cena spolu (€)", "60")
        tap("Uložiť")
        // The price alone does not save the dialog, so its title stays shown.
        rule.onNodeWithText("Nové tankovanie").assertExists() // no litres: refused
        type("Litre", "40"); type("Tachometer (km)", "1000"); type("Miesto (voliteľné)", "Slovnaft")
        rule.onNodeWithContentDescription("Použiť aktuálnu polohu").performScrollTo().performClick()
        // Coordinates are shown with five decimals: 48.15 becomes 48.15000 and 17.1 becomes
        // 17.10000.
        shown("Poloha: 48.15000, 17.10000")
        tap("Uložiť"); shown("Slovnaft")

        rule.onNodeWithContentDescription("Pridať tankovanie").performClick()
        type("Litre", "45"); type("Cena spolu (€)", "81"); type("Tachometer (km)", "1500")
        tap("Uložiť")
        // Totals: 40 + 45 = 85 l and 60 + 81 = 141 €. Average: the 45 l filled over 1500 − 1000 =
        // 500 km gives 45 / 500 × 100 = 9.00 l/100 km.
        shown("Tankovaní: 2"); shown("Spolu: 85.00 l · 141.00 €"); shown("Priemerná spotreba: 9.00 l/100 km")
        until { vehicle(octavia).averageConsumption == 9.0 } // kept on the vehicle
        runBlocking { loc.fuelRepository.byVehicle(octavia) }.single { it.odometerKm == 1000.0 }.run {
            // Comparing as one list reports every mismatched field in a single assertion message.
            assertEquals(listOf(48.15, 17.1, "Slovnaft", true), listOf(latitude, longitude, locationName, isFull))
        }

        tap("Tachometer: 1500 km"); shown("Upraviť tankovanie")
        type("Litre", "50"); tap("Uložiť")
        // After the edit, 50 l over the same 500 km gives 10.00 l/100 km.
        shown("Priemerná spotreba: 10.00 l/100 km")
        until { vehicle(octavia).averageConsumption == 10.0 }

        tap("Tachometer: 1000 km"); tap("Vymazať")
        shown("Tankovaní: 1"); gone("Slovnaft")
        // With only one fill-up left there is no distance to divide by, so the average becomes
        // null.
        until { vehicle(octavia).averageConsumption == null }

        // The list follows the selected vehicle, so Octavia's fill-up disappears while Fabia is
        // selected.
        tap("Fabia"); shown("Tankovaní: 0"); gone("Tachometer: 1500 km")
        tap("Octavia"); shown("Tachometer: 1500 km")
        assertTrue(runBlocking { loc.fuelRepository.byVehicle(fabia).isEmpty() })
    }
}
