package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.FuelEntry

/** Default per-item lambda for the refuel list: yields null for every entry. */
object FuelEntryNoContentType : (FuelEntry) -> Any? {
    /**
     * Used as the content type: null puts every item in the one default type.
     */
    override fun invoke(entry: FuelEntry): Any? = null
}
