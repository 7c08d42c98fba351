package sk.torvaza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.entity.FuelEntry

@Dao
interface FuelEntryDao {
    @Insert
    suspend fun insert(entry: FuelEntry): Long

    @Update
    suspend fun update(entry: FuelEntry)

    @Query("DELETE FROM fuel_entries WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM fuel_entries WHERE id = :id")
    suspend fun getById(id: Long): FuelEntry?

    /** Najnovšie prvé. */
    @Query("SELECT * FROM fuel_entries ORDER BY date DESC")
    fun observeAll(): Flow<List<FuelEntry>>

    @Query("SELECT * FROM fuel_entries WHERE vehicleId = :vehicleId ORDER BY date DESC")
    fun observeByVehicle(vehicleId: Long): Flow<List<FuelEntry>>

    @Query("SELECT * FROM fuel_entries ORDER BY date DESC")
    suspend fun all(): List<FuelEntry>

    @Query("SELECT * FROM fuel_entries WHERE vehicleId = :vehicleId ORDER BY date DESC")
    suspend fun byVehicle(vehicleId: Long): List<FuelEntry>

    @Query("SELECT COUNT(*) FROM fuel_entries WHERE vehicleId = :vehicleId")
    suspend fun countForVehicle(vehicleId: Long): Int

    @Query("SELECT COALESCE(SUM(liters), 0) FROM fuel_entries WHERE vehicleId = :vehicleId")
    suspend fun sumLitersForVehicle(vehicleId: Long): Double

    @Query("SELECT COALESCE(SUM(totalCost), 0) FROM fuel_entries WHERE vehicleId = :vehicleId")
    suspend fun sumCostForVehicle(vehicleId: Long): Double

    @Query("UPDATE fuel_entries SET exportedAt = :ts WHERE id IN (:ids)")
    suspend fun markExported(ids: List<Long>, ts: Long = System.currentTimeMillis())
}
