package sk.torvaza.app.data.db

import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.entity.Settings

/**
 * Prístup k jedinému riadku nastavení (id = 1). Implementácia je [SettingsDao_Impl];
 * AppDatabase.settingsDao() ju vracia.
 */
interface SettingsDao {
    suspend fun upsert(settings: Settings)

    suspend fun update(settings: Settings)

    suspend fun get(): Settings?

    fun observe(): Flow<Settings?>
}
