/*
 * Lists the theme modes with Slovak labels and restores a mode from its stored name.
 */
package sk.torvaza.app.ui.theme

/** Aktuálne zadaná téma. AMOLED je default. */
enum class ThemeMode(val label: String) {
    SYSTEM("Podľa systému"),
    LIGHT("Svetlá"),
    DARK("Tmavá"),
    AMOLED("Čierna (AMOLED)");

    companion object {
        /**
         * Exact-name lookup; null or unknown names fall back to AMOLED.
         */
        fun fromName(name: String?): ThemeMode =
            values().firstOrNull { it.name == name } ?: AMOLED
    }
}
