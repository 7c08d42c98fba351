package sk.torvaza.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import sk.torvaza.app.data.entity.EventLogEntry
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.Vehicle

@Database(
    entities = [
        Trip::class,
        TripPoint::class,
        Vehicle::class,
        Settings::class,
        FuelEntry::class,
        Place::class,
        EventLogEntry::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun tripPointDao(): TripPointDao
    abstract fun vehicleDao(): VehicleDao
    abstract fun fuelEntryDao(): FuelEntryDao
    abstract fun placeDao(): PlaceDao
    abstract fun eventLogDao(): EventLogDao

    /**
     * Not abstract: the committed [SettingsDao_Impl] is the implementation, so Room must not
     * generate another one.
     */
    private val settingsDaoImpl: SettingsDao by lazy { SettingsDao_Impl(this) }

    fun settingsDao(): SettingsDao = settingsDaoImpl

    companion object {
        private const val DB_NAME = "torvaza.db"

        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                    .build()
                    .also { instance = it }
            }
    }
}
