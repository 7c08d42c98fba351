package sk.torvaza.app.ui.settings

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sk.torvaza.app.backup.BackupWorker
import sk.torvaza.app.export.CsvExporter
import sk.torvaza.app.ui.theme.AccentColor
import sk.torvaza.app.ui.theme.ThemeMode

private val FREQUENCIES = listOf(
    BackupWorker.FREQUENCY_MANUAL to "Ručne",
    BackupWorker.FREQUENCY_DAILY to "Denne",
    BackupWorker.FREQUENCY_WEEKLY to "Týždenne",
    BackupWorker.FREQUENCY_MONTHLY to "Mesačne",
)

/**
 * Nastavenia: sledovanie, prahy detekcie, vzhľad, záloha, CSV, vymazanie údajov a odkazy na
 * miesta a denník udalostí. Výsledky akcií sa zobrazia v dialógu.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(onOpenPlaces: () -> Unit, onOpenEventLog: () -> Unit) {
    val vm: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory)
    val s by vm.state.collectAsState()
    val context = LocalContext.current
    val df = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    var info by remember { mutableStateOf<String?>(null) }
    var confirmWipe by remember { mutableStateOf(false) }

    val pickDir = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { vm.setBackupDir(it) }
    }
    val pickBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            vm.restoreBackup(it) { r ->
                info = "Obnovené: vozidlá ${r.vehicles}, jazdy ${r.trips}, body ${r.points}, " +
                    "tankovania ${r.fuelEntries}, chyby ${r.errors}" + (r.message?.let { m -> "\n$m" } ?: "")
            }
        }
    }
    val createCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let {
            vm.exportCsvToUri(it) { n -> info = if (n >= 0) "CSV uložené: $n jázd" else "Uloženie CSV zlyhalo" }
        }
    }
    val pickCsv = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            vm.importCsv(it) { r ->
                info = "Importované jazdy: ${r.imported}, preskočené riadky: ${r.skipped}" +
                    (r.error?.let { e -> "\n$e" } ?: "")
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sledovanie jázd", Modifier.weight(1f))
            Switch(checked = s.trackingEnabled, onCheckedChange = { vm.setTracking(it) })
        }

        Section("Detekcia jázd")
        NumberSetting("Rýchlosť pre štart (km/h)", s.startSpeed.toString()) { it.toFloatOrNull()?.let(vm::setStartSpeed) }
        NumberSetting("Potvrdenie štartu (s)", s.startSec.toString()) { it.toIntOrNull()?.let(vm::setStartSec) }
        NumberSetting("Rýchlosť pre zastavenie (km/h)", s.stopSpeed.toString()) { it.toFloatOrNull()?.let(vm::setStopSpeed) }
        NumberSetting("Potvrdenie zastavenia (min)", s.stopMin.toString()) { it.toIntOrNull()?.let(vm::setStopMin) }
        NumberSetting("Minimálna dĺžka jazdy (m)", s.minDistanceM.toString()) { it.toIntOrNull()?.let(vm::setMinDistance) }
        NumberSetting("Minimálne trvanie jazdy (s)", s.minDurationSec.toString()) { it.toIntOrNull()?.let(vm::setMinDuration) }
        NumberSetting("Presnosť GPS (m)", s.gpsAccuracy.toString()) { it.toFloatOrNull()?.let(vm::setGpsAccuracy) }

        Section("Vzhľad")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ThemeMode.entries.forEach { m ->
                FilterChip(selected = s.themeMode == m.name, onClick = { vm.setThemeMode(m.name) }, label = { Text(m.label) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AccentColor.entries.forEach { c ->
                FilterChip(selected = s.accentColor == c.name, onClick = { vm.setAccentColor(c.name) }, label = { Text(c.label) })
            }
        }

        Section("Záloha")
        Text("Priečinok: ${s.backupDirUri ?: "nezvolený"}", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { pickDir.launch(null) }) { Text("Zvoliť priečinok") }
            OutlinedButton(onClick = { vm.clearBackupDir() }) { Text("Zrušiť priečinok") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FREQUENCIES.forEach { (name, label) ->
                FilterChip(selected = s.backupFrequency == name, onClick = { vm.setBackupFrequency(name) }, label = { Text(label) })
            }
        }
        Text(
            if (s.lastBackupAt > 0) "Posledná záloha: ${df.format(Date(s.lastBackupAt))} · ${s.lastBackupSizeBytes} B"
            else "Zatiaľ žiadna záloha",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                vm.runBackupNow { size -> info = if (size >= 0) "Záloha uložená: $size B" else "Záloha zlyhala" }
            }) { Text("Zálohovať teraz") }
            OutlinedButton(onClick = { pickBackup.launch(arrayOf("*/*")) }) { Text("Obnoviť zo zálohy") }
        }

        Section("CSV")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                vm.exportCsv { uri ->
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/csv"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(send, "Zdieľať CSV"))
                }
            }) { Text("Zdieľať CSV") }
            OutlinedButton(onClick = { createCsv.launch(CsvExporter.suggestedFilename()) }) { Text("Uložiť CSV") }
        }
        OutlinedButton(onClick = { pickCsv.launch(arrayOf("*/*")) }) { Text("Importovať CSV") }

        Section("Ďalšie")
        Text("Miesta", Modifier.fillMaxWidth().clickable(onClick = onOpenPlaces).padding(vertical = 12.dp))
        Text("Denník udalostí", Modifier.fillMaxWidth().clickable(onClick = onOpenEventLog).padding(vertical = 12.dp))
        TextButton(onClick = { confirmWipe = true }) {
            Text("Vymazať všetky údaje", color = MaterialTheme.colorScheme.error)
        }
    }

    info?.let { msg ->
        AlertDialog(
            onDismissRequest = { info = null },
            confirmButton = { TextButton(onClick = { info = null }) { Text("OK") } },
            text = { Text(msg) },
        )
    }
    if (confirmWipe) {
        AlertDialog(
            onDismissRequest = { confirmWipe = false },
            confirmButton = {
                TextButton(onClick = { vm.wipeAll(); confirmWipe = false }) {
                    Text("Vymazať", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmWipe = false }) { Text("Zrušiť") } },
            title = { Text("Vymazať všetko?") },
            text = { Text("Zmažú sa všetky jazdy, vozidlá, tankovania, miesta a nastavenia. Nedá sa to vrátiť.") },
        )
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text(title, style = MaterialTheme.typography.titleMedium)
}

/** Riadok s hodnotou; klepnutie otvorí dialóg na zmenu, [onSave] dostane zadaný text. */
@Composable
private fun NumberSetting(label: String, value: String, onSave: (String) -> Unit) {
    var editing by remember { mutableStateOf<String?>(null) }
    Row(Modifier.fillMaxWidth().clickable { editing = value }.padding(vertical = 8.dp)) {
        Text(label, Modifier.weight(1f))
        Text(value)
    }
    editing?.let { text ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = { TextButton(onClick = { onSave(text); editing = null }) { Text("Uložiť") } },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Zrušiť") } },
            title = { Text(label) },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { editing = it },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            },
        )
    }
}
