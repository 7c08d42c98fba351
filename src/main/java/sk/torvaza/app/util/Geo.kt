package sk.torvaza.app.util

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Geografické výpočty. */
object Geo {
    /** Stredný polomer Zeme v metroch. */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Vzdialenosť dvoch bodov po povrchu Zeme (haversine) v metroch. */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** m/s → km/h. */
    fun mpsToKmh(mps: Float): Double = mps * 3.6
}
