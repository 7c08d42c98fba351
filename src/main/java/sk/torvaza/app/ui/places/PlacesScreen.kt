/*
 * Shows the list of named places from the view model's state flow, with a card that displays the
 * device's current position, and lets the user add, edit or delete places through dialogs. Three
 * screen-level states each open one dialog when non-null: the place being edited, the count
 * reported after a save, and the place awaiting delete confirmation. Saving calls model.save, and
 * the count its callback delivers later becomes the result notice. The edit dialog keeps
 * coordinates as filtered text, and it calls onSave only when the name is not blank and both
 * coordinates parse. It can also fill the coordinates from the same location query the screen
 * uses.
 */
package sk.torvaza.app.ui.places

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import sk.torvaza.app.data.entity.Place
import java.util.Locale

/**
 * Správa pomenovaných miest (domov, kancelária…). Pri pridaní/úprave sa dá poloha doplniť
 * z GPS (tlačidlo) alebo ručne (súradnice). Uloženie rovno spustí spätné dopĺňanie
 * existujúcich jázd a zobrazí, do koľkých sa miesto doplnilo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacesScreen(
    onBack: () -> Unit,
    model: PlacesViewModel = viewModel(factory = PlacesViewModel.Factory),
) {
    // Collected as Compose state, so each new list the model emits recomposes the screen,
    // including the choice between the empty hint and the list.
    val places by model.places.collectAsState()
    // Null means no edit dialog is open; the dialog titles the place as new only when its id is 0.
    var editing by remember { mutableStateOf<Place?>(null) }
    // Latitude and longitude from model.currentLocation, or null when no position has been
    // obtained.
    var currentPos by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Non-null opens the result dialog; setting it back to null closes it.
    var backfillResult by remember { mutableStateOf<Int?>(null) }
    var locating by remember { mutableStateOf(false) }
    // Deletion happens only from the confirm button of the dialog this value opens.
    var pendingDelete by remember { mutableStateOf<Place?>(null) }
    // Coroutines launched here are cancelled when PlacesScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Načíta aktuálnu polohu v rozsahu obrazovky (nie efektu).
    fun refreshPosition() {
        // A plain local function that launches its own coroutine can serve both the one-time
        // effect below and the refresh button's onClick, which has no coroutine scope.
        scope.launch {
            // While this is true and no position is known yet, the status text reads as searching
            // instead of unavailable.
            locating = true
            currentPos = model.currentLocation()
            locating = false
        }
    }

    // Keyed on Unit, so the position is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        refreshPosition()
    }

    // The add button sets editing to a blank Place at 0,0, which the dialog shows with empty
    // coordinate fields.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Miesta") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Späť") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { editing = Place(name = "", latitude = 0.0, longitude = 0.0) },
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("Pridať miesto") },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Text(
                "Pomenované miesta sa v jazdách automaticky doplnia do „Odkiaľ\" a „Kam\". " +
                    "Ak má miesto predvolený účel, predvyplní sa aj ten.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(4.dp),
                ) {
                    IconButton(onClick = { refreshPosition() }) { Icon(Icons.Default.MyLocation, "Obnoviť polohu") }
                    Text(
                        buildString {
                            append("Aktuálna poloha: ")
                            val p = currentPos
                            // A known position wins even while a refresh runs, so old coordinates
                            // stay visible during an update; the searching text appears only when
                            // nothing is known yet.
                            when {
                                // Formatted with the default locale, so the decimal separator
                                // follows the device; for example 48.1, 17.2 becomes "48.10000,
                                // 17.20000".
                                p != null -> append("%.5f, %.5f".format(p.first, p.second))
                                locating -> append("zisťuje sa…")
                                else -> append("nedostupná (zapni GPS / daj povolenie)")
                            }
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // With no places, a centered hint replaces the list.
            if (places.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(
                        "Zatiaľ žiadne miesta. Pridaj napríklad domov alebo kanceláriu — keď v nich stojíš, " +
                            "stačí klepnúť na ikonu polohy.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps each item's composition tied to its place when the list
                    // changes.
                    items(places, key = { it.id }) { place ->
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                            onClick = { editing = place },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                                Icon(Icons.Default.Place, null)
                                Spacer(Modifier.size(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(place.name, style = MaterialTheme.typography.titleSmall)
                                    // Holds zero, one or two fragments, joined with " · " below.
                                    val sub = buildList {
                                        place.defaultPurpose?.let { add("účel: $it") }
                                        // Radius is shown only when either coordinate is non-zero,
                                        // matching the 0,0 "not set" convention; toInt truncates,
                                        // so 150.7 shows as "150 m".
                                        if (place.latitude != 0.0 || place.longitude != 0.0) add("okolie ${place.radiusM.toInt()} m")
                                    }
                                    // An empty list means no default purpose and coordinates at
                                    // 0,0, so the card prompts the user to add them.
                                    Text(
                                        if (sub.isEmpty()) "bez súradníc — doplň v úprave" else sub.joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Only stages the place; the confirmation dialog does the delete.
                                IconButton(onClick = { pendingDelete = place }) {
                                    Icon(Icons.Default.Delete, "Zmazať miesto")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Editing returns to null on save or dismiss, so the dialog leaves composition and its
    // remembered fields are rebuilt from the next place opened.
    editing?.let { start ->
        PlaceEditDialog(
            initial = start,
            onDismiss = { editing = null },
            onSave = { saved ->
                model.save(saved) { n -> backfillResult = n }
                editing = null
            },
            onUseCurrentLocation = { model.currentLocation() },
        )
    }
    // The count picks the wording: zero, exactly one, or any other number.
    backfillResult?.let { n ->
        AlertDialog(
            onDismissRequest = { backfillResult = null },
            confirmButton = { TextButton(onClick = { backfillResult = null }) { Text("OK") } },
            title = { Text("Miesto uložené") },
            text = {
                Text(
                    when (n) {
                        0 -> "Doplní sa do budúcich jázd. Zatiaľ žiadna existujúca jazda doň nespadá."
                        1 -> "Doplnilo sa aj do 1 existujúcej jazdy."
                        else -> "Doplnilo sa aj do $n existujúcich jázd."
                    },
                )
            },
        )
    }
    // Confirm deletes by id and then clears the pending place; dismissing or cancelling only
    // clears it.
    pendingDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { model.delete(p.id); pendingDelete = null }) {
                    Text("Zmazať", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Zrušiť") } },
            title = { Text("Zmazať miesto?") },
            text = { Text("Zmaže sa „${p.name}\". Jazdy, ktoré ho už majú vyplnené, ostanú bez zmeny.") },
        )
    }
}

/**
 * Edits text copies of initial's fields and reports the result only through onSave.
 * onUseCurrentLocation is a suspend function, so it runs in this dialog's own scope.
 */
@Composable
private fun PlaceEditDialog(
    initial: Place,
    onDismiss: () -> Unit,
    onSave: (Place) -> Unit,
    onUseCurrentLocation: suspend () -> Pair<Double, Double>?,
) {
    var name by remember { mutableStateOf(initial.name) }
    // Súradnice ako text kvôli ručnému vstupu (0,0 = zatiaľ nenastavené).
    var lat by remember {
        mutableStateOf(if (initial.latitude == 0.0) "" else "%.6f".format(Locale.US, initial.latitude))
    }
    var lon by remember {
        mutableStateOf(if (initial.longitude == 0.0) "" else "%.6f".format(Locale.US, initial.longitude))
    }
    // "%.0f" rounds to whole meters, so 150.6 shows as "151".
    var radius by remember { mutableStateOf("%.0f".format(initial.radiusM)) }
    // A missing purpose becomes empty text, and blank text is saved back as null.
    var purpose by remember { mutableStateOf(initial.defaultPurpose ?: "") }
    var fetching by remember { mutableStateOf(false) }
    // Set only when the location lookup returns null; cleared by a later successful lookup.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Save does nothing, with no message, when the name is blank or either coordinate fails to
    // parse, so the dialog stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val latD = lat.toDoubleOrNull()
                val lonD = lon.toDoubleOrNull()
                val radD = radius.toDoubleOrNull() ?: Place.DEFAULT_RADIUS_M
                if (name.isNotBlank() && latD != null && lonD != null) {
                    // copy keeps id and any other fields, so an edit keeps the same id. Empty or
                    // unparsable radius falls back to DEFAULT_RADIUS_M, and any radius is raised
                    // to at least 20; "5" saves as 20.0.
                    onSave(
                        initial.copy(
                            name = name.trim(),
                            latitude = latD,
                            longitude = lonD,
                            radiusM = radD.coerceAtLeast(20.0),
                            defaultPurpose = purpose.ifBlank { null },
                        ),
                    )
                }
            }) { Text("Uložiť") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zrušiť") } },
        title = { Text(if (initial.id == 0L) "Nové miesto" else "Upraviť miesto") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Názov (napr. Domov, Kancelária)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                fetching = true
                                // A pair fills both fields with six decimals; null leaves the
                                // fields unchanged and shows the error.
                                onUseCurrentLocation()?.let { (la, lo) ->
                                    lat = "%.6f".format(Locale.US, la)
                                    lon = "%.6f".format(Locale.US, lo)
                                    error = null
                                } ?: run { error = "Poloha nedostupná — zapni GPS a povoľ polohu" }
                                // Reset after either outcome, so the label returns from
                                // "searching" to the button text.
                                fetching = false
                            }
                        },
                    ) { Icon(Icons.Default.MyLocation, "Použiť aktuálnu polohu") }
                    Text(
                        if (fetching) "Hľadám polohu…" else "Použiť aktuálnu polohu",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // Comma becomes a dot, and only digits, dots and minus signs are kept, so "48,1a"
                // becomes "48.1". Text such as "1.2.3" still gets through and fails to parse at
                // save.
                OutlinedTextField(
                    value = lat,
                    onValueChange = { lat = it.replace(',', '.').filter { c -> c.isDigit() || c == '.' || c == '-' } },
                    label = { Text("Šírka (lat)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Same filtering as latitude.
                OutlinedTextField(
                    value = lon,
                    onValueChange = { lon = it.replace(',', '.').filter { c -> c.isDigit() || c == '.' || c == '-' } },
                    label = { Text("Dĺžka (lon)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only digits are kept, so the radius is entered in whole meters and cannot be
                // negative.
                OutlinedTextField(
                    value = radius,
                    onValueChange = { radius = it.filter { c -> c.isDigit() } },
                    label = { Text("Polomer okolia (m)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Free text; blank is stored as no default purpose.
                OutlinedTextField(
                    value = purpose,
                    onValueChange = { purpose = it },
                    label = { Text("Predvolený účel (voliteľné)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
