package sk.torvaza.app.tracking

import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.util.Geo

/**
 * Čistý (Android-free, časovo deterministický) detektor začiatku
 * a konca jazdy.
 *
 * Dôležité: nevyrábajú sa falošné jazdy z chôdze/mikropohybu — vyžaduje sa
 * spoľahlivá rýchlosť jazdy po dobu dostatočnej dĺžky.
 */
class TripDetector(private var settings: Settings) {

    data class Sample(
        val timestamp: Long,
        val latitude: Double,
        val longitude: Double,
        val speedKmh: Double,
        val accuracy: Float,
        val altitude: Double
    )

    enum class State { IDLE, MAYBE_STARTING, DRIVING, MAYBE_STOPPING }

    sealed class Event {
        data object None : Event()
        // A fix that the accuracy or jump filter rejected: it is no trip point and adds no distance.
        data object Rejected : Event()
        data class TripStarted(val sample: Sample) : Event()
        data class TripEnded(val sample: Sample) : Event()
    }

    companion object {
        // Počet pomalých vzoriek za sebou, ktoré ešte nezrušia kandidáta na štart
        private const val SLOW_TOLERANCE = 2
        // Prejdená vzdialenosť, ktorá potvrdí štart aj pred uplynutím potvrdzovacieho času
        private const val START_DISTANCE_M = 300.0
    }

    var state: State = State.IDLE
        private set

    // Čas prvej rýchlej vzorky v kandidátskom rýchlom stave
    private var fastSince: Long? = null
    private var fastSincePosition: Pair<Double, Double>? = null
    private var lastSample: Sample? = null
    // Pre potvrdenie zastavenia: čas prvého "pomalého" vzorku v rade
    private var slowSince: Long? = null
    private var slowStreak = 0

    fun updateSettings(s: Settings) {
        settings = s
    }

    fun ingest(sample: Sample): Event {
        // Vzorky s horšou presnosťou ako nastavený prah sa ignorujú
        if (sample.accuracy > settings.gpsAccuracyThresholdMeters) {
            return Event.Rejected
        }
        // Zamietnutie výrazne nereálnej skokovej zmeny polohy
        val last = lastSample
        if (last != null) {
            // Clamping to 1 ms avoids division by zero and keeps out-of-order timestamps positive,
            // so the dtSec > 0 check always passes. A duplicate timestamp counts as 0.001 s, so
            // any move over 0.5 m is rejected.
            val dtSec = (sample.timestamp - last.timestamp).coerceAtLeast(1L) / 1000.0
            val dist = Geo.haversineMeters(last.latitude, last.longitude, sample.latitude, sample.longitude)
            // 500 m/s equals 1800 km/h. For example, 600 m in 1 s is dropped.
            if (dtSec > 0 && dist / dtSec > 500.0) {
                // 1800 km/h v pozemnej doprave — neberieme to do úvahy
                return Event.Rejected
            }
        }
        // Only accepted samples are stored, so a rejected jump is never used as the baseline for
        // the next sample.
        lastSample = sample

        return when (state) {
            State.IDLE -> handleIdle(sample)
            State.MAYBE_STARTING -> handleMaybeStarting(sample)
            State.DRIVING -> handleDriving(sample)
            State.MAYBE_STOPPING -> handleMaybeStopping(sample)
        }
    }

    // ---- automat ----

    private fun handleIdle(s: Sample): Event {
        if (s.speedKmh >= settings.startSpeedThresholdKmh) {
            fastSince = s.timestamp
            fastSincePosition = s.latitude to s.longitude
            slowStreak = 0
            state = State.MAYBE_STARTING
        }
        return Event.None
    }

    private fun handleMaybeStarting(s: Sample): Event {
        return if (s.speedKmh >= settings.startSpeedThresholdKmh) {
            slowStreak = 0
            // The elapsed time is truncated to whole seconds. Slow samples tolerated in between
            // still count toward it, because fastSince is kept.
            val dt = (s.timestamp - (fastSince ?: s.timestamp)) / 1000
            // vzdialenosť od pozície prvej rýchlej vzorky
            val dist = fastSincePosition?.let { (la, lo) ->
                Geo.haversineMeters(la, lo, s.latitude, s.longitude)
            } ?: 0.0
            // Either time or distance confirms the start. For example, at 60 km/h, 300 m takes 18
            // s, so a short confirmation time usually wins.
            val confirmed = dt >= settings.startConfirmationSeconds || dist >= START_DISTANCE_M
            if (confirmed) {
                state = State.DRIVING
                slowSince = null
                fastSincePosition = null
                Event.TripStarted(s)
            } else Event.None
        } else {
            // Viac ako SLOW_TOLERANCE pomalých vzoriek za sebou ruší kandidáta;
            // ojedinelé pomalé vzorky prejdú.
            slowStreak++
            if (slowStreak > SLOW_TOLERANCE) {
                fastSince = null
                fastSincePosition = null
                slowStreak = 0
                state = State.IDLE
            }
            Event.None
        }
    }

    private fun handleDriving(s: Sample): Event {
        // The stop threshold is separate from the start threshold, which gives the detector
        // hysteresis between starting and stopping.
        if (s.speedKmh < settings.stopSpeedThresholdKmh) {
            slowSince = s.timestamp
            state = State.MAYBE_STOPPING
        }
        return Event.None
    }

    private fun handleMaybeStopping(s: Sample): Event {
        // A single fast sample discards the whole stop timer.
        if (s.speedKmh >= settings.stopSpeedThresholdKmh) {
            slowSince = null
            state = State.DRIVING
            return Event.None
        }
        // Whole seconds are converted to minutes. For example, 150 000 ms gives 150 s, which is
        // 2.5 min.
        val slowMinutes = (s.timestamp - (slowSince ?: s.timestamp)) / 1000 / 60.0
        if (slowMinutes >= settings.stopConfirmationMinutes) {
            state = State.IDLE
            slowSince = null
            return Event.TripEnded(s)
        }
        return Event.None
    }

    /**
     * Pri MAYBE_STOPPING ukončí detektor jazdu aj bez prichádzajúcich vzoriek,
     * keď uplynie plný interval potvrdenia zastavenia.
     * Vráti TripEnded so syntetickou vzorkou (čas nowMs, rýchlosť 0) iba raz pri prahu.
     * Pri IDLE, MAYBE_STARTING a DRIVING je no-op.
     */
    fun checkStopTimeout(nowMs: Long): Event {
        if (state != State.MAYBE_STOPPING) return Event.None
        val slowSinceMs = slowSince ?: return Event.None
        val slowMinutes = (nowMs - slowSinceMs) / 1000.0 / 60.0
        return if (slowMinutes >= settings.stopConfirmationMinutes) {
            val last = lastSample ?: return Event.None
            state = State.IDLE
            slowSince = null
            // The synthetic sample keeps the position of the last accepted sample.
            Event.TripEnded(last.copy(timestamp = nowMs, speedKmh = 0.0))
        } else {
            Event.None
        }
    }

    fun reset() {
        state = State.IDLE
        fastSince = null
        fastSincePosition = null
        slowStreak = 0
        slowSince = null
        lastSample = null
    }

    /** Prepne priamo do stavu DRIVING a vynuluje pomocné stavy štartu a zastavenia. */
    fun restoreDriving() {
        state = State.DRIVING
        fastSince = null
        fastSincePosition = null
        slowStreak = 0
        slowSince = null
    }
}
