/*
 * Renders a full-width button in the dashboard list that begins a trip manually, making sure the
 * tracking service is started first.
 */
package sk.torvaza.app.ui.dashboard

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import sk.torvaza.app.tracking.TrackingService

internal class StartTripButtonItem(
    private val running: State<Boolean>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
    with (itemScope) {
        // Manuálny štart jazdy.
        OutlinedButton(
            onClick = {
                if (!running.value) TrackingService.start(ctx) // spustí službu, ak ešte nebeží
                TrackingService.manualStart(ctx)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Spustiť jazdu") }
    }
    }
}
