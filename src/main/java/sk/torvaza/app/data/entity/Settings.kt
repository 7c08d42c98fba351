package sk.torvaza.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row application settings (default id = 1).
 */
@Entity(tableName = "settings")
data class Settings(
    @PrimaryKey val id: Int = 1,
    val activeVehicleId: Long? = null,
    /** Onboarding state. FALSE => onboarding nie je ukončený. */
    val onboardingCompleted: Boolean = false,
    // Tracking thresholds
    val trackingEnabled: Boolean = true,
    /** Privacy mode. True by default. */
    val privacyModeEnabled: Boolean = true,
    val startSpeedThresholdKmh: Double = 15.0,
    val startConfirmationSeconds: Int = 25,
    val stopSpeedThresholdKmh: Double = 3.0,
    val stopConfirmationMinutes: Int = 30,
    val minTripDistanceMeters: Int = 500,
    val minTripDurationSeconds: Int = 2 * 60,
    val gpsAccuracyThresholdMeters: Float = 50f,
    // Security
    /** Hash PIN-u. NULL = PIN ešte nebol nastavený. */
    val pinHash: String? = null,
    /** Biometria. Default FALSE. */
    val biometricEnabled: Boolean = false,
    // Theme — AMOLED default.
    val themeMode: String = "AMOLED",
    /** Názov farby akcentu. */
    val accentColor: String = "ORANGE",
    // Backup
    val backupDirUri: String? = null,
    val backupFrequency: String = "WEEKLY",
    val lastBackupAt: Long = 0L,
    val lastBackupSizeBytes: Long = 0L,
    /** Cieľový e-mail pre reporty. */
    val reportEmail: String? = null
)
