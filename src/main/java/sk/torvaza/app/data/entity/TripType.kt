package sk.torvaza.app.data.entity

/** Typ jazdy; v stĺpci trips.type sa ukladá názov hodnoty. */
enum class TripType { BUSINESS, PRIVATE, UNCLASSIFIED }
