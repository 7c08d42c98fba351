/*
 * Turns a ThemeMode and AccentColor into a Material3 color scheme and wraps content in
 * MaterialTheme. The mode first decides dark or light, then the matching builder fills the accent
 * roles and the Neutrals shades.
 */
package sk.torvaza.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun TorvaZaTheme(
    themeMode: ThemeMode = ThemeMode.AMOLED,
    accentColor: AccentColor = AccentColor.ORANGE,
    content: @Composable () -> Unit,
) {
    // Only SYSTEM follows the device setting; DARK and AMOLED are both dark and differ only in the
    // isAmoled flag passed below.
    val darkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.AMOLED -> true
    }
    val scheme = if (darkTheme) {
        // isAmoled is true only for AMOLED, so SYSTEM resolving to dark gets the ordinary dark
        // neutrals.
        buildDark(accentColor, isAmoled = themeMode == ThemeMode.AMOLED)
    } else {
        buildLight(accentColor)
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Light scheme built from accent.light; primaryContainer is that color at 18% alpha, for example
 * Modrá becomes a translucent blue tint. Roles not set here keep the lightColorScheme defaults.
 */
private fun buildLight(accent: AccentColor): ColorScheme = lightColorScheme(
    primary = accent.light,
    onPrimary = Color.White,
    primaryContainer = accent.light.copy(alpha = 0.18f),
    onPrimaryContainer = accent.light,
    secondary = accent.light,
    onSecondary = Color.White,
    background = Neutrals.LightBackground,
    onBackground = Neutrals.OnLight,
    surface = Neutrals.LightSurface,
    onSurface = Neutrals.OnLight,
    surfaceVariant = Neutrals.LightSurfaceVariant,
    onSurfaceVariant = Neutrals.OnLightMuted,
    outline = Neutrals.OnLightMuted,
)

/**
 * Dark scheme built from accent.dark with black on-colors; isAmoled swaps background, surface and
 * surfaceVariant to the near-black Neutrals, while container alpha is 22%.
 */
private fun buildDark(accent: AccentColor, isAmoled: Boolean): ColorScheme = darkColorScheme(
    primary = accent.dark,
    onPrimary = Color.Black,
    primaryContainer = accent.dark.copy(alpha = 0.22f),
    onPrimaryContainer = accent.dark,
    secondary = accent.dark,
    onSecondary = Color.Black,
    background = if (isAmoled) Neutrals.AmoledBackground else Neutrals.DarkBackground,
    onBackground = Neutrals.OnDark,
    surface = if (isAmoled) Neutrals.AmoledSurface else Neutrals.DarkSurface,
    onSurface = Neutrals.OnDark,
    surfaceVariant = if (isAmoled) Neutrals.AmoledSurfaceVariant else Neutrals.DarkSurfaceVariant,
    onSurfaceVariant = Neutrals.OnDarkMuted,
    outline = Neutrals.OnDarkMuted,
)
