/*
 * Holds the vehicle list screen state, which pairs each vehicle with a computed odometer and
 * records the active vehicle id. The state is rebuilt whenever the vehicle, settings or trip flows
 * emit. Actions launch coroutines in viewModelScope that write to the vehicle and settings
 * repositories. Their effects reach the UI only through those observed flows, never by setting
 * state directly. Deleting or deactivating a vehicle clears the active selection when it pointed
 * at that vehicle. Bluetooth helpers read bonded devices from the system adapter, gated by a
 * permission check on Android 12 and later.
 */
package sk.torvaza.app.ui.vehicles

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator

class VehiclesViewModel(app: Application) : AndroidViewModel(app) {

    private val locator = ServiceLocator.provide(app)

    private val _state = MutableStateFlow(VehiclesState())
    val state: StateFlow<VehiclesState> = _state.asStateFlow()

    init {
        // The trip flow's value is discarded. It is combined only so that each trip change re-runs
        // the odometer computation below.
        combine(
            locator.vehicleRepository.observeAll(),
            locator.settingsRepository.observe(),
            locator.tripRepository.observeAll()
        ) { vehicles, settings, _ ->
            vehicles to settings?.activeVehicleId
        }.onEach { (vehicles, activeId) ->
            val rows = vehicles.map { v ->
                VehicleRow(v, locator.vehicleRepository.computeOdometer(v.id))
            }
            // Replaces the whole state on every emission. activeId is null both when settings are
            // null and when no vehicle is selected.
            _state.value = VehiclesState(rows, activeId)
        }.launchIn(viewModelScope)
    }

    fun add(v: Vehicle) = viewModelScope.launch {
        val newId = locator.vehicleRepository.insert(v)
        // Reads the cached UI state rather than settings. With no selection, for example on an
        // empty list, the newly inserted id becomes the active vehicle.
        if (_state.value.activeId == null) {
            locator.settingsRepository.update { it.copy(activeVehicleId = newId) }
        }
    }

    fun setActive(id: Long) = viewModelScope.launch {
        locator.settingsRepository.update { it.copy(activeVehicleId = id) }
    }

    fun activate(id: Long) = setIsActive(id, true)

    fun deactivate(id: Long) = setIsActive(id, false)

    private fun setIsActive(id: Long, isActive: Boolean) = viewModelScope.launch {
        // An unknown id ends the coroutine silently, so nothing is updated or cleared.
        val v = locator.vehicleRepository.get(id) ?: return@launch
        locator.vehicleRepository.update(v.copy(isActive = isActive))
        // Deactivating hides the vehicle as delete does, so it clears the active selection too.
        if (!isActive) clearActiveIfSelected(id)
    }

    fun setActualOdometer(id: Long, actualKm: Double) = viewModelScope.launch {
        locator.vehicleRepository.setActualOdometer(id, actualKm)
    }

    fun delete(id: Long) = viewModelScope.launch {
        locator.vehicleRepository.delete(id)
        clearActiveIfSelected(id)
    }

    private suspend fun clearActiveIfSelected(id: Long) {
        val settings = locator.settingsRepository.getOrDefault()
        // Clears the active selection only when it pointed at the hidden vehicle. Otherwise it is
        // left unchanged.
        if (settings.activeVehicleId == id) locator.settingsRepository.update { it.copy(activeVehicleId = null) }
    }

    fun setBluetoothDevice(vehicleId: Long, device: PairedBtDevice?) = viewModelScope.launch {
        // A null device clears both the stored address and name.
        val v = locator.vehicleRepository.get(vehicleId) ?: return@launch
        locator.vehicleRepository.update(
            v.copy(bluetoothDeviceAddress = device?.address, bluetoothDeviceName = device?.displayName)
        )
    }

    /**
     * Returns the list of bonded (paired) Bluetooth devices, sorted by name. Returns an
     * empty list when the BLUETOOTH_CONNECT permission (Android 12+) is missing or Bluetooth
     * is unavailable; bondedDevices is read within try/catch to avoid hard crashes.
     */
    fun listPairedBluetoothDevices(): List<PairedBtDevice> {
        val app = getApplication<Application>()
        if (!hasBluetoothPermission(app)) return emptyList()
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return emptyList()
        val adapter = manager.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return try {
            // Devices without a name show their address instead. Sorting ignores case, so "alpha"
            // comes before "Beta".
            adapter.bondedDevices.orEmpty()
                .map { PairedBtDevice(address = it.address, displayName = it.name ?: it.address) }
                .sortedBy { it.displayName.lowercase() }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * Below API 31 (S), BLUETOOTH_CONNECT is not a runtime permission, so this returns true
     * without checking.
     */
    fun hasBluetoothPermission(ctx: Context = getApplication()): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * The Application is taken from the CreationExtras supplied by the ViewModelProvider, so
         * this factory must be used for the ViewModel to be constructed.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                VehiclesViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application)
            }
        }
    }
}
