package sk.torvaza.app.ui.vehicles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import sk.torvaza.app.data.entity.Vehicle

/** The body of one vehicle's card; the dialogs it opens are VehiclesScreen's. */
@Composable
fun VehicleRowContent(
    row: VehicleRow,
    state: State<VehiclesState>,
    viewModel: VehiclesViewModel,
    context: Context,
    btPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    editTarget: MutableState<Vehicle?>,
    btPickTarget: MutableState<Vehicle?>,
    deleteTarget: MutableState<Vehicle?>,
) {
    val v = row.vehicle
    Column(modifier = Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                v.name,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            // Tap the value to open the edit-odometer dialog —
            // this is the user's "calibration" entry point.
            AssistChip(
                onClick = { editTarget.value = v },
                label = {
                    Text("%.1f km".format(row.currentOdometer))
                },
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                ),
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        v.licensePlate?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        // The current vehicle (Settings.activeVehicleId) is marked; another can be made current.
        if (state.value.activeId == v.id) {
            Text(
                "Aktuálne vozidlo",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 4.dp)
            )
        } else {
            TextButton(onClick = { viewModel.setActive(v.id) }) {
                Text("Nastaviť ako aktuálne")
            }
        }
        // The chip shows only when the stored device name is not blank.
        if (!v.bluetoothDeviceName.isNullOrBlank()) {
            AssistChip(
                onClick = { btPickTarget.value = v },
                label = {
                    Text("🔵 ${v.bluetoothDeviceName}")
                },
                colors =
                    AssistChipDefaults.assistChipColors(
                        containerColor =
                            MaterialTheme.colorScheme.tertiaryContainer
                    ),
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.weight(1f))
            // Exactly one of the two buttons is shown, so each tap flips
            // isActive.
            if (v.isActive) {
                TextButton(onClick = { viewModel.deactivate(v.id) }) {
                    Text("Deaktivovať")
                }
            } else {
                TextButton(onClick = { viewModel.activate(v.id) }) {
                    Text("Aktivovať")
                }
            }
            // The button shows only while no address is bound. After that, the
            // device chip above reopens the picker.
            if (v.bluetoothDeviceAddress == null) {
                TextButton(
                    onClick = {
                        ensureBtPermissionThen(
                            context,
                            btPermLauncher
                        ) {
                            // The picker opens only through this callback, after
                            // the permission step.
                            btPickTarget.value = v
                        }
                    }
                ) {
                    Text("BT trigger")
                }
            }
            IconButton(onClick = { deleteTarget.value = v }) {
                Icon(Icons.Default.Delete, contentDescription = "Vymazať")
            }
        }
        // Shown only for inactive vehicles, to explain why their trips are
        // left out.
        if (!v.isActive) {
            Text(
                "Deaktivované — odčítanie km po cuvruh ignoruje všetky jązdy tohto vozidla a nezobrazuje sa v dispatch sheete.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * Asks for BLUETOOTH_CONNECT when it is missing (Android 12+), then runs [then] at once: the
 * answer is not awaited, the picker tells the user when the permission is still missing.
 */
fun ensureBtPermissionThen(context: Context, launcher: ActivityResultLauncher<String>, then: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }
    then()
}
