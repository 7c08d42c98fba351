package sk.torvaza.app.data.repository

import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.db.EventLogDao
import sk.torvaza.app.data.entity.EventLogEntry

/** Udržuje približne posledných [MAX_ENTRIES] záznamov; staršie sa periodicky orezávajú. */
class EventLogRepository(private val eventLogDao: EventLogDao) {

    fun observeRecent(limit: Int = MAX_ENTRIES): Flow<List<EventLogEntry>> = eventLogDao.observeRecent(limit)

    suspend fun recent(limit: Int = MAX_ENTRIES): List<EventLogEntry> = eventLogDao.recent(limit)

    suspend fun clear() {
        eventLogDao.clear()
    }

    /**
     * Counter lives only in memory, so each new instance starts counting again from zero.
     */
    private var writesSinceTrim = 0

    suspend fun log(entry: EventLogEntry) {
        eventLogDao.insert(entry)
        // Tabuľka sa orezáva len pri každom TRIM_EVERY-tom zápise; chyba orezania sa ignoruje.
        if (++writesSinceTrim >= TRIM_EVERY) {
            writesSinceTrim = 0
            // With MAX_ENTRIES 500 and TRIM_EVERY 50, the table can reach about 550 rows before
            // being trimmed back to 500.
            runCatching { eventLogDao.trimTo(MAX_ENTRIES) }
        }
    }

    companion object {
        const val MAX_ENTRIES = 500
        /** Počet zápisov medzi dvoma orezaniami logu. */
        private const val TRIM_EVERY = 50
    }
}
