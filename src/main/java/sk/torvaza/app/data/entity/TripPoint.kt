package sk.torvaza.app.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Jeden GPS bod jazdy.
 */
@Entity(
    tableName = "trip_points",
    foreignKeys = [
        ForeignKey(
            entity = Trip::class,
            parentColumns = ["id"],
            childColumns = ["tripId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("tripId")],
)
/**
 * Deleting a trips row removes its points; mergeTrips moves them to the kept trip first.
 */
data class TripPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,                    // FK → trips.id
    val timestamp: Long,                 // epoch ms
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double = 0.0,
    val accuracy: Float = 0f,            // m
    val altitude: Double = 0.0,          // m
)
