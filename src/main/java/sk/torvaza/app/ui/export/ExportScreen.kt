package sk.torvaza.app.ui.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Výber ukončených jázd a tankovaní na export e-mailom. Neexportované sú vopred označené;
 * e-mail sa uloží pred exportom (alebo klávesom Hotovo).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportScreen(
    onBack: () -> Unit,
    vm: ExportViewModel = viewModel(factory = ExportViewModel.Factory),
) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val df = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    // Seeded again when loading ends, so the field shows the saved address.
    var email by remember(state.loading) { mutableStateOf(state.reportEmail ?: "") }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Export") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Späť") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("E-mail pre report") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { vm.setReportEmail(email) }),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Vybrané: ${state.checked.size} z ${state.items.size}", Modifier.weight(1f))
                TextButton(onClick = { vm.checkAll() }) { Text("Všetky") }
                TextButton(onClick = { vm.checkNone() }) { Text("Žiadne") }
                TextButton(onClick = { vm.checkUnexported() }) { Text("Neexportované") }
            }
            Button(
                onClick = {
                    error = null
                    scope.launch {
                        // The address is stored first, so the export reads it from the state.
                        vm.setReportEmail(email).join()
                        vm.export(onReady = { context.startActivity(it) }, onError = { error = it })
                    }
                },
                enabled = !state.loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Exportovať") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.loading) Text("Načítava sa…")
            else if (state.items.isEmpty()) Text("Žiadne ukončené jazdy ani tankovania.")
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(state.items, key = { it.key }) { item ->
                    val checked = item.key in state.checked
                    Row(
                        Modifier.fillMaxWidth()
                            .toggleable(value = checked, onValueChange = { vm.toggle(item.key) })
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = null)
                        Column(Modifier.weight(1f)) {
                            Text(
                                (if (item.trip != null) "Jazda" else "Tankovanie") +
                                    " · ${df.format(Date(item.timestamp))} · ${item.vehicleName}",
                            )
                            Text(
                                item.trip?.let { "%.1f km".format(it.distanceKm) }
                                    ?: "%.2f l".format(item.fuel!!.liters),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (item.exported) {
                            Text("exportované", style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
