/*
 * Renders the detection diagnostics card as one lazy-list item. It reads the diagnostics state and
 * the tick counter while composing, so the item recomposes when either of them changes.
 */
package sk.torvaza.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import sk.torvaza.app.tracking.DiagnosticsState

internal class DetectionDiagnosticsItem(
    private val diag: State<DiagnosticsState>,
    private val tick: MutableLongState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
    with (itemScope) {
        // Diagnostické údaje detekcie jazdy.
        DetectionDiagnosticsCard(d = diag.value, now = tick.value)
    }
    }
}
