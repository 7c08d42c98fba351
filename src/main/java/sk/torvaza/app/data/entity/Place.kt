package sk.torvaza.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Saved place — named coordinate.
 *
 * radiusM — radius for place matching; default 150 m.
 */
@Entity(tableName = "places")
data class Place(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusM: Double = DEFAULT_RADIUS_M,
    val defaultPurpose: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        /**
         * This is only a constructor default. Stored places keep their own radiusM if it changes.
         */
        const val DEFAULT_RADIUS_M = 150.0
    }
}
