package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.Vehicle

/** Default per-item lambda for the vehicle chips: yields null for every vehicle. */
object VehicleNoContentType : (Vehicle) -> Any? {
    /**
     * Used as the content type: null puts every item in the one default type.
     */
    override fun invoke(vehicle: Vehicle): Any? = null
}
