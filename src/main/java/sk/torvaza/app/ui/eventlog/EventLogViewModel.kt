/*
 * Exposes recent event log entries as a StateFlow and clears the log on the IO dispatcher, both
 * through the repository from ServiceLocator; Factory builds the view model from the Application
 * in the creation extras.
 */
package sk.torvaza.app.ui.eventlog

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import sk.torvaza.app.data.entity.EventLogEntry
import sk.torvaza.app.di.ServiceLocator

class EventLogViewModel(app: Application) : AndroidViewModel(app) {

    private val locator = ServiceLocator.provide(app)

    /**
     * Collection stops 5 s after the last subscriber leaves, so short gaps keep it running;
     * emptyList shows until the first emission.
     */
    val entries: StateFlow<List<EventLogEntry>> =
        locator.eventLogRepository.observeRecent()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Returns the Job so callers can await or cancel the clear.
     */
    fun clear(): Job = viewModelScope.launch(Dispatchers.IO) {
        locator.eventLogRepository.clear()
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                EventLogViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application)
            }
        }
    }
}
