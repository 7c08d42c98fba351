/*
 * Runs a foreground location service that detects car trips from GPS fixes and records each one as
 * a trip with points, distance, speeds and paused time. Fused location fixes arrive on the main
 * looper in handleLocation and are fed to a TripDetector under one mutex. The detector's events
 * start a trip, append points or end it. Manual intents, car disconnects, pause and resume, and
 * activity-recognition transitions reach the same state through onStartCommand. initialize must
 * run first: it creates the detector and restores any active trip, and fixes that arrive before it
 * are dropped. A 30-second watchdog keeps a heartbeat, lets the detector end trips by time, and
 * handles silent GPS, while static StateFlows in the companion expose liveness, diagnostics and
 * the live trip to the app.
 */
package sk.torvaza.app.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import sk.torvaza.app.MainActivity
import sk.torvaza.app.R
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.util.Geo
import kotlin.math.max

class TrackingService : Service() {

    /**
     * Supervisor scope on the IO dispatcher: one failing child coroutine does not cancel the
     * others. stopTrackingAndSelf and onDestroy cancel the whole scope, which ends the watchdog
     * and any pending work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Assigned in onCreate; every later use relies on onCreate having run first.
     */
    private lateinit var fused: FusedLocationProviderClient

    /**
     * Null until initialize builds it from settings. handleLocation drops fixes while it is null,
     * and the other paths use safe calls, so they leave it alone until then.
     */
    private var detector: TripDetector? = null

    /**
     * Id of the trip being recorded, or null when idle. Most methods test this before touching the
     * trip, and endTripInternal clears it.
     */
    private var activeTripId: Long? = null
    /**
     * Running totals for the active trip, kept in memory so a fix never has to re-read all points.
     * initialize rebuilds them from stored points and endTripInternal zeroes them. Distance is in
     * metres, speeds in km/h, and the average is sumSpeedKmh / samplesCount.
     */
    private var runningDistanceM = 0.0
    private var maxSpeedKmh = 0.0
    private var sumSpeedKmh = 0.0
    private var samplesCount = 0
    /**
     * Last stored point. appendPoint measures each distance step from it, and the GPS-timeout end
     * uses its position and timestamp.
     */
    private var lastPoint: TripPoint? = null

    /**
     * Wall-clock time the last fix arrived, not the fix's own time. It stays 0 until the first fix
     * of this instance; the watchdog measures GPS silence from it and skips its GPS checks while
     * it is 0.
     */
    private var lastSampleTimeMs = 0L
    private var lastSampleSpeedKmh = 0.0
    /**
     * -1 means no fix has arrived yet; these three fields feed diagnostics only.
     */
    private var lastSampleAccuracyM = -1f

    /**
     * Mode of the last location request applied. syncLocationMode compares against it so updates
     * are only re-requested when the mode changes.
     */
    private var currentMode = LocationMode.IDLE_LOW
    private var lastArEvent: String = "—"
    private var lastArEventTimeMs = 0L
    /**
     * Wall-clock end of a detection boost, 0 when none. While now is below it, syncLocationMode
     * keeps ACTIVE_HIGH even with no trip.
     */
    private var boostUntilMs = 0L
    /**
     * Copies of the start thresholds, refreshed from settings on each fix and published only
     * through diagnostics.
     */
    private var currentStartSpeedThreshold = 0.0
    private var currentStartConfirmationSeconds = 0
    /**
     * Partial wake lock held from trip start or restore until the trip ends, including while
     * paused.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set by the success listener of the activity-recognition request and cleared on failure or
     * unregister. It keeps registration from happening twice.
     */
    private var arRegistered = false

    private var watchdogJob: Job? = null

    /**
     * Mirrors whether the active trip has an open pause (pauseStartedAt set on the stored trip).
     * While true, fixes are not fed to the detector.
     */
    private var isPaused = false

    /**
     * Serializes initialize, fix processing, watchdog ticks and every action, so trip state is
     * changed by one coroutine at a time. A few diagnostic and boost fields are written on the
     * main thread outside it.
     */
    private val mutex = Mutex()

    /**
     * Only the newest location of each result is used; earlier ones in the same batch are skipped.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            handleLocation(loc)
        }
    }

    private var processJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before onStartCommand posts the foreground notification on them.
        ensureNotificationChannels()
        fused = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command goes foreground first, whatever its action. This meets the
        // platform's requirement that a service started with startForegroundService call
        // startForeground promptly. The idle text is replaced again once a trip is restored or
        // started.
        startForegroundCompat(buildOngoingNotification(idleText()))
        when (intent?.action) {
            // Stop returns START_NOT_STICKY so the system does not recreate the service after it
            // stops itself.
            ACTION_STOP -> {
                stopTrackingAndSelf()
                return START_NOT_STICKY
            }

            // Each action runs as its own coroutine that takes the shared mutex, so it never
            // interleaves with initialize, a fix or a watchdog tick.
            ACTION_MANUAL_START -> scope.launch { manualStart() }
            ACTION_MANUAL_END -> scope.launch { manualEnd() }
            ACTION_PAUSE_TRIP -> scope.launch { pauseTrip() }
            ACTION_RESUME_TRIP -> scope.launch { resumeTrip() }
            // Boost and activity-recognition intents are handled right here on the main thread;
            // they lock only in the parts they launch as coroutines.
            ACTION_BOOST_DETECTION -> boostDetection()
            ACTION_CAR_DISCONNECTED -> scope.launch { carDisconnected() }
            ACTION_AR_TRANSITION -> handleArTransition(intent)
        }

        // processJob is set once per instance, so initialize runs only on the first start command,
        // and later commands reuse what it set up. START_STICKY asks the system to restart a
        // killed service, and the new instance restores the active trip in initialize.
        if (processJob == null) {
            processJob = scope.launch { initialize() }
        }
        return START_STICKY
    }

    /**
     * Holds the mutex for the whole setup, so fixes and actions queued behind it see the detector
     * and the restored trip. Settings are read once here for the detector; handleLocation keeps
     * them current afterwards.
     */
    private suspend fun initialize() = mutex.withLock {
        EventLog.service(this, "Sledovanie spustené")
        heartbeat()
        val container = ServiceLocator.provide(this)
        val settings = container.settingsRepository.getOrDefault()
        detector = TripDetector(settings)
        currentStartSpeedThreshold = settings.startSpeedThresholdKmh
        currentStartConfirmationSeconds = settings.startConfirmationSeconds

        val active = container.tripRepository.getActive()
        if (active != null) {
            // Restore the running totals of a trip that was active before the service restarted
            activeTripId = active.id
            val points = container.tripRepository.pointsFor(active.id)
            // Every stored point counts as one sample, so the restored average is the mean speed
            // over all stored points.
            samplesCount = points.size
            maxSpeedKmh = points.maxOfOrNull { it.speedKmh } ?: 0.0
            sumSpeedKmh = points.sumOf { it.speedKmh }
            runningDistanceM = 0.0
            // Distance is the sum of haversine steps between consecutive stored points: points A,
            // B and C give AB + BC. A trip with one point or none restores 0 m.
            for (i in 1 until points.size) {
                runningDistanceM += Geo.haversineMeters(
                    points[i - 1].latitude, points[i - 1].longitude,
                    points[i].latitude, points[i].longitude,
                )
            }
            lastPoint = points.lastOrNull()
            // A trip saved with an open pause comes back paused, and restoreDriving is only called
            // when it is not paused.
            isPaused = active.pauseStartedAt != null
            if (!isPaused) detector?.restoreDriving()

            updateOngoingNotification(if (isPaused) pausedText() else activeText(runningDistanceM / 1000.0))
            publishLiveState(lastPoint?.speedKmh ?: 0.0, active.startTime, active.vehicleId)

            // The wake lock is taken even for a paused trip, because it is held until the trip
            // ends.
            acquireWakeLock()

            // A trip whose last point is too old is closed at the moment the GPS timeout would have ended it
            val latest = lastPoint
            // Example: the last point is at T and the service restarts at T + 20 min. 20 min
            // exceeds the 15 min timeout, so the trip ends dated T + 15 min, at the last position
            // with zero speed. A paused trip is never ended this way.
            if (!isPaused && latest != null && System.currentTimeMillis() - latest.timestamp > GPS_TIMEOUT_END_MS) {
                val sample = TripDetector.Sample(
                    timestamp = latest.timestamp + GPS_TIMEOUT_END_MS,
                    latitude = latest.latitude, longitude = latest.longitude,
                    speedKmh = 0.0, accuracy = 0f, altitude = latest.altitude,
                )
                // The detector is reset before the trip is ended, the same order used by the
                // watchdog, manual-end and disconnect paths.
                detector?.reset()
                endTripInternal(sample)
            }
        }

        // Location updates start only after the restore, so the first fix sees the restored trip
        // and detector. A boost that started this service keeps its high accuracy.
        applyLocationMode(
            if (activeTripId != null && !isPaused || System.currentTimeMillis() < boostUntilMs) LocationMode.ACTIVE_HIGH
            else LocationMode.IDLE_LOW
        )
        // startWatchdog cancels any earlier loop and registerActivityRecognition returns early
        // once registered, so neither doubles up.
        startWatchdog()
        registerActivityRecognition()
        AbandonedTripFinalizerWorker.schedule(this)
    }

    /**
     * Replaces the current location request with the one for mode. Without fine-location
     * permission the service stops itself instead, and currentMode stays unchanged. IDLE_LOW asks
     * for a fix about every 10 s, no faster than 5 s and after at least 10 m of movement.
     * ACTIVE_HIGH asks every 5 s, no faster than 2 s and after at least 5 m. Both use
     * high-accuracy priority.
     */
    private fun applyLocationMode(mode: LocationMode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return
        }
        currentMode = mode
        val request = when (mode) {
            LocationMode.IDLE_LOW -> LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L)
                .setMinUpdateIntervalMillis(5_000L)
                .setMinUpdateDistanceMeters(10f)
                .build()

            LocationMode.ACTIVE_HIGH -> LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
                .setMinUpdateIntervalMillis(2_000L)
                .setMinUpdateDistanceMeters(5f)
                .build()
        }
        try {
            // Removing first makes this a replacement rather than a second registration of the
            // same callback. The watchdog's GPS rescue relies on it to re-subscribe in the same
            // mode.
            fused.removeLocationUpdates(locationCallback)
            // Callbacks come on the main looper, so the first part of handleLocation runs on the
            // main thread.
            fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            publishDiagnostics()
        } catch (_: SecurityException) {
            // A permission revoked between the check and the request also stops the service.
            stopSelf()
        }
    }

    /**
     * Chooses ACTIVE_HIGH while a boost runs, the detector is in any state but IDLE, or a trip is
     * active; otherwise it chooses IDLE_LOW. It only re-requests updates when the choice differs
     * from currentMode, and it does nothing before initialize creates the detector.
     */
    private fun syncLocationMode() {
        val det = detector ?: return
        val mode = if (System.currentTimeMillis() < boostUntilMs || det.state != TripDetector.State.IDLE
            || activeTripId != null
        ) {
            LocationMode.ACTIVE_HIGH
        } else {
            LocationMode.IDLE_LOW
        }
        if (mode != currentMode) applyLocationMode(mode)
    }

    /**
     * Keeps high-accuracy updates for 90 s from now, then leaves the decision to syncLocationMode.
     * Overlapping boosts extend the window. A boost at 0 s ends at 90 s. A second boost at 60 s
     * moves the end to 150 s, so the first delayed check at 90 s still sees a boost and keeps
     * ACTIVE_HIGH. The check at 150 s may then drop to IDLE_LOW.
     */
    private fun boostDetection() {
        boostUntilMs = System.currentTimeMillis() + DETECTION_BOOST_MS
        if (currentMode != LocationMode.ACTIVE_HIGH) applyLocationMode(LocationMode.ACTIVE_HIGH)
        publishDiagnostics()
        // The delayed check takes the mutex so it runs between fixes, not while one is changing
        // the detector state.
        scope.launch {
            delay(DETECTION_BOOST_MS)
            mutex.withLock { syncLocationMode() }
        }
    }

    /**
     * Marks the service alive for isAlive and running observers; the watchdog calls it before each
     * 30 s wait and again inside each tick.
     */
    private fun heartbeat() {
        _heartbeatFlow.value = System.currentTimeMillis()
        _running.value = true
    }

    /**
     * Called on every watchdog tick. When no trip is active and no boost is running, a Bluetooth
     * connection to a car whose address belongs to a vehicle starts another 90 s boost. Detection
     * therefore stays in ACTIVE_HIGH as long as the car stays connected. No connection or an
     * unknown address leaves the mode alone.
     */
    private suspend fun maybeBoostForConnectedCar() {
        if (activeTripId != null || isPaused) return
        if (System.currentTimeMillis() < boostUntilMs) return
        val mac = CarBluetoothMonitor.connectedCarMac(this) ?: return
        val vehicle = ServiceLocator.provide(this).vehicleRepository.findByBluetoothAddress(mac) ?: return
        EventLog.bluetooth(this, "Auto je stále pripojené — držím detekciu ostražitú", "${vehicle.name} · $mac")
        boostDetection()
    }

    /**
     * Cancels any earlier loop first, so only one watchdog runs. Each round beats the heartbeat,
     * waits 30 s and runs a tick. The heartbeat is therefore refreshed about every 30 s plus the
     * tick's own time, inside the 90 s window of isAlive.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (true) {
                heartbeat()
                delay(30000)
                // A failing tick is swallowed so the loop keeps running; cancellation (a stop) ends it.
                try {
                    watchdogTick()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Steps run in order: heartbeat, a possible Bluetooth boost, then, for an active unpaused
     * trip, the detector's stop timeout. Only if that did not end the trip do the GPS silence
     * checks run. When idle or paused, the tick only publishes diagnostics.
     */
    private suspend fun watchdogTick() {
        mutex.withLock {
            heartbeat()
            maybeBoostForConnectedCar()

            if (activeTripId == null) {
                publishDiagnostics()
                return
            }
            if (isPaused) {
                publishDiagnostics()
                return
            }
            val now = System.currentTimeMillis()
            // checkStopTimeout lets the detector end a trip by time even when no new fix arrives.
            // Its end goes through proposeEnd, which also posts the ended notification.
            val ev = detector?.checkStopTimeout(now)
            if (ev is TripDetector.Event.TripEnded) {
                proposeEnd(ev.sample)
                publishDiagnostics()
                return
            }
            val lastSample = lastSampleTimeMs
            // No fix yet in this instance: there is no silence to measure, and diagnostics are not
            // published on this tick.
            if (lastSample == 0L) return
            val silence = now - lastSample

            // Example: the last fix arrived 45 s ago, which is over the 30 s rescue limit but
            // under 15 min, so updates are re-requested in ACTIVE_HIGH. At 16 min of silence the
            // trip ends instead, dated 15 min after the last stored point.
            if (silence > GPS_TIMEOUT_END_MS) {
                // GPS has been silent too long: end the trip at the last known point
                val latest = lastPoint
                // With no stored point there is no position to end at, so the trip stays active.
                if (latest != null) {
                    val sample = TripDetector.Sample(
                        timestamp = latest.timestamp + GPS_TIMEOUT_END_MS,
                        latitude = latest.latitude, longitude = latest.longitude,
                        speedKmh = 0.0, accuracy = 0f, altitude = latest.altitude,
                    )
                    detector?.reset()
                    dismissPromptNotification()
                    endTripInternal(sample)
                }
            } else if (silence > GPS_RESCUE_MS) {
                // The rescue only happens in ACTIVE_HIGH, and it re-requests the same mode.
                if (currentMode == LocationMode.ACTIVE_HIGH) {
                    EventLog.gps(this, "GPS mlčí, obnovujem odber", "${silence / 1000} s")
                    applyLocationMode(LocationMode.ACTIVE_HIGH)
                }
            }
            publishDiagnostics()
        }
    }

    /**
     * Does nothing if the lock is already held. The lock is not reference-counted, so one release
     * frees it however often it was acquired. It also times out by itself after 12 hours
     * (12*60*60*1000 = 43,200,000 ms).
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorvaZa::Trip").apply {
            setReferenceCounted(false)
            acquire(12 * 60 * 60 * 1000L)
        }
    }

    /**
     * Release errors are swallowed and the field is cleared either way, so the next acquire always
     * creates a new lock.
     */
    private fun releaseWakeLock() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    /**
     * Replaces the whole diagnostics snapshot with the current fields. serviceRunning is true
     * here; only the stop and destroy paths publish a false state.
     */
    private fun publishDiagnostics() {
        _diagnostics.value = DiagnosticsState(
            serviceRunning = true,
            detectorState = detector?.state?.name ?: "—",
            locationMode = currentMode.name,
            lastSampleTimeMs = lastSampleTimeMs,
            lastSampleSpeedKmh = lastSampleSpeedKmh,
            lastSampleAccuracyM = lastSampleAccuracyM,
            activeTripId = activeTripId,
            wakeLockHeld = wakeLock?.isHeld == true,
            arRegistered = arRegistered,
            lastArEvent = lastArEvent,
            lastArEventTimeMs = lastArEventTimeMs,
            startSpeedThresholdKmh = currentStartSpeedThreshold,
            startConfirmationSeconds = currentStartConfirmationSeconds,
        )
    }

    /**
     * Starts a trip at once without waiting for the detector, unless one is already active. The
     * start sample comes from the last known fix, dated max(fix time, now), so a fix from 5 min
     * ago is stamped with the current time.
     */
    private suspend fun manualStart() = mutex.withLock {
        if (activeTripId != null) return@withLock
        val now = System.currentTimeMillis()
        // A missing permission or any failure to get the last fix falls back to a sample with no
        // location: the trip then starts with no position and no point.
        val snapshot = try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            ) {
                fused.lastLocation.await()
            } else null
        } catch (_: Exception) {
            null
        }
        val sample = snapshot?.let {
            TripDetector.Sample(
                timestamp = maxOf(it.time, now),
                latitude = it.latitude, longitude = it.longitude,
                speedKmh = if (it.hasSpeed()) Geo.mpsToKmh(it.speed) else 0.0,
                accuracy = if (it.hasAccuracy()) it.accuracy else 0f,
                altitude = if (it.hasAltitude()) it.altitude else 0.0,
            )
        } ?: TripDetector.Sample(
            timestamp = now, latitude = 0.0, longitude = 0.0,
            speedKmh = 0.0, accuracy = 0f, altitude = 0.0,
        )
        // restoreDriving runs under the same lock as the trip insert, so no fix is processed
        // between the two.
        detector?.restoreDriving()
        // located is false only when no fix could be read. startTripInternal then stores no start
        // coordinates and no first point.
        startTripInternal(sample, located = snapshot != null)
    }

    /**
     * Any boost is cancelled first. With no trip, only the location mode is re-evaluated. A paused
     * trip is left untouched. An active trip ends now at the last stored position with zero speed,
     * or at 0,0 when no point exists.
     */
    private suspend fun carDisconnected() = mutex.withLock {
        boostUntilMs = 0L
        if (activeTripId == null) {
            syncLocationMode()
            return@withLock
        }
        if (isPaused) return@withLock
        val container = ServiceLocator.provide(this)
        // Distance and vehicle name are read before endTripInternal, which zeroes the totals and
        // clears activeTripId; the ended notification needs the values from before.
        val distanceKm = runningDistanceM / 1000.0
        val vehicleName = container.tripRepository.get(activeTripId!!)
            ?.let { container.vehicleRepository.get(it.vehicleId) }?.name
        val last = lastPoint
        val sample = if (last != null) TripDetector.Sample(
            timestamp = System.currentTimeMillis(), latitude = last.latitude, longitude = last.longitude,
            speedKmh = 0.0, accuracy = 0f, altitude = last.altitude,
        ) else TripDetector.Sample(System.currentTimeMillis(), 0.0, 0.0, 0.0, 0f, 0.0)
        EventLog.trip(this, "Koniec jazdy — odpojenie od auta", "%.2f km".format(distanceKm))
        detector?.reset()
        dismissPromptNotification()
        endTripInternal(sample)
        showEndedNotification(vehicleName, distanceKm)
    }

    /**
     * Ends the active trip at the current time, paused or not, with no ended notification. Nothing
     * happens when no trip is active.
     */
    private suspend fun manualEnd() = mutex.withLock {
        if (activeTripId != null) {
            val last = lastPoint
            val sample = if (last != null) TripDetector.Sample(
                timestamp = System.currentTimeMillis(), latitude = last.latitude, longitude = last.longitude,
                speedKmh = 0.0, accuracy = 0f, altitude = last.altitude,
            ) else TripDetector.Sample(System.currentTimeMillis(), 0.0, 0.0, 0.0, 0f, 0.0)
            detector?.reset()
            dismissPromptNotification()
            endTripInternal(sample)
        }
    }

    /**
     * Runs on the main looper. The diagnostic fields are set at once, then the detector work runs
     * in a coroutine under the mutex, so fixes are processed one at a time in lock order.
     */
    private fun handleLocation(loc: Location) {
        lastSampleTimeMs = System.currentTimeMillis()
        // A fix without accuracy gets Float.MAX_VALUE, the largest float, unlike the 0f used for
        // synthetic samples. A missing speed or altitude becomes 0.
        val sample = TripDetector.Sample(
            timestamp = loc.time,
            latitude = loc.latitude,
            longitude = loc.longitude,
            speedKmh = if (loc.hasSpeed()) Geo.mpsToKmh(loc.speed) else 0.0,
            accuracy = if (loc.hasAccuracy()) loc.accuracy else Float.MAX_VALUE,
            altitude = if (loc.hasAltitude()) loc.altitude else 0.0,
        )
        lastSampleSpeedKmh = sample.speedKmh
        lastSampleAccuracyM = sample.accuracy
        scope.launch {
            mutex.withLock {
                val det = detector ?: return@withLock
                // Settings are re-read on every fix and pushed into the detector, so threshold
                // changes apply from the next fix without a restart.
                val settings = ServiceLocator.provide(this@TrackingService).settingsRepository.getOrDefault()
                currentStartSpeedThreshold = settings.startSpeedThresholdKmh
                currentStartConfirmationSeconds = settings.startConfirmationSeconds
                det.updateSettings(settings)

                // While paused, fixes are not ingested at all, so no points or distance build up
                // during a pause.
                if (isPaused) {
                    publishDiagnostics()
                    return@launch
                }

                val prevState = det.state
                // TripStarted records the detector's sample as the trip start, and TripEnded ends
                // and announces the trip. A plain fix is stored only while the detector is DRIVING
                // or MAYBE_STOPPING. The fix that produced an event is not appended again.
                when (val ev = det.ingest(sample)) {
                    is TripDetector.Event.TripStarted -> startTripInternal(ev.sample)
                    is TripDetector.Event.TripEnded -> proposeEnd(ev.sample)
                    TripDetector.Event.Rejected -> Unit
                    TripDetector.Event.None -> {
                        if (det.state == TripDetector.State.DRIVING || det.state == TripDetector.State.MAYBE_STOPPING) {
                            appendPoint(sample)
                        }
                    }
                }

                // Only real state changes are logged, together with the fix's speed and accuracy.
                if (det.state != prevState) {
                    EventLog.detector(
                        this@TrackingService,
                        "$prevState → ${det.state}",
                        "%.0f km/h · ±%.0f m".format(sample.speedKmh, sample.accuracy),
                    )
                }
                // Runs after every processed fix, so the request rate follows the detector.
                // Leaving IDLE raises it; returning to IDLE with no trip and no boost lowers it.
                syncLocationMode()
                publishDiagnostics()
            }
        }
    }

    /**
     * Creates the trip row and resets the running totals to this one sample, then stores the
     * sample as the first point when located. With no vehicle at all, no trip is created and a
     * notification points to the vehicles screen.
     */
    private suspend fun startTripInternal(s: TripDetector.Sample, located: Boolean = true) {
        val container = ServiceLocator.provide(this)
        val settings = container.settingsRepository.getOrDefault()
        // Without an active vehicle the first one is taken and remembered as active
        val vehicleId = settings.activeVehicleId ?: container.vehicleRepository.firstId()?.also { firstId ->
            container.settingsRepository.update { it.copy(activeVehicleId = firstId) }
        }
        if (vehicleId == null) {
            showNoVehicleNotification()
            return
        }
        // Odometer at start comes from the vehicle repository; the end odometer is this value plus
        // the tracked distance.
        val odometerStart = container.vehicleRepository.computeOdometer(vehicleId)

        val trip = Trip(
            vehicleId = vehicleId,
            startTime = s.timestamp,
            odometerStartKm = odometerStart,
            startLatitude = s.latitude.takeIf { located },
            startLongitude = s.longitude.takeIf { located },
            status = TripStatus.ACTIVE,
        )
        val tripId = container.tripRepository.insert(trip)

        EventLog.trip(this, "Začiatok jazdy", "%.0f km/h · vozidlo #%d".format(s.speedKmh, vehicleId))

        activeTripId = tripId
        runningDistanceM = 0.0
        maxSpeedKmh = s.speedKmh
        // The start sample counts toward max and average speed even when it has no position.
        samplesCount = 1
        sumSpeedKmh = s.speedKmh

        // Points are stored with accuracy 0f whatever the fix's accuracy was.
        val firstPoint = TripPoint(
            tripId = tripId, timestamp = s.timestamp,
            latitude = s.latitude, longitude = s.longitude,
            speedKmh = s.speedKmh, accuracy = 0f, altitude = s.altitude,
        )
        // Without a position the first fix becomes the first point, so no distance is counted from 0,0.
        if (located) {
            container.tripRepository.appendPoint(firstPoint)
            lastPoint = firstPoint
        }

        updateOngoingNotification(activeText(0.0))
        publishLiveState(s.speedKmh, trip.startTime, vehicleId)
        // Whichever path starts a trip, it takes the wake lock and switches to ACTIVE_HIGH here.
        acquireWakeLock()
        applyLocationMode(LocationMode.ACTIVE_HIGH)
    }

    /**
     * Adds a fix to the active trip. Distance grows by the haversine step from the last point, and
     * max and sum are updated. The point and the new total are written before the notification and
     * live state are refreshed.
     */
    private suspend fun appendPoint(s: TripDetector.Sample) {
        val tripId = activeTripId ?: return
        val container = ServiceLocator.provide(this)
        val last = lastPoint
        if (last != null) {
            // Example: a 2.5 m step at 1 km/h is dropped entirely, with no distance, no sample and
            // no point. The same 2.5 m at 20 km/h, or a 4 m step at any speed, is kept. The first
            // point after a start without position has no previous point, so it adds no distance.
            val d = Geo.haversineMeters(last.latitude, last.longitude, s.latitude, s.longitude)
            // Skip jitter while standing still
            if (d < 3.0 && s.speedKmh < 2.0) return
            runningDistanceM += d
        }
        maxSpeedKmh = maxOf(maxSpeedKmh, s.speedKmh)
        sumSpeedKmh += s.speedKmh
        samplesCount++

        val point = TripPoint(
            tripId = tripId, timestamp = s.timestamp,
            latitude = s.latitude, longitude = s.longitude,
            speedKmh = s.speedKmh, accuracy = 0f, altitude = s.altitude,
        )
        container.tripRepository.appendPoint(point)
        container.tripRepository.updateDistance(tripId, runningDistanceM / 1000.0)
        lastPoint = point
        updateOngoingNotification(activeText(runningDistanceM / 1000.0))
        // The trip is re-read only for its start time and vehicle in the live state.
        val live = container.tripRepository.get(tripId)
        publishLiveState(s.speedKmh, live?.startTime ?: s.timestamp, live?.vehicleId)
    }

    /**
     * Ends the trip on a detector decision and announces it. Vehicle name and distance are
     * captured first because endTripInternal clears the values they come from.
     */
    private suspend fun proposeEnd(s: TripDetector.Sample) {
        if (activeTripId == null) return
        val container = ServiceLocator.provide(this)
        val trip = container.tripRepository.get(activeTripId!!)
        val vehicleName = trip?.let { container.vehicleRepository.get(it.vehicleId) }?.name
        val distanceKm = runningDistanceM / 1000.0
        endTripInternal(s)
        showEndedNotification(vehicleName, distanceKm)
    }

    /**
     * Finalizes the active trip from the end sample: duration, distance, average and max speed,
     * places and status. It then returns the service to idle. If the trip row cannot be read,
     * nothing is reset.
     */
    private suspend fun endTripInternal(s: TripDetector.Sample) {
        val tripId = activeTripId ?: return
        val container = ServiceLocator.provide(this)
        val settings = container.settingsRepository.getOrDefault()
        val trip = container.tripRepository.get(tripId) ?: return

        // An open pause, such as a trip ended while paused, is closed here, and its seconds so far
        // are added to pausedSeconds.
        val pausedNow = trip.pauseStartedAt?.let { max((System.currentTimeMillis() - it) / 1000, 0L) } ?: 0L
        val pausedSeconds = trip.pausedSeconds + pausedNow

        // Example: start at 0 ms and end sample at 3,600,000 ms give 3,600 s raw; with 300 s
        // paused, the duration is 3,300 s. Both steps clamp at 0, so an end sample earlier than
        // the start gives 0, not a negative value.
        val rawDuration = max((s.timestamp - trip.startTime) / 1000, 0L)
        val durationSeconds = max(rawDuration - pausedSeconds, 0L)
        val totalDistanceKm = runningDistanceM / 1000.0
        // The average is over the counted samples (the start sample plus appended points); with
        // none it is 0.
        val avgSpeed = if (samplesCount > 0) sumSpeedKmh / samplesCount else 0.0
        // A trip under either the minimum distance or the minimum duration is still saved, with
        // status IGNORED instead of FINISHED.
        val shouldIgnore =
            runningDistanceM < settings.minTripDistanceMeters || durationSeconds < settings.minTripDurationSeconds

        // Places near the start and end supply place ids, labels and a default purpose. Labels and
        // purpose already set on the trip are kept.
        val startPlace = container.placeRepository.findNear(trip.startLatitude, trip.startLongitude)
        val endPlace = container.placeRepository.findNear(s.latitude, s.longitude)

        val updated = trip.copy(
            endTime = s.timestamp,
            durationSeconds = durationSeconds,
            distanceKm = totalDistanceKm,
            odometerEndKm = trip.odometerStartKm + totalDistanceKm,
            endLatitude = s.latitude,
            endLongitude = s.longitude,
            startLabel = trip.startLabel ?: startPlace?.name,
            endLabel = trip.endLabel ?: endPlace?.name,
            startPlaceId = startPlace?.id,
            endPlaceId = endPlace?.id,
            averageSpeedKmh = avgSpeed,
            maxSpeedKmh = maxSpeedKmh,
            purpose = trip.purpose ?: endPlace?.defaultPurpose,
            status = if (shouldIgnore) TripStatus.IGNORED else TripStatus.FINISHED,
            isConfirmed = false,
            pausedSeconds = pausedSeconds,
            pauseStartedAt = null,
        )
        container.tripRepository.update(updated)
        EventLog.trip(
            this,
            if (shouldIgnore) "Jazda zahodená — pod prahom" else "Jazda uložená",
            "%.2f km · %d s".format(totalDistanceKm, durationSeconds),
        )

        // State is cleared and the wake lock released only after the update is written. The
        // notification rebuilt afterwards has no pause or resume button, because activeTripId is
        // null.
        activeTripId = null
        isPaused = false
        runningDistanceM = 0.0
        maxSpeedKmh = 0.0
        samplesCount = 0
        sumSpeedKmh = 0.0
        lastPoint = null
        updateOngoingNotification(idleText())
        _liveTrip.value = null
        releaseWakeLock()

        // IDLE_LOW is applied directly, even if a boost window is still open; a later
        // syncLocationMode can raise it again.
        applyLocationMode(LocationMode.IDLE_LOW)
    }

    /**
     * Builds the live trip view from the in-memory totals, looking up the vehicle name and the
     * trip's paused time. An open pause adds its seconds so far to pausedSeconds.
     */
    private suspend fun publishLiveState(speedKmh: Double, startTime: Long, vehicleId: Long?) {
        val container = ServiceLocator.provide(this)
        val vehicleName = vehicleId?.let { container.vehicleRepository.get(it)?.name }
        val trip = activeTripId?.let { container.tripRepository.get(it) }
        val paused = trip?.pauseStartedAt
        val currentPause = if (isPaused && paused != null) (System.currentTimeMillis() - paused) / 1000 else 0L
        val pausedSeconds = (trip?.pausedSeconds ?: 0L) + currentPause
        _liveTrip.value = LiveTripState(
            speedKmh = speedKmh,
            distanceKm = runningDistanceM / 1000.0,
            startTime = startTime,
            maxSpeedKmh = maxSpeedKmh,
            vehicleName = vehicleName,
            isPaused = isPaused,
            pausedSeconds = pausedSeconds,
        )
    }

    /**
     * Subscribes to entering and leaving IN_VEHICLE. It is skipped when already registered, or on
     * API Q and above without the activity-recognition permission; below Q no permission check is
     * made. Transitions come back as a start command with ACTION_AR_TRANSITION.
     */
    private fun registerActivityRecognition() {
        if (arRegistered) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
            != PackageManager.PERMISSION_GRANTED
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) return
        val request = ActivityTransitionRequest(
            listOf(
                ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.IN_VEHICLE)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build(),
                ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.IN_VEHICLE)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                    .build(),
            )
        )
        // FLAG_MUTABLE lets the transition result be attached to this intent as extras.
        // unregisterActivityRecognition builds the same PendingIntent so it matches this
        // registration.
        val pending = PendingIntent.getService(
            this, AR_REQUEST_CODE,
            Intent(this, TrackingService::class.java).apply { action = ACTION_AR_TRANSITION },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        try {
            ActivityRecognition.getClient(this)
                .requestActivityTransitionUpdates(request, pending)
                .addOnSuccessListener {
                    // arRegistered becomes true only when the request succeeds, later, on this
                    // listener.
                    arRegistered = true
                    publishDiagnostics()
                }
                .addOnFailureListener { arRegistered = false }
        } catch (_: SecurityException) {
        }
    }

    /**
     * Only IN_VEHICLE events are acted on. ENTER raises the request to ACTIVE_HIGH under the mutex
     * unless a trip is paused. EXIT is only recorded for diagnostics and changes no mode.
     */
    private fun handleArTransition(intent: Intent?) {
        if (!ActivityTransitionResult.hasResult(intent ?: return)) return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        for (event in result.transitionEvents) {
            if (event.activityType != DetectedActivity.IN_VEHICLE) continue
            when (event.transitionType) {
                ActivityTransition.ACTIVITY_TRANSITION_ENTER -> {
                    lastArEvent = "IN_VEHICLE → ENTER"
                    lastArEventTimeMs = System.currentTimeMillis()
                    EventLog.activity(this, "Senzory: nastúpenie do vozidla")
                    scope.launch {
                        mutex.withLock {
                            // No timer undoes this switch. The next syncLocationMode lowers it
                            // again when the detector is IDLE and no trip or boost is active.
                            if (currentMode != LocationMode.ACTIVE_HIGH && !isPaused) {
                                applyLocationMode(LocationMode.ACTIVE_HIGH)
                            }
                            publishDiagnostics()
                        }
                    }
                }
                ActivityTransition.ACTIVITY_TRANSITION_EXIT -> {
                    lastArEvent = "IN_VEHICLE → EXIT"
                    lastArEventTimeMs = System.currentTimeMillis()
                    publishDiagnostics()
                }
            }
        }
    }

    /**
     * Does nothing unless a registration succeeded. Errors while removing are ignored and the flag
     * is cleared either way.
     */
    private fun unregisterActivityRecognition() {
        if (!arRegistered) return
        val pending = PendingIntent.getService(
            this, AR_REQUEST_CODE,
            Intent(this, TrackingService::class.java).apply { action = ACTION_AR_TRANSITION },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        try {
            ActivityRecognition.getClient(this)
                .removeActivityTransitionUpdates(pending)
        } catch (_: Exception) {
        }
        arRegistered = false
    }

    /**
     * Stores the pause start on the trip row and marks the service paused; with no active trip, or
     * one already paused, nothing changes. Updates drop to IDLE_LOW. isPaused is set before the
     * notification is rebuilt, so the notification shows the resume action.
     */
    private suspend fun pauseTrip() {
        mutex.withLock {
            val tripId = activeTripId ?: return
            if (isPaused) return
            val container = ServiceLocator.provide(this)
            val trip = container.tripRepository.get(tripId) ?: return
            val now = System.currentTimeMillis()
            container.tripRepository.update(trip.copy(pauseStartedAt = now))
            isPaused = true
            dismissPromptNotification()
            applyLocationMode(LocationMode.IDLE_LOW)
            updateOngoingNotification(pausedText())
            publishLiveStateFromTrip(trip.copy(pauseStartedAt = now))
        }
    }

    /**
     * Closes the open pause and adds its length in whole seconds to pausedSeconds; for example,
     * 330,000 ms paused adds 330 s. restoreDriving is called because no fixes reached the detector
     * during the pause, and updates return to ACTIVE_HIGH. Nothing changes unless a trip is
     * active, paused, and has a stored pause start.
     */
    private suspend fun resumeTrip() {
        mutex.withLock {
            val tripId = activeTripId ?: return
            if (!isPaused) return
            val container = ServiceLocator.provide(this)
            val trip = container.tripRepository.get(tripId) ?: return
            val paused = trip.pauseStartedAt ?: return
            val pausedNow = maxOf((System.currentTimeMillis() - paused) / 1000, 0L)
            val updated = trip.copy(pauseStartedAt = null, pausedSeconds = trip.pausedSeconds + pausedNow)
            container.tripRepository.update(updated)
            isPaused = false
            detector?.restoreDriving()

            applyLocationMode(LocationMode.ACTIVE_HIGH)
            updateOngoingNotification(activeText(runningDistanceM / 1000.0))
            publishLiveStateFromTrip(updated)
        }
    }

    /**
     * Builds the same view as publishLiveState, but from a trip the caller just updated, so no
     * re-read is needed. Speed shows 0 while paused and otherwise the last point's speed.
     */
    private suspend fun publishLiveStateFromTrip(trip: Trip) {
        val container = ServiceLocator.provide(this)
        val vehicleName = container.vehicleRepository.get(trip.vehicleId)?.name
        val speed = if (isPaused) 0.0 else lastPoint?.speedKmh ?: 0.0
        val pauseStartedAt = trip.pauseStartedAt
        val currentPause =
            if (isPaused && pauseStartedAt != null) (System.currentTimeMillis() - pauseStartedAt) / 1000 else 0L
        _liveTrip.value = LiveTripState(
            speedKmh = speed,
            distanceKm = runningDistanceM / 1000.0,
            startTime = trip.startTime,
            maxSpeedKmh = maxSpeedKmh,
            vehicleName = vehicleName,
            isPaused = isPaused,
            pausedSeconds = trip.pausedSeconds + currentPause,
        )
    }

    /**
     * Creates two channels: a silent low-importance one for the ongoing notification, and a
     * high-importance one for the ended and no-vehicle prompts. Creating a channel that already
     * exists keeps it, so this can run on every create.
     */
    private fun ensureNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        val ongoing = NotificationChannel(
            CHANNEL_TRACKING,
            getString(R.string.tracking_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.tracking_channel_desc)
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }
        nm.createNotificationChannel(ongoing)

        val ask = NotificationChannel(
            CHANNEL_PROMPT,
            getString(R.string.prompt_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.prompt_channel_desc)
            enableVibration(true)
        }
        nm.createNotificationChannel(ask)
    }

    /**
     * On API 34 and above, the foreground start names the location service type; earlier levels
     * use the two-argument call.
     */
    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID_TRACKING,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID_TRACKING, notification)
        }
    }

    /**
     * Rebuilt on every update so the buttons follow the state. Pause or resume appears only during
     * a trip, chosen by isPaused, and stop is always present.
     */
    private fun buildOngoingNotification(text: String): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Each service action has its own request code (1, 7, 8), which keeps their PendingIntents
        // distinct.
        val stopAction = serviceAction(1, ACTION_STOP)
        val builder = NotificationCompat.Builder(this, CHANNEL_TRACKING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
        if (activeTripId != null) {
            if (isPaused) {
                builder.addAction(0, getString(R.string.action_resume_trip), serviceAction(7, ACTION_RESUME_TRIP))
            } else {
                builder.addAction(0, getString(R.string.action_pause_trip), serviceAction(8, ACTION_PAUSE_TRIP))
            }
        }
        builder.addAction(0, getString(R.string.action_stop_tracking), stopAction)
        return builder.build()
    }

    private fun updateOngoingNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID_TRACKING, buildOngoingNotification(text))
    }

    /**
     * Posts on the prompt id, so it replaces any earlier ended or no-vehicle prompt. Tapping it
     * opens the app and dismisses it.
     */
    private fun showEndedNotification(vehicleName: String?, distanceKm: Double) {
        val text = getString(R.string.ended_notification_text, vehicleName ?: "-", distanceKm)
        val openApp = PendingIntent.getActivity(
            this, 10,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, CHANNEL_PROMPT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.ended_notification_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID_PROMPT, n)
    }

    /**
     * Removes whichever prompt is showing. It is called on the GPS-timeout end, manual end,
     * disconnect and pause.
     */
    private fun dismissPromptNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.cancel(NOTIFICATION_ID_PROMPT)
    }

    /**
     * Opens the app with the vehicles extra set. It shares the prompt id with the ended
     * notification, so each replaces the other.
     */
    private fun showNoVehicleNotification() {
        val openApp = PendingIntent.getActivity(
            this, 99,
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(MainActivity.EXTRA_OPEN_VEHICLES, true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, CHANNEL_PROMPT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Nemôžem evidovať jazdu")
            .setContentText("Najprv pridaj vozidlo. Klikni → Vozidlá.")
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID_PROMPT, n)
    }

    /**
     * Immutable PendingIntent that sends action back to this service.
     */
    private fun serviceAction(requestCode: Int, action: String): PendingIntent =
        PendingIntent.getService(
            this, requestCode,
            Intent(this, TrackingService::class.java).apply { this.action = action },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Releases the wake lock, activity recognition and location updates, cancels all coroutines
     * and publishes a stopped diagnostics state, then leaves the foreground and stops. An active
     * trip is not ended; a later start restores it in initialize.
     */
    private fun stopTrackingAndSelf() {
        releaseWakeLock()
        unregisterActivityRecognition()
        try {
            fused.removeLocationUpdates(locationCallback)
        } catch (_: Exception) {
        }
        scope.cancel()
        _diagnostics.value = DiagnosticsState(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Repeats the stop cleanup, because the service can be destroyed without ACTION_STOP; each
     * step tolerates having run already. It also zeroes the heartbeat, so isAlive turns false at
     * once.
     */
    override fun onDestroy() {
        EventLog.service(this, "Sledovanie ukončené", if (activeTripId != null) "počas jazdy" else null)
        _heartbeatFlow.value = 0L
        _running.value = false
        releaseWakeLock()
        unregisterActivityRecognition()
        try {
            fused.removeLocationUpdates(locationCallback)
        } catch (_: Exception) {
        }
        scope.cancel()
        _diagnostics.value = DiagnosticsState(false)
        super.onDestroy()
    }

    private fun idleText() = getString(R.string.tracking_notification_text_idle)
    /**
     * Distances are formatted to two decimals in the default locale; for example, 12,340 m shows
     * as 12.34.
     */
    private fun activeText(km: Double) =
        getString(R.string.tracking_notification_text_active, "%.2f".format(km))
    private fun pausedText() =
        getString(R.string.tracking_notification_text_paused, "%.2f".format(runningDistanceM / 1000.0))

    /**
     * Static flows let screens observe the service without binding; onBind returns null.
     */
    companion object {
        const val CHANNEL_TRACKING = "tracking_channel"
        const val CHANNEL_PROMPT = "prompt_channel"
        const val NOTIFICATION_ID_TRACKING = 1001
        const val NOTIFICATION_ID_PROMPT = 1002

        const val ACTION_STOP = "sk.torvaza.app.tracking.STOP"
        const val ACTION_MANUAL_START = "sk.torvaza.app.tracking.MANUAL_START"
        const val ACTION_MANUAL_END = "sk.torvaza.app.tracking.MANUAL_END"
        const val ACTION_PAUSE_TRIP = "sk.torvaza.app.tracking.PAUSE_TRIP"
        const val ACTION_RESUME_TRIP = "sk.torvaza.app.tracking.RESUME_TRIP"
        const val ACTION_BOOST_DETECTION = "sk.torvaza.app.tracking.BOOST_DETECTION"
        const val ACTION_CAR_DISCONNECTED = "sk.torvaza.app.tracking.CAR_DISCONNECTED"
        const val ACTION_AR_TRANSITION = "sk.torvaza.app.tracking.AR_TRANSITION"

        // Length of one detection boost: 90,000 ms = 90 s.
        private const val DETECTION_BOOST_MS = 90_000L
        private const val AR_REQUEST_CODE = 42

        // GPS silence is measured from the last fix's arrival: after 30 s the request is renewed,
        // and after 15 min (900,000 ms) the trip is ended. A heartbeat older than 90 s counts as
        // not alive.
        private const val GPS_RESCUE_MS = 30_000L
        private const val GPS_TIMEOUT_END_MS = 15 * 60_000L
        private const val HEARTBEAT_TIMEOUT_MS = 90_000L

        // Wall-clock time of the last heartbeat, 0 when stopped; it is private and read only
        // through isAlive.
        private val _heartbeatFlow = MutableStateFlow(0L)

        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        private val _diagnostics = MutableStateFlow(DiagnosticsState())
        val diagnostics: StateFlow<DiagnosticsState> = _diagnostics.asStateFlow()

        private val _liveTrip = MutableStateFlow<LiveTripState?>(null)
        val liveTrip: StateFlow<LiveTripState?> = _liveTrip.asStateFlow()

        // Example: a heartbeat 40 s ago means alive. After a stop it is 0, so now - 0 is far above
        // 90 s, which means not alive.
        fun isAlive(): Boolean =
            System.currentTimeMillis() - _heartbeatFlow.value < HEARTBEAT_TIMEOUT_MS

        // A start with no action only runs initialize (the first time) and refreshes the
        // foreground notification.
        fun start(context: Context) {
            val intent = Intent(context, TrackingService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        // Clears running and the heartbeat at once, before the service handles the stop, so
        // observers and isAlive see it as stopped right away.
        fun stop(context: Context) {
            _running.value = false
            _heartbeatFlow.value = 0L
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        // Starts the service only when the heartbeat is stale, so frequent calls do not repeat
        // starts while the watchdog is beating.
        fun ensureRunning(context: Context) {
            if (!isAlive()) start(context)
        }

        // Uses startForegroundService, as start, boost and disconnect do; end, pause and resume
        // use plain startService.
        fun manualStart(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_MANUAL_START
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun manualEnd(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_MANUAL_END
            }
            context.startService(intent)
        }

        fun pauseTrip(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_PAUSE_TRIP
            }
            context.startService(intent)
        }

        fun resumeTrip(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_RESUME_TRIP
            }
            context.startService(intent)
        }

        fun boostDetection(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_BOOST_DETECTION
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun carDisconnected(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_CAR_DISCONNECTED
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
