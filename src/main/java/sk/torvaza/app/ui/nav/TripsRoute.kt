/*
 * Renders the trips list and maps its callbacks to pushes. A selected trip id goes through
 * Routes.tripDetail to form the detail route, and the export action opens the export destination.
 */
package sk.torvaza.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sk.torvaza.app.ui.trips.TripsScreen

internal class TripsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Neither push removes anything, so back from detail or export returns to this list.
        TripsScreen(
            onNavigateToTripDetail = { tripId ->
                navController.navigate(Routes.tripDetail(tripId))
            },
            onNavigateToExport = {
                navController.navigate(Routes.EXPORT)
            },
        )
    }
}
