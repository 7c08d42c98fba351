package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.FuelEntry

/**
 * Maps an item index of the refuel list to the content type computed by
 * [contentType] for the entry at that index.
 */
class FuelEntryContentType(
    private val contentType: (FuelEntry) -> Any?,
    private val items: List<FuelEntry>,
) : (Int) -> Any? {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
