/*
 * Holds the composable bodies of the fuel and vehicles screens as lambda values. Each takes an
 * AnimatedContentScope receiver and a back stack entry, then ignores both.
 */
package sk.torvaza.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import sk.torvaza.app.ui.fuel.FuelScreen
import sk.torvaza.app.ui.vehicles.VehiclesScreen

internal object DestinationContent {
  /**
   * The type matches the content lambda of a navigation-compose destination.
   */
  val fuel: @Composable AnimatedContentScope.(navBackStackEntry: NavBackStackEntry) -> Unit =
      @Composable
      {
        FuelScreen()
      }

  val vehicles: @Composable AnimatedContentScope.(navBackStackEntry: NavBackStackEntry) -> Unit =
      @Composable
      {
        VehiclesScreen()
      }

}
