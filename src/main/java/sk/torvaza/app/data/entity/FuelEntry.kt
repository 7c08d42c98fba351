/*
 * Room entity for one fill-up. A foreign key ties each entry to a vehicle and deletes it when that
 * vehicle row is removed. Both vehicleId and date are indexed.
 */
package sk.torvaza.app.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Single fuel fill-up entry.
 */
@Entity(
    tableName = "fuel_entries",
    foreignKeys = [
        ForeignKey(
            entity = Vehicle::class,
            parentColumns = ["id"],
            childColumns = ["vehicleId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("vehicleId"), Index("date")],
)
data class FuelEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,                 // FK → vehicles.id
    val date: Long,                      // epoch ms
    val liters: Double,
    val totalCost: Double,
    val odometerKm: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String? = null,
    val notes: String? = null,
    val isFull: Boolean = true,          // tankoval sa na plno?
    val exportedAt: Long? = null,        // ms epoch keď bol záznam exportovaný, null = čaká
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * This property is computed on each read from totalCost and liters. Example: 72.80 spent on
     * 45.5 liters gives 1.6. When liters is zero or negative, it returns 0.0 instead of dividing.
     */
    val pricePerLiter: Double
        get() = if (liters > 0) totalCost / liters else 0.0
}
