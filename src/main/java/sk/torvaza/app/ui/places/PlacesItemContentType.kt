package sk.torvaza.app.ui.places

import sk.torvaza.app.data.entity.Place

/** Content type of the places list: the content type of the place at an item index. */
internal class PlacesItemContentType(
    private val contentType: (Place) -> Any?,
    private val items: List<Place>,
) : (Int) -> Any? {
    /**
     * Indexes the same list as the key, so both must stay in step.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
