/*
 * Immutable snapshot of the settings screen values with defaults; themeMode and accentColor are
 * plain strings whose defaults, AMOLED and ORANGE, equal the fromName fallbacks of the theme
 * enums.
 */
package sk.torvaza.app.ui.settings

data class SettingsUi(
    val trackingEnabled: Boolean = true,
    val startSpeed: Float = 15f,
    val startSec: Int = 25,
    val stopSpeed: Float = 3f,
    val stopMin: Int = 4,
    val minDistanceM: Int = 500,
    val minDurationSec: Int = 120,
    val gpsAccuracy: Float = 50f,
    val themeMode: String = "AMOLED",
    val accentColor: String = "ORANGE",
    val backupDirUri: String? = null,
    val backupFrequency: String = "WEEKLY",
    val lastBackupAt: Long = 0L,
    val lastBackupSizeBytes: Long = 0L,
)
