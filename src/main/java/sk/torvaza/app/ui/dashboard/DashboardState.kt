package sk.torvaza.app.ui.dashboard

import sk.torvaza.app.data.entity.Trip

/**
 * Defaults give an empty dashboard with tracking on and all totals zero.
 */
data class DashboardState(
    val trackingEnabled: Boolean = true,
    val odometerKm: Double = 0.0,
    val vehicleName: String? = null,
    val tripsThisMonth: Int = 0,
    val kmThisMonth: Double = 0.0,
    val kmBusiness: Double = 0.0,
    val kmPrivate: Double = 0.0,
    val recentTrips: List<Trip> = emptyList(),
)
