/*
 * Unit-tests TripDetector's state machine with plain samples and no Android. Tests feed
 * timestamped samples through ingest and read back the state or the returned Event. IDLE moves to
 * MAYBE_STARTING on a fast fix and to DRIVING once the start is confirmed. A slow fix in DRIVING
 * gives MAYBE_STOPPING, which returns to IDLE after the stop time. restoreDriving enters DRIVING
 * directly, and checkStopTimeout ends a stop by clock time without a new fix.
 */
package sk.torvaza.app.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.tracking.TripDetector.Event
import sk.torvaza.app.tracking.TripDetector.State

/** Default settings: start 15 km/h for 25 s (or 300 m), stop under 3 km/h for 30 min, accuracy 50 m. */
class TripDetectorTest {
    /**
     * Built from default Settings, so the thresholds in the class comment apply.
     */
    private val d = TripDetector(Settings())

    /**
     * sec becomes a millisecond timestamp and metres north become degrees of latitude; the last
     * argument is always 0.0.
     */
    private fun s(sec: Int, northM: Double, kmh: Double, acc: Float = 5f) =
        TripDetector.Sample(sec * 1000L, 48.0 + northM / 111_194.93, 17.0, kmh, acc, 0.0)

    @Test fun inaccurateFixesAndJumpsAreDropped() {
        // 51 m is just over the 50 m accuracy limit: Rejected, and the state stays IDLE.
        assertEquals(Event.Rejected, d.ingest(s(0, 0.0, 50.0, acc = 51f)))
        assertEquals(State.IDLE, d.state)
        // 5 km/h is below the 15 km/h start speed: accepted, but still IDLE.
        d.ingest(s(0, 0.0, 5.0))
        d.ingest(s(1, 600.0, 50.0)) // 600 m in 1 s
        assertEquals(State.IDLE, d.state)
        d.ingest(s(2, 20.0, 50.0)) // measured from the last accepted fix, not the jump
        assertEquals(State.MAYBE_STARTING, d.state)
    }

    @Test fun startIsConfirmedBy300mOrTheConfirmationTimeAndSurvivesTwoSlowFixes() {
        d.ingest(s(0, 0.0, 20.0))
        // Two slow fixes in a row keep MAYBE_STARTING.
        d.ingest(s(5, 30.0, 2.0)); d.ingest(s(10, 60.0, 2.0))
        assertEquals(State.MAYBE_STARTING, d.state)
        // At 15 s and 90 m neither 25 s nor 300 m has been reached.
        assertEquals(Event.None, d.ingest(s(15, 90.0, 20.0)))
        assertTrue(d.ingest(s(20, 310.0, 20.0)) is Event.TripStarted) // 310 m after 20 s
        assertEquals(State.DRIVING, d.state)

        val byTime = TripDetector(Settings())
        byTime.ingest(s(0, 0.0, 20.0))
        // Only 100 m, but 25 s after the first fast fix confirms the start by time.
        assertTrue(byTime.ingest(s(25, 100.0, 20.0)) is Event.TripStarted)

        d.reset()
        d.ingest(s(0, 0.0, 20.0))
        // A third slow fix in a row drops back to IDLE.
        for (i in 1..3) d.ingest(s(5 * i, 10.0 * i, 2.0))
        assertEquals(State.IDLE, d.state)
    }

    @Test fun stopNeedsTheStopTimeOfSlowFixesAndTimeoutEndsOnce() {
        // Enters DRIVING directly, as when a stored trip is resumed.
        d.restoreDriving()
        d.ingest(s(0, 0.0, 50.0))
        // 1 km/h is under the 3 km/h stop speed.
        d.ingest(s(10, 100.0, 1.0))
        assertEquals(State.MAYBE_STOPPING, d.state)
        // 10 km/h is above the stop speed, so the stop is cancelled.
        d.ingest(s(20, 110.0, 10.0))
        assertEquals(State.DRIVING, d.state)
        d.ingest(s(30, 120.0, 1.0))
        // 29 minutes after the slow fix at 30 s: not yet.
        assertEquals(Event.None, d.ingest(s(30 + 29 * 60, 125.0, 1.0)))
        // At 30 minutes the trip ends and the detector returns to IDLE.
        assertTrue(d.ingest(s(30 + 30 * 60, 125.0, 1.0)) is Event.TripEnded)
        assertEquals(State.IDLE, d.state)

        d.restoreDriving()
        // Only a stopping detector can time out.
        assertEquals(Event.None, d.checkStopTimeout(10_000_000)) // DRIVING: no-op
        d.ingest(s(4000, 200.0, 1.0))
        // The stop began with the fix at 4,000,000 ms; 29 minutes on, nothing fires yet.
        assertEquals(Event.None, d.checkStopTimeout(4_000_000L + 29 * 60_000))
        val end = d.checkStopTimeout(4_000_000L + 30 * 60_000) as Event.TripEnded
        // The ending sample is the slow fix, with speed set to 0 and the timestamp moved to the
        // timeout.
        assertEquals(s(4000, 200.0, 0.0).copy(timestamp = 4_000_000L + 30 * 60_000), end.sample)
        // Already IDLE, so a later check ends nothing a second time.
        assertEquals(Event.None, d.checkStopTimeout(4_000_000L + 31 * 60_000))
    }
}
