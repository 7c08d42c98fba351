/*
 * Gives callers one settings record, creating and storing a default Settings whenever a read finds
 * none.
 */
package sk.torvaza.app.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import sk.torvaza.app.data.db.SettingsDao
import sk.torvaza.app.data.entity.Settings

class SettingsRepository(private val settingsDao: SettingsDao) {

    fun observe(): Flow<Settings?> = settingsDao.observe()

    suspend fun getOrDefault(): Settings {
        return settingsDao.get() ?: Settings().also { settingsDao.upsert(it) }
    }

    suspend fun observeOrDefault(): Settings =
        settingsDao.observe().firstOrNull() ?: getOrDefault()

    suspend fun update(transform: (Settings) -> Settings) {
        // Because the record comes from getOrDefault, transform always receives one, even before
        // any settings were saved.
        val current = getOrDefault()
        settingsDao.upsert(transform(current))
    }
}
