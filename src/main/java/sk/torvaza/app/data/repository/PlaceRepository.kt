/*
 * Wraps the place DAO, passing reads, inserts, updates and deletes straight through, and adds a
 * lookup for the closest stored place whose radius covers a given point.
 */
package sk.torvaza.app.data.repository

import kotlinx.coroutines.flow.Flow
import sk.torvaza.app.data.db.PlaceDao
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.util.Geo

class PlaceRepository(private val placeDao: PlaceDao) {

    fun observeAll(): Flow<List<Place>> = placeDao.observeAll()

    suspend fun getAll(): List<Place> = placeDao.getAll()

    suspend fun get(id: Long): Place? = placeDao.getById(id)

    suspend fun insert(place: Place): Long = placeDao.insert(place)

    suspend fun update(place: Place) {
        placeDao.update(place)
    }

    suspend fun delete(id: Long) {
        placeDao.delete(id)
    }

    /**
     * Vráti najbližšie zaregistrované miesto, ktorého polomer obsahuje (lat, lng).
     * Ak nič nesedí alebo chýbajú súradnice, vráti null.
     */
    suspend fun findNear(latitude: Double?, longitude: Double?): Place? {
        if (latitude == null || longitude == null) return null
        // Loads every place and measures its haversine distance to the point. For example, a place
        // 80 m away with radiusM 100 passes the filter, and among several matches the smallest
        // distance wins.
        return placeDao.getAll()
            .map { it to Geo.haversineMeters(it.latitude, it.longitude, latitude, longitude) }
            .filter { (place, dist) -> dist <= place.radiusM }
            .minByOrNull { (_, dist) -> dist }
            ?.first
    }
}
