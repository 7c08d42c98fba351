package sk.torvaza.app.ui.fuel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sk.torvaza.app.data.entity.FuelEntry

/**
 * Item content for the refuel list: shows the entry together with the name
 * of its vehicle (a dash when the vehicle is unknown) and, on click, marks
 * the entry as the one being edited.
 */
class FuelEntryItem(
    private val items: List<FuelEntry>,
    private val state: State<FuelUiState>,
    private val editTarget: MutableState<FuelEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Linear search per item. With duplicate ids the first vehicle wins, and a missing id
        // gives the dash.
        val name = state.value.vehicles
            .firstOrNull { it.id == entry.vehicleId }
            ?.name ?: "—"
        // The click stores the entry object itself, not its index.
        FuelEntryRow(entry, name) { editTarget.value = entry }
    }
}
