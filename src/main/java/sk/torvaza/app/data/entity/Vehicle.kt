package sk.torvaza.app.data.entity

/** Údaje o vozidle. */
data class Vehicle(
    val id: Long = 0,
    val name: String,                    // Názov vozidla (napr. "Škoda Octavia")
    val licensePlate: String? = null,    // EČV
    val vehicleType: String? = null,     // Typ vozidla
    /** Počiatočný stav tachometra v km. */
    val initialOdometerKm: Double,
    /** Korekcia stavu tachometra v km. */
    val odometerCorrectionKm: Double = 0.0,
    /** Priemerná spotreba (l/100 km). */
    val averageConsumption: Double? = null,
    val bluetoothDeviceAddress: String? = null,  // Adresa párovaného Bluetooth zariadenia
    val bluetoothDeviceName: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
