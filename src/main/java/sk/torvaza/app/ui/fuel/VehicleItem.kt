package sk.torvaza.app.ui.fuel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import sk.torvaza.app.data.entity.Vehicle

/**
 * Item content for the vehicle-filter chip row. A chip is selected when its
 * vehicle matches the chosen filter, or the active vehicle when no filter
 * is set.
 */
class VehicleItem(
    private val items: List<Vehicle>,
    private val vm: FuelViewModel,
    private val filterId: State<Long?>,
    private val state: State<FuelUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val vehicle = items[index]
        // The filter wins when set. Otherwise the active vehicle counts, so at most one id is
        // selected.
        val selected = (filterId.value ?: state.value.activeVehicleId) == vehicle.id
        FilterChip(
            selected = selected,
            onClick = remember(vm, vehicle) { VehicleFilterClick(vm, vehicle) },
            label = { VehicleChipLabel(vehicle) },
        )
    }
}
