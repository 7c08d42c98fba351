/*
 * Holds the state for an export screen. It loads finished trips and fuel entries, merges them into
 * one list sorted newest first, and preselects items not yet exported. The selection methods
 * rewrite the set of checked keys in the state flow. Export takes the checked items, builds an
 * email intent, marks the returned ids as exported, reloads the list, and passes the intent to the
 * caller on the main thread.
 */
package sk.torvaza.app.ui.export

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.export.EmailExporter

class ExportViewModel(app: Application) : AndroidViewModel(app) {

    private val locator = ServiceLocator.provide(app)

    private val _state = MutableStateFlow(ExportUiState())
    val state: StateFlow<ExportUiState> = _state.asStateFlow()

    /**
     * The state stays at its default ExportUiState until this first load on the IO dispatcher
     * finishes.
     */
    init { viewModelScope.launch(Dispatchers.IO) { reload() } }

    private suspend fun reload() {
        val trips = locator.tripRepository.getAll().filter { it.status == TripStatus.FINISHED }
        val fuel  = locator.fuelRepository.all()
        val vMap  = locator.vehicleRepository.getAll().associateBy { it.id }
        val settings = locator.settingsRepository.getOrDefault()

        val items = buildList {
            // Keys get a "t" or "f" prefix so a trip and a fuel entry with the same id stay
            // distinct. For example, trip 5 becomes "t5" and fuel 5 becomes "f5". A vehicle id
            // missing from vMap shows as "—".
            trips.forEach { t -> add(ExportItem("t${t.id}", t, null,
                vMap[t.vehicleId]?.name ?: "—", t.exportedAt != null)) }
            fuel.forEach  { f -> add(ExportItem("f${f.id}", null, f,
                vMap[f.vehicleId]?.name ?: "—", f.exportedAt != null)) }
        }.sortedByDescending { it.timestamp }

        // Items not yet exported start out selected
        val checked = items.filter { !it.exported }.map { it.key }.toSet()
        // The whole state is replaced, so each reload resets the checked set to the unexported
        // items and drops any manual selection.
        _state.value = ExportUiState(
            items = items, checked = checked,
            reportEmail = settings.reportEmail, false
        )
    }

    // ── Selection ─────────────────────────────────────────────────────────
    fun toggle(key: String) {
        // A present key is removed and an absent key is added, so two calls with the same key
        // restore the original set.
        _state.update { s -> s.copy(
            checked = if (key in s.checked) s.checked - key else s.checked + key) }
    }
    fun checkAll()        { _state.update { s -> s.copy(checked = s.items.map { it.key }.toSet()) } }
    fun checkNone()       { _state.update { it.copy(checked = emptySet()) } }
    fun checkUnexported() { _state.update { s -> s.copy(checked = s.items.filter { !it.exported }.map { it.key }.toSet()) } }

    // ── Export ────────────────────────────────────────────────────────────
    fun export(onReady: (Intent) -> Unit, onError: (String) -> Unit): Job = viewModelScope.launch(Dispatchers.IO) {
        val s = _state.value
        // The selection is read from one snapshot taken when the job starts. Checked keys that no
        // longer match an item are ignored.
        val selTrips = s.items.filter { it.key in s.checked && it.trip != null }.mapNotNull { it.trip }
        val selFuel  = s.items.filter { it.key in s.checked && it.fuel != null }.mapNotNull { it.fuel }
        // With nothing selected, the exporter is never called and only the error callback runs.
        if (selTrips.isEmpty() && selFuel.isEmpty()) {
            withContext(Dispatchers.Main) { onError("Nie je vybraná žiadna položka.") }
            return@launch
        }
        try {
            val vehicles = locator.vehicleRepository.getAll()
            val result = EmailExporter.buildEmailIntent(
                context   = getApplication(),
                trips     = selTrips.sortedBy { it.startTime },
                fuelEntries = selFuel.sortedBy { it.date },
                vehicles  = vehicles,
                recipientEmail = s.reportEmail
            )
            // The ids to mark come from the exporter's result, not from the selection.
            locator.database.tripDao().markExported(result.tripIds)
            locator.database.fuelEntryDao().markExported(result.fuelIds)
            // Reloading refreshes the exported flags, so the items just sent are no longer
            // preselected.
            reload()
            withContext(Dispatchers.Main) { onReady(result.intent) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { onError("Export zlyhal: ${e.message}") }
        }
    }

    fun setReportEmail(email: String): Job = viewModelScope.launch(Dispatchers.IO) {
        // A blank address is stored as null, both in settings and in the state below.
        locator.settingsRepository.update { it.copy(reportEmail = email.ifBlank { null }) }
        _state.update { it.copy(reportEmail = email.ifBlank { null }) }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // The Application comes from the creation extras the provider supplies.
            initializer { ExportViewModel(this[APPLICATION_KEY] as Application) }
        }
    }
}
