package sk.torvaza.app.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Záznam v systémovom logu udalostí aplikácie.
 */
@Entity(
    tableName = "event_log",
    indices = [Index("timestamp"), Index("category")],
)
/**
 * timestamp defaults to construction time, not insert time. It and category are indexed for
 * filtering.
 */
data class EventLogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    /** Kategória z [EventCategory] (napr. "BT", "GPS", "AR", "JAZDA"). */
    val category: String,
    /** Krátka správa čitateľná človekom (napr. "Connected", "in_vehicle"). */
    val message: String,
    /** Voliteľné doplňujúce údaje (meno zariadenia, adresa, confidence…). */
    val detail: String? = null,
)
