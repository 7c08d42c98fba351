package sk.torvaza.app.ui.places

import sk.torvaza.app.data.entity.Place

/** From `androidx.compose.foundation.lazy.items` when lambda is inlined (LazyDsl.kt). */
internal class PlacesItemContentType(
    private val contentType: (Place) -> Any?,
    private val items: List<Place>,
) : (Int) -> Any? {
    /**
     * Indexes the same list as the key, so both must stay in step.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
