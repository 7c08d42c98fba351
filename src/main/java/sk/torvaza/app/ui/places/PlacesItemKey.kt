package sk.torvaza.app.ui.places

import sk.torvaza.app.data.entity.Place

/** Key of the places list: the key of the place at an item index. */
internal class PlacesItemKey(
    private val key: (Place) -> Any,
    private val items: List<Place>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key lambda must give each place a distinct key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
