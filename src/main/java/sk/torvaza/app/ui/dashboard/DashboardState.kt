/*
 * Immutable snapshot of dashboard values: tracking flag, odometer, vehicle name, this month's trip
 * and kilometre totals, and recent trips.
 */
package sk.torvaza.app.ui.dashboard

import sk.torvaza.app.data.entity.Trip

/**
 * Every field has a default, so a no-argument instance has tracking on, zero counts and distances,
 * no vehicle and no trips.
 */
data class DashboardState(
    val trackingEnabled: Boolean = true,
    val currentOdometerKm: Double = 0.0,
    val vehicleName: String? = null,
    val totalTripsThisMonth: Int = 0,
    val totalKmThisMonth: Double = 0.0,
    val businessKmThisMonth: Double = 0.0,
    val privateKmThisMonth: Double = 0.0,
    val recentTrips: List<Trip> = emptyList(),
)
