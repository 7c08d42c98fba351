/*
 * Holds one immutable snapshot of tracking diagnostics, with a default for every field so a state
 * can be built before anything is recorded.
 */
package sk.torvaza.app.tracking

/**
 * By default, text fields hold an em dash, times and thresholds hold zero, accuracy holds -1, the
 * flags are false and the trip id is null.
 */
data class DiagnosticsState(
    val serviceRunning: Boolean = false,
    val detectorState: String = "\u2014",
    val locationMode: String = "\u2014",
    val lastSampleTimeMs: Long = 0L,
    val lastSampleSpeedKmh: Double = 0.0,
    val lastSampleAccuracyM: Float = -1f,
    val activeTripId: Long? = null,
    val wakeLockHeld: Boolean = false,
    val arRegistered: Boolean = false,
    val lastArEvent: String = "\u2014",
    val lastArEventTimeMs: Long = 0L,
    val startSpeedThresholdKmh: Double = 0.0,
    val startConfirmationSeconds: Int = 0,
)
