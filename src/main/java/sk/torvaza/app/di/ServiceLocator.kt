/*
 * Builds one process-wide set of repositories over a single database instance, handing each
 * repository the DAOs it needs from that database. Callers get the shared instance through
 * provide, which creates it on first use.
 */
package sk.torvaza.app.di

import android.content.Context
import sk.torvaza.app.data.db.AppDatabase
import sk.torvaza.app.data.repository.EventLogRepository
import sk.torvaza.app.data.repository.FuelRepository
import sk.torvaza.app.data.repository.PlaceRepository
import sk.torvaza.app.data.repository.SettingsRepository
import sk.torvaza.app.data.repository.TripRepository
import sk.torvaza.app.data.repository.VehicleRepository

class ServiceLocator private constructor(appContext: Context) {
    /**
     * Property initializers run top to bottom, so the database must be declared before the
     * repositories that read it.
     */
    val database: AppDatabase = AppDatabase.get(appContext)

    val tripRepository = TripRepository(
        tripDao = database.tripDao(),
        pointDao = database.tripPointDao(),
    )

    val vehicleRepository = VehicleRepository(
        vehicleDao = database.vehicleDao(),
        tripDao = database.tripDao(),
    )

    val settingsRepository = SettingsRepository(settingsDao = database.settingsDao())

    val fuelRepository = FuelRepository(
        fuelEntryDao = database.fuelEntryDao(),
        vehicleDao = database.vehicleDao(),
        tripDao = database.tripDao(),
    )

    val eventLogRepository = EventLogRepository(eventLogDao = database.eventLogDao())

    val placeRepository = PlaceRepository(placeDao = database.placeDao())

    companion object {
        @Volatile
        private var instance: ServiceLocator? = null

        // The volatile read and the second null check inside synchronized mean concurrent first
        // calls create only one instance. Later calls return the stored instance without locking.
        // The application context is stored instead of the passed context, so a shorter-lived
        // context is not retained.
        fun provide(context: Context): ServiceLocator =
            instance ?: synchronized(this) {
                instance ?: ServiceLocator(context.applicationContext).also { instance = it }
            }
    }
}
