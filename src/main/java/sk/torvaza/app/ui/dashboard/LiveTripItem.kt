/*
 * Shows the live trip card as a lazy-list item and sends its pause, resume and manual-end actions
 * to TrackingService, each call using the stored context.
 */
package sk.torvaza.app.ui.dashboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import sk.torvaza.app.tracking.LiveTripState
import sk.torvaza.app.tracking.TrackingService

internal class LiveTripItem(
    private val liveState: LiveTripState,
    private val ctx: Context,
    private val tick: MutableLongState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
    with (itemScope) {
        // The tick value is passed in as the current time, and reading it here makes the card
        // recompose as the tick advances.
        LiveTripCard(
            live = liveState,
            now = tick.value,
            onPause = { TrackingService.pauseTrip(ctx) },
            onResume = { TrackingService.resumeTrip(ctx) },
            onManualEnd = { TrackingService.manualEnd(ctx) },
        )
    }
    }
}
