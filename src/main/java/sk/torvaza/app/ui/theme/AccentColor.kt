/*
 * Defines the selectable accent colors, each with a light-theme and dark-theme shade plus a Slovak
 * label, and maps stored names back to entries.
 */
package sk.torvaza.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Dostupné akcentové farby. Orange je default. */
enum class AccentColor(val light: Color, val dark: Color, val label: String) {
    /**
     * Orange uses the same shade in both modes, unlike the others.
     */
    ORANGE(Color(0xFFFF6600), Color(0xFFFF6600), "Oranžová"),
    GOLD(Color(0xFFC9A227), Color(0xFFF2D400), "Zlatá"),
    PURPLE(Color(0xFF6A1B9A), Color(0xFFBA68C8), "Fialová"),
    GREEN(Color(0xFF1B5E20), Color(0xFF66BB6A), "Zelená"),
    BLUE(Color(0xFF0D47A1), Color(0xFF42A5F5), "Modrá");

    companion object {
        /**
         * Case-sensitive match on the enum name, so null, "gold" or an unknown name all give
         * ORANGE.
         */
        fun fromName(name: String?): AccentColor =
            values().firstOrNull { it.name == name } ?: ORANGE
    }
}
