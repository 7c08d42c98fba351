/*
 * Room access to vehicles with soft deletion. delete only sets isActive to 0, and the list queries
 * and the Bluetooth lookup keep only active rows. Lists put primary vehicles first, then the
 * oldest createdAt.
 */
package sk.torvaza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.entity.Vehicle

@Dao
interface VehicleDao {
    @Insert
    suspend fun insert(vehicle: Vehicle): Long

    @Update
    suspend fun update(vehicle: Vehicle)

    /**
     * The row stays in place, so the CASCADE foreign key on fuel_entries never fires from this
     * call.
     */
    @Query("UPDATE vehicles SET isActive = 0 WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM vehicles WHERE isActive = 1 ORDER BY isPrimary DESC, createdAt ASC")
    fun observeAll(): Flow<List<Vehicle>>

    @Query("SELECT * FROM vehicles WHERE isActive = 1 ORDER BY isPrimary DESC, createdAt ASC")
    suspend fun getAll(): List<Vehicle>

    /**
     * Has no isActive filter, so soft-deleted vehicles still load here.
     */
    @Query("SELECT * FROM vehicles WHERE id = :id")
    suspend fun getById(id: Long): Vehicle?

    /** Vozidlo so zadanou BT MAC adresou (null inak). */
    @Query("SELECT * FROM vehicles WHERE isActive = 1 AND bluetoothAddress IS NOT NULL AND bluetoothAddress = :mac LIMIT 1")
    suspend fun findByBluetoothAddress(mac: String): Vehicle?
}
