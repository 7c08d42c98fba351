/*
 * Runs the scheduled backup through WorkManager and manages its single named periodic schedule.
 * schedule turns a frequency string into an interval and enqueues or replaces that one work item,
 * or cancels it when the frequency is manual. doWork checks settings again on each run, so a
 * cleared folder or a switch to manual makes a pending run finish as a success without writing
 * anything.
 */
package sk.torvaza.app.backup

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import sk.torvaza.app.di.ServiceLocator

class BackupWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val settings = ServiceLocator.provide(applicationContext)
                .settingsRepository.getOrDefault()
            if (settings.backupDirUri.isNullOrBlank()) return Result.success()
            if (settings.backupFrequency == FREQUENCY_MANUAL) return Result.success()

            val repo = BackupRepository(applicationContext)
            val bytes = repo.writeBackup()
            // writeBackup returning a negative byte count counts as failure, and the run is
            // retried under WorkManager's backoff.
            if (bytes < 0) Result.retry() else Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        const val FREQUENCY_MANUAL = "MANUAL"
        const val FREQUENCY_DAILY = "DAILY"
        const val FREQUENCY_WEEKLY = "WEEKLY"
        const val FREQUENCY_MONTHLY = "MONTHLY"

        private const val WORK_NAME = "drivelog_backup"

        fun schedule(context: Context, frequency: String) {
            val wm = WorkManager.getInstance(context)
            if (frequency == FREQUENCY_MANUAL) {
                wm.cancelUniqueWork(WORK_NAME)
                return
            }
            // Any string other than DAILY or MONTHLY, including WEEKLY and unknown values, gives
            // 168 hours; MONTHLY gives 30 × 24 = 720 hours.
            val intervalHours = when (frequency) {
                FREQUENCY_DAILY -> 24L
                FREQUENCY_MONTHLY -> 30L * 24
                else -> 7L * 24 // weekly default
            }
            val request = PeriodicWorkRequestBuilder<BackupWorker>(
                intervalHours, TimeUnit.HOURS,
            ).build()
            // UPDATE changes an already enqueued request under this name instead of adding a
            // second one.
            wm.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
