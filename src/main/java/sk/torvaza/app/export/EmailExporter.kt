/*
 * Prepares a monthly report for sharing. It turns trips and fuel entries into rows through
 * ReportBuilder, renders them as JSON and XLSX, and writes both into the cache "exports"
 * directory. It then exposes the files as FileProvider URIs attached to an ACTION_SEND_MULTIPLE
 * intent wrapped in a chooser. The month used in the filenames, title, subject and body comes from
 * the first row's timestamp. The two formatters are shared by every call on this singleton.
 */
package sk.torvaza.app.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.Vehicle

/**
 * Builds a share intent with XLSX + JSON attachments via the system (Email)
 * chooser.
 */
object EmailExporter {

    /**
     * Carries the chooser plus the ids of every trip and fuel entry passed in, taken from the
     * input lists rather than from the built rows.
     */
    data class ExportResult(
        val intent: Intent,
        val tripIds: List<Long>,
        val fuelIds: List<Long>,
    )

    /** yyyy-MM month key used in the attachment filenames and the subject. */
    private val MONTH_FMT = SimpleDateFormat("yyyy-MM", Locale.US)
    /** Slovak month name and year used in the report title and email body. */
    private val SUBJECT_MONTH_FMT = SimpleDateFormat("LLLL yyyy", Locale("sk", "SK"))

    fun buildEmailIntent(
        context: Context,
        trips: List<Trip>,
        fuelEntries: List<FuelEntry>,
        vehicles: List<Vehicle>,
        recipientEmail: String?,
        companyName: String? = null,
    ): ExportResult {
        val rows = ReportBuilder.buildRows(trips, fuelEntries)
        val vehiclesById = vehicles.associateBy { it.id }

        /**
         * With no rows, the current time picks the month instead.
         */
        val firstTs = rows.firstOrNull()?.timestamp ?: System.currentTimeMillis()
        val monthKey = MONTH_FMT.format(Date(firstTs))
        /**
         * LLLL gives the standalone Slovak month name, which starts lowercase, so only its first
         * character is uppercased.
         */
        val monthPretty = SUBJECT_MONTH_FMT.format(Date(firstTs)).replaceFirstChar {
            it.uppercase(Locale.ROOT)
        }
        val companySuffix = companyName?.let { " ($it)" } ?: ""
        val title = "KNIHA JÁZD – $monthPretty$companySuffix"

        val json = ReportBuilder.buildJson(rows, vehiclesById, companyName)
        val xlsx = ReportBuilder.buildXlsx(rows, title)

        val cacheDir = File(context.cacheDir, "exports").apply { mkdirs() }
        /**
         * Files are named by month only, so a repeat export for the same month overwrites the
         * previous attachments.
         */
        val jsonFile = File(cacheDir, "drivelog_$monthKey.json").apply { writeText(json, Charsets.UTF_8) }
        val xlsxFile = File(cacheDir, "drivelog_$monthKey.xlsx").apply { writeBytes(xlsx) }

        val authority = "${context.packageName}.fileprovider"
        val jsonUri = FileProvider.getUriForFile(context, authority, jsonFile)
        val xlsxUri = FileProvider.getUriForFile(context, authority, xlsxFile)

        val companySubject = companyName?.let { " | $it" } ?: ""
        /**
         * The counts come from the input lists, not from the rows.
         */
        val subject = "DRIVELOG REPORT $monthKey$companySubject | ${trips.size} jázd, ${fuelEntries.size} tankovaní"
        val body = buildString {
            appendLine("Kniha jázd – $monthPretty")
            if (companyName != null) appendLine(companyName)
            appendLine()
            appendLine("Jázd: ${trips.size}")
            appendLine("Tankovaní: ${fuelEntries.size}")
            // The distance is formatted with a dot and then converted to a decimal comma. For
            // example, 1234.56 becomes "1234,6".
            appendLine("Spolu km: " + "%.1f".format(Locale.US, trips.sumOf { it.distanceKm }).replace('.', ','))
            appendLine()
            appendLine("Prílohy: XLSX (kniha jázd) + JSON (strojové dáta).")
            appendLine("Vygenerované aplikáciou DriveLog.")
        }

        /**
         * The generic MIME type covers both attachments. A recipient is pre-filled only when one
         * is non-blank.
         */
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "application/octet-stream"
            if (!recipientEmail.isNullOrBlank()) {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(recipientEmail))
            }
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                arrayListOf<Uri>(jsonUri, xlsxUri)
            )
            // Lets the receiving app read the attached content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "Poslať knihu jázd")
        return ExportResult(chooser, trips.map { it.id }, fuelEntries.map { it.id })
    }
}
