/*
 * Builds the fuel screen's state by combining the vehicle list, the settings, all fuel entries and
 * an optional vehicle filter into one FuelUiState. The state is rebuilt whenever any of these
 * sources emits, and it is collected in viewModelScope. save and delete write to the repository on
 * the IO dispatcher and never touch the state directly; the UI picks up their changes through the
 * repository flows. Separately, the view model can read the device location when a location
 * permission is granted.
 */
package sk.torvaza.app.ui.fuel

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.repository.FuelStats
import sk.torvaza.app.di.ServiceLocator

class FuelViewModel(app: Application) : AndroidViewModel(app) {

    internal val locator = ServiceLocator.provide(app)

    /**
     * Only the combine pipeline in init writes this; until its first emission, observers see a
     * default FuelUiState.
     */
    private val _state = MutableStateFlow(FuelUiState())
    val state: StateFlow<FuelUiState> = _state.asStateFlow()

    /**
     * Null means no explicit filter, so the settings' active vehicle decides which entries are
     * shown.
     */
    private val _filterVehicleId = MutableStateFlow<Long?>(null)
    val filterVehicleId = _filterVehicleId.asStateFlow()

    init {
        combine(
            locator.vehicleRepository.observeAll(),
            locator.settingsRepository.observe(),
            locator.fuelRepository.observeAll(),
            _filterVehicleId,
        ) { vehicles, settings, allEntries, filterId ->
            val activeId = settings?.activeVehicleId
            // Explicitný filter má prednosť pred aktívnym vozidlom
            val targetId = filterId ?: activeId
            // Example: with filterId null and activeId 3, only entries whose vehicleId is 3
            // remain; with both null, every entry is kept.
            val entries = if (targetId == null) {
                allEntries
            } else {
                allEntries.filter { it.vehicleId == targetId }
            }

            // Bez vozidla sa štatistika počíta zo všetkých záznamov
            val stats = if (targetId == null) {
                // Totals are summed from the unfiltered list, so they match the entries shown when
                // no vehicle is targeted.
                FuelStats(
                    allEntries.size,
                    allEntries.sumOf { it.liters },
                    allEntries.sumOf { it.totalCost },
                    null,
                )
            } else {
                // Per-vehicle stats come from the repository instead of being summed from the
                // filtered list here.
                locator.fuelRepository.stats(targetId)
            }

            // activeId, not targetId, is passed on, so the UI still knows the settings' active
            // vehicle while a filter is applied.
            FuelUiState(vehicles, activeId, entries, stats)
        }
            .onEach { _state.value = it }
            .launchIn(viewModelScope)
    }

    fun setFilter(vehicleId: Long?) { _filterVehicleId.value = vehicleId }

    fun save(entry: FuelEntry, onDone: () -> Unit = {}) = viewModelScope.launch(Dispatchers.IO) {
        // An id of 0 marks an entry that has not been stored yet, so it is inserted; any other id
        // is updated.
        if (entry.id == 0L) locator.fuelRepository.insert(entry)
        else locator.fuelRepository.update(entry)
        // The callback runs on the main thread so callers can update the UI from it.
        withContext(Dispatchers.Main) { onDone() }
    }

    fun delete(entry: FuelEntry) = viewModelScope.launch(Dispatchers.IO) {
        locator.fuelRepository.delete(entry)
    }

    /** Vráti aktuálnu (inak poslednú známu) polohu, alebo null, ak nemáme povolenie či poloha nie je dostupná. */
    @SuppressLint("MissingPermission")
    suspend fun fetchCurrentLocation(): Pair<Double, Double>? {
        val ctx = getApplication<Application>()
        if (!hasLocationPermission(ctx)) return null
        return try {
            val client = LocationServices.getFusedLocationProviderClient(ctx)
            // If no fresh fix is returned, the last known location is used; if that is also
            // missing, or any call throws, the result is null.
            val current = client.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null).await()
            (current ?: client.lastLocation.await())?.let { it.latitude to it.longitude }
        } catch (_: Exception) { null }
    }

    private fun hasLocationPermission(ctx: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough.
        return fine == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            coarse == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                // The Application is read from the creation extras supplied by the
                // ViewModelProvider.
                FuelViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application)
            }
        }
    }
}
