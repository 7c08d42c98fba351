package sk.torvaza.app.tracking

/** Režim GPS sledovania. */
enum class LocationMode {
    IDLE_LOW,    // nízky odber – čaká na jazdu
    ACTIVE_HIGH, // vysoká presnosť – počas jazdy
}
