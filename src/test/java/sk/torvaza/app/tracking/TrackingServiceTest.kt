/*
 * Drives TrackingService end to end under Robolectric. Start requests made through the service's
 * companion helpers are caught from the shadow application and handed to one ServiceController.
 * GPS fixes go in through the shadow LocationManager, while Bluetooth and boot arrive as
 * broadcasts. Effects are read from the service's diagnostics and liveTrip flows, from the
 * repositories from ServiceLocator and from the posted notifications. Every wait idles the main
 * looper and polls, because the service finishes its work asynchronously, and tearDown destroys
 * any built service before resetting.
 */
package sk.torvaza.app.tracking

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import sk.torvaza.app.MainActivity
import sk.torvaza.app.R
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.tracking.TrackingService.Companion.NOTIFICATION_ID_PROMPT
import sk.torvaza.app.tracking.TrackingService.Companion.NOTIFICATION_ID_TRACKING

/** The service started as Android starts it; fixes, Bluetooth and boot come through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sl get() = ServiceLocator.provide(app)
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Null until the first deliver builds the service; every later delivery reuses that instance.
     */
    private var service: ServiceController<TrackingService>? = null
    /**
     * Reference time for fixes and stored trips; fixes are placed as whole seconds after it.
     */
    private val t0 = System.currentTimeMillis()

    @Before fun setUp() {
        TestEnv.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() {
        // The service is destroyed first, so it has stopped before its data is reset.
        service?.destroy()
        TestEnv.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(cond: () -> Boolean) {
        // Up to 500 rounds of idling and sleeping 10 ms, about five seconds, before the test
        // fails.
        repeat(500) { idle(); if (cond()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /** Plays Android: the start request the app made reaches the (one) service instance. */
    @Suppress("DEPRECATION")
    private fun deliver(request: () -> Unit = {}) {
        request()
        // The request may arrive asynchronously, so the started-service queue is polled before it
        // is taken.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        val s = service
        if (s == null) {
            // First request: the service is created and started with this intent, then the test
            // waits until diagnostics report it running.
            service = Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
            waitFor { diag().serviceRunning }
        } else s.withIntent(intent).startCommand(0, 2)
    }

    private fun diag() = TrackingService.diagnostics.value
    private fun active() = runBlocking { sl.tripRepository.getActive() }
    private fun prompt(): Notification? = shadowOf(nm).getNotification(NOTIFICATION_ID_PROMPT)
    private fun ongoing() = shadowOf(nm).getNotification(NOTIFICATION_ID_TRACKING)
    /**
     * Titles of the ongoing notification's action buttons, empty when that notification is absent.
     */
    private fun actions() = ongoing()?.actions.orEmpty().map { it.title.toString() }
    private fun str(id: Int) = app.getString(id)

    /** A GPS fix [northM] metres north of the start, [sec] seconds after t0, then waits for its effect. */
    private fun fix(sec: Int, northM: Double, kmh: Double, acc: Float = 5f, until: () -> Boolean) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // Metres north become degrees of latitude; the fix time is t0 plus sec seconds.
                latitude = LAT + northM / 111_194.93; longitude = LON; time = t0 + sec * 1000L
                elapsedRealtimeNanos = sec * 1_000_000_000L // the shadow's interval filter reads this
                // Location.speed is in m/s, hence kmh / 3.6: 72 km/h gives 20 m/s.
                speed = (kmh / 3.6).toFloat(); accuracy = acc
            })
        waitFor(until)
    }

    @Test fun fixesMakeAFinishedTripWithPlaceAndAShortDriveIsIgnored() {
        runBlocking {
            // A place with a 3000 m radius at the start point supplies the trip's start label and
            // default purpose.
            sl.placeRepository.insert(Place(name = "Sklad", latitude = LAT, longitude = LON, radiusM = 3000.0, defaultPurpose = "Rozvoz"))
            sl.vehicleRepository.insert(Vehicle(name = "Octavia", initialOdometerKm = 1000.0))
        }
        deliver { TrackingService.start(app) }
        // Read on the next fix: the detector must take it without a restart.
        runBlocking { sl.settingsRepository.update { it.copy(stopConfirmationMinutes = 5) } }
        // The first fast fix at 0 m only arms the detector.
        fix(0, 0.0, 72.0) { diag().detectorState == "MAYBE_STARTING" }
        // 310 m after 15 s passes the 300 m start distance and opens a trip.
        fix(15, 310.0, 72.0) { diag().activeTripId != null }
        for (i in 2..8) {
            // Each round adds 310 m in 15 s. The live distance must reach (i − 1) × 0.31 km,
            // counted from the 310 m fix that started the trip, less 10 m of slack.
            fix(15 * i, 310.0 * i, 72.0) { TrackingService.liveTrip.value!!.distanceKm > 0.31 * (i - 1) - 0.01 }
            if (i != 4) continue
            // A fix worse than the 50 m threshold and a 6 km jump: neither a point nor distance.
            val before = TrackingService.liveTrip.value!!.distanceKm to runBlocking { sl.tripRepository.pointCount(active()!!.id) }
            fix(63, 1300.0, 72.0, acc = 180f) { diag().lastSampleAccuracyM == 180f }
            // 6000 m in 7 s from the 1240 m fix is a jump; the wait is on its 5 m accuracy
            // reaching diagnostics, since distance and point count stay unchanged.
            fix(67, 7240.0, 72.0) { diag().lastSampleAccuracyM == 5f }
            assertEquals(before, TrackingService.liveTrip.value!!.distanceKm to runBlocking { sl.tripRepository.pointCount(active()!!.id) })
        }
        // After i = 8 the last fix is 2480 m at 120 s.
        val km = TrackingService.liveTrip.value!!.distanceKm
        assertEquals(app.getString(R.string.tracking_notification_text_active, "%.2f".format(km)),
            ongoing()!!.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        // 1 km/h is under the stop speed and starts the stop timer at 130 s.
        fix(130, 2486.0, 1.0) { diag().detectorState == "MAYBE_STOPPING" }
        // 300 s later, at 430 s, the 5-minute stop confirmation set above ends the trip and posts
        // the prompt.
        fix(430, 2492.0, 1.0) { prompt() != null }

        val trip = runBlocking { sl.tripRepository.getAll() }.single()
        assertEquals(TripStatus.FINISHED, trip.status)
        // 2486 m − 310 m: the span from the fix that started the trip to the first slow one.
        assertEquals(2.176, trip.distanceKm, 0.005)
        assertEquals(1000.0, trip.odometerStartKm, 0.0)
        assertEquals(1000.0 + trip.distanceKm, trip.odometerEndKm, 1e-9)
        // The end time is the fix that confirmed the stop, not the first slow one.
        assertEquals(t0 + 430_000, trip.endTime)
        assertEquals("Sklad", trip.startLabel)
        assertEquals("Rozvoz", trip.purpose)
        // Nine points: the eight fixes from 310 m to 2480 m plus the 2486 m one; the rejected
        // fixes add none.
        assertEquals(9, runBlocking { sl.tripRepository.pointCount(trip.id) })
        assertEquals(str(R.string.ended_notification_title), prompt()!!.extras.getString(Notification.EXTRA_TITLE))

        // A second drive 1000 s in, moving only 6 m after its start fix before it slows.
        fix(1000, 2492.0, 72.0) { diag().detectorState == "MAYBE_STARTING" }
        fix(1015, 2802.0, 72.0) { diag().activeTripId != null }
        fix(1030, 2808.0, 1.0) { diag().detectorState == "MAYBE_STOPPING" }
        fix(1330, 2814.0, 1.0) { active() == null }
        // 6 m is too short, so this second trip ends IGNORED.
        assertEquals(TripStatus.IGNORED, runBlocking { sl.tripRepository.getAll() }.single { it.id != trip.id }.status)
    }

    @Test fun manualTripPausesResumesAndEndsAndNoVehicleAsksForOne() {
        deliver { TrackingService.start(app) }
        // With no vehicle stored, manualStart opens no trip; the prompt it posts opens
        // MainActivity on the vehicle list.
        deliver { TrackingService.manualStart(app) }
        waitFor { prompt() != null }
        val open = shadowOf(prompt()!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_OPEN_VEHICLES, false))

        runBlocking { sl.vehicleRepository.insert(Vehicle(name = "Fabia", initialOdometerKm = 0.0)) }
        deliver { TrackingService.manualStart(app) }
        // With a vehicle, the trip opens and the ongoing notification offers pause and stop.
        waitFor { actions() == listOf(str(R.string.action_pause_trip), str(R.string.action_stop_tracking)) }
        val id = active()!!.id
        assertEquals(TripStatus.ACTIVE, active()!!.status)

        // actions[0] is pause here; sending its PendingIntent makes a start request that deliver
        // hands to the service.
        deliver { ongoing()!!.actions[0].actionIntent.send() }
        waitFor { actions() == listOf(str(R.string.action_resume_trip), str(R.string.action_stop_tracking)) }
        assertTrue(active()!!.pauseStartedAt != null)
        // A fix during the pause reaches diagnostics, but the trip gets no point.
        fix(0, 500.0, 72.0) { diag().lastSampleSpeedKmh > 70 }
        assertEquals(0, runBlocking { sl.tripRepository.pointCount(id) }) // no last fix at the start: no point

        // Two minutes of pause, as if the user had waited.
        runBlocking { sl.tripRepository.update(active()!!.let { it.copy(pauseStartedAt = it.pauseStartedAt!! - 120_000) }) }
        // The same first button now resumes the trip.
        deliver { ongoing()!!.actions[0].actionIntent.send() }
        waitFor { actions().firstOrNull() == str(R.string.action_pause_trip) }
        assertNull(active()!!.pauseStartedAt)
        // Resuming adds the open pause, here moved back 120 s, to pausedSeconds.
        assertTrue(active()!!.pausedSeconds >= 120)
        fix(10, 600.0, 72.0) { TrackingService.liveTrip.value!!.speedKmh > 70 }
        assertEquals(0.0, TrackingService.liveTrip.value!!.distanceKm, 0.0) // none counted from 0,0

        deliver { TrackingService.manualEnd(app) }
        // Waits for both the stored trip and the service's own state to be cleared.
        waitFor { active() == null && diag().activeTripId == null }
        assertEquals("IDLE", diag().detectorState) // the next drive starts a new trip
        assertTrue(runBlocking { sl.tripRepository.get(id) }!!.endTime != null)
    }

    /**
     * Sends an ACL broadcast for the device with this address, then runs the main looper so
     * receivers handle it.
     */
    private fun acl(action: String, mac: String) {
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(mac)
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
    }

    /**
     * Lets pending work run for about half a second when there is no condition to wait on.
     */
    private fun settle() = repeat(50) { idle(); Thread.sleep(10) }

    @Test fun carBluetoothBoostsDetectionAndItsDisconnectEndsTheTrip() {
        runBlocking { sl.vehicleRepository.insert(Vehicle(name = "Superb", initialOdometerKm = 0.0, bluetoothDeviceAddress = CAR)) }
        deliver { TrackingService.start(app) }
        // A device bound to no vehicle: no start request is made and location stays in low-power
        // mode.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "11:22:33:44:55:66")
        settle()
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals("IDLE_LOW", diag().locationMode)

        // The vehicle's own device connects: this makes a start request, and location switches to
        // high accuracy.
        deliver { acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR) }
        assertEquals("ACTIVE_HIGH", diag().locationMode)

        deliver { TrackingService.manualStart(app) }
        waitFor { active() != null }
        // Disconnecting that device ends the open trip.
        deliver { acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR) }
        waitFor { active() == null }
    }

    @Test fun connectedCarIsReadFromTheA2dpProxy() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // connectedCarMac reports a device only while the adapter shows A2DP connected and the
        // proxy lists the device.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        shadowOf(a2dp).addDevice(adapter.getRemoteDevice(CAR), BluetoothProfile.STATE_CONNECTED)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        assertEquals(CAR, runBlocking { CarBluetoothMonitor.connectedCarMac(app) })
        // The device is still in the proxy, but with the profile disconnected the result is null.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED)
        assertNull(runBlocking { CarBluetoothMonitor.connectedCarMac(app) })
    }

    @Test fun inVehicleTransitionIsRecordedAndRaisesAccuracy() {
        deliver { TrackingService.start(app) }
        // An IN_VEHICLE enter event, delivered to the service in the intent extra that activity
        // recognition uses.
        val result = ActivityTransitionResult(listOf(ActivityTransitionEvent(
            DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0L)))
        deliver {
            app.startService(Intent(app, TrackingService::class.java)
                .setAction(TrackingService.ACTION_AR_TRANSITION).putExtra(ActivityTransitionResult.EXTRA, result))
        }
        waitFor { diag().lastArEvent == "IN_VEHICLE → ENTER" && diag().locationMode == "ACTIVE_HIGH" }
    }

    /** An active trip with points 100 m and 250 m apart, the last one [lastAgeMin] minutes old. */
    private fun storedTrip(lastAgeMin: Int): Pair<Long, Long> = runBlocking {
        val vid = sl.vehicleRepository.insert(Vehicle(name = "Kodiaq", initialOdometerKm = 0.0))
        // Points come at start, +5 and +10 minutes, so the last one lies lastAgeMin minutes before
        // t0.
        val start = t0 - (lastAgeMin + 10) * 60_000L
        val id = sl.tripRepository.insert(Trip(vehicleId = vid, startTime = start, status = TripStatus.ACTIVE))
        // Points at 0, 100 and 350 m north: 0.35 km in all, fastest 55 km/h.
        listOf(0.0 to 30.0, 100.0 to 55.0, 350.0 to 40.0).forEachIndexed { i, (m, kmh) ->
            sl.tripRepository.appendPoint(TripPoint(tripId = id, timestamp = start + i * 5 * 60_000L,
                latitude = LAT + m / 111_194.93, longitude = LON, speedKmh = kmh))
        }
        // Returns the trip id and the time of its last point.
        id to start + 10 * 60_000L
    }

    @Test fun newServiceInstanceResumesTheStoredActiveTrip() {
        val (id, _) = storedTrip(lastAgeMin = 1)
        // Last point 1 minute old: the new instance takes over the trip, rebuilding distance and
        // top speed from its points.
        deliver { TrackingService.start(app) }
        waitFor { diag().activeTripId == id }
        assertEquals("DRIVING", diag().detectorState)
        assertEquals(0.35, TrackingService.liveTrip.value!!.distanceKm, 0.001)
        assertEquals(55.0, TrackingService.liveTrip.value!!.maxSpeedKmh, 0.0)
    }

    @Test fun tripSilentOver15MinutesEndsAtItsLastPointPlus15() {
        // Last point 60 minutes old, well past 15 minutes without fixes.
        val (id, lastPointAt) = storedTrip(lastAgeMin = 60)
        deliver { TrackingService.start(app) }
        waitFor { active() == null }
        assertEquals("IDLE", diag().detectorState)
        // The end is set 15 minutes after the last point, not at the time the service noticed.
        assertEquals(lastPointAt + 15 * 60_000L, runBlocking { sl.tripRepository.get(id) }!!.endTime)
    }

    @Test fun bootStartsTrackingOnlyWhenEnabledAndOnboarded() {
        fun boot() { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); settle() }
        boot() // tracking enabled by default, onboarding not completed
        runBlocking { sl.settingsRepository.update { it.copy(onboardingCompleted = true, trackingEnabled = false) } }
        // Onboarded but tracking off: still no start request. The queue was never drained, so this
        // also covers the first boot.
        boot()
        assertNull(shadowOf(app).peekNextStartedService())
        runBlocking { sl.settingsRepository.update { it.copy(trackingEnabled = true) } }
        // No settle here: waitFor polls until the start request shows up.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { shadowOf(app).peekNextStartedService()?.component?.className == TrackingService::class.java.name }
    }

    private companion object {
        /**
         * Start point of every fix and place, and the device address given to the test vehicle.
         */
        const val LAT = 48.15
        const val LON = 17.1
        const val CAR = "AA:BB:CC:DD:EE:FF"
    }
}
