package sk.torvaza.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Údaje o vozidle. */
@Entity(tableName = "vehicles")
data class Vehicle(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,                    // Názov vozidla (napr. "Škoda Octavia")
    val licensePlate: String? = null,    // EČV
    val vehicleType: String? = null,     // Typ vozidla
    /** Počiatočný stav tachometra v km. */
    val initialOdometerKm: Double,
    /** Korekcia stavu tachometra v km. */
    val odometerCorrectionKm: Double = 0.0,
    /** Priemerná spotreba (l/100 km). */
    val averageConsumption: Double? = null,
    @ColumnInfo(name = "bluetoothAddress")
    val bluetoothDeviceAddress: String? = null,  // Adresa párovaného Bluetooth zariadenia
    val bluetoothDeviceName: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Evidované vozidlo; VehicleDao.delete ho len vypne. */
    val isActive: Boolean = true,
    /** Hlavné vozidlo je v zozname prvé. */
    val isPrimary: Boolean = false,
)
