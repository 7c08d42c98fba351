/*
 * Room access to trip_points, rows tied to a trip by tripId. Points can be stored singly or in
 * bulk, read back in timestamp order, counted, deleted per trip, or moved to another trip by
 * reassign.
 */
package sk.torvaza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import sk.torvaza.app.data.entity.TripPoint

@Dao
interface TripPointDao {
    @Insert
    suspend fun insert(point: TripPoint): Long

    @Insert
    suspend fun insertAll(points: List<TripPoint>)

    @Query("SELECT * FROM trip_points WHERE tripId = :tripId ORDER BY timestamp ASC")
    suspend fun forTrip(tripId: Long): List<TripPoint>

    /**
     * Sorting by tripId, then timestamp, keeps each trip's points together and in time order.
     */
    @Query("SELECT * FROM trip_points ORDER BY tripId ASC, timestamp ASC")
    suspend fun all(): List<TripPoint>

    @Query("SELECT COUNT(*) FROM trip_points WHERE tripId = :tripId")
    suspend fun countForTrip(tripId: Long): Int

    @Query("DELETE FROM trip_points WHERE tripId = :tripId")
    suspend fun deleteForTrip(tripId: Long)

    /** Presunúť body z jednej jazdy do druhej. */
    @Query("UPDATE trip_points SET tripId = :toTripId WHERE tripId = :fromTripId")
    suspend fun reassign(fromTripId: Long, toTripId: Long)
}
