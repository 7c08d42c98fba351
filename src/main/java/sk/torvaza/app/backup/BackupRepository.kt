/*
 * Exports the app's vehicles, trips, trip points, settings, fuel entries and places as one JSON
 * backup file, and imports such a file back. Both paths get their repositories from
 * ServiceLocator.provide. Writing needs a directory tree URI already stored in settings, which
 * persistDirPermission is meant to keep usable later. On success it records the backup time and
 * size back into settings. Restoring inserts every record as new and rewrites foreign keys through
 * maps from backup ids to new ids, so parents must be inserted before children.
 */
package sk.torvaza.app.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.text.Charsets
import sk.torvaza.app.AppVersion
import sk.torvaza.app.di.ServiceLocator

class BackupRepository(private val context: Context) {

    /**
     * The zero-padded pattern gives names that sort in time order, to the second. Two backups in
     * the same second get the same suggested name.
     */
    private val fileNameFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    fun suggestedFilename(): String =
        "drivelog_backup_${fileNameFmt.format(Date())}.json"

    /** Write backup JSON to the configured backup dir via DocumentFile. Returns bytes written or -1. */
    suspend fun writeBackup(): Long {
        val locator = ServiceLocator.provide(context)
        val settings = locator.settingsRepository.getOrDefault()
        // Every setup failure below (no stored URI, unparsable URI, no tree, no write access)
        // returns the -1 sentinel instead of throwing.
        val dirUri = settings.backupDirUri ?: return -1L
        val parsed = runCatching { Uri.parse(dirUri) }.getOrNull() ?: return -1L
        val dir = DocumentFile.fromTreeUri(context, parsed) ?: return -1L
        if (!dir.canWrite()) return -1L

        val payload = BackupSerializer.BackupPayload(
            vehicles = locator.vehicleRepository.getAll(),
            trips = locator.tripRepository.getAll(),
            points = locator.tripRepository.allPoints(),
            settings = settings,
            fuelEntries = locator.fuelRepository.all(),
            places = locator.placeRepository.getAll()
        )
        // The app version name goes into the JSON alongside the payload.
        val json = BackupSerializer.serialize(payload, AppVersion.NAME)

        val file = dir.createFile("application/json", suggestedFilename()) ?: return -1L
        // The UTF-8 byte count, not the character count, is reported and stored; a two-byte letter
        // such as "á" counts as 2.
        val bytes = json.toByteArray(Charsets.UTF_8)
        return try {
            context.contentResolver.openOutputStream(file.uri, "w")?.use { out ->
                out.writer().use { it.write(json) }
            } ?: return -1L
            // Settings are updated only after the output stream has been written and closed
            // without an exception.
            locator.settingsRepository.update {
                it.copy(lastBackupAt = System.currentTimeMillis(), lastBackupSizeBytes = bytes.size.toLong())
            }
            bytes.size.toLong()
        } catch (e: Exception) {
            // Clean up partial file
            try { file.delete() } catch (_: Exception) {}
            -1L
        }
    }

    /** Restore from a JSON file. All entities are inserted as new records. */
    suspend fun restoreBackup(fileUri: Uri): RestoreResult {
        val locator = ServiceLocator.provide(context)

        val json: String?
        try {
            // openInputStream can return null, which leaves json null and is handled below.
            json = context.contentResolver.openInputStream(fileUri)
                ?.use { it.bufferedReader(Charsets.UTF_8).readText() }
        } catch (e: Exception) {
            return RestoreResult(0, 0, 0, 0, 1, "Súbor sa nedá otvoriť: ${e.message}")
        }
        if (json == null) return RestoreResult(0, 0, 0, 0, 1, "Súbor je prázdny")

        val payload = try {
            BackupSerializer.deserialize(json)
        } catch (e: Exception) {
            return RestoreResult(0, 0, 0, 0, 1, "Neplatný formát zálohy: ${e.message}")
        }

        // Remap old ids → new ids (since we insert with id=0)
        val vehicleIdMap = HashMap<Long, Long>()
        val placeIdMap = HashMap<Long, Long>()
        val tripIdMap = HashMap<Long, Long>()

        var vehicles = 0; var trips = 0; var points = 0; var fuel = 0; var errors = 0

        // Places first
        for (p in payload.places) {
            try {
                val newId = locator.placeRepository.insert(p.copy(id = 0))
                placeIdMap[p.id] = newId
            } catch (_: Exception) { errors++ }
        }
        // Vehicles
        for (v in payload.vehicles) {
            try {
                val newId = locator.vehicleRepository.insert(v.copy(id = 0))
                vehicleIdMap[v.id] = newId
                vehicles++
            } catch (_: Exception) { errors++ }
        }
        // Trips (remap vehicleId, startPlaceId, endPlaceId)
        for (t in payload.trips) {
            try {
                // A trip whose vehicle is not in the map is skipped with continue and is not
                // counted as an error. Its points are then skipped the same way.
                val newVehicleId = vehicleIdMap[t.vehicleId] ?: continue
                // A place id missing from the map becomes null, so the trip is kept without that
                // place.
                val newStartPlaceId = t.startPlaceId?.let { placeIdMap[it] }
                val newEndPlaceId = t.endPlaceId?.let { placeIdMap[it] }
                val newId = locator.tripRepository.insert(
                    t.copy(id = 0, vehicleId = newVehicleId,
                        startPlaceId = newStartPlaceId, endPlaceId = newEndPlaceId)
                )
                tripIdMap[t.id] = newId
                trips++
            } catch (_: Exception) { errors++ }
        }
        // Points (remap tripId)
        for (p in payload.points) {
            try {
                val newTripId = tripIdMap[p.tripId] ?: continue
                locator.tripRepository.appendPoint(p.copy(id = 0, tripId = newTripId))
                points++
            } catch (_: Exception) { errors++ }
        }
        // Fuel entries (remap vehicleId)
        for (f in payload.fuelEntries) {
            try {
                val newVehicleId = vehicleIdMap[f.vehicleId] ?: continue
                locator.fuelRepository.insert(f.copy(id = 0, vehicleId = newVehicleId))
                fuel++
            } catch (_: Exception) { errors++ }
        }
        // After a completed pass the message is null, and errors counts only inserts that threw.
        return RestoreResult(vehicles, trips, points, fuel, errors)
    }

    /** Take persistable URI permission on the picked directory tree. */
    fun persistDirPermission(dirUri: Uri) {
        // Any exception is swallowed, so a failed grant is not reported to the caller.
        try {
            context.contentResolver.takePersistableUriPermission(
                dirUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Exception) {}
    }

    /**
     * Counts of inserted records per kind. When the file cannot be opened, read or parsed, all
     * counts are 0, errors is 1 and message says why.
     */
    data class RestoreResult(
        val vehicles: Int,
        val trips: Int,
        val points: Int,
        val fuelEntries: Int,
        val errors: Int,
        val message: String? = null
    )
}
