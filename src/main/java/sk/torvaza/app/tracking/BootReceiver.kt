/*
 * Restarts TrackingService after a broadcast when tracking is enabled and onboarding is completed.
 * Settings are read in a coroutine on the IO dispatcher.
 */
package sk.torvaza.app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sk.torvaza.app.di.ServiceLocator

/** Po reštarte zariadenia obnoví TrackingService, ak bolo sledovanie zapnuté. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive past onReceive until finish is called in the finally
        // block, even if reading settings throws.
        val pendingResult = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                val settings = ServiceLocator.provide(context).settingsRepository.getOrDefault()
                if (settings.trackingEnabled && settings.onboardingCompleted) {
                    TrackingService.start(context)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
