/*
 * Converts the app's whole data set (vehicles, trips, trip points, fuel entries, places and
 * settings) to indented JSON text and back. serialize builds one root object holding the format
 * version, the given app version, a timestamp, one array per entity list and a settings object,
 * with one private toJson function per type. deserialize checks the version, then maps each array
 * back through parseArray and the matching parse function. Nullable fields are written as explicit
 * JSON nulls and read back with isNull or optStringOrNull, and absent keys fall back to defaults.
 * The object keeps no state, so each toJson/parse pair must use identical key names.
 */
package sk.torvaza.app.backup

import org.json.JSONArray
import org.json.JSONObject
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.TripType
import sk.torvaza.app.data.entity.Vehicle

/**
 * Verzovaná JSON serializácia celého exportu dát.
 * Neznáme polia sa pri deserializácii ignorujú → staršie verzie záloh sa načítajú
 * spätne kompatibilne.
 */
object BackupSerializer {
    /**
     * Raise this whenever the layout changes; deserialize rejects any backup whose stored version
     * is greater than this value.
     */
    const val FORMAT_VERSION = 3

    /**
     * The two trailing lists default to empty, so callers and older backups without fuel entries
     * or places still produce a complete payload.
     */
    data class BackupPayload(
        val vehicles: List<Vehicle>,
        val trips: List<Trip>,
        val points: List<TripPoint>,
        val settings: Settings,
        val fuelEntries: List<FuelEntry> = emptyList(),
        val places: List<Place> = emptyList(),
    )

    /**
     * Arrays keep the order of the input lists. createdAt records when the export ran, not when
     * any entity was created.
     */
    fun serialize(payload: BackupPayload, appVersion: String): String {
        val root = JSONObject().apply {
            put("formatVersion", FORMAT_VERSION)
            put("appVersion", appVersion)
            put("createdAt", System.currentTimeMillis())
            put("vehicles", JSONArray(payload.vehicles.map { vehicleToJson(it) }))
            put("trips", JSONArray(payload.trips.map { tripToJson(it) }))
            put("points", JSONArray(payload.points.map { pointToJson(it) }))
            put("fuelEntries", JSONArray(payload.fuelEntries.map { fuelEntryToJson(it) }))
            put("places", JSONArray(payload.places.map { placeToJson(it) }))
            put("settings", settingsToJson(payload.settings))
        }
        /**
         * An indent of 2 gives human-readable output. deserialize does not depend on the
         * whitespace.
         */
        return root.toString(2)
    }

    /**
     * Each toJson function stores a value as JSONObject.NULL when it is null, so the key stays
     * present with an explicit null. The parse side reads such keys back as null through isNull.
     */
    private fun placeToJson(p: Place): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("name", p.name)
        put("latitude", p.latitude)
        put("longitude", p.longitude)
        put("radiusM", p.radiusM)
        put("defaultPurpose", p.defaultPurpose ?: JSONObject.NULL)
        put("createdAt", p.createdAt)
    }

    /**
     * odometerKm, the coordinates and exportedAt are optional here. parseFuelEntry restores them
     * to null only when the key is null or missing.
     */
    private fun fuelEntryToJson(f: FuelEntry): JSONObject = JSONObject().apply {
        put("id", f.id)
        put("vehicleId", f.vehicleId)
        put("date", f.date)
        put("liters", f.liters)
        put("totalCost", f.totalCost)
        put("odometerKm", f.odometerKm ?: JSONObject.NULL)
        put("latitude", f.latitude ?: JSONObject.NULL)
        put("longitude", f.longitude ?: JSONObject.NULL)
        put("locationName", f.locationName ?: JSONObject.NULL)
        put("notes", f.notes ?: JSONObject.NULL)
        put("isFull", f.isFull)
        put("exportedAt", f.exportedAt ?: JSONObject.NULL)
        put("createdAt", f.createdAt)
    }

    private fun vehicleToJson(v: Vehicle): JSONObject = JSONObject().apply {
        put("id", v.id)
        put("name", v.name)
        put("licensePlate", v.licensePlate ?: JSONObject.NULL)
        put("vehicleType", v.vehicleType ?: JSONObject.NULL)
        put("initialOdometerKm", v.initialOdometerKm)
        put("odometerCorrectionKm", v.odometerCorrectionKm)
        put("averageConsumption", v.averageConsumption ?: JSONObject.NULL)
        put("bluetoothDeviceAddress", v.bluetoothDeviceAddress ?: JSONObject.NULL)
        put("bluetoothDeviceName", v.bluetoothDeviceName ?: JSONObject.NULL)
        put("createdAt", v.createdAt)
    }

    private fun tripToJson(t: Trip): JSONObject = JSONObject().apply {
        put("id", t.id)
        put("vehicleId", t.vehicleId)
        put("startTime", t.startTime)
        put("endTime", t.endTime ?: JSONObject.NULL)
        put("durationSeconds", t.durationSeconds)
        put("distanceKm", t.distanceKm)
        put("odometerStartKm", t.odometerStartKm)
        put("odometerEndKm", t.odometerEndKm)
        put("startLatitude", t.startLatitude ?: JSONObject.NULL)
        put("startLongitude", t.startLongitude ?: JSONObject.NULL)
        put("endLatitude", t.endLatitude ?: JSONObject.NULL)
        put("endLongitude", t.endLongitude ?: JSONObject.NULL)
        put("startLabel", t.startLabel ?: JSONObject.NULL)
        put("endLabel", t.endLabel ?: JSONObject.NULL)
        put("startPlaceId", t.startPlaceId ?: JSONObject.NULL)
        put("endPlaceId", t.endPlaceId ?: JSONObject.NULL)
        put("averageSpeedKmh", t.averageSpeedKmh)
        put("maxSpeedKmh", t.maxSpeedKmh)
        // Enums are stored by their constant name, so renaming a TripType or TripStatus constant
        // makes older backups fall back to the defaults chosen in parseTrip.
        put("tripType", t.tripType.name)
        put("purpose", t.purpose ?: JSONObject.NULL)
        put("note", t.note ?: JSONObject.NULL)
        put("status", t.status.name)
        put("isConfirmed", t.isConfirmed)
        put("pausedSeconds", t.pausedSeconds)
        put("pauseStartedAt", t.pauseStartedAt ?: JSONObject.NULL)
        put("exportedAt", t.exportedAt ?: JSONObject.NULL)
        put("createdAt", t.createdAt)
        put("updatedAt", t.updatedAt)
    }

    /**
     * accuracy is written from its own field type. parsePoint reads it as a double and narrows it
     * back with toFloat.
     */
    private fun pointToJson(p: TripPoint): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("tripId", p.tripId)
        put("timestamp", p.timestamp)
        put("latitude", p.latitude)
        put("longitude", p.longitude)
        put("speedKmh", p.speedKmh)
        put("accuracy", p.accuracy)
        put("altitude", p.altitude)
    }

    private fun settingsToJson(s: Settings): JSONObject = JSONObject().apply {
        put("activeVehicleId", s.activeVehicleId ?: JSONObject.NULL)
        put("onboardingCompleted", s.onboardingCompleted)
        put("trackingEnabled", s.trackingEnabled)
        put("privacyModeEnabled", s.privacyModeEnabled)
        put("startSpeedThresholdKmh", s.startSpeedThresholdKmh)
        put("startConfirmationSeconds", s.startConfirmationSeconds)
        put("stopSpeedThresholdKmh", s.stopSpeedThresholdKmh)
        put("stopConfirmationMinutes", s.stopConfirmationMinutes)
        put("minTripDistanceMeters", s.minTripDistanceMeters)
        put("minTripDurationSeconds", s.minTripDurationSeconds)
        put("gpsAccuracyThresholdMeters", s.gpsAccuracyThresholdMeters)
        put("themeMode", s.themeMode)
        put("accentColor", s.accentColor)
        put("backupFrequency", s.backupFrequency)
    }

    /**
     * Reads any format version up to FORMAT_VERSION. A key missing from an older backup yields an
     * empty list or a default value rather than an error. Malformed JSON or a non-object array
     * element throws from org.json.
     */
    fun deserialize(json: String): BackupPayload {
        val root = JSONObject(json)
        // A backup without formatVersion is treated as version 1, so the check below always passes
        // for it.
        val fv = root.optInt("formatVersion", 1)
        // require throws IllegalArgumentException. For example, a file with formatVersion 4 is
        // refused while FORMAT_VERSION is 3.
        require(fv <= FORMAT_VERSION) { "Záloha je z novšej verzie appky (formát $fv), aktuálne max $FORMAT_VERSION" }

        val vehicles = parseArray(root.optJSONArray("vehicles")) { parseVehicle(it) }
        val trips = parseArray(root.optJSONArray("trips")) { parseTrip(it) }
        val points = parseArray(root.optJSONArray("points")) { parsePoint(it) }
        val fuelEntries = parseArray(root.optJSONArray("fuelEntries")) { parseFuelEntry(it) }
        val places = parseArray(root.optJSONArray("places")) { parsePlace(it) }
        // If the whole settings object is missing, the Settings constructor defaults apply. If it
        // is present, any missing keys take the literal defaults in parseSettings instead.
        val settings = root.optJSONObject("settings")?.let { parseSettings(it) } ?: Settings()
        return BackupPayload(vehicles, trips, points, settings, fuelEntries, places)
    }

    /**
     * A missing id becomes 0 through optLong.
     */
    private fun parsePlace(o: JSONObject): Place = Place(
        id = o.optLong("id"),
        name = o.optString("name", ""),
        latitude = o.optDouble("latitude", 0.0),
        longitude = o.optDouble("longitude", 0.0),
        radiusM = o.optDouble("radiusM", Place.DEFAULT_RADIUS_M),
        defaultPurpose = o.optStringOrNull("defaultPurpose"),
        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
    )

    /**
     * For nullable numbers, isNull covers both a missing key and an explicit JSON null. Only a
     * present value reaches optDouble or optLong.
     */
    private fun parseFuelEntry(o: JSONObject): FuelEntry = FuelEntry(
        id = o.optLong("id"),
        vehicleId = o.optLong("vehicleId"),
        date = o.optLong("date"),
        liters = o.optDouble("liters", 0.0),
        totalCost = o.optDouble("totalCost", 0.0),
        odometerKm = if (o.isNull("odometerKm")) null else o.optDouble("odometerKm"),
        latitude = if (o.isNull("latitude")) null else o.optDouble("latitude"),
        longitude = if (o.isNull("longitude")) null else o.optDouble("longitude"),
        locationName = o.optStringOrNull("locationName"),
        notes = o.optStringOrNull("notes"),
        isFull = o.optBoolean("isFull", true),
        exportedAt = if (o.isNull("exportedAt")) null else o.optLong("exportedAt"),
        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
    )

    /**
     * Returns an empty list when the key is absent. Otherwise it parses every element in index
     * order, e.g. three objects give a three-element list. getJSONObject throws if an element is
     * not an object.
     */
    private fun <T> parseArray(arr: JSONArray?, parse: (JSONObject) -> T): List<T> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
    }

    /**
     * Text fields go through optStringOrNull, so an empty licensePlate saved as "" comes back as
     * null.
     */
    private fun parseVehicle(o: JSONObject): Vehicle = Vehicle(
        id = o.optLong("id"),
        name = o.optString("name", ""),
        licensePlate = o.optStringOrNull("licensePlate"),
        vehicleType = o.optStringOrNull("vehicleType"),
        initialOdometerKm = o.optDouble("initialOdometerKm", 0.0),
        odometerCorrectionKm = o.optDouble("odometerCorrectionKm", 0.0),
        averageConsumption = if (o.isNull("averageConsumption")) null else o.optDouble("averageConsumption"),
        bluetoothDeviceAddress = o.optStringOrNull("bluetoothDeviceAddress"),
        bluetoothDeviceName = o.optStringOrNull("bluetoothDeviceName"),
        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
    )

    /**
     * Timestamps and ids that are missing default to 0, except createdAt and updatedAt, which
     * default to the restore time.
     */
    private fun parseTrip(o: JSONObject): Trip = Trip(
        id = o.optLong("id"),
        vehicleId = o.optLong("vehicleId"),
        startTime = o.optLong("startTime"),
        endTime = if (o.isNull("endTime")) null else o.optLong("endTime"),
        durationSeconds = o.optLong("durationSeconds", 0L),
        distanceKm = o.optDouble("distanceKm", 0.0),
        odometerStartKm = o.optDouble("odometerStartKm", 0.0),
        odometerEndKm = o.optDouble("odometerEndKm", 0.0),
        startLatitude = if (o.isNull("startLatitude")) null else o.optDouble("startLatitude"),
        startLongitude = if (o.isNull("startLongitude")) null else o.optDouble("startLongitude"),
        endLatitude = if (o.isNull("endLatitude")) null else o.optDouble("endLatitude"),
        endLongitude = if (o.isNull("endLongitude")) null else o.optDouble("endLongitude"),
        startLabel = o.optStringOrNull("startLabel"),
        endLabel = o.optStringOrNull("endLabel"),
        startPlaceId = if (o.isNull("startPlaceId")) null else o.optLong("startPlaceId"),
        endPlaceId = if (o.isNull("endPlaceId")) null else o.optLong("endPlaceId"),
        averageSpeedKmh = o.optDouble("averageSpeedKmh", 0.0),
        maxSpeedKmh = o.optDouble("maxSpeedKmh", 0.0),
        tripType = TripType.entries.find { it.name == o.optString("tripType") } ?: TripType.UNCLASSIFIED,
        purpose = o.optStringOrNull("purpose"),
        note = o.optStringOrNull("note"),
        status = TripStatus.entries.find { it.name == o.optString("status") } ?: TripStatus.FINISHED,
        isConfirmed = o.optBoolean("isConfirmed", false),
        pausedSeconds = o.optLong("pausedSeconds", 0L),
        pauseStartedAt = if (o.isNull("pauseStartedAt")) null else o.optLong("pauseStartedAt"),
        exportedAt = if (o.isNull("exportedAt")) null else o.optLong("exportedAt"),
        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
        updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
    )

    private fun parsePoint(o: JSONObject): TripPoint = TripPoint(
        id = o.optLong("id"),
        tripId = o.optLong("tripId"),
        timestamp = o.optLong("timestamp"),
        latitude = o.optDouble("latitude", 0.0),
        longitude = o.optDouble("longitude", 0.0),
        speedKmh = o.optDouble("speedKmh", 0.0),
        accuracy = o.optDouble("accuracy", 0.0).toFloat(),
        altitude = o.optDouble("altitude", 0.0),
    )

    /**
     * The defaults used here apply only to keys absent from a stored settings object. A backup
     * written by serialize always contains every key.
     */
    private fun parseSettings(o: JSONObject): Settings = Settings(
        activeVehicleId = if (o.isNull("activeVehicleId")) null else o.optLong("activeVehicleId"),
        onboardingCompleted = o.optBoolean("onboardingCompleted", true),
        trackingEnabled = o.optBoolean("trackingEnabled", true),
        privacyModeEnabled = o.optBoolean("privacyModeEnabled", true),
        startSpeedThresholdKmh = o.optDouble("startSpeedThresholdKmh", 15.0),
        startConfirmationSeconds = o.optInt("startConfirmationSeconds", 25),
        stopSpeedThresholdKmh = o.optDouble("stopSpeedThresholdKmh", 3.0),
        stopConfirmationMinutes = o.optInt("stopConfirmationMinutes", 30),
        minTripDistanceMeters = o.optInt("minTripDistanceMeters", 500),
        minTripDurationSeconds = o.optInt("minTripDurationSeconds", 120),
        gpsAccuracyThresholdMeters = o.optDouble("gpsAccuracyThresholdMeters", 50.0).toFloat(),
        themeMode = o.optString("themeMode", "AMOLED"),
        accentColor = o.optString("accentColor", "ORANGE"),
        backupFrequency = o.optString("backupFrequency", "WEEKLY"),
    )

    /** optString vracia "null" alebo "" pre chýbajúce kľúče – zjednotíme na null. */
    private fun JSONObject.optStringOrNull(key: String): String? {
        // isNull is true for both a missing key and JSONObject.NULL, so both map to null before
        // optString can turn a JSON null into text.
        if (isNull(key)) return null
        val v = optString(key, "")
        // An empty string also becomes null, so "" and null cannot be told apart after a restore.
        return if (v.isEmpty()) null else v
    }
}
