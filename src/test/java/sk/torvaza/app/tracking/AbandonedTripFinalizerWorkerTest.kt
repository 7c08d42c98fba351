/*
 * Checks that the abandoned-trip worker closes an ACTIVE trip whose last point is old, and leaves
 * fresh or paused trips open. Each test seeds a vehicle and an ACTIVE trip with timed points
 * through the repositories from ServiceLocator. It then runs the worker once and reads the trip
 * back. Point ages are minutes before the real clock, so the worker's age limits are tested
 * against current time. In the second test each trip is set FINISHED after its check, so only one
 * ACTIVE trip exists on each run.
 */
package sk.torvaza.app.tracking

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator

@RunWith(RobolectricTestRunner::class)
class AbandonedTripFinalizerWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Read through a getter on every use, so it is never captured before TestEnv.reset runs.
     */
    private val repo get() = ServiceLocator.provide(ctx).tripRepository

    /**
     * Runs both before and after every test, so no stored trip or vehicle carries over between
     * tests.
     */
    @Before @After fun reset() = TestEnv.reset()

    /** An active trip with one point per age (minutes ago), each [stepM] north of the one before. */
    private fun activeTrip(ages: List<Int>, stepM: Double, paused: Boolean = false): Long = runBlocking {
        // startTime is the first age, so ages [45, 31] give a trip that began 45 minutes ago; a
        // pause, when asked for, starts now and is still open.
        val now = System.currentTimeMillis()
        val vid = ServiceLocator.provide(ctx).vehicleRepository.insert(Vehicle(name = "Auto", initialOdometerKm = 100.0))
        val id = repo.insert(Trip(vehicleId = vid, startTime = now - ages[0] * 60_000L, odometerStartKm = 100.0,
            status = TripStatus.ACTIVE, pauseStartedAt = if (paused) now else null))
        // Dividing by 111,194.93 turns metres into degrees of latitude, so point i lies i × stepM
        // north of the first; with stepM 1000 two points are 1 km apart.
        ages.forEachIndexed { i, age ->
            repo.appendPoint(TripPoint(tripId = id, timestamp = now - age * 60_000L,
                latitude = 48.0 + i * stepM / 111_194.93, longitude = 17.0, speedKmh = 40.0))
        }
        id
    }

    private fun runWorker() {
        // get() blocks until the worker's result is ready, so the assertions below see what it
        // wrote.
        TestListenableWorkerBuilder<AbandonedTripFinalizerWorker>(ctx).build().startWork().get()
    }

    /**
     * The !! holds because every test reads a trip it has just inserted.
     */
    private fun trip(id: Long) = runBlocking { repo.get(id)!! }

    /**
     * Ages 45 and 31: the trip ends at its last point, so duration is 45 − 31 = 14 minutes, 1000 m
     * gives 1.0 km and the odometer moves from 100 to 101 km.
     */
    @Test fun closesTripWhoseLastPointIs31MinutesOld() {
        val id = activeTrip(listOf(45, 31), 1000.0)
        runWorker()
        val t = trip(id)
        assertEquals(TripStatus.FINISHED, t.status)
        assertEquals(runBlocking { repo.pointsFor(id) }.last().timestamp, t.endTime)
        assertEquals(14 * 60L, t.durationSeconds)
        assertEquals(1.0, t.distanceKm, 0.001)
        assertEquals(101.0, t.odometerEndKm, 0.001)
        // 40 km/h is the speed every point carries; 1 km over 14 minutes would be about 4.3 km/h,
        // so the average is not distance over time.
        assertEquals(40.0, t.averageSpeedKmh, 0.0)
    }

    @Test fun leavesFreshAndPausedTripsAloneAndIgnoresShortOnes() {
        // Last point only 10 minutes old: too recent to count as abandoned.
        val fresh = activeTrip(listOf(40, 10), 1000.0)
        runWorker()
        assertEquals(TripStatus.ACTIVE, trip(fresh).status)
        // Set FINISHED so that on the next run only the next trip is ACTIVE.
        runBlocking { repo.setStatus(fresh, TripStatus.FINISHED) }

        // Same ages as the trip that was closed, but the open pause keeps it ACTIVE.
        val paused = activeTrip(listOf(45, 31), 1000.0, paused = true)
        runWorker()
        assertEquals(TripStatus.ACTIVE, trip(paused).status)
        runBlocking { repo.setStatus(paused, TripStatus.FINISHED) }

        // Only 100 m between the points: old enough to close, but too short, so it ends IGNORED
        // instead of FINISHED.
        val short = activeTrip(listOf(45, 31), 100.0)
        runWorker()
        assertEquals(TripStatus.IGNORED, trip(short).status)
    }
}
