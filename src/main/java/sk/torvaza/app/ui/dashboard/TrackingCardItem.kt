/*
 * Wraps the tracking card content in a full-width Card as a lazy-list item. It passes the same
 * view model, context and state holders straight through.
 */
package sk.torvaza.app.ui.dashboard

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

internal class TrackingCardItem(
    private val vm: DashboardViewModel,
    private val ctx: Context,
    private val stateDelegate: State<DashboardState>,
    private val runningDelegate: State<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
    with (itemScope) {
        Card(Modifier.fillMaxWidth()) {
            // A new TrackingCardContent is created on every composition and invoked with the
            // Card's ColumnScope as its receiver.
            TrackingCardContent(vm, ctx, stateDelegate, runningDelegate).invoke(this)
        }
    }
    }
}
