package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.Vehicle

/**
 * Maps an item index of the vehicle-filter chip row to the key computed by
 * [key] for the vehicle at that index.
 */
class VehicleKey(
    private val key: (Vehicle) -> Any,
    private val items: List<Vehicle>,
) : (Int) -> Any {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
