/*
 * Exposes app settings to the settings screen and runs the screen's actions on them: tracking,
 * trip-detection thresholds, theme, backup, CSV export/import and a full data wipe. One observer
 * of the settings repository mirrors each stored row into `state`, so setters only write to the
 * repository and the UI updates through that observer. Work that touches files, the database or
 * backups runs on `Dispatchers.IO`. Results go back through callbacks switched to
 * `Dispatchers.Main`.
 */
package sk.torvaza.app.ui.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sk.torvaza.app.backup.BackupRepository
import sk.torvaza.app.backup.BackupWorker
import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.export.CsvExporter
import sk.torvaza.app.export.CsvImporter
import sk.torvaza.app.tracking.TrackingService

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One locator lookup is shared by all methods here for the repositories and the database.
     */
    private val locator = ServiceLocator.provide(app)

    /**
     * Holds default `SettingsUi()` values until the repository first emits a non-null row.
     */
    private val _state = MutableStateFlow(SettingsUi())
    val state: StateFlow<SettingsUi> = _state.asStateFlow()

    init {
        // A null emission is ignored, so `state` keeps its last values rather than falling back to
        // defaults. Stored doubles are narrowed to Float for the UI sliders.
        locator.settingsRepository.observe()
            .onEach { s ->
                if (s != null) {
                    _state.value = SettingsUi(
                        trackingEnabled = s.trackingEnabled,
                        startSpeed = s.startSpeedThresholdKmh.toFloat(),
                        startSec = s.startConfirmationSeconds,
                        stopSpeed = s.stopSpeedThresholdKmh.toFloat(),
                        stopMin = s.stopConfirmationMinutes,
                        minDistanceM = s.minTripDistanceMeters,
                        minDurationSec = s.minTripDurationSeconds,
                        gpsAccuracy = s.gpsAccuracyThresholdMeters,
                        themeMode = s.themeMode,
                        accentColor = s.accentColor,
                        backupDirUri = s.backupDirUri,
                        backupFrequency = s.backupFrequency,
                        lastBackupAt = s.lastBackupAt,
                        lastBackupSizeBytes = s.lastBackupSizeBytes
                    )
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * The flag is saved before the service is started or stopped, so the service sees the new
     * value if it reads settings on start.
     */
    fun setTracking(enabled: Boolean) = viewModelScope.launch {
        locator.settingsRepository.update { it.copy(trackingEnabled = enabled) }
        if (enabled) TrackingService.start(getApplication()) else TrackingService.stop(getApplication())
    }

    /**
     * Each of these setters goes through `update` and returns Unit, not a Job, so callers cannot
     * await the write.
     */
    fun setStartSpeed(v: Float) = update { it.copy(startSpeedThresholdKmh = v.toDouble()) }
    fun setStartSec(v: Int) = update { it.copy(startConfirmationSeconds = v) }
    fun setStopSpeed(v: Float) = update { it.copy(stopSpeedThresholdKmh = v.toDouble()) }
    fun setStopMin(v: Int) = update { it.copy(stopConfirmationMinutes = v) }
    fun setMinDistance(v: Int) = update { it.copy(minTripDistanceMeters = v) }
    fun setMinDuration(v: Int) = update { it.copy(minTripDurationSeconds = v) }
    fun setGpsAccuracy(v: Float) = update { it.copy(gpsAccuracyThresholdMeters = v) }
    fun setThemeMode(name: String) = update { it.copy(themeMode = name) }
    fun setAccentColor(name: String) = update { it.copy(accentColor = name) }

    /**
     * Keeps the tree permission, saves the URI, then re-reads settings to schedule the worker with
     * the stored frequency. `onDone` runs on Main only after all three steps finish.
     */
    fun setBackupDir(uri: Uri, onDone: () -> Unit = {}) = viewModelScope.launch(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        BackupRepository(ctx).persistDirPermission(uri)
        locator.settingsRepository.update { it.copy(backupDirUri = uri.toString()) }
        val s = locator.settingsRepository.getOrDefault()
        BackupWorker.schedule(ctx, s.backupFrequency)
        withContext(Dispatchers.Main) { onDone() }
    }

    /**
     * The worker is rescheduled only when a backup folder is set. Otherwise the new frequency is
     * just stored, and `setBackupDir` uses it later.
     */
    fun setBackupFrequency(frequency: String) = viewModelScope.launch(Dispatchers.IO) {
        locator.settingsRepository.update { it.copy(backupFrequency = frequency) }
        val ctx = getApplication<Application>()
        val s = locator.settingsRepository.getOrDefault()
        if (!s.backupDirUri.isNullOrBlank()) BackupWorker.schedule(ctx, frequency)
    }

    /**
     * Clearing the folder also cancels scheduled backups, so none run without a target.
     */
    fun clearBackupDir() = viewModelScope.launch(Dispatchers.IO) {
        locator.settingsRepository.update { it.copy(backupDirUri = null) }
        BackupWorker.cancel(getApplication())
    }

    /**
     * `onDone` receives whatever size `writeBackup` returns, on Main.
     */
    fun runBackupNow(onDone: (Long) -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        val repo = BackupRepository(getApplication())
        val size = repo.writeBackup()
        withContext(Dispatchers.Main) { onDone(size) }
    }

    fun restoreBackup(uri: Uri, onDone: (BackupRepository.RestoreResult) -> Unit) =
        viewModelScope.launch(Dispatchers.IO) {
            val repo = BackupRepository(getApplication())
            val result = repo.restoreBackup(uri)
            withContext(Dispatchers.Main) { onDone(result) }
        }

    /**
     * Launched on `viewModelScope`'s default Main dispatcher. The new value reaches `state` only
     * through the observer in `init`.
     */
    private fun update(t: (Settings) -> Settings) {
        viewModelScope.launch {
            locator.settingsRepository.update(t)
        }
    }

    fun exportCsv(onReady: (Uri) -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        // Vehicles are keyed by id. If ids repeat, the last one wins.
        val vehicles = locator.vehicleRepository.getAll().associateBy { it.id }
        val trips = locator.tripRepository.getAll()
        val uri = CsvExporter.exportTrips(ctx, vehicles, trips)
        withContext(Dispatchers.Main) { onReady(uri) }
    }

    /**
     * Export cez SAF do zvoleného [uri]. Vráti počet riadkov alebo -1 pri chybe.
     */
    fun exportCsvToUri(uri: Uri, onDone: (Int) -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        // `n` is the number of trips written, or -1 if anything throws. If `openOutputStream`
        // returns null, the callback gets -1 and the launch returns early, so `onDone` is not
        // called a second time below.
        val n = try {
            val vehicles = locator.vehicleRepository.getAll().associateBy { it.id }
            val trips = locator.tripRepository.getAll()
            ctx.contentResolver.openOutputStream(uri, "w")?.use { out ->
                CsvExporter.writeTo(out, vehicles, trips)
            } ?: return@launch withContext(Dispatchers.Main) { onDone(-1) }
            trips.size
        } catch (e: Exception) {
            -1
        }
        withContext(Dispatchers.Main) { onDone(n) }
    }

    /**
     * Import CSV zo zvoleného [uri].
     * Vráti [CsvImporter.Result] v Main threade pre prehľadný UI handling.
     */
    fun importCsv(uri: Uri, onResult: (CsvImporter.Result) -> Unit) =
        viewModelScope.launch(Dispatchers.IO) {
            // Any error handling is left to `CsvImporter`. Its result is passed through unchanged.
            val r = CsvImporter.importFromUri(getApplication(), uri)
            withContext(Dispatchers.Main) { onResult(r) }
        }

    /**
     * Empties every table in one transaction, then writes a default `Settings()` row, which the
     * observer pushes into `state`. Tracking is stopped last.
     */
    fun wipeAll() = viewModelScope.launch(Dispatchers.IO) {
        val db = locator.database
        db.withTransaction {
            db.clearAllTables()
        }
        locator.settingsRepository.update { Settings() }
        TrackingService.stop(getApplication())
    }

    companion object {
        /**
         * Reads the Application from the creation extras, so this factory only works where the
         * provider supplies `APPLICATION_KEY`.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                SettingsViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application)
            }
        }
    }
}
