package sk.torvaza.app.ui.vehicles

import sk.torvaza.app.data.entity.Vehicle

data class VehiclesState(
    val vehicles: List<VehicleRow> = emptyList(),
    val activeId: Long? = null,
)

/** A vehicle with its odometer as computed from its trips and correction. */
data class VehicleRow(val vehicle: Vehicle, val currentOdometer: Double)

/** A bonded Bluetooth device; displayName is the device name (its address when it has none). */
data class PairedBtDevice(val address: String, val displayName: String)
