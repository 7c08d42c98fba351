package sk.torvaza.app.ui.places

/** Default content type of a lazy list: null for every item. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
