/*
 * Export list row wrapping a trip or a fuel entry.
 */
package sk.torvaza.app.ui.export

import sk.torvaza.app.data.entity.FuelEntry
import sk.torvaza.app.data.entity.Trip

data class ExportItem(
    val key: String,
    val trip: Trip? = null,
    val fuel: FuelEntry? = null,
    val vehicleName: String,
    val exported: Boolean,
) {
    /**
     * Trip wins; with neither set, this throws.
     */
    val timestamp: Long get() = trip?.startTime ?: fuel!!.date
}
