package sk.torvaza.app

import androidx.core.content.FileProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.RuntimeEnvironment
import sk.torvaza.app.data.db.AppDatabase
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.tracking.DiagnosticsState
import sk.torvaza.app.tracking.TrackingService

/** Fresh database and singletons for each test: call reset() in @Before and @After. */
object TestEnv {
    fun reset() {
        (take(AppDatabase::class.java, "instance") as? AppDatabase)?.close()
        take(ServiceLocator::class.java, "instance")
        val app = RuntimeEnvironment.getApplication()
        app.databaseList().forEach { app.deleteDatabase(it) }
        flow("_liveTrip")?.value = null
        flow("_running")?.value = false
        flow("_heartbeatFlow")?.value = 0L
        flow("_diagnostics")?.value = DiagnosticsState()
        // FileProvider caches its roots per authority, but each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Reads a static singleton field and nulls it. */
    private fun take(cls: Class<*>, name: String): Any? {
        val f = cls.getDeclaredField(name).apply { isAccessible = true }
        return f.get(null).also { f.set(null, null) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun flow(name: String): MutableStateFlow<Any?>? =
        runCatching { TrackingService::class.java.getDeclaredField(name) }.getOrNull()
            ?.apply { isAccessible = true }?.get(null) as MutableStateFlow<Any?>?
}
