/*
 * Immutable state for the fuel screen: vehicles, the selected vehicle id, its fuel entries and
 * their statistics.
 */
package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.data.repository.FuelStats

/**
 * Every field has a default, so FuelUiState() is an empty state with no vehicle selected.
 */
data class FuelUiState(
    val vehicles: List<Vehicle> = emptyList(),
    val activeVehicleId: Long? = null,
    val entries: List<FuelEntry> = emptyList(),
    val stats: FuelStats = FuelStats(0, 0.0, 0.0, null),
)
