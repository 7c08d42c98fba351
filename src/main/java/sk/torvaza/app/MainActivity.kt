/*
 * Hosts the Compose UI. On creation it schedules the abandoned-trip finalizer, schedules periodic
 * backup when settings allow it, reads the launch intent, and then renders the navigation inside a
 * theme taken from stored settings. An intent with the open-vehicles extra, whether at launch or
 * later through onNewIntent, raises openVehiclesRequest. The navigation reads that flag and clears
 * it through its callback, so each request is handled once. Theme mode and accent follow the
 * settings flow, so they change while the app is open.
 */
package sk.torvaza.app

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import sk.torvaza.app.backup.BackupWorker
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.tracking.AbandonedTripFinalizerWorker
import sk.torvaza.app.ui.nav.AppNavigation
import sk.torvaza.app.ui.theme.AccentColor
import sk.torvaza.app.ui.theme.TorvaZaTheme
import sk.torvaza.app.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {

    /**
     * Backed by Compose state, so setting it recomposes AppNavigation; only this class writes it,
     * through consumeIntent or the consumed callback.
     */
    var openVehiclesRequest by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AbandonedTripFinalizerWorker.schedule(this)
        scheduleBackupIfConfigured()
        // Read before setContent so that a launch request is already set at the first composition.
        consumeIntent(intent)
        setContent {
            val locator = remember { ServiceLocator.provide(this@MainActivity) }
            // Settings start as null until the first emission, so fromName must accept null.
            // Collected on Main, so the settings state is written on the main thread.
            val settings by locator.settingsRepository.observe().collectAsState(initial = null, Dispatchers.Main)
            val mode = ThemeMode.fromName(settings?.themeMode)
            val accent = AccentColor.fromName(settings?.accentColor)
            TorvaZaTheme(themeMode = mode, accentColor = accent) {
                AppNavigation(
                    openVehiclesRequest = openVehiclesRequest,
                    onVehiclesRequestConsumed = { openVehiclesRequest = false },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeIntent(intent)
    }

    private fun consumeIntent(intent: Intent?) {
        // A null intent or one without the extra leaves the flag as it is, so a pending request is
        // not cleared.
        if (intent?.getBooleanExtra(EXTRA_OPEN_VEHICLES, false) == true) {
            openVehiclesRequest = true
        }
    }

    private fun scheduleBackupIfConfigured() {
        val ctx = applicationContext
        // Settings are read off the main thread. The check matches BackupWorker.doWork, so nothing
        // is scheduled without a backup folder or when the frequency is manual.
        CoroutineScope(Dispatchers.IO).launch {
            val settings = ServiceLocator.provide(ctx).settingsRepository.getOrDefault()
            if (!settings.backupDirUri.isNullOrBlank() && settings.backupFrequency != BackupWorker.FREQUENCY_MANUAL) {
                BackupWorker.schedule(ctx, settings.backupFrequency)
            }
        }
    }

    companion object {
        const val EXTRA_OPEN_VEHICLES = "open_vehicles"
    }
}
