package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.Vehicle

/**
 * Maps an item index of the vehicle-filter chip row to the content type
 * computed by [contentType] for the vehicle at that index.
 */
class VehicleContentType(
    private val contentType: (Vehicle) -> Any?,
    private val items: List<Vehicle>,
) : (Int) -> Any? {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
