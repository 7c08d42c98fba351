/*
 * Fixed neutral colors for backgrounds, surfaces and text, grouped into light, dark and AMOLED
 * sets that the theme builders pick between.
 */
package sk.torvaza.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Neutrály pre rôzne plochy / módy. */
object Neutrals {
    val LightBackground = Color(0xFFF7F7F8)
    val LightSurface = Color(0xFFFFFFFF)
    val LightSurfaceVariant = Color(0xFFEDEDF0)
    val OnLight = Color(0xFF111114)
    val OnLightMuted = Color(0xFF5C5C66)

    val DarkBackground = Color(0xFF121214)
    val DarkSurface = Color(0xFF1C1C20)
    val DarkSurfaceVariant = Color(0xFF26262C)
    val OnDark = Color(0xFFEDEDF0)
    val OnDarkMuted = Color(0xFFA0A0AA)

    /**
     * AMOLED only has background and surface shades; buildDark keeps OnDark and OnDarkMuted text
     * colors for it.
     */
    val AmoledBackground = Color(0xFF000000)
    val AmoledSurface = Color(0xFF0A0A0C)
    val AmoledSurfaceVariant = Color(0xFF161618)
}
