package sk.torvaza.app.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import sk.torvaza.app.data.db.SettingsDao
import sk.torvaza.app.data.entity.Settings

class SettingsRepository(private val dao: SettingsDao) {

    fun observe(): Flow<Settings?> = dao.observe()

    suspend fun getOrDefault(): Settings {
        // A missing row is stored with defaults, so later reads and updates start from the same
        // saved values.
        return dao.get() ?: Settings().also { dao.upsert(it) }
    }

    suspend fun observeOrDefault(): Settings =
        dao.observe().firstOrNull() ?: getOrDefault()

    suspend fun update(transform: (Settings) -> Settings) {
        val current = getOrDefault()
        dao.upsert(transform(current))
    }
}
