/*
 * Backs the dashboard screen by combining the settings, trip and vehicle flows and, on each
 * emission, rebuilding one immutable state snapshot for the active vehicle and the current
 * calendar month. Monthly totals and counts are queried from the repositories again rather than
 * derived from the emitted trip list, which only supplies the recent trips. Toggling tracking
 * writes to settings, and the resulting settings emission drives the next recompute.
 */
package sk.torvaza.app.ui.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripType
import sk.torvaza.app.di.ServiceLocator

class DashboardViewModel(app: Application) : AndroidViewModel(app) {

    private val locator = ServiceLocator.provide(app)

    private val _state = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = _state.asStateFlow()

    init {
        // combine emits only after all three flows have produced a value, then recomputes
        // whenever any changes; vehicles are observed only as a trigger (odometer, name).
        combine(
            locator.settingsRepository.observe(),
            locator.tripRepository.observeAll(),
            locator.vehicleRepository.observeAll(),
        ) { settings, trips, _ -> settings to trips }
            .onEach { (settings, trips) ->
                recompute(settings, trips)
            }
            .launchIn(viewModelScope)
    }

    private suspend fun recompute(settings: Settings?, trips: List<Trip>) {
        // A null emission falls back to the repository default, so the screen still gets tracking
        // and vehicle values before any settings are stored.
        val settingsOrDefault = settings ?: locator.settingsRepository.getOrDefault()
        val activeId = settingsOrDefault.activeVehicleId
        val vehicle = activeId?.let { locator.vehicleRepository.get(it) }
        // With no active vehicle the odometer shows 0.0 and the vehicle name stays null.
        val odo = if (activeId == null) 0.0 else locator.vehicleRepository.computeOdometer(activeId)

        // Bounds are taken fresh on each recompute, so a new month only shows once some flow emits
        // again.
        val (monthStart, monthEnd) = monthBounds()
        val totalMonth = locator.tripRepository.sumDistance(monthStart, monthEnd)
        val tripsCount = locator.tripRepository.count(monthStart, monthEnd)
        val businessMonth = locator.tripRepository.sumByType(
            TripType.BUSINESS.name, monthStart, monthEnd,
        )
        val privateMonth = locator.tripRepository.sumByType(
            TripType.PRIVATE.name, monthStart, monthEnd,
        )

        // The whole state is replaced at once, so collectors never see fields from two different
        // passes.
        _state.value = DashboardState(
            trackingEnabled = settingsOrDefault.trackingEnabled,
            currentOdometerKm = odo,
            vehicleName = vehicle?.name,
            totalTripsThisMonth = tripsCount,
            totalKmThisMonth = totalMonth,
            businessKmThisMonth = businessMonth,
            privateKmThisMonth = privateMonth,
            recentTrips = trips.take(5),
        )
    }

    fun toggleTracking(enabled: Boolean) {
        viewModelScope.launch {
            // State is not set here; the new flag reaches the UI through the settings flow and
            // recompute.
            locator.settingsRepository.update { it.copy(trackingEnabled = enabled) }
        }
    }

    /**
     * Uses the device's default time zone; in March the range runs from March 1 00:00:00.000 to
     * March 31 23:59:59.999, the end made inclusive by subtracting one millisecond.
     */
    private fun monthBounds(): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.add(Calendar.MONTH, 1)
        val end = cal.timeInMillis - 1
        return start to end
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The Application comes from the creation extras that the ViewModelProvider
                // supplies.
                DashboardViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application)
            }
        }
    }
}
