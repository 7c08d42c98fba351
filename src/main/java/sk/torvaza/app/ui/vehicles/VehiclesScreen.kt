/*
 * Shows the vehicle list screen and four dialogs opened from it: adding a vehicle, correcting the
 * odometer, binding a paired Bluetooth device, and confirming deletion. VehiclesScreen holds one
 * nullable Vehicle state per dialog, and the list content receives those same state holders so it
 * can open a dialog by setting one. Each dialog clears its holder when dismissed or saved. Saves
 * go straight to the view model through add, setActualOdometer, setBluetoothDevice and delete, and
 * the screen collects the model's state flow. Numeric input in the dialogs keeps only digits, dots
 * and commas, and a comma is read as a decimal point.
 */
package sk.torvaza.app.ui.vehicles

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import sk.torvaza.app.data.entity.Vehicle

/**
 * Entry composable for the screen. The view model comes from the factory unless a caller passes
 * its own, for example in a preview or a test.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehiclesScreen(model: VehiclesViewModel = viewModel(factory = VehiclesViewModel.Factory)) {
    // The State object is kept as a whole rather than delegated, because it is passed on to the
    // list content, which reads the value itself.
    val state = model.state.collectAsState()
    var showAdd by remember { mutableStateOf(false) }
    val editTarget = remember { mutableStateOf<Vehicle?>(null) }
    // odometerVehicle is a delegate over editTarget. Writes made by the list content through
    // editTarget and writes made here change the same value, and any non-null value shows the
    // OdometerDialog.
    var odometerVehicle by editTarget
    val deleteTarget = remember { mutableStateOf<Vehicle?>(null) }
    // The same sharing applies to deletion: the content sets deleteTarget and the confirmation
    // dialog below reads it through deleteVehicle.
    var deleteVehicle by deleteTarget
    val btPickTarget = remember { mutableStateOf<Vehicle?>(null) }
    // btVehicle is a delegate over btPickTarget. The content opens the Bluetooth picker by setting
    // btPickTarget to a vehicle.
    var btVehicle by btPickTarget
    val context = LocalContext.current
    // The launcher is created and remembered here so it is registered on every composition. It is
    // handed to the content, which can use it to ask for the permission.
    val btPermissionLauncher: ManagedActivityResultLauncher<String, Boolean> =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* result is not used here */ }

    // VehiclesScreenContent returns a function, and that function is called right away with the
    // Scaffold's inner padding.
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Pridať vozidlo") },
                icon = { Icon(Icons.Default.Add, contentDescription = "Pridať vozidlo") },
                onClick = { showAdd = true }
            )
        }
    ) { padding ->
        VehiclesScreenContent(
            state = state,
            viewModel = model,
            context = context,
            btPermLauncher = btPermissionLauncher,
            editTarget = editTarget,
            btPickTarget = btPickTarget,
            deleteTarget = deleteTarget
        )(padding)
    }

    // The dialog closes only after the model's add call. Invalid input never reaches onSave, so in
    // that case the dialog stays open.
    if (showAdd) {
        AddVehicleDialog(
            onDismiss = { showAdd = false },
            onSave = { v ->
                model.add(v)
                showAdd = false
            }
        )
    }

    // The state is copied into a local val so the null check smart-casts, and so the callbacks use
    // the vehicle captured in this composition.
    val toEdit = odometerVehicle
    if (toEdit != null) {
        OdometerDialog(
            vehicle = toEdit,
            onDismiss = { odometerVehicle = null },
            onSave = { km ->
                model.setActualOdometer(toEdit.id, km)
                odometerVehicle = null
            }
        )
    }

    // The paired devices and the permission are queried from the model each time this block
    // recomposes while the picker is open. Passing null to setBluetoothDevice removes the binding.
    val btTarget = btVehicle
    if (btTarget != null) {
        BluetoothPickerDialog(
            currentMac = btTarget.bluetoothDeviceAddress,
            paired = model.listPairedBluetoothDevices(),
            hasPermission = model.hasBluetoothPermission(context),
            onDismiss = { btVehicle = null },
            onPick = { device ->
                model.setBluetoothDevice(btTarget.id, device)
                btVehicle = null
            },
            onClear = {
                model.setBluetoothDevice(btTarget.id, null)
                btVehicle = null
            }
        )
    }

    // For example, name "Octavia" with plate "BA123XY" shows as „Octavia (BA123XY)“, and with a
    // null plate it shows as just „Octavia“. The message warns that the vehicle's trips are
    // deleted along with it.
    val delTarget = deleteVehicle
    if (delTarget != null) {
        AlertDialog(
            onDismissRequest = { deleteVehicle = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.delete(delTarget.id)
                        deleteVehicle = null
                    }
                ) { Text("Vymazať") }
            },
            dismissButton = { TextButton(onClick = { deleteVehicle = null }) { Text("Zrušiť") } },
            title = { Text("Vymazať vozidlo?") },
            text = {
                Text(
                    "Vymaže sa „${delTarget.name}${delTarget.licensePlate?.let { " ($it)" } ?: ""}“.\n\n" +
                        "POZOR: vymažú sa aj všetky jazdy tohto vozidla. Akcia sa nedá vrátiť. " +
                        "Ak chceš jazdy zachovať, najprv ich presuň na iné vozidlo (cez detail jazdy → Zmeniť vozidlo)."
                )
            }
        )
    }
}

/**
 * Form for a new vehicle. Its three text fields live in local remembered state, so the values are
 * lost whenever the dialog leaves the composition.
 */
@Composable
private fun AddVehicleDialog(onDismiss: () -> Unit, onSave: (Vehicle) -> Unit) {
    var name by remember { mutableStateOf("") }
    var plate by remember { mutableStateOf("") }
    var odo by remember { mutableStateOf("") }
    // Saving needs a non-blank name and an odometer that parses. For example, "12,5" becomes
    // "12.5", which parses to 12.5. Empty input or "1.2.3" parses to null, so the click does
    // nothing. The name is trimmed, and a blank plate is stored as null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val startOdo = odo.replace(',', '.').toDoubleOrNull()
                if (name.isBlank() || startOdo == null) return@Button
                onSave(
                    Vehicle(
                        name = name.trim(),
                        licensePlate = plate.ifBlank { null },
                        initialOdometerKm = startOdo
                    )
                )
            }) { Text("Uložiť") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zrušiť") } },
        title = { Text("Nové vozidlo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Názov vozidla") }
                )
                OutlinedTextField(
                    value = plate,
                    onValueChange = { plate = it },
                    label = { Text("ŠPZ (voliteľné)") }
                )
                // The filter drops every other character but does not enforce a single separator,
                // so the parse at save time is the real check.
                OutlinedTextField(
                    value = odo,
                    onValueChange = { odo = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                    label = { Text("Aktuálny tachometer (km)") }
                )
            }
        }
    )
}

/**
 * Lists paired devices so the user can bind one to a vehicle. currentMac is the address already
 * bound, if any, and it is used to highlight that device and to decide whether Clear is offered.
 */
@Composable
private fun BluetoothPickerDialog(
    currentMac: String?,
    paired: List<PairedBtDevice>,
    hasPermission: Boolean,
    onDismiss: () -> Unit,
    onPick: (PairedBtDevice) -> Unit,
    onClear: () -> Unit
) {
    // confirmButton is left empty because tapping a device card is the confirming action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The clear-binding button appears only when the vehicle already has an address
                // bound.
                if (currentMac != null) {
                    TextButton(onClick = onClear) { Text("Vymazať väzbu") }
                }
                TextButton(onClick = onDismiss) { Text("Zrušiť") }
            }
        },
        title = { Text("Bluetooth trigger") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The three branches are checked in order. A missing permission wins over an empty
                // list, and the list is shown only when permission is granted and at least one
                // device is paired.
                if (!hasPermission) {
                    Text(
                        "Aplikácia potrebuje Bluetooth povolenie. " +
                            "Klepni „BT trigger\" znovu po udelení.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (paired.isEmpty()) {
                    Text(
                        "Žiadne spárované Bluetooth zariadenia. Najprv sa spár s autom " +
                            "v Android Bluetooth nastaveniach.",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        "Vyber BT zariadenie tvojho auta. Keď sa s ním telefón v budúcnosti " +
                            "spáruje, appka automaticky spustí GPS a začne sledovať jazdu.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The address is used as the item key, so each address must appear only
                        // once in the list for LazyColumn.
                        items(paired, key = { it.address }) { dev ->
                            val isCurrent = dev.address == currentMac
                            // The card whose address equals currentMac gets the primaryContainer
                            // color, and the others use surface. Tapping any card, including the
                            // current one, calls onPick.
                            Card(
                                modifier = Modifier.fillMaxWidth().clickable { onPick(dev) },
                                colors =
                                    CardDefaults.cardColors(
                                        containerColor =
                                            if (isCurrent) {
                                                MaterialTheme.colorScheme.primaryContainer
                                            } else {
                                                MaterialTheme.colorScheme.surface
                                            }
                                    )
                            ) {
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Text(
                                        dev.displayName,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Text(
                                        dev.address,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Asks for the real dashboard odometer reading and passes the parsed kilometres to onSave. The
 * view model then uses that value to adjust its correction.
 */
@Composable
private fun OdometerDialog(
    vehicle: Vehicle,
    onDismiss: () -> Unit,
    onSave: (Double) -> Unit
) {
    var value by remember { mutableStateOf("") }
    // The confirm button saves only when the input parses after a comma is replaced with a dot.
    // For example, "45210,7" becomes 45210.7, while empty input leaves the dialog open without
    // saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val km = value.replace(',', '.').toDoubleOrNull()
                if (km != null) onSave(km)
            }) { Text("Uložiť") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zrušiť") } },
        title = { Text("Aktuálny stav tachometra") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Zadajte skutočný stav tachometra na palubovke. " +
                        "Aplikácia upraví korekciu, aby sedela."
                )
                // This uses the same character filter as the add dialog, so malformed values such
                // as "1,2,3" are caught only by the parse when the user saves.
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                    label = { Text("km") }
                )
            }
        }
    )
}
