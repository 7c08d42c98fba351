/*
 * Backs the detail screen of one trip. The trip and the list of all vehicles come from repository
 * flows held as StateFlows, which keep their upstream running for 5 s after the last collector
 * leaves. Each edit launches a coroutine in viewModelScope that writes through the repositories.
 * Those edits either copy the current trip.value snapshot or act directly on tripId. Naming a
 * place runs on the IO dispatcher, links nearby trips across all vehicles, and reports the count
 * back on the main thread.
 */
package sk.torvaza.app.ui.tripdetail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.TripType
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.util.Geo

/** Detail / úprava jedného záznamu. */
class TripDetailViewModel(app: Application, private val tripId: Long) : AndroidViewModel(app) {

    private val locator = ServiceLocator.provide(app)

    /**
     * Starts as null until the repository emits, so snapshot-based edits do nothing before the
     * first load.
     */
    val trip: StateFlow<Trip?> = locator.tripRepository.observe(tripId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val vehicles: StateFlow<List<Vehicle>> = locator.vehicleRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Okamžitá úprava typu presunu. */
    fun setType(type: TripType): Job = viewModelScope.launch {
        // Writes back the whole copied snapshot with only tripType changed; if no trip is loaded
        // yet, nothing is written.
        trip.value?.let { locator.tripRepository.update(it.copy(tripType = type)) }
    }

    /** Okamžitá zmena stavu. */
    fun setStatus(status: TripStatus): Job = viewModelScope.launch {
        // Goes by tripId rather than the snapshot, so it works even before the trip has loaded.
        locator.tripRepository.setStatus(tripId, status)
    }

    /** Potvrdí záznam. */
    fun confirmTrip(): Job = viewModelScope.launch {
        trip.value?.let { locator.tripRepository.update(it.copy(isConfirmed = true)) }
    }

    /**
     * The start reading stays fixed and only the end moves. For example, start 12000 with distance
     * 35.5 gives end 12035.5.
     */
    fun save(purpose: String?, note: String?, distanceKm: Double): Job = viewModelScope.launch {
        val t = trip.value ?: return@launch
        // Koniec odpočtu = začiatok + nová vzdialenosť.
        val newEnd = t.odometerStartKm + distanceKm
        locator.tripRepository.update(
            t.copy(
                purpose = purpose, note = note,
                distanceKm = distanceKm,
                odometerEndKm = newEnd
            )
        )
    }

    fun delete(): Job = viewModelScope.launch {
        // Uses tripId, so it does not depend on the trip having loaded.
        locator.tripRepository.deleteHard(tripId)
    }

    /** Vráti Place pre dané id, alebo null. */
    suspend fun placeFor(placeId: Long?): Place? =
        placeId?.let { locator.placeRepository.get(it) }

    /**
     * Vytvorí pomenované miesto s Place.defaultPurpose (účel jazdy končiacej pri ňom)
     * a naviaže naň jazdy, ktorých začiatok/koniec leží v jeho polomere a ešte nemajú
     * väzbu; chýbajúce názvy a účel doplní. [onDone] dostane počet aktualizovaných jázd.
     */
    fun namePlace(
        name: String,
        latitude: Double,
        longitude: Double,
        radiusM: Double,
        defaultPurpose: String?,
        onDone: (Int) -> Unit
    ): Job = viewModelScope.launch(Dispatchers.IO) {
        // The name is trimmed, and a blank default purpose is stored as null.
        val placeId = locator.placeRepository.insert(
            Place(
                name = name.trim(), latitude = latitude, longitude = longitude, radiusM = radiusM,
                defaultPurpose = defaultPurpose?.takeIf { it.isNotBlank() }
            )
        )
        // Reads the place back by the id returned from insert, so the links below use the stored
        // row and its id.
        val place = locator.placeRepository.get(placeId)
        var touched = 0
        if (place != null) {
            // Scans every trip of every vehicle, not only this trip.
            for (trip in locator.tripRepository.getAll()) {
                // Naviaž jazdu blízko miesta, ktorá ešte nemá väzbu.
                val nearStart = trip.startPlaceId == null &&
                    within(place, trip.startLatitude, trip.startLongitude)
                // An end that is already linked to a place is never relinked.
                val nearEnd = trip.endPlaceId == null &&
                    within(place, trip.endLatitude, trip.endLongitude)
                if (!nearStart && !nearEnd) continue
                // Labels and purpose are filled only when null, so an empty string counts as
                // present. Purpose is filled only through a matching end.
                locator.tripRepository.update(
                    trip.copy(
                        startPlaceId = if (nearStart) place.id else trip.startPlaceId,
                        endPlaceId = if (nearEnd) place.id else trip.endPlaceId,
                        // Doplní názov len keď chýba — neprepíše existujúce názvy.
                        startLabel = if (nearStart) trip.startLabel ?: place.name else trip.startLabel,
                        endLabel = if (nearEnd) trip.endLabel ?: place.name else trip.endLabel,
                        // Účel — len keď jazda sama žiadny účel nemá.
                        purpose = if (nearEnd) trip.purpose ?: place.defaultPurpose else trip.purpose
                    )
                )
                // Counts trips, not ends, so a trip whose start and end both match counts once.
                touched++
            }
        }
        // Runs the callback on Main so it can touch the UI. It reports 0 if the place could not be
        // read back.
        withContext(Dispatchers.Main) { onDone(touched) }
    }

    /**
     * A missing coordinate never matches, and a distance exactly equal to the radius counts as
     * inside.
     */
    private fun within(place: Place, lat: Double?, lon: Double?): Boolean =
        lat != null && lon != null &&
            Geo.haversineMeters(
                place.latitude, place.longitude, lat, lon
            ) <= place.radiusM

    /**
     * Presunie jazdu na iné vozidlo a prepočíta odpočty podľa počiatočného stavu,
     * korekcie a súčtu skorších jázd nového vozidla.
     */
    fun moveToVehicle(newVehicleId: Long): Job = viewModelScope.launch {
        val t = trip.value ?: return@launch
        // Moving a trip to its own vehicle would only recompute the same readings, so that case
        // returns early.
        if (t.vehicleId == newVehicleId) return@launch
        val vehicle = locator.vehicleRepository.get(newVehicleId) ?: return@launch
        val sumBefore = locator.database.tripDao()
            .sumDistanceForVehicleBefore(newVehicleId, t.startTime, t.id)
        // For example, initial 50000, an earlier sum of 1200 and a correction of -10 give a start
        // of 51190. With 40 km the end becomes 51230, and the distance itself is unchanged.
        val newStart = vehicle.initialOdometerKm + sumBefore + vehicle.odometerCorrectionKm
        locator.tripRepository.update(
            t.copy(
                vehicleId = newVehicleId,
                odometerStartKm = newStart,
                odometerEndKm = newStart + t.distanceKm
            )
        )
    }

    companion object {
        fun factory(tripId: Long): ViewModelProvider.Factory = viewModelFactory {
            // The Application is taken from the creation extras, so the factory needs only the
            // trip id.
            initializer { TripDetailViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application, tripId) }
        }
    }
}
