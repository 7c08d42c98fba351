/*
 * Keeps the trip list shown for a chosen period and a selection of trips to merge, all in one
 * State published through a StateFlow. Each period change makes reload cancel the previous
 * collection, compute the period bounds and collect the matching repository flow into the trips
 * field. The selection methods only edit the set of selected ids. mergeSelected checks that set
 * again on the IO dispatcher, asks the repository to merge it, reports the outcome on the main
 * thread and then clears the selection.
 */
package sk.torvaza.app.ui.trips

import android.app.Application
import java.util.Calendar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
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
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.di.ServiceLocator

/** Zoznam jázd s filtrom obdobia (dnes/týždeň/mesiac/všetko). */
class TripsViewModel(app: Application) : AndroidViewModel(app) {

    enum class Range(val label: String) {
        TODAY("Dnes"), WEEK("Týždeň"), MONTH("Mesiac"), ALL("Všetko")
    }

    private val locator = ServiceLocator.provide(app)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Stav zoznamu vrátane výberu jázd na zlučovanie. */
    data class State(
        val range: Range = Range.MONTH,
        val trips: List<Trip> = emptyList(),
        val selecting: Boolean = false,
        val selected: Set<Long> = emptySet(),
    )

    /**
     * Holds the active collection so reload can cancel it; otherwise a flow for an older period
     * would keep overwriting trips.
     */
    private var job: Job? = null

    /**
     * Runs after _state, locator and job are initialized, because Kotlin runs property
     * initializers and init blocks in textual order.
     */
    init { reload() }

    /**
     * The range is stored first because reload reads it back from the state.
     */
    fun setRange(r: Range) { _state.value = _state.value.copy(range = r); reload() }

    private fun reload() {
        job?.cancel()
        // The bounds are computed for ALL too, but that branch ignores them.
        val (from, to) = bounds(_state.value.range)
        job = with(_state) {
            val flow = if (_state.value.range == Range.ALL) locator.tripRepository.observeAll()
            else locator.tripRepository.observeRange(from, to)
            // Each emission replaces the whole list; viewModelScope cancels the collection when
            // the ViewModel is cleared.
            flow.onEach { trips -> update { it.copy(trips = trips) } }.launchIn(viewModelScope)
        }
    }

    /** Začiatok a koniec zvoleného obdobia (milisekundy). */
    private fun bounds(r: Range): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        fun startOfDay() { cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0) }
        startOfDay()
        when (r) {
            Range.TODAY -> Unit
            // Moves to the locale's first day of the current week at 00:00, e.g. Monday midnight
            // where weeks start on Monday.
            Range.WEEK -> cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
            Range.MONTH -> cal.set(Calendar.DAY_OF_MONTH, 1)
            Range.ALL -> cal.set(Calendar.YEAR, 1970)
        }
        // The upper bound is fixed at the moment of the call, and it only moves forward when
        // reload runs again.
        return cal.timeInMillis to System.currentTimeMillis()
    }

    // ----- Zlučovanie jázd -----

    /** Spusti výber a okamžite pridaj prvú jazdu. */
    fun startSelection(firstId: Long) {
        _state.value = _state.value.copy(selecting = true, selected = setOf(firstId))
    }

    fun toggleSelected(id: Long) {
        val s = _state.value.selected.toMutableSet()
        // add returns false for an id already present, so the id is removed instead; {3,5} toggled
        // with 5 becomes {3}.
        if (!s.add(id)) s.remove(id)
        _state.value = _state.value.copy(selected = s)
    }

    fun cancelSelection() {
        _state.value = _state.value.copy(selecting = false, selected = emptySet())
    }

    /** True ak je vybraných [2,∞) jázd rovnakého vozidla. */
    fun canMerge(): Boolean {
        // Only selected ids that belong to trips in the currently loaded list are counted.
        val sel = _state.value.trips.filter { it.id in _state.value.selected }
        // Vehicles 1, 1, 2 give two distinct ids, so this returns false.
        return sel.size >= 2 && sel.map { it.vehicleId }.distinct().size == 1
    }

    /** Zlúči vybraté jazdy do jednej; volá [onDone] s výsledkom (na hlavnom vlákne). */
    fun mergeSelected(onDone: (ok: Boolean, message: String) -> Unit): Job =
        viewModelScope.launch(Dispatchers.IO) {
            // The checks are repeated here because the state may have changed since canMerge was
            // called.
            val ids = _state.value.selected.toList()
            val sel = _state.value.trips.filter { it.id in ids }
            if (sel.size < 2) {
                return@launch withContext(Dispatchers.Main) { onDone(false, "Vyber aspoň dve jazdy.") }
            }
            if (sel.map { it.vehicleId }.distinct().size != 1) {
                return@launch withContext(Dispatchers.Main) {
                    onDone(false, "Zlúčiť sa dajú len jazdy toho istého vozidla.")
                }
            }
            // A null result is reported as a failure.
            val merged = locator.tripRepository.mergeTrips(ids)
            withContext(Dispatchers.Main) {
                if (merged != null) onDone(true, "Zlúčené do jednej jazdy (${sel.size} → 1).")
                else onDone(false, "Zlúčenie sa nepodarilo.")
            }
            // The selection is cleared after any merge attempt, but not after the early validation
            // returns.
            _state.update { it.copy(selecting = false, selected = emptySet()) }
        }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                TripsViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application)
            }
        }
    }
}
