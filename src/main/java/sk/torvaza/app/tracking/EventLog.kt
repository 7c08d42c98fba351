/*
 * Each category helper passes its category to write, which joins message and detail into one line
 * and logs it to Logcat at once, tagged per category. It then stores the separate message and
 * detail as a database entry on a background coroutine. Logging happens on the caller's thread,
 * while the stored entries may land later and in any order.
 */
package sk.torvaza.app.tracking

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import sk.torvaza.app.data.entity.EventCategory
import sk.torvaza.app.data.entity.EventLogEntry
import sk.torvaza.app.di.ServiceLocator

object EventLog {
    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later writes still
     * launch; IO keeps database work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun service(context: Context, message: String, detail: String? = null) = write(context, EventCategory.SERVICE, message, detail)
    fun bluetooth(context: Context, message: String, detail: String? = null) = write(context, EventCategory.BLUETOOTH, message, detail)
    fun activity(context: Context, message: String, detail: String? = null) = write(context, EventCategory.ACTIVITY, message, detail)
    fun gps(context: Context, message: String, detail: String? = null) = write(context, EventCategory.GPS, message, detail)
    fun detector(context: Context, message: String, detail: String? = null) = write(context, EventCategory.DETECTOR, message, detail)
    fun trip(context: Context, message: String, detail: String? = null) = write(context, EventCategory.TRIP, message, detail)

    private fun write(context: Context, category: String, message: String, detail: String?) {
        // With message "Start" and detail "BT" this gives "Start — BT"; with a null detail it
        // gives just "Start".
        val logMessage = "$message${detail?.let { " — $it" } ?: ""}"
        Log.i("DriveLog/$category", logMessage)
        // The launched work keeps only the application context, not the caller's context, such as
        // an Activity.
        val appContext = context.applicationContext
        // Zápis do databázy; chyby sa ticho ignorujú
        scope.launch {
            runCatching {
                // The stored entry keeps message and detail separate rather than the joined log
                // text.
                ServiceLocator.provide(appContext).eventLogRepository.log(
                    EventLogEntry(category = category, message = message, detail = detail)
                )
            }
        }
    }
}
