/*
 * Gives callers one place to read, write and summarise recorded trips and their points, with most
 * methods passing straight through to a trip DAO or a point DAO. Flow methods return live streams,
 * while suspend methods read or write once. mergeTrips is the only method that uses both DAOs
 * together. It moves points onto one trip, recomputes that trip's totals from those points, saves
 * it, and then deletes the emptied trips.
 */
package sk.torvaza.app.data.repository

import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.db.TripDao
import sk.torvaza.app.data.db.TripPointDao
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.util.Geo

class TripRepository(
    private val tripDao: TripDao,
    private val pointDao: TripPointDao
) {
    fun observeAll(): Flow<List<Trip>> = tripDao.observeAll()
    fun observeRange(from: Long, to: Long): Flow<List<Trip>> = tripDao.observeRange(from, to)
    fun observe(id: Long): Flow<Trip?> = tripDao.observeById(id)

    suspend fun get(id: Long): Trip? = tripDao.getById(id)
    suspend fun getAll(): List<Trip> = tripDao.getAll()
    suspend fun getActive(): Trip? = tripDao.getActive()

    suspend fun insert(trip: Trip): Long = tripDao.insert(trip)
    /**
     * The copy gets updatedAt set to the current epoch milliseconds, so the caller's Trip keeps
     * its old stamp.
     */
    suspend fun update(trip: Trip) = tripDao.update(trip.copy(updatedAt = System.currentTimeMillis()))
    suspend fun setStatus(id: Long, status: TripStatus) = tripDao.setStatus(id, status)
    suspend fun updateDistance(id: Long, distanceKm: Double) = tripDao.updateDistance(id, distanceKm)
    suspend fun deleteHard(id: Long) = tripDao.deleteHard(id)

    suspend fun appendPoint(point: TripPoint): Long = pointDao.insert(point)
    suspend fun pointsFor(tripId: Long): List<TripPoint> = pointDao.forTrip(tripId)
    suspend fun pointCount(tripId: Long): Int = pointDao.countForTrip(tripId)

    // All trip points across all trips.
    suspend fun allPoints(): List<TripPoint> = pointDao.all()

    // Merges trips of a single vehicle into the earliest one; returns its id, or null if nothing was merged.
    suspend fun mergeTrips(tripIds: List<Long>): Long? {
        if (tripIds.size < 2) return null
        val trips = tripIds.mapNotNull { tripDao.getById(it) }
            .sortedBy { it.startTime }
        // mapNotNull drops ids with no stored trip, so two ids where one is missing still return
        // null.
        if (trips.size < 2) return null
        // A mix of vehicles returns null before any data is changed.
        if (trips.map { it.vehicleId }.distinct().size != 1) return null
        val first = trips.first()
        val last = trips.last()

        val targetId = first.id
        val otherIds = trips.drop(1).map { it.id }
        // Reassigning first lets the read below cover the points of every merged trip.
        for (otherId in otherIds) pointDao.reassign(otherId, targetId)

        val points = pointDao.forTrip(targetId)
        var maxSpeed = 0.0; var sumSpeed = 0.0; var dist = 0.0
        for (i in points.indices) {
            maxSpeed = maxOf(maxSpeed, points[i].speedKmh)
            sumSpeed += points[i].speedKmh
            // Distance adds haversine metres between consecutive points in the order forTrip
            // returns them; for example, gaps of 300 m and 450 m give 0.75 km.
            if (i > 0) dist += Geo.haversineMeters(
                points[i - 1].latitude, points[i - 1].longitude,
                points[i].latitude,     points[i].longitude
            )
        }
        val km = dist / 1000.0
        // This is a plain mean of point speeds, not distance over time; with no points, every
        // total stays 0.0.
        val avgSpeed = if (points.isNotEmpty()) sumSpeed / points.size else 0.0

        // A missing end time falls back to startTime. For example, a start of 0 ms, an end of
        // 3,600,000 ms and 600 s paused give 3600 − 600 = 3000 s, and both clamps stop negative
        // results.
        val endTime = last.endTime ?: last.startTime
        val totalPaused = trips.sumOf { it.pausedSeconds }
        val durationSec = (((endTime - first.startTime) / 1000).coerceAtLeast(0) - totalPaused)
            .coerceAtLeast(0)

        val merged = first.copy(
            endTime = endTime,
            durationSeconds = durationSec,
            distanceKm = km,
            odometerEndKm = first.odometerStartKm + km,
            endLatitude = last.endLatitude,
            endLongitude = last.endLongitude,
            endLabel = last.endLabel,
            endPlaceId = last.endPlaceId,
            averageSpeedKmh = avgSpeed,
            maxSpeedKmh = maxSpeed,
            purpose = trips.firstNotNullOfOrNull { it.purpose?.takeIf { s -> s.isNotBlank() } },
            note = trips.mapNotNull { it.note?.takeIf { s -> s.isNotBlank() } }
                .joinToString(" · ")
                .takeIf { it.isNotBlank() },
            pausedSeconds = totalPaused,
            pauseStartedAt = null,
            exportedAt = null
        ).copy(updatedAt = System.currentTimeMillis())
        tripDao.update(merged)

        // The other trips are deleted only after the merged row is saved.
        for (id in otherIds) tripDao.deleteHard(id)
        return targetId
    }

    suspend fun sumDistance(from: Long, to: Long): Double =
        tripDao.sumDistanceInRange(from, to)

    suspend fun count(from: Long, to: Long): Int = tripDao.countInRange(from, to)

    suspend fun sumByType(type: String, from: Long, to: Long): Double =
        tripDao.sumDistanceByType(type, from, to)
}
