/*
 * Export screen state; checked holds ExportItem keys and loading starts true.
 */
package sk.torvaza.app.ui.export

data class ExportUiState(
    val items: List<ExportItem> = emptyList(),
    val checked: Set<String> = emptySet(),
    val reportEmail: String? = null,
    val loading: Boolean = true,
)
