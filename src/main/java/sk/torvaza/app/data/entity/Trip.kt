package sk.torvaza.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Jedna jazda vozidla.
 */
@Entity(
    tableName = "trips",
    indices = [Index("vehicleId"), Index("startTime")],
)
data class Trip(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,                 // → vehicles.id
    val startTime: Long,                 // epoch ms
    val endTime: Long? = null,           // null, kým jazda trvá
    /** Trvanie bez prestávok v sekundách. */
    val durationSeconds: Long = 0,
    val distanceKm: Double = 0.0,
    val odometerStartKm: Double = 0.0,
    val odometerEndKm: Double = 0.0,
    val startLatitude: Double? = null,
    val startLongitude: Double? = null,
    val endLatitude: Double? = null,
    val endLongitude: Double? = null,
    val startLabel: String? = null,
    val endLabel: String? = null,
    val startPlaceId: Long? = null,      // → places.id
    val endPlaceId: Long? = null,
    val averageSpeedKmh: Double = 0.0,
    val maxSpeedKmh: Double = 0.0,
    /** TripDao filtruje podľa stĺpca `type`. */
    @ColumnInfo(name = "type") val tripType: TripType = TripType.UNCLASSIFIED,
    val purpose: String? = null,         // účel jazdy
    val note: String? = null,
    val status: TripStatus = TripStatus.FINISHED,
    val isConfirmed: Boolean = false,    // potvrdená používateľom
    val pausedSeconds: Long = 0,
    val pauseStartedAt: Long? = null,    // ms epoch začiatku prebiehajúcej prestávky
    val exportedAt: Long? = null,        // ms epoch keď bola jazda exportovaná, null = čaká
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
