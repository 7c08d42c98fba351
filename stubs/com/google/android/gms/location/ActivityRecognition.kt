// Stand-in for Google Play services' activity recognition transition API (play-services-location),
// which needs the Play services host program that these machines lack. It has exactly the members
// the app calls, in their real package. Registrations succeed and deliver nothing by themselves: a
// test builds the result intent itself, e.g.
//   Intent(context, TrackingService::class.java).setAction(ACTION_AR_TRANSITION).putExtra(
//       ActivityTransitionResult.EXTRA, ActivityTransitionResult(listOf(ActivityTransitionEvent(
//           DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0L))))
// Answers are real play-services-tasks Tasks.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Serializable

object ActivityRecognition {
    @JvmStatic
    fun getClient(context: Context): ActivityRecognitionClient = ActivityRecognitionClient()
}

class ActivityRecognitionClient internal constructor() {
    fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, pendingIntent: PendingIntent): Task<Void> =
        Tasks.forResult(null)

    fun removeActivityTransitionUpdates(pendingIntent: PendingIntent): Task<Void> = Tasks.forResult(null)
}

object DetectedActivity {
    const val IN_VEHICLE = 0
}

class ActivityTransition private constructor(val activityType: Int, val transitionType: Int) {
    class Builder {
        private var activityType = -1
        private var transitionType = -1
        fun setActivityType(activityType: Int) = apply { this.activityType = activityType }
        fun setActivityTransition(transitionType: Int) = apply { this.transitionType = transitionType }
        fun build() = ActivityTransition(activityType, transitionType)
    }

    companion object {
        const val ACTIVITY_TRANSITION_ENTER = 0
        const val ACTIVITY_TRANSITION_EXIT = 1
    }
}

class ActivityTransitionRequest(val transitions: List<ActivityTransition>)

class ActivityTransitionEvent(
    val activityType: Int,
    val transitionType: Int,
    val elapsedRealTimeNanos: Long,
) : Serializable

class ActivityTransitionResult(val transitionEvents: List<ActivityTransitionEvent>) : Serializable {
    companion object {
        /** The extra this stand-in reads; a test puts an ActivityTransitionResult under it. */
        const val EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"

        @JvmStatic
        fun hasResult(intent: Intent?): Boolean = intent?.hasExtra(EXTRA) == true

        @JvmStatic
        @Suppress("DEPRECATION")
        fun extractResult(intent: Intent): ActivityTransitionResult? =
            intent.getSerializableExtra(EXTRA) as? ActivityTransitionResult
    }
}
