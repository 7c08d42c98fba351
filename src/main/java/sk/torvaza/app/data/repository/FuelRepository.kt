package sk.torvaza.app.data.repository

import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.db.FuelEntryDao
import sk.torvaza.app.data.db.TripDao
import sk.torvaza.app.data.db.VehicleDao
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Vehicle

class FuelRepository(
    private val fuelEntryDao: FuelEntryDao,
    private val vehicleDao: VehicleDao,
    private val tripDao: TripDao,
) {
    fun observeAll(): Flow<List<FuelEntry>> = fuelEntryDao.observeAll()
    fun observeByVehicle(vehicleId: Long): Flow<List<FuelEntry>> = fuelEntryDao.observeByVehicle(vehicleId)

    suspend fun all(): List<FuelEntry> = fuelEntryDao.all()
    suspend fun byVehicle(vehicleId: Long): List<FuelEntry> = fuelEntryDao.byVehicle(vehicleId)
    suspend fun get(id: Long): FuelEntry? = fuelEntryDao.getById(id)

    suspend fun insert(entry: FuelEntry): Long {
        val id = fuelEntryDao.insert(entry)
        // The vehicle's stored average is refreshed after every change to its entries.
        recomputeAvgConsumption(entry.vehicleId)
        return id
    }

    suspend fun update(entry: FuelEntry) {
        fuelEntryDao.update(entry)
        recomputeAvgConsumption(entry.vehicleId)
    }

    suspend fun delete(entry: FuelEntry) {
        fuelEntryDao.delete(entry.id)
        recomputeAvgConsumption(entry.vehicleId)
    }

    suspend fun stats(vehicleId: Long): FuelStats {
        val count = fuelEntryDao.countForVehicle(vehicleId)
        val liters = fuelEntryDao.sumLitersForVehicle(vehicleId)
        val cost = fuelEntryDao.sumCostForVehicle(vehicleId)
        val avg = computeAvgConsumption(vehicleId)
        return FuelStats(count, liters, cost, avg)
    }

    /**
     * Vypočíta priemernú spotrebu v l/100 km = súčet litrov / súčet najazdených km
     * medzi po sebe idúcimi plnými tankovaniami (is_full = true) so známym
     * stavom tachometra.
     */
    suspend fun computeAvgConsumption(vehicleId: Long): Double? {
        val all = fuelEntryDao.byVehicle(vehicleId)
        val entries = all.filter { it.isFull && it.odometerKm != null }
        // Fewer than two full fills with an odometer reading give no distance.
        if (entries.size < 2) return null
        // Consumption follows odometer order, not entry order.
        val sorted = entries.sortedBy { it.odometerKm }
        var totalKm = 0.0
        var totalLiters = 0.0
        for (i in 1 until sorted.size) {
            val prev = sorted[i - 1]
            val cur = sorted[i]
            val km = cur.odometerKm!! - prev.odometerKm!!
            // Equal or decreasing readings add neither distance nor liters.
            if (km <= 0.0) continue
            totalKm += km
            // Liters of the later fill, and of the partial fills since the earlier one (placed by
            // odometer, else by date), cover that distance; e.g. full at 1000 km, 15 L partial at
            // 1200 km, then 40 L full at 1500 km gives 55 / 500 × 100 = 11.0 l/100 km.
            totalLiters += cur.liters + all.filter { p ->
                !p.isFull && p.odometerKm?.let { it > prev.odometerKm && it <= cur.odometerKm }
                    ?: (p.date > prev.date && p.date < cur.date)
            }.sumOf { it.liters }
        }
        if (totalKm <= 0.0) return null
        return (totalLiters / totalKm) * 100.0
    }

    private suspend fun recomputeAvgConsumption(vehicleId: Long) {
        val v = vehicleDao.getById(vehicleId) ?: return
        val avg = computeAvgConsumption(vehicleId)
        // A null result is also written, clearing a stale average.
        if (v.averageConsumption != avg) {
            vehicleDao.update(v.copy(averageConsumption = avg))
        }
    }
}
