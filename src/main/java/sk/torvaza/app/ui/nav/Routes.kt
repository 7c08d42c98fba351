/*
 * Route strings for navigation destinations; TRIP_DETAIL is a pattern with a tripId placeholder.
 */
package sk.torvaza.app.ui.nav

object Routes {
    const val ONBOARDING = "onboarding"
    const val DASHBOARD = "dashboard"
    const val VEHICLES = "vehicles"
    const val PLACES = "places"
    const val FUEL = "fuel"
    const val EVENT_LOG = "eventlog"
    const val TRIPS = "trips"
    const val TRIP_DETAIL = "trip/{tripId}"
    const val SETTINGS = "settings"
    const val EXPORT = "export"

    /**
     * Fills TRIP_DETAIL's placeholder, so 42 gives "trip/42".
     */
    fun tripDetail(id: Long): String = "trip/$id"
}
