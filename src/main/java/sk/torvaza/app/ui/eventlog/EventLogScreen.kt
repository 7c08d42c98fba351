package sk.torvaza.app.ui.eventlog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Posledné záznamy denníka udalostí (najnovšie hore) s možnosťou vymazania. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventLogScreen(
    onBack: () -> Unit,
    vm: EventLogViewModel = viewModel(factory = EventLogViewModel.Factory),
) {
    val entries by vm.entries.collectAsState()
    val df = remember { SimpleDateFormat("dd.MM. HH:mm:ss", Locale.getDefault()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Denník udalostí") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Späť") }
                },
                actions = {
                    IconButton(onClick = { vm.clear() }) { Icon(Icons.Default.Delete, "Vymazať denník") }
                },
            )
        },
    ) { padding ->
        if (entries.isEmpty()) {
            Text("Denník je prázdny.", Modifier.padding(padding).padding(16.dp))
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(entries, key = { it.id }) { e ->
                Column(Modifier.fillMaxWidth()) {
                    Text(
                        "${df.format(Date(e.timestamp))} · ${e.category}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(e.message, style = MaterialTheme.typography.bodyMedium)
                    e.detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
