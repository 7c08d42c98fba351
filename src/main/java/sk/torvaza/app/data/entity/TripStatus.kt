package sk.torvaza.app.data.entity

/** Stav jazdy; v stĺpci trips.status sa ukladá názov hodnoty. */
enum class TripStatus { ACTIVE, FINISHED, IGNORED, CANCELLED }
