/*
 * Renders the dashboard destination and turns its two callbacks into navigation: one opens the
 * trips list, the other opens the detail route that Routes.tripDetail builds from the chosen trip
 * id.
 */
package sk.torvaza.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sk.torvaza.app.ui.dashboard.DashboardScreen

internal class DashboardRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both calls push with default options, so back from either target returns to the
        // dashboard.
        DashboardScreen(
            onNavigateToTrips = { navController.navigate(Routes.TRIPS) },
            onNavigateToTripDetail = { tripId ->
                navController.navigate(Routes.tripDetail(tripId))
            },
        )
    }
}
