/*
 * Room data-access methods for the trips table: whole-row insert and update, single-trip and list
 * reads either once or as Flows that re-emit when the table changes, kilometre sums, and narrow
 * UPDATE statements for distance, status and export state. Every sum wraps SUM in COALESCE, so a
 * query matching no rows yields 0.0 instead of null, and every sum skips rows whose status is
 * 'CANCELLED'. Range filters use BETWEEN, which includes both ends.
 */
package sk.torvaza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripStatus

@Dao
interface TripDao {
    /**
     * Room returns the row id of the newly inserted trip.
     */
    @Insert
    suspend fun insert(trip: Trip): Long

    @Update
    suspend fun update(trip: Trip)

    /**
     * Returns null when no trip has this id; observeById emits null in the same case.
     */
    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun getById(id: Long): Trip?

    @Query("SELECT * FROM trips WHERE id = :id")
    fun observeById(id: Long): Flow<Trip?>

    /**
     * Newest trip first; the Flow re-emits the whole list after any write to trips.
     */
    @Query("SELECT * FROM trips ORDER BY startTime DESC")
    fun observeAll(): Flow<List<Trip>>

    @Query("SELECT * FROM trips ORDER BY startTime DESC")
    suspend fun getAll(): List<Trip>

    /**
     * Matches the status text 'ACTIVE' and returns at most one row, or null when no trip has that
     * status.
     */
    @Query("SELECT * FROM trips WHERE status = 'ACTIVE' LIMIT 1")
    suspend fun getActive(): Trip?

    @Query("SELECT * FROM trips WHERE startTime BETWEEN :from AND :to ORDER BY startTime ASC")
    fun observeRange(from: Long, to: Long): Flow<List<Trip>>

    /** Súčet km vybraného typu jazdy v rozsahu časov. */
    @Query("SELECT COALESCE(SUM(distanceKm), 0) FROM trips WHERE type = :type AND startTime BETWEEN :from AND :to AND status != 'CANCELLED'")
    suspend fun sumDistanceByType(type: String, from: Long, to: Long): Double

    /** Total distance for a vehicle, cancelled trips excluded. */
    @Query("SELECT COALESCE(SUM(distanceKm), 0) FROM trips WHERE vehicleId = :vehicleId AND status != 'CANCELLED'")
    suspend fun sumDistanceForVehicle(vehicleId: Long): Double

    /** Súčet km jázd tohto vozidla, ktoré začali skôr než [before], okrem jazdy
     *  [excludeTripId] a zrušených jázd. Nekladné vzdialenosti sa vynechávajú. */
    @Query(
        "SELECT COALESCE(SUM(distanceKm), 0) FROM trips " +
            "WHERE vehicleId = :vehicleId AND startTime < :before AND id != :excludeTripId " +
            "AND status != 'CANCELLED' AND distanceKm > 0"
    )
    /**
     * The bound on startTime is strict, so a trip starting exactly at before is left out. Example:
     * before = 5000 skips a trip with startTime 5000 but counts one at 4999.
     */
    suspend fun sumDistanceForVehicleBefore(vehicleId: Long, before: Long, excludeTripId: Long): Double

    /** Total km for the period. */
    @Query("SELECT COALESCE(SUM(distanceKm), 0) FROM trips WHERE startTime BETWEEN :from AND :to AND status != 'CANCELLED'")
    suspend fun sumDistanceInRange(from: Long, to: Long): Double

    /**
     * Unlike the sums, this count includes cancelled trips. BETWEEN is inclusive, so from = 1000
     * and to = 2000 counts a trip starting at 2000.
     */
    @Query("SELECT COUNT(*) FROM trips WHERE startTime BETWEEN :from AND :to")
    suspend fun countInRange(from: Long, to: Long): Int

    /** Distance update for a trip. */
    @Query("UPDATE trips SET distanceKm = :distanceKm, updatedAt = :now WHERE id = :id")
    suspend fun updateDistance(id: Long, distanceKm: Double, now: Long = System.currentTimeMillis())

    /**
     * Other queries compare status with the literals 'ACTIVE' and 'CANCELLED', so the stored form
     * of TripStatus must match those texts.
     */
    @Query("UPDATE trips SET status = :status, updatedAt = :now WHERE id = :id")
    suspend fun setStatus(id: Long, status: TripStatus, now: Long = System.currentTimeMillis())

    /**
     * Stamps every listed id in one statement; unlike clearExported, it leaves updatedAt
     * unchanged.
     */
    @Query("UPDATE trips SET exportedAt = :ts WHERE id IN (:ids)")
    suspend fun markExported(ids: List<Long>, ts: Long = System.currentTimeMillis())

    /** Vynulovať exportedAt pre jednu jazdu. */
    @Query("UPDATE trips SET exportedAt = NULL, updatedAt = :now WHERE id = :id")
    suspend fun clearExported(id: Long, now: Long = System.currentTimeMillis())

    /**
     * This statement touches only the trips table; TripPointDao.deleteForTrip removes that trip's
     * points by tripId.
     */
    @Query("DELETE FROM trips WHERE id = :id")
    suspend fun deleteHard(id: Long)
}
