package sk.torvaza.app.data.entity

/** Kategórie udalostí v logu. */
object EventCategory {
    /**
     * These values are stored in event_log.category, so renaming one splits old and new rows.
     */
    const val BLUETOOTH = "BT"
    const val GPS = "GPS"
    const val ACTIVITY = "AR"      // rozpoznanie aktivity
    const val TRIP = "JAZDA"       // jazda
    const val SERVICE = "SERVICE"  // stav služby
    const val DETECTOR = "DETEKTOR" // detektor
}
