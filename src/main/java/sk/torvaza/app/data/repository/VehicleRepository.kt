/*
 * Wraps vehicle storage and derives an estimated odometer from each vehicle's starting value, its
 * stored correction and the summed trip distances. Plain reads and writes go straight to the
 * vehicle DAO. The odometer methods also read the trip sum, and setActualOdometer stores only a
 * correction, so trips added later still count on top of the entered reading.
 */
package sk.torvaza.app.data.repository

import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.db.TripDao
import sk.torvaza.app.data.db.VehicleDao
import sk.torvaza.app.data.entity.Vehicle

class VehicleRepository(
    private val vehicleDao: VehicleDao,
    private val tripDao: TripDao,
) {
    fun observeAll(): Flow<List<Vehicle>> = vehicleDao.observeAll()
    suspend fun getAll(): List<Vehicle> = vehicleDao.getAll()
    suspend fun get(id: Long): Vehicle? = vehicleDao.getById(id)
    /**
     * Returns the id of the first vehicle in the order getAll returns them, or null when no
     * vehicle exists.
     */
    suspend fun firstId(): Long? = vehicleDao.getAll().firstOrNull()?.id

    /** Vráti evidované vozidlo s danou Bluetooth MAC adresou, alebo null. */
    suspend fun findByBluetoothAddress(mac: String): Vehicle? =
        vehicleDao.findByBluetoothAddress(mac)

    suspend fun insert(vehicle: Vehicle): Long = vehicleDao.insert(vehicle)
    suspend fun update(vehicle: Vehicle) = vehicleDao.update(vehicle)
    suspend fun delete(id: Long) = vehicleDao.delete(id)

    /** Aktuálny odhadnutý tachometer = počiatočný + suma km z jázd + korekcia. */
    suspend fun computeOdometer(vehicleId: Long): Double {
        // An unknown id yields 0.0 rather than null, so callers cannot tell a missing vehicle from
        // a zero reading.
        val vehicle = vehicleDao.getById(vehicleId) ?: return 0.0
        val sumTrips = tripDao.sumDistanceForVehicle(vehicleId)
        return vehicle.initialOdometerKm + sumTrips + vehicle.odometerCorrectionKm
    }

    /**
     * Nastaví korekciu tak, aby systém vrátil [actualKm] po zohľadnení
     * všetkých doterajších jázd (self-healing).
     */
    suspend fun setActualOdometer(vehicleId: Long, actualKm: Double) {
        // If the vehicle does not exist, nothing is written.
        val vehicle = vehicleDao.getById(vehicleId) ?: return
        val sumTrips = tripDao.sumDistanceForVehicle(vehicleId)
        val expectedWithoutCorrection = vehicle.initialOdometerKm + sumTrips
        // Example: initial 10000, trips 500, actual 10480 gives a correction of -20, and
        // computeOdometer then returns 10000 + 500 - 20 = 10480.
        val correction = actualKm - expectedWithoutCorrection
        vehicleDao.update(vehicle.copy(odometerCorrectionKm = correction))
    }
}
