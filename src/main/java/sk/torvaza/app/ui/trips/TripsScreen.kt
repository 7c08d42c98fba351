/*
 * Shows the trips for a chosen time range, with totals and one card per trip, and lets the user
 * mark several trips and merge them. The range, the trip list and the selection state all come
 * from the TripsViewModel state flow. Only the open or closed state of the two dialogs is kept in
 * local remembered state. Tapping a card opens its detail outside selection mode and calls
 * toggleSelected inside it, while a long press calls startSelection. A merge runs only from the
 * confirmation dialog, and the message it returns is then shown in a second dialog.
 */
package sk.torvaza.app.ui.trips

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.TripType

/**
 * Recomposes each time vm.state emits, so the header, list and dialogs are all drawn from the
 * latest state snapshot.
 */
@Composable
fun TripsScreen(
    onNavigateToTripDetail: (Long) -> Unit,
    onNavigateToExport: () -> Unit = {},
    vm: TripsViewModel = viewModel(factory = TripsViewModel.Factory),
) {
    val state by vm.state.collectAsState()
    // Remembered so the formatter is built once and not on every recomposition, then shared by
    // every card. The pattern gives a short weekday, day.month and 24-hour time, with no year.
    val df = remember { SimpleDateFormat("EEE dd.MM. HH:mm", Locale.getDefault()) }
    // A non-null message keeps the result dialog open, and setting it back to null closes it.
    var mergeInfo by remember { mutableStateOf<String?>(null) }
    // Only opens the confirmation dialog; the merge itself starts from that dialog's confirm
    // button.
    var confirmMerge by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        // In selection mode the range chips and totals are replaced by this header, so the range
        // cannot be changed while trips are marked.
        if (state.selecting) {
            // Režim výberu: v hlavičke počet označených a hlavné akcie.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Vybrané: ${state.selected.size}", Modifier.weight(1f))
                TextButton(onClick = { vm.cancelSelection() }) { Text("Zrušiť výber") }
                // Whether the button is enabled comes from vm.canMerge(), re-read each time this
                // row recomposes.
                Button(onClick = { confirmMerge = true }, enabled = vm.canMerge()) {
                    Text("Zlúčiť jazdy")
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Range entry, in declaration order; the chip equal to state.range is
                // drawn as selected.
                TripsViewModel.Range.entries.forEach { range ->
                    FilterChip(
                        selected = state.range == range,
                        onClick = { vm.setRange(range) },
                        label = { Text(range.label) },
                    )
                }
            }
            // Sumáre zobrazených jázd.
            Row(
                Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The totals cover only state.trips, the trips in the current range. Both chips
                // have empty click handlers, so they act as labels. Example: 12.34 km and 5.0 km
                // sum to 17.34 and show as "17.3 km", with a locale-dependent decimal separator.
                AssistChip(onClick = {}, label = { Text("${state.trips.size} jázd") })
                AssistChip(
                    onClick = {},
                    label = { Text("%.1f km".format(Locale.getDefault(), state.trips.sumOf { it.distanceKm })) },
                )
                // This is the only chip that does anything; it calls the export navigation
                // callback, which defaults to doing nothing.
                AssistChip(onClick = onNavigateToExport, label = { Text("Export") })
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keyed by trip id so each card keeps its identity when the list changes, for example
            // after a merge replaces several trips with one. A long press is ignored while already
            // in selection mode.
            items(state.trips, key = { it.id }) { trip ->
                TripCard(
                    trip = trip,
                    df = df,
                    selecting = state.selecting,
                    selected = trip.id in state.selected,
                    onClick = { if (state.selecting) vm.toggleSelected(trip.id) else onNavigateToTripDetail(trip.id) },
                    onLongClick = { if (!state.selecting) vm.startSelection(trip.id) },
                )
            }
            // The empty-range message is an extra list item rather than a replacement for the
            // list.
            if (state.trips.isEmpty()) {
                item {
                    Text(
                        "Žiadne jazdy v tomto období",
                        Modifier.padding(top = 24.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Návod na zlučovanie — len mimo režimu výberu a keď čo zlučovať máš.
            if (!state.selecting && state.trips.size >= 2) {
                // Shown only outside selection mode and only when at least two trips are listed.
                item {
                    Text(
                        "Tip: dlhým stlačením označ jazdy, ktoré patria k sebe " +
                            "(napr. prestávka na čerpacej stanici), a spoj ich do jednej.",
                        Modifier.padding(top = 16.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }

    // The confirm button closes this dialog before calling mergeSelected. The callback's first
    // argument is ignored, and storing its message opens the result dialog below.
    if (confirmMerge) {
        AlertDialog(
            onDismissRequest = { confirmMerge = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmMerge = false
                    vm.mergeSelected { _, message ->
                        mergeInfo = message
                    }
                }) { Text("Zlúčiť") }
            },
            dismissButton = { TextButton(onClick = { confirmMerge = false }) { Text("Zrušiť") } },
            title = { Text("Zlúčiť jazdy?") },
            text = {
                Text(
                    "Z ${state.selected.size} označených jázd sa spraví jedna: štart prvej, cieľ poslednej, " +
                        "kilometre a čas sa prepočítajú z celej trasy. Pôvodné záznamy sa nahradia jedným. " +
                        "Akcia sa nedá vrátiť.",
                )
            },
        )
    }

    // Copied into a local val so the null check can smart-cast it; a delegated property like
    // mergeInfo cannot be smart-cast directly.
    val info = mergeInfo
    if (info != null) {
        AlertDialog(
            onDismissRequest = { mergeInfo = null },
            confirmButton = { TextButton(onClick = { mergeInfo = null }) { Text("OK") } },
            title = { Text("Zlučovanie jázd") },
            text = { Text(info) },
        )
    }
}

/**
 * The opt-in is required because combinedClickable is experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TripCard(
    trip: Trip,
    df: SimpleDateFormat,
    selecting: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Selected cards get the primaryContainer background, and all other cards use the default card
    // colors.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = if (selected) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selecting) {
                // The checkbox passes its change to the same onClick as the card, so tapping
                // either one toggles the trip in the same way.
                Checkbox(checked = selected, onCheckedChange = { onClick() })
            }
            Column(Modifier.weight(1f)) {
                Text(
                    df.format(Date(trip.startTime)),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This when has no else branch, so it must cover every TripType; adding a new
                // value fails to compile here until it gets a label.
                val typeLabel = when (trip.tripType) {
                    TripType.BUSINESS -> "Firemná"
                    TripType.PRIVATE -> "Súkromná"
                    TripType.UNCLASSIFIED -> "Nezaradená"
                }
                // Only IGNORED and ACTIVE add a suffix; any other status adds nothing. Example: an
                // unconfirmed, ignored business trip shows "Firemná · ignorovaná · nepotvrdené".
                val statusSuffix = when (trip.status) {
                    TripStatus.IGNORED -> " · ignorovaná"
                    TripStatus.ACTIVE -> " · prebieha"
                    else -> ""
                }
                val pendingSuffix = if (!trip.isConfirmed) " · nepotvrdené" else ""
                Text(
                    "$typeLabel$statusSuffix$pendingSuffix",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // Uses the same one-decimal, locale-aware format as the distance total in the
                // header.
                Text(
                    "%.1f km".format(Locale.getDefault(), trip.distanceKm),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Minutes are the stored seconds divided by 60; for example, 3600 s shows "60
                // min".
                Text(
                    "${trip.durationSeconds / 60} min",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
