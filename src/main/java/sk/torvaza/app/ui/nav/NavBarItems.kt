/*
 * Draws one navigation bar item for each entry in TABS. The item whose route equals the current
 * route is marked selected, and clicking another item switches to that tab.
 */
package sk.torvaza.app.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class NavBarItems(
    private val currentRoute: String?,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        TABS.forEach { tab ->
            val selected = currentRoute == tab.route

            scope.NavigationBarItem(
                selected = selected,
                onClick = {
                    if (currentRoute != tab.route) {
                        navController.navigate(tab.route) {
                            // Clearing back to the dashboard while keeping it stops tab switches
                            // from piling up on the back stack.
                            popUpTo(Routes.DASHBOARD) { inclusive = false }
                            // Avoids pushing a second copy of a tab that is already on top.
                            launchSingleTop = true
                        }
                    }
                },
                icon = { TabIconContent(tab) },
                label = { TabLabelContent(tab) },
            )
        }
    }
}
