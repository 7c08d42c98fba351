/*
 * Renders one trip's detail screen for the id carried in the back stack entry's arguments, and
 * back pops the stack.
 */
package sk.torvaza.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sk.torvaza.app.ui.tripdetail.TripDetailScreen

internal class TripDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Null arguments give 0L through the elvis operator, and a bundle without the tripId key
        // also yields 0L from getLong's default.
        val tripId = entry.arguments?.getLong("tripId") ?: 0L
        TripDetailScreen(tripId = tripId, onBack = { navController.popBackStack() })
    }
}
