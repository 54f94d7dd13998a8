/*
 * Receives activity-recognition transition broadcasts and turns each transition event into
 * readable activity and transition names. For each event it shows a notification, and on ENTER
 * events it records whether the user is now still through the user activity manager from
 * AppModule. onReceive checks that the intent carries a result before extracting it. The
 * notification helper and manager are built once per broadcast and shared by every event in the
 * list.
 */
package com.example.ibeaconsample.presentation.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.service.NotificationHelper
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Activity Transition 이벤트를 수신하는 BroadcastReceiver
 */
class ActivityTransitionReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ActivityTransitionReceiver"
        /**
         * Public constants that this class does not read itself; the action and request code must
         * match whatever registers this receiver.
         */
        const val ACTION_ACTIVITY_TRANSITION = "com.example.ibeaconsample.ACTIVITY_TRANSITION"
        const val REQUEST_CODE_ACTIVITY_TRANSITION = 1003
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "📥 onReceive called in ${context.packageName} - action: ${intent.action}")
        
        // Without a result the method logs what a direct extractResult attempt returned and stops,
        // so nothing from such an intent reaches the event loop.
        if (!ActivityTransitionResult.hasResult(intent)) {
            Log.w(TAG, "⚠️ No activity transition result in intent (Data missing!)")
            // 폴백: 직접 추출 시도
            val fallbackResult = ActivityTransitionResult.extractResult(intent)
            Log.d(TAG, "Direct extraction result: $fallbackResult")
            return
        }

        // extractResult can still yield null after hasResult; the run block logs and returns from
        // onReceive itself, not only from the block.
        val result = ActivityTransitionResult.extractResult(intent) ?: run {
            Log.w(TAG, "❌ Failed to extract activity transition result")
            return
        }

        Log.i(TAG, "📊 Activity transition received: ${result.transitionEvents.size} events")

        // Built once here and reused for every event of this broadcast.
        val notificationHelper = NotificationHelper(context)
        val userActivityManager = AppModule.provideUserActivityManager(context)

        for (event in result.transitionEvents) {
            // Only five activity types get a plain name; any other type keeps its raw integer
            // inside the UNKNOWN(...) label.
            val activityName = when (event.activityType) {
                DetectedActivity.STILL -> "STILL"
                DetectedActivity.WALKING -> "WALKING"
                DetectedActivity.RUNNING -> "RUNNING"
                DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
                DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
                else -> "UNKNOWN(${event.activityType})"
            }

            // A notification is shown for every event, even when either label falls back to
            // UNKNOWN.
            val transitionTypeName = when (event.transitionType) {
                ActivityTransition.ACTIVITY_TRANSITION_ENTER -> "ENTER"
                ActivityTransition.ACTIVITY_TRANSITION_EXIT -> "EXIT"
                else -> "UNKNOWN"
            }

            Log.i(TAG, "👤 User Activity: $activityName - $transitionTypeName")

            // 사용자에게 알림 표시
            notificationHelper.showActivityTransitionNotification(activityName, transitionTypeName)

            // 'ENTER' 트랜지션일 때만 사용자 활동 상태 업데이트
            if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                // Any ENTER other than STILL stores false, so WALKING ENTER gives
                // setUserStill(false). EXIT events never touch the state, so when one result holds
                // several ENTER events, the last one decides.
                val isStill = event.activityType == DetectedActivity.STILL
                userActivityManager.setUserStill(isStill)
                Log.i(TAG, "📍 Updated User STILL state to: $isStill (due to $activityName ENTER)")
            }
        }
    }

    /**
     * Covers a wider set of types than the when inside onReceive and falls back to ACTIVITY_
     * followed by the raw value; the annotation silences deprecation warnings for the constants it
     * references.
     */
    @Suppress("DEPRECATION")
    private fun getActivityTypeName(activityType: Int): String {
        return when (activityType) {
            DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
            DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
            DetectedActivity.ON_FOOT -> "ON_FOOT"
            DetectedActivity.WALKING -> "WALKING"
            DetectedActivity.RUNNING -> "RUNNING"
            DetectedActivity.STILL -> "STILL"
            DetectedActivity.TILTING -> "TILTING"
            DetectedActivity.UNKNOWN -> "UNKNOWN"
            else -> "ACTIVITY_$activityType"
        }
    }
}
