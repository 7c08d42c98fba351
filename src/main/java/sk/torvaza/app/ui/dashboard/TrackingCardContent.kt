/*
 * Builds the inner row of the tracking card: an icon, a title with a status line, and a switch
 * that turns tracking on or off. The status text and the switch come from two observed states, the
 * dashboard state's trackingEnabled flag and the service's running flag. Toggling the switch
 * updates the view model first, then starts or stops TrackingService directly.
 */
package sk.torvaza.app.ui.dashboard

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sk.torvaza.app.tracking.TrackingService
import sk.torvaza.app.ui.permissions.Permissions

internal class TrackingCardContent(
    private val vm: DashboardViewModel,
    private val ctx: Context,
    private val stateDelegate: State<DashboardState>,
    private val runningDelegate: State<Boolean>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // These delegated reads happen inside this composable, so a change in either state
        // recomposes the card.
        val state by stateDelegate
        val running by runningDelegate
    with (cardScope) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.LocationOn, null)
            // weight(1f) lets the text column fill the space left after the icon and the switch,
            // which keeps the switch at the end of the row.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text("Sledovanie jazdy", style = MaterialTheme.typography.titleMedium)
                Text(
                    when {
                        state.trackingEnabled && running -> "Aktívne – jazdy sa zaznamenávajú automaticky"
                        state.trackingEnabled && !running -> "Obnovuje sa po reštarte systému…"
                        else -> "Vypnuté"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (state.trackingEnabled && !running) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = state.trackingEnabled,
                onCheckedChange = { enabled ->
                    vm.toggleTracking(enabled)
                    // Službu spustí len pri zapnutí s povolenou polohou v popredí,
                    // inak ju zastaví.
                    if (enabled && Permissions.foregroundLocationGranted(ctx)) {
                        TrackingService.start(ctx)
                    } else {
                        TrackingService.stop(ctx)
                    }
                },
            )
        }
    }
    }
}
