/*
 * Merges trips and fuel entries into one report and writes it either as indented JSON text or as
 * spreadsheet bytes built through XlsxWriter. Callers first pass both lists to buildRows, which
 * returns rows in timestamp order, and then hand that list to buildJson or buildXlsx. Both
 * exporters branch on the sealed Row type for each entry. They share the date format and the
 * day-name lookup, so a row's date and day come out the same in either output.
 */
package sk.torvaza.app.export

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import sk.torvaza.app.AppVersion
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.Vehicle

object ReportBuilder {

    private val DATE_FMT = SimpleDateFormat("dd.MM.yyyy", Locale.US)
    private val TIME_FMT = SimpleDateFormat("HH:mm", Locale.US)
    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is padding and Sunday
     * maps to "Ne".
     */
    private val DAY_NAMES = arrayOf("", "Ne", "Po", "Ut", "St", "Št", "Pi", "So")

    // Unified report row for trips and fuel entries, ordered by timestamp
    sealed class Row {
        // Epoch milliseconds, used as the sort key in buildRows and as the source of each row's
        // printed date and day.
        abstract val timestamp: Long

        data class TripRow(val trip: Trip) : Row() {
            override val timestamp get() = trip.startTime
        }

        data class FuelRow(val fuel: FuelEntry) : Row() {
            override val timestamp get() = fuel.date
        }
    }

    /**
     * Trips are placed before fuel entries and sortedBy is stable, so a trip and a fuel entry with
     * the same timestamp keep the trip first. Empty inputs give an empty list.
     */
    fun buildRows(trips: List<Trip>, fuels: List<FuelEntry>): List<Row> {
        val rows = trips.map { Row.TripRow(it) } +
                   fuels.map { Row.FuelRow(it) }
        return rows.sortedBy { it.timestamp }
    }

    private fun dayName(ts: Long): String {
        // This Calendar and DATE_FMT both use the default time zone, so the day name always
        // matches the printed date.
        val cal = Calendar.getInstance().also { it.timeInMillis = ts }
        return DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK)]
    }

    // ===== JSON =====

    fun buildJson(rows: List<Row>, vehicles: Map<Long, Vehicle>, companyName: String?): String {
        val root = JSONObject()
        root.put("format", "drivelog-report")
        root.put("formatVersion", 2)
        root.put("appVersion", AppVersion.NAME)
        root.put("generatedAt", System.currentTimeMillis())
        // JSONObject.NULL is written instead of a Kotlin null because org.json's put removes the
        // key when given null. This keeps every key present in the output even when its value is
        // missing.
        root.put("company", companyName ?: JSONObject.NULL)

        // A row whose vehicleId has no entry in vehicles is still exported, with its vehicle
        // fields set to null.
        val entries = rows.map { row ->
            when (row) {
                is Row.TripRow -> tripJson(row.trip, vehicles[row.trip.vehicleId])
                is Row.FuelRow -> fuelJson(row.fuel, vehicles[row.fuel.vehicleId])
            }
        }
        root.put("entries", JSONArray(entries))
        // Nested objects and arrays are indented by two spaces per level.
        return root.toString(2)
    }

    private fun tripJson(t: Trip, v: Vehicle?): JSONObject = JSONObject().apply {
        put("type", "trip")
        put("tripId", t.id)
        put("vehicle", v?.name ?: JSONObject.NULL)
        put("licensePlate", v?.licensePlate ?: JSONObject.NULL)
        put("date", DATE_FMT.format(Date(t.startTime)))
        put("day", dayName(t.startTime))
        put("startTime", t.startTime)
        put("endTime", t.endTime ?: JSONObject.NULL)
        put("startLabel", t.startLabel ?: JSONObject.NULL)
        put("endLabel", t.endLabel ?: JSONObject.NULL)
        put("startPlaceId", t.startPlaceId ?: JSONObject.NULL)
        put("endPlaceId", t.endPlaceId ?: JSONObject.NULL)
        put("startLatitude", t.startLatitude ?: JSONObject.NULL)
        put("startLongitude", t.startLongitude ?: JSONObject.NULL)
        put("endLatitude", t.endLatitude ?: JSONObject.NULL)
        put("endLongitude", t.endLongitude ?: JSONObject.NULL)
        put("purpose", t.purpose ?: JSONObject.NULL)
        // Writes the enum constant's name, so renaming a constant changes the exported values.
        put("tripType", t.tripType.name)
        put("odometerStartKm", t.odometerStartKm)
        put("odometerEndKm", t.odometerEndKm)
        put("distanceKm", t.distanceKm)
        put("durationSeconds", t.durationSeconds)
        put("note", t.note ?: JSONObject.NULL)
    }

    private fun fuelJson(f: FuelEntry, v: Vehicle?): JSONObject = JSONObject().apply {
        put("type", "fuel")
        put("fuelId", f.id)
        put("vehicle", v?.name ?: JSONObject.NULL)
        put("date", DATE_FMT.format(Date(f.date)))
        put("day", dayName(f.date))
        put("timestamp", f.date)
        put("liters", f.liters)
        put("totalCost", f.totalCost)
        put("pricePerLiter", f.pricePerLiter)
        put("odometerKm", f.odometerKm ?: JSONObject.NULL)
        put("locationName", f.locationName ?: JSONObject.NULL)
        put("latitude", f.latitude ?: JSONObject.NULL)
        put("longitude", f.longitude ?: JSONObject.NULL)
        put("isFull", f.isFull)
        put("notes", f.notes ?: JSONObject.NULL)
    }

    // ===== XLSX =====

    fun buildXlsx(rows: List<Row>, title: String): ByteArray {
        val w = XlsxWriter()

        // Title row
        w.addRow(listOf(
            XlsxWriter.Cell.Text(title, true)
        ))
        // Passes no cells, which leaves an empty row between the title and the header row.
        w.addRow(emptyList())

        // Header row — 10 columns
        val headers = listOf(
            "Dátum",            // A
            "Deň",              // B
            "Odkiaľ",           // C
            "Kam",              // D
            "Účel cesty / zákazka", // E
            "Tachometer od (km)",   // F
            "Tachometer do (km)",   // G
            "Počet km",         // H
            "Tankované (L)",    // I
            "Poznámka"          // J
        )
        // Each trip or fuel row below must supply exactly ten cells in this A–J order, or its
        // values shift under the wrong headings.
        w.addRow(headers.map { h ->
            XlsxWriter.Cell.Text(h, true, true)
        })

        rows.forEach { row ->
            when (row) {
                is Row.TripRow -> {
                    val t = row.trip
                    w.addRow(listOf(
                        XlsxWriter.Cell.Text(DATE_FMT.format(Date(t.startTime))),
                        XlsxWriter.Cell.Text(dayName(t.startTime)),
                        locationCell(t.startLabel, t.startLatitude, t.startLongitude),
                        locationCell(t.endLabel,   t.endLatitude,   t.endLongitude),
                        XlsxWriter.Cell.Text(t.purpose ?: ""),
                        XlsxWriter.Cell.Number(t.odometerStartKm, "0.0"),
                        XlsxWriter.Cell.Number(t.odometerEndKm,   "0.0"),
                        XlsxWriter.Cell.Number(t.distanceKm,      "0.0"),
                        XlsxWriter.Cell.Text(""),   // Tankované (n/a)
                        XlsxWriter.Cell.Text(t.note ?: "")
                    ))
                }
                is Row.FuelRow -> {
                    val f = row.fuel
                    // Every cell in a fuel row is highlighted. The odometer reading goes in column
                    // F, and an entry without one gets an empty text cell so the row still has ten
                    // cells. For example, locationName "X" gives "TANKOVANIE (X)", while a null
                    // name gives plain "TANKOVANIE". A totalCost of 45.5 is formatted with
                    // Locale.US as "45.50 € – tankovanie", and then every dot becomes a comma,
                    // giving "45,50 € – tankovanie".
                    w.addRow(listOf(
                        XlsxWriter.Cell.Text(DATE_FMT.format(Date(f.date)), highlight = true),
                        XlsxWriter.Cell.Text(dayName(f.date), highlight = true),
                        locationCell(f.locationName, f.latitude, f.longitude, highlight = true),
                        XlsxWriter.Cell.Text("", highlight = true),
                        XlsxWriter.Cell.Text("TANKOVANIE${f.locationName?.let { " ($it)" } ?: ""}",
                            highlight = true),
                        // Tachometer column: put fuel odometer reading here
                        if (f.odometerKm != null)
                            XlsxWriter.Cell.Number(f.odometerKm, "0.0", true)
                        else
                            XlsxWriter.Cell.Text("", highlight = true),
                        XlsxWriter.Cell.Text("", highlight = true),
                        XlsxWriter.Cell.Text("", highlight = true),
                        // Tankované column
                        XlsxWriter.Cell.Number(f.liters, "0.00", true),
                        XlsxWriter.Cell.Text(
                            "%.2f € – tankovanie".format(Locale.US, f.totalCost).replace('.', ','),
                            highlight = true)
                    ))
                }
            }
        }

        return w.toByteArray()
    }

    private fun locationCell(
        label: String?,
        lat: Double?,
        lon: Double?,
        highlight: Boolean = false
    ): XlsxWriter.Cell {
        // A label takes priority over coordinates. Without a label but with both coordinates, such
        // as 48.1486 and 17.1077, the text becomes "48.14860, 17.10770". If either coordinate is
        // null and there is no label, the text is empty.
        val text = label ?: if (lat != null && lon != null) "%.5f, %.5f".format(Locale.US, lat, lon) else ""
        // The link is attached whenever both coordinates exist, even when a label is shown, and it
        // uses six decimals against five in the text. Locale.US keeps a dot as the decimal
        // separator inside the query.
        val url  = if (lat != null && lon != null)
            "https://maps.google.com/?q=%.6f,%.6f".format(Locale.US, lat, lon) else null
        return XlsxWriter.Cell.Text(
            text      = text,
            highlight = highlight,
            hyperlink = url
        )
    }
}
