/*
 * Renders onboarding and, when it reports that it has finished, moves the user to the dashboard.
 */
package sk.torvaza.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sk.torvaza.app.ui.onboarding.OnboardingScreen

internal class OnboardingRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        OnboardingScreen(
            onFinished = {
                navController.navigate(Routes.DASHBOARD) {
                    // Inclusive removal drops the onboarding entry itself, so pressing back on the
                    // dashboard does not reopen it.
                    popUpTo(Routes.ONBOARDING) { inclusive = true }
                }
            }
        )
    }
}
