package sk.torvaza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.entity.EventLogEntry

@Dao
interface EventLogDao {
    @Insert
    suspend fun insert(entry: EventLogEntry): Long

    /** Najnovšie prvé. */
    @Query("SELECT * FROM event_log ORDER BY timestamp DESC, id DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<EventLogEntry>>

    @Query("SELECT * FROM event_log ORDER BY timestamp DESC, id DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<EventLogEntry>

    @Query("DELETE FROM event_log")
    suspend fun clear()

    /** Ponechá [keep] najnovších záznamov, staršie zmaže. */
    @Query("DELETE FROM event_log WHERE id NOT IN (SELECT id FROM event_log ORDER BY timestamp DESC, id DESC LIMIT :keep)")
    suspend fun trimTo(keep: Int)
}
