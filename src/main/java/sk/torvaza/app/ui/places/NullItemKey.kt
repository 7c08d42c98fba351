package sk.torvaza.app.ui.places

/** From `androidx.compose.foundation.lazy.items` default contentType parameter (LazyDsl.kt). */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
