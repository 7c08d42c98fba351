/*
 * Renders the vehicle list as a lazy column of cards, one per entry in the current VehiclesState,
 * and shows a single text item when that list is empty. Each card hands its row, the shared state,
 * view model, context, Bluetooth permission launcher and the three MutableState targets to
 * VehicleRowContent, so row actions can set those targets for the surrounding screen to observe.
 */
package sk.torvaza.app.ui.vehicles

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sk.torvaza.app.data.entity.Vehicle

/**
 * VehiclesScreen's Scaffold content, invoked with the Scaffold's inner padding. It keeps State
 * rather than a snapshot value, so reading state.value here recomposes when the list changes.
 */
class VehiclesScreenContent(
    private val state: State<VehiclesState>,
    private val viewModel: VehiclesViewModel,
    private val context: Context,
    private val btPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val editTarget: MutableState<Vehicle?>,
    private val btPickTarget: MutableState<Vehicle?>,
    private val deleteTarget: MutableState<Vehicle?>,
) {

    /**
     * As an operator invoke, an instance can be called like a composable function with the
     * Scaffold's padding.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The Scaffold inset is applied first and the fixed 12.dp margin second, so the margin
        // sits inside the area that clears the bars.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by vehicle id keeps each card's composition tied to its vehicle when the list
            // changes, so ids must be unique within the list.
            items(
                state.value.vehicles,
                key = { it.vehicle.id },
            ) { item ->
                Card(Modifier.fillMaxWidth()) {
                    // The same MutableState objects go to every row, so a write from any row is
                    // seen by whoever holds them.
                    VehicleRowContent(
                        row = item,
                        state = state,
                        viewModel = viewModel,
                        context = context,
                        btPermLauncher = btPermLauncher,
                        editTarget = editTarget,
                        btPickTarget = btPickTarget,
                        deleteTarget = deleteTarget,
                    )
                }
            }
            // Placeholder entry shown when there are no vehicles
            if (state.value.vehicles.isEmpty()) {
                item { Text("Zatiaľ žiadne vozidlá. Pridaj prvé tlačidlom dole.") }
            }
        }
    }
}
