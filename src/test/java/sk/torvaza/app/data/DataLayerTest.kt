package sk.torvaza.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.torvaza.app.TestEnv
import sk.torvaza.app.data.entity.EventLogEntry
import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Place
import sk.torvaza.app.data.entity.Settings
import sk.torvaza.app.data.entity.Trip
import sk.torvaza.app.data.entity.TripPoint
import sk.torvaza.app.data.entity.TripStatus
import sk.torvaza.app.data.entity.TripType
import sk.torvaza.app.data.entity.Vehicle
import sk.torvaza.app.data.repository.EventLogRepository
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.util.Geo

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var loc: ServiceLocator

    @Before fun setUp() {
        TestEnv.reset()
        loc = ServiceLocator.provide(RuntimeEnvironment.getApplication())
    }

    @After fun tearDown() = TestEnv.reset()

    private suspend fun vehicle(name: String = "Octavia", odo: Double = 1000.0, mac: String? = null) =
        loc.vehicleRepository.insert(Vehicle(name = name, initialOdometerKm = odo, bluetoothDeviceAddress = mac))

    private suspend fun trip(v: Long, start: Long, km: Double, status: TripStatus = TripStatus.FINISHED,
                             type: TripType = TripType.UNCLASSIFIED) =
        loc.tripRepository.insert(Trip(vehicleId = v, startTime = start, distanceKm = km, status = status, tripType = type))

    @Test fun settings_defaultsStored_everyColumnRoundTrips_observeEmitsWrites() = runBlocking {
        val repo = loc.settingsRepository
        assertNull(loc.database.settingsDao().get())
        assertEquals(Settings(), repo.getOrDefault())
        assertEquals(Settings(), loc.database.settingsDao().get())

        val seen = Channel<Settings?>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { repo.observe().collect { seen.send(it) } }
        assertEquals(Settings(), withTimeout(5_000) { seen.receive() })
        val full = Settings(1, 7L, true, false, false, 21.5, 40, 4.5, 12, 900, 300, 33.5f, "hash", true,
            "LIGHT", "BLUE", "content://tree/x", "DAILY", 1_700_000_000_000L, 4_096L, "a@b.sk")
        repo.update { full }
        withTimeout(5_000) { while (seen.receive() != full) { } }
        job.cancel()
        assertEquals(full, repo.getOrDefault())
    }

    @Test fun vehicles_odometer_calibration_softDelete_bluetoothLookup() = runBlocking {
        val repo = loc.vehicleRepository
        val v = vehicle(mac = "AA:BB:CC:DD:EE:FF")
        trip(v, 1, 100.0)
        trip(v, 2, 20.0, TripStatus.IGNORED)
        trip(v, 3, 50.0, TripStatus.CANCELLED)
        repo.update(repo.get(v)!!.copy(odometerCorrectionKm = 5.0))
        assertEquals(1125.0, repo.computeOdometer(v), 1e-9)
        repo.setActualOdometer(v, 2000.0)
        assertEquals(2000.0, repo.computeOdometer(v), 1e-9)

        assertEquals(v, repo.findByBluetoothAddress("AA:BB:CC:DD:EE:FF")?.id)
        repo.delete(v)
        assertEquals(emptyList<Vehicle>(), repo.getAll())
        assertNotNull(repo.get(v))
        assertNull(repo.findByBluetoothAddress("AA:BB:CC:DD:EE:FF"))
    }

    @Test fun mergeTrips_joinsIntoEarliest_orRefusesTwoVehicles() = runBlocking {
        val repo = loc.tripRepository
        val v = vehicle()
        val a = repo.insert(Trip(vehicleId = v, startTime = 0, pausedSeconds = 100, note = "ráno", exportedAt = 5))
        val b = repo.insert(Trip(vehicleId = v, startTime = 1_800_000, endTime = 3_600_000, pausedSeconds = 500,
            note = "späť", endLabel = "Domov"))
        listOf(a to 17.00, a to 17.01, b to 17.02, b to 17.03).forEachIndexed { i, (t, lon) ->
            repo.appendPoint(TripPoint(tripId = t, timestamp = i * 1000L, latitude = 48.0, longitude = lon, speedKmh = 10.0 * (i + 1)))
        }
        assertEquals(a, repo.mergeTrips(listOf(b, a)))

        val m = repo.get(a)!!
        assertNull(repo.get(b))
        assertEquals(4, repo.pointCount(a))
        assertEquals(3 * Geo.haversineMeters(48.0, 17.0, 48.0, 17.01) / 1000, m.distanceKm, 1e-3)
        assertEquals(3000L, m.durationSeconds)
        assertEquals("ráno · späť", m.note)
        assertEquals("Domov", m.endLabel)
        assertEquals(25.0, m.averageSpeedKmh, 1e-9)
        assertNull(m.exportedAt)

        val c = trip(vehicle("Fabia"), 10, 3.0)
        assertNull(repo.mergeTrips(listOf(a, c)))
        assertEquals(m, repo.get(a))
        assertNotNull(repo.get(c))
    }

    @Test fun fuel_averageFromFullFills_keptOnVehicle() = runBlocking {
        val repo = loc.fuelRepository
        val v = vehicle()
        fun fill(odo: Double?, l: Double, full: Boolean = true) =
            FuelEntry(vehicleId = v, date = odo?.toLong() ?: 0, liters = l, totalCost = l * 1.6, odometerKm = odo, isFull = full)
        repo.insert(fill(1000.0, 30.0))
        repo.insert(fill(null, 99.0))
        repo.insert(fill(1200.0, 15.0, full = false))
        repo.insert(fill(null, 5.0, full = false).copy(date = 1300)) // partial fills count in their interval
        assertNull(loc.vehicleRepository.get(v)!!.averageConsumption)
        val id = repo.insert(fill(1500.0, 40.0))
        assertEquals(12.0, loc.vehicleRepository.get(v)!!.averageConsumption!!, 1e-9)
        repo.update(fill(1500.0, 50.0).copy(id = id))
        assertEquals(14.0, loc.vehicleRepository.get(v)!!.averageConsumption!!, 1e-9)
        repo.delete(repo.get(id)!!)
        assertNull(loc.vehicleRepository.get(v)!!.averageConsumption)
        assertNull(repo.computeAvgConsumption(v))
    }

    @Test fun places_findNear_nearestWhoseRadiusHoldsThePoint() = runBlocking {
        val repo = loc.placeRepository
        repo.insert(Place(name = "Domov", latitude = 48.0, longitude = 17.0, radiusM = 200.0))
        repo.insert(Place(name = "Práca", latitude = 48.001, longitude = 17.0, radiusM = 500.0))
        assertEquals("Práca", repo.findNear(48.0009, 17.0)?.name)
        assertEquals("Domov", repo.findNear(48.0, 17.0)?.name)
        assertNull(repo.findNear(48.01, 17.0))
        assertNull(repo.findNear(null, 17.0))
    }

    @Test fun eventLog_trimsToMaxEntries_keepingNewest() = runBlocking {
        val repo = loc.eventLogRepository
        val n = EventLogRepository.MAX_ENTRIES + 50
        repeat(n) { repo.log(EventLogEntry(timestamp = it.toLong(), category = "GPS", message = "#$it")) }
        val kept = repo.recent(n)
        assertEquals(EventLogRepository.MAX_ENTRIES, kept.size)
        assertEquals("#${n - 1}", kept.first().message)
        assertEquals("#50", kept.last().message)
    }

    @Test fun tripSums_leaveCancelledOut_byTypeCountsOneType() = runBlocking {
        val v = vehicle()
        trip(v, 10, 10.0, type = TripType.BUSINESS)
        trip(v, 20, 5.0, TripStatus.CANCELLED, TripType.BUSINESS)
        trip(v, 30, 7.0, type = TripType.PRIVATE)
        trip(v, 500, 100.0, type = TripType.BUSINESS)
        assertEquals(17.0, loc.tripRepository.sumDistance(0, 100), 1e-9)
        assertEquals(10.0, loc.tripRepository.sumByType(TripType.BUSINESS.name, 0, 100), 1e-9)
        assertEquals(7.0, loc.tripRepository.sumByType(TripType.PRIVATE.name, 0, 100), 1e-9)
    }
}
