package sk.torvaza.app.export

import android.content.Context
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.text.Charsets
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.TripType
import sk.torvaza.app.di.ServiceLocator

/**
 * Reads a CSV written by [CsvExporter] back in: each row becomes a new trip of the vehicle with
 * that name. A row that cannot be used is counted as skipped.
 */
object CsvImporter {

    data class Result(
        val imported: Int,
        val skipped: Int,
        val error: String? = null,
    )

    private const val HEADER = "Datum;Vozidlo;Odkial;Kam;Ucel;Km;Typ;Tachometer pred;Tachometer po;Trvanie min;Priemer km/h;Maximum km/h;Stav;Potvrdene;Poznamka"

    // Same pattern and locale as CsvExporter's dateFmt.
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    suspend fun importFromUri(context: Context, uri: Uri): Result {
        val text = try {
            context.contentResolver.openInputStream(uri)
                ?.use { it.bufferedReader(Charsets.UTF_8).readText() }
        } catch (e: Exception) {
            return Result(0, 0, "Súbor sa nedá otvoriť: ${e.message}")
        } ?: return Result(0, 0, "Súbor sa nedá otvoriť")

        val records = parse(text)
        if (records.firstOrNull()?.joinToString(";") != HEADER) {
            return Result(0, 0, "Súbor nie je CSV export knihy jázd")
        }

        val locator = ServiceLocator.provide(context)
        val vehicles = locator.vehicleRepository.getAll().associateBy { it.name }
        var imported = 0
        var skipped = 0
        for (r in records.drop(1)) {
            try {
                val vehicle = vehicles.getValue(r[1])
                val start = dateFmt.parse(r[0])!!.time
                val durationSeconds = r[9].toLong() * 60
                locator.tripRepository.insert(
                    Trip(
                        vehicleId = vehicle.id,
                        startTime = start,
                        endTime = start + durationSeconds * 1000,
                        startLabel = r[2].ifEmpty { null },
                        endLabel = r[3].ifEmpty { null },
                        purpose = r[4].ifEmpty { null },
                        distanceKm = r[5].toDouble(),
                        tripType = TripType.valueOf(r[6]),
                        odometerStartKm = r[7].toDouble(),
                        odometerEndKm = r[8].toDouble(),
                        durationSeconds = durationSeconds,
                        averageSpeedKmh = r[10].toDouble(),
                        maxSpeedKmh = r[11].toDouble(),
                        status = TripStatus.valueOf(r[12]),
                        isConfirmed = r[13] == "ano",
                        note = r[14].ifEmpty { null },
                    )
                )
                imported++
            } catch (_: Exception) {
                skipped++
            }
        }
        return Result(imported, skipped)
    }

    /**
     * Splits on ';' and newlines; a quoted field may hold both, and "" inside it is one quote.
     */
    private fun parse(text: String): List<List<String>> {
        val records = mutableListOf<List<String>>()
        var fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                quoted && ch == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                ch == '"' -> quoted = !quoted
                quoted -> field.append(ch)
                ch == ';' -> { fields.add(field.toString()); field.clear() }
                ch == '\n' -> {
                    fields.add(field.toString()); field.clear()
                    records.add(fields); fields = mutableListOf()
                }
                else -> field.append(ch)
            }
            i++
        }
        if (field.isNotEmpty() || fields.isNotEmpty()) {
            fields.add(field.toString())
            records.add(fields)
        }
        return records
    }
}
