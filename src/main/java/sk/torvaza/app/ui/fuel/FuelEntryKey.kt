package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.FuelEntry

/**
 * Maps an item index of the refuel list to the key computed by [key]
 * for the entry at that index.
 */
class FuelEntryKey(
    private val key: (FuelEntry) -> Any,
    private val items: List<FuelEntry>,
) : (Int) -> Any {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
