package sk.torvaza.app.tracking

/** Live stav aktuálnej jazdy. */
data class LiveTripState(
    val speedKmh: Double,
    val distanceKm: Double,
    val startTime: Long,
    val maxSpeedKmh: Double,
    val vehicleName: String?,
    val isPaused: Boolean = false,
    val pausedSeconds: Long = 0L,
)
