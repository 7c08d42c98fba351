package sk.torvaza.app.ui.fuel

import sk.torvaza.app.data.entity.FuelEntry

/** Default per-item lambda for the refuel list: yields null for every entry. */
object FuelEntryNoKey : (FuelEntry) -> Any? {
    /**
     * Returning null lets the lazy list fall back to its own position-based key.
     */
    override fun invoke(entry: FuelEntry): Any? = null
}
