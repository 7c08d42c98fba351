/*
 * Writes trips as semicolon-delimited rows under a fixed Slovak header, either as UTF-8 into a
 * caller's stream or into a file in the cache "exports" directory that is then shared through a
 * FileProvider URI. Both entry points go through writeCsv. writeCsv first replays each vehicle's
 * trips in start-time order to work out odometer readings, then writes one line per trip in the
 * order of the given list. Free-text cells pass through escape. Numeric cells use Locale.US, so
 * their decimal separator stays a dot whatever the device locale.
 */
package sk.torvaza.app.export

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.text.Charsets
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.Vehicle

/**
 * Exports trips to a semicolon-delimited CSV file.
 */
object CsvExporter {

    /**
     * Formats each row's start time; built once and reused for every row of every export.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /** Default filename the CSV should be saved under. */
    fun suggestedFilename(): String {
        // The name has second resolution, so two exports in the same second get the same name and
        // the later FileWriter overwrites the earlier file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "kniha_jazd_$stamp.csv"
    }

    /** Render CSV rows as UTF-8 into any [OutputStream]. */
    fun writeTo(stream: OutputStream, vehicles: Map<Long, Vehicle>, trips: List<Trip>) {
        // use closes the writer when done, which also closes the caller's stream.
        stream.writer(Charsets.UTF_8).use { w -> writeCsv(w, vehicles, trips) }
    }

    /** Writes the CSV into the cache directory and returns a FileProvider URI for it. */
    fun exportTrips(context: Context, vehicles: Map<Long, Vehicle>, trips: List<Trip>): Uri {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, suggestedFilename())
        FileWriter(file).use { w -> writeCsv(w, vehicles, trips) }
        // getUriForFile throws if no provider with this authority is configured to cover the cache
        // exports path.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    private fun writeCsv(w: Writer, vehicles: Map<Long, Vehicle>, trips: List<Trip>) {
        val odometers = computeOdometers(vehicles, trips)

        // Header
        w.append("Datum;Vozidlo;Odkial;Kam;Ucel;Km;Typ;Tachometer pred;Tachometer po;Trvanie min;Priemer km/h;Maximum km/h;Stav;Potvrdene;Poznamka\n")

        for (t in trips) {
            val v = vehicles[t.vehicleId]
            // Trips whose vehicle is missing from the map get no computed pair, so their stored
            // odometer fields are written instead.
            val (km1, km2) = odometers[t.id] ?: (t.odometerStartKm to t.odometerEndKm)
            w.append(escape(dateFmt.format(Date(t.startTime)))).append(';')
            w.append(escape(v?.name ?: "")).append(';')
            w.append(escape(t.startLabel ?: latLonOrEmpty(t.startLatitude, t.startLongitude))).append(';')
            w.append(escape(t.endLabel ?: latLonOrEmpty(t.endLatitude, t.endLongitude))).append(';')
            w.append(escape(t.purpose ?: "")).append(';')
            w.append(String.format(Locale.US, "%.2f", t.distanceKm)).append(';')
            w.append(t.tripType.name).append(';')
            w.append(String.format(Locale.US, "%.1f", km1)).append(';')
            w.append(String.format(Locale.US, "%.1f", km2)).append(';')
            // Integer division truncates, so 119 seconds is written as 1.
            w.append((t.durationSeconds / 60).toString()).append(';')
            w.append(String.format(Locale.US, "%.1f", t.averageSpeedKmh)).append(';')
            w.append(String.format(Locale.US, "%.1f", t.maxSpeedKmh)).append(';')
            w.append(t.status.name).append(';')
            w.append(if (t.isConfirmed) "ano" else "nie").append(';')
            w.append(escape(t.note ?: ""))
            w.append('\n')
        }
    }

    /**
     * Each vehicle starts at initial odometer plus correction. For example, 10000 + 50 gives
     * 10050. A finished 12.3 km trip then maps to 10050.0–10062.3, and a later unfinished trip
     * maps to 10062.3–10062.3. Trips of vehicles absent from the map are skipped.
     */
    private fun computeOdometers(vehicles: Map<Long, Vehicle>, trips: List<Trip>): Map<Long, Pair<Double, Double>> {
        val map = HashMap<Long, Pair<Double, Double>>()
        val byVehicle = trips.groupBy { it.vehicleId }
        for ((vehicleId, list) in byVehicle) {
            val v = vehicles[vehicleId] ?: continue
            var running = v.initialOdometerKm + v.odometerCorrectionKm
            for (t in list.sortedBy { it.startTime }) {
                if (t.status == TripStatus.FINISHED) {
                    val start = running
                    val end = running + t.distanceKm
                    map[t.id] = start to end
                    running = end
                } else {
                    // Unfinished trips don't advance the odometer
                    map[t.id] = running to running
                }
            }
        }
        return map
    }

    /**
     * Quoting applies only for ';', '"' or '\n'. For example, a"b becomes "a""b".
     */
    private fun escape(s: String): String {
        // If value contains the delimiter, a quote or a newline, wrap in quotes and double internal quotes
        if (s.contains(';') || s.contains('"') || s.contains('\n')) {
            return "\"" + s.replace("\"", "\"\"") + "\""
        }
        return s
    }

    /**
     * If either coordinate is null the cell is empty; otherwise both are printed with five
     * decimals, joined by ", ".
     */
    private fun latLonOrEmpty(lat: Double?, lon: Double?): String {
        if (lat == null || lon == null) return ""
        return String.format(Locale.US, "%.5f, %.5f", lat, lon)
    }
}
