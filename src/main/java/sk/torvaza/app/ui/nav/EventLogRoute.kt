/*
 * Renders the event log destination, whose only navigation is a back action that pops the current
 * entry.
 */
package sk.torvaza.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sk.torvaza.app.ui.eventlog.EventLogScreen

internal class EventLogRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No route is named, so back lands on whichever entry lies beneath this one.
        EventLogScreen(onBack = { navController.popBackStack() })
    }
}
