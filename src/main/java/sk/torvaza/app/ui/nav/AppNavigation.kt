package sk.torvaza.app.ui.nav

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.ui.settings.SettingsScreen

/** Záložka spodnej lišty. */
internal class NavTab(val route: String, val label: String, val icon: ImageVector)

internal val TABS = listOf(
    NavTab(Routes.DASHBOARD, "Prehľad", Icons.Filled.Home),
    NavTab(Routes.TRIPS, "Jazdy", Icons.AutoMirrored.Filled.List),
    NavTab(Routes.FUEL, "Tankovanie", Icons.Filled.LocalGasStation),
    NavTab(Routes.VEHICLES, "Vozidlá", Icons.Filled.DirectionsCar),
    NavTab(Routes.SETTINGS, "Nastavenia", Icons.Filled.Settings),
)

@Composable
internal fun TabIconContent(tab: NavTab) {
    Icon(tab.icon, contentDescription = null)
}

@Composable
internal fun TabLabelContent(tab: NavTab) {
    Text(tab.label)
}

@Composable
fun AppNavigation(
    openVehiclesRequest: Boolean,
    onVehiclesRequestConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val nav = rememberNavController()
    // Null until the stored settings are read; nothing is drawn before that.
    var startRoute by remember { mutableStateOf<String?>(null) }
    // Written on Main even where effects run on another dispatcher (as under test).
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main) {
            val settings = ServiceLocator.provide(context).settingsRepository.getOrDefault()
            startRoute = if (settings.onboardingCompleted) Routes.DASHBOARD else Routes.ONBOARDING
        }
    }
    val start = startRoute ?: return
    val entry by nav.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route

    Scaffold(
        bottomBar = {
            if (currentRoute != null && currentRoute != Routes.ONBOARDING) {
                NavigationBar { NavBarItems(currentRoute, nav)(this) }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = start, modifier = Modifier.padding(padding)) {
            composable(Routes.ONBOARDING) { OnboardingRoute(nav)(this, it) }
            composable(Routes.DASHBOARD) { DashboardRoute(nav)(this, it) }
            composable(Routes.TRIPS) { TripsRoute(nav)(this, it) }
            composable(
                Routes.TRIP_DETAIL,
                arguments = listOf(navArgument("tripId") { type = NavType.LongType }),
            ) { TripDetailRoute(nav)(this, it) }
            composable(Routes.FUEL, content = DestinationContent.fuel)
            composable(Routes.VEHICLES, content = DestinationContent.vehicles)
            composable(Routes.SETTINGS) {
                SettingsScreen(
                    onOpenPlaces = { nav.navigate(Routes.PLACES) },
                    onOpenEventLog = { nav.navigate(Routes.EVENT_LOG) },
                )
            }
            composable(Routes.PLACES) { PlacesRoute(nav)(this, it) }
            composable(Routes.EVENT_LOG) { EventLogRoute(nav)(this, it) }
            composable(Routes.EXPORT) { ExportRoute(nav)(this, it) }
        }
        // After NavHost has set the graph, so navigate has a destination to go to.
        LaunchedEffect(openVehiclesRequest) {
            if (openVehiclesRequest) {
                nav.navigate(Routes.VEHICLES)
                onVehiclesRequestConsumed()
            }
        }
    }
}
