package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.Vehicle

/** Default per-item lambda for the vehicle chips: yields null for every vehicle. */
object VehicleNoKey : (Vehicle) -> Any? {
    /**
     * Returning null lets the lazy list fall back to its own position-based key.
     */
    override fun invoke(vehicle: Vehicle): Any? = null
}
