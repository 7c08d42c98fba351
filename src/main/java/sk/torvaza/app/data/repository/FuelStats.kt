/*
 * Carries one vehicle's fuel totals, as FuelRepository.stats assembles them.
 */
package sk.torvaza.app.data.repository

/**
 * The average is null when no positive distance separates two full fills with known odometer
 * readings.
 */
data class FuelStats(
    val count: Int,
    val totalLiters: Double,
    val totalCost: Double,
    val averageConsumptionL100km: Double?,
)
