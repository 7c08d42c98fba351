/*
 * Backs a places screen by exposing the stored places as a live list, saving or deleting places
 * off the main thread, and linking trips to a place after it is saved. save writes the place,
 * reads it back by id so the trip pass uses the stored row and its final id, then checks every
 * trip and reports the count on the main thread. currentLocation works on its own and returns null
 * when neither location permission is granted or a lookup throws.
 */
package sk.torvaza.app.ui.places

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.tasks.await
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.util.Geo

class PlacesViewModel(app: Application) : AndroidViewModel(app) {

    private val locator = ServiceLocator.provide(app)

    /**
     * WhileSubscribed(5_000) keeps the repository query running for five seconds after the last
     * collector leaves, so a quick resubscription such as a rotation reuses it; until the first
     * emission collectors see an empty list.
     */
    val places: StateFlow<List<Place>> = locator.placeRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Saves the place and backfills existing trips whose start or end point has no place yet
     * and falls within the place's radius, linking them and filling blank labels and purpose.
     * Calls [onDone] on the main thread with the number of trips updated.
     */
    fun save(place: Place, onDone: (Int) -> Unit = {}) = viewModelScope.launch(Dispatchers.IO) {
        // An id of 0 marks a new place; insert supplies the generated id, while update keeps the
        // existing one.
        val id = if (place.id == 0L) locator.placeRepository.insert(place)
                 else { locator.placeRepository.update(place); place.id }

        // If the row cannot be read back, onDone still runs with 0, so the caller is answered on
        // every path.
        val saved = locator.placeRepository.get(id) ?: run {
            withContext(Dispatchers.Main) { onDone(0) }
            return@launch
        }

        val updated = backfillTrips(saved)

        withContext(Dispatchers.Main) { onDone(updated) }
    }

    private suspend fun backfillTrips(saved: Place): Int {
        var updated = 0
        // Each trip counts once even when both endpoints match, and endpoints that already have a
        // place are left as they are.
        locator.tripRepository.getAll().forEach { trip ->
            val startMatch = trip.startPlaceId == null &&
                within(saved, trip.startLatitude, trip.startLongitude)
            val endMatch = trip.endPlaceId == null &&
                within(saved, trip.endLatitude, trip.endLongitude)
            if (!startMatch && !endMatch) return@forEach

            // Example: a trip ending 40 m from a place with radiusM 100 and no endPlaceId gets
            // that place id and its name as endLabel when the label is null.
            locator.tripRepository.update(
                trip.copy(
                    startPlaceId = if (startMatch) saved.id else trip.startPlaceId,
                    endPlaceId = if (endMatch) saved.id else trip.endPlaceId,
                    startLabel =
                        if (startMatch) trip.startLabel ?: saved.name else trip.startLabel,
                    endLabel = if (endMatch) trip.endLabel ?: saved.name else trip.endLabel,
                    // Only fill a blank purpose — never overwrite one the trip already has
                    purpose = if (endMatch) trip.purpose ?: saved.defaultPurpose else trip.purpose
                )
            )
            updated++
        }
        return updated
    }

    private fun within(place: Place, lat: Double?, lon: Double?): Boolean {
        // Missing coordinates never match, and the check is inclusive, so a point exactly radiusM
        // metres away counts as inside.
        if (lat == null || lon == null) return false
        return Geo.haversineMeters(place.latitude, place.longitude, lat, lon) <= place.radiusM
    }

    fun delete(id: Long) = viewModelScope.launch(Dispatchers.IO) {
        locator.placeRepository.delete(id)
    }

    /** Fresh current position (getCurrentLocation) with last-known fallback, or null. */
    suspend fun currentLocation(): Pair<Double, Double>? {
        val app = getApplication<Application>()
        if (!hasLocationPermission(app)) return null
        return try {
            val client = LocationServices.getFusedLocationProviderClient(app)
            // A fresh high-accuracy fix is tried first, and any exception from either lookup is
            // turned into null, the same result as missing permission.
            val fresh = client
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .await()
            val loc = fresh ?: client.lastLocation.await()
            loc?.let { Pair(it.latitude, it.longitude) }
        } catch (e: Exception) {
            null
        }
    }

    private fun hasLocationPermission(ctx: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough; with only coarse granted the fix may be less precise
        // despite the high-accuracy priority.
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * Builds the view model from the Application in the creation extras, for use with
         * ViewModelProvider.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                PlacesViewModel(this[APPLICATION_KEY] as Application)
            }
        }
    }
}
