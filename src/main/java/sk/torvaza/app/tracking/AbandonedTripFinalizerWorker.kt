/*
 * Closes an active trip that has gone idle: once scheduled, WorkManager runs doWork about every 15
 * minutes, which loads the active trip and its points through ServiceLocator. It leaves the trip
 * alone if it is paused or has no points, or if its last point is less than 30 minutes old.
 * Otherwise it sums the route distance and derives speeds and the unpaused duration. It then
 * stores the trip as IGNORED or FINISHED, unconfirmed.
 */
package sk.torvaza.app.tracking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.util.Geo
import java.util.concurrent.TimeUnit

/**
 * Plánovaný worker, ktorý riadne ukončí zabudnutú jazdu:
 * ak existuje aktívny trip a jeho posledný bod je starší ako ABANDONED_THRESHOLD_MS,
 * dopočítajú sa agregáty a trip sa uzavrie.
 */
class AbandonedTripFinalizerWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            finalizeAbandonedTrips()
            Result.success()
        } catch (e: Exception) {
            // Errors are also reported as success, so the next periodic run tries again instead of
            // WorkManager retrying now.
            Result.success()
        }
    }

    private suspend fun finalizeAbandonedTrips() {
        val container = ServiceLocator.provide(applicationContext)
        val trip = container.tripRepository.getActive() ?: return
        if (trip.pauseStartedAt != null) return // Pozastavenú jazdu tento worker neukončuje.
        val points = container.tripRepository.pointsFor(trip.id)
        if (points.isEmpty()) return
        val lastPoint = points.last()
        val now = System.currentTimeMillis()
        // Example: a last point 20 minutes old gives 1,200,000 ms, below the 1,800,000 ms
        // threshold, so the trip stays open.
        if (now - lastPoint.timestamp < ABANDONED_THRESHOLD_MS) return

        var distance = 0.0
        // Sums the segments between consecutive points; a single point yields 0 m.
        for (i in 1 until points.size) {
            distance += Geo.haversineMeters(
                points[i - 1].latitude, points[i - 1].longitude,
                points[i].latitude, points[i].longitude
            )
        }
        // Negative recorded speeds can never make the maximum negative.
        val maxSpeed = (points.maxOfOrNull { it.speedKmh } ?: 0.0).coerceAtLeast(0.0)
        val avgSpeed = if (points.isNotEmpty()) points.map { it.speedKmh }.average() else 0.0
        val distanceKm = distance / 1000.0

        val settings = container.settingsRepository.getOrDefault()
        // The trip ends at its last point, not at now, so the idle gap is not counted as driving
        // time.
        val endTimeMillis = lastPoint.timestamp
        val totalSeconds = ((endTimeMillis - trip.startTime) / 1000).coerceAtLeast(0)
        val pausedSeconds = trip.pausedSeconds
        // Example: the last point is 3,600 s after start with 600 s paused, giving 3,000 s.
        val durationSeconds = (totalSeconds - pausedSeconds).coerceAtLeast(0)
        // Distance is still in meters here; failing either minimum marks the trip IGNORED.
        val status = if (distance < settings.minTripDistanceMeters || durationSeconds < settings.minTripDurationSeconds) {
            TripStatus.IGNORED
        } else {
            TripStatus.FINISHED
        }

        val updated = trip.copy(
            endTime = endTimeMillis,
            durationSeconds = durationSeconds,
            distanceKm = distanceKm,
            odometerEndKm = trip.odometerStartKm + distanceKm,
            averageSpeedKmh = avgSpeed,
            maxSpeedKmh = maxSpeed,
            endLatitude = lastPoint.latitude,
            endLongitude = lastPoint.longitude,
            status = status,
            isConfirmed = false
        )
        container.tripRepository.update(updated)
    }

    companion object {
        private const val WORK_NAME = "abandoned_trip_finalizer"
        private const val ABANDONED_THRESHOLD_MS = 30 * 60 * 1000L

        fun schedule(context: Context) {
            // With KEEP, calling schedule again leaves an existing schedule unchanged.
            val request = PeriodicWorkRequestBuilder<AbandonedTripFinalizerWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
