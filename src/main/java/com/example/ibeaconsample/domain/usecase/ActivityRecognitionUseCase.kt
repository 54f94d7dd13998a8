/*
 * Registers and removes Google Play services activity-transition updates, which are delivered as
 * broadcasts to ActivityTransitionReceiver. startMonitoring checks the runtime permission on API
 * 29 and above, sends one request built from a fixed transition list, and suspends until the Task
 * succeeds or fails. stopMonitoring looks up the matching PendingIntent without creating one, so
 * it only acts if such an intent already exists. It then removes the updates and cancels that
 * intent. Both methods report through Result and rethrow coroutine cancellation.
 */
package com.example.ibeaconsample.domain.usecase

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.presentation.receiver.ActivityTransitionReceiver
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Use case for managing Activity Recognition monitoring.
 * 
 * Handles starting/stopping activity transition monitoring.
 */
class ActivityRecognitionUseCase(
    private val context: Context
) {
    
    /**
     * ACTIVITY_TRANSITIONS lists ENTER and EXIT for each of five activity types, giving ten
     * entries. Every startMonitoring call sends this whole list in one request. An activity is
     * reported in a given direction only if that direction's entry is listed here.
     */
    companion object {
        private const val TAG = "ActivityRecognitionUseCase"
        
        // Define the activity transitions we want to monitor
        private val ACTIVITY_TRANSITIONS = listOf(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        )
    }
    
    /**
     * Start monitoring activity transitions.
     */
    suspend fun startMonitoring(): Result<Boolean> {
        // Every failure, including a missing permission or a failed Task, is returned as
        // Result.failure rather than thrown (cancellation still propagates); success always
        // carries true.
        return try {
            // Check ACTIVITY_RECOGNITION permission for API 29+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // ACTIVITY_RECOGNITION is a runtime permission only from API 29 (Q), which is why
                // this check sits inside the version branch.
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) == PackageManager.PERMISSION_GRANTED
                
                Log.i(TAG, "🔐 ACTIVITY_RECOGNITION permission: ${if (hasPermission) "GRANTED ✅" else "DENIED ❌"}")
                
                if (!hasPermission) {
                    Log.w(TAG, "ACTIVITY_RECOGNITION permission not granted")
                    // This return leaves the try block directly, before any client call. The
                    // exception is created, not thrown, so the SecurityException catch below does
                    // not log it a second time.
                    return Result.failure(
                        SecurityException("ACTIVITY_RECOGNITION permission not granted")
                    )
                }
            } else {
                // Below API 29 no permission check runs, and the request goes ahead at once.
                Log.i(TAG, "🔐 ACTIVITY_RECOGNITION permission: Not required (API < 29)")
            }
            
            Log.i(TAG, "📡 Requesting activity transition updates...")
            
            val request = ActivityTransitionRequest(ACTIVITY_TRANSITIONS)
            // FLAG_UPDATE_CURRENT returns the existing PendingIntent when one matches the same
            // receiver, action and request code. Repeated start calls therefore register that same
            // intent rather than a new one.
            val pendingIntent = createPendingIntent()
            
            val client = ActivityRecognition.getClient(context)
            
            // Bridge the Google Tasks API into the coroutine
            suspendCancellableCoroutine<Unit> { continuation ->
                client.requestActivityTransitionUpdates(request, pendingIntent)
                    .addOnSuccessListener {
                        Log.i(TAG, "✅ Activity transition updates registered")
                        // The success listener resumes the coroutine, so execution continues to
                        // Result.success(true).
                        continuation.resume(Unit)
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "❌ Failed to register activity transitions", e)
                        // The Task's exception is rethrown at the suspension point. A
                        // SecurityException lands in the first catch, and any other exception
                        // lands in the general Exception catch, so both become Result.failure.
                        continuation.resumeWithException(e)
                    }
            }
            
            Result.success(true)
            
        } catch (e: SecurityException) {
            // This branch handles a SecurityException raised by the client call itself or resumed
            // from a failed Task. The missing-permission case above never reaches it.
            Log.e(TAG, "❌ Security exception: ${e.message}")
            Result.failure(e)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine actually stops instead of getting
            // a failure Result. This catch must precede the general Exception catch, because
            // CancellationException is itself an Exception subclass.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to register activity transitions", e)
            Result.failure(e)
        }
    }
    
    /**
     * Stop monitoring activity transitions.
     */
    suspend fun stopMonitoring(): Result<Boolean> {
        return try {
            Log.i(TAG, "⏹️ Removing activity transition updates...")
            
            // The lookup gives null when no matching intent exists, for example when start never
            // succeeded in creating one or a previous stop already cancelled it.
            val pendingIntent = getPendingIntentIfExists()
            
            if (pendingIntent == null) {
                Log.d(TAG, "No activity recognition pending intent exists")
                // Returning false separates "nothing was registered" from a real removal, which
                // returns true.
                return Result.success(false)
            }
            
            val client = ActivityRecognition.getClient(context)
            
            suspendCancellableCoroutine<Unit> { continuation ->
                client.removeActivityTransitionUpdates(pendingIntent)
                    .addOnSuccessListener {
                        // The intent is cancelled only after removal succeeds, so a later stop
                        // finds null and returns false. If removal fails, the intent remains and a
                        // retry can still find it.
                        pendingIntent.cancel()
                        Log.i(TAG, "✅ Activity transition updates removed")
                        continuation.resume(Unit)
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "❌ Failed to remove activity transitions", e)
                        continuation.resumeWithException(e)
                    }
            }
            
            Result.success(true)
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to remove activity transitions", e)
            Result.failure(e)
        }
    }
    
    /**
     * This request code and action must match getPendingIntentIfExists exactly, or stop will
     * not find the intent that start registered.
     */
    private fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, ActivityTransitionReceiver::class.java).apply {
            action = ActivityTransitionReceiver.ACTION_ACTIVITY_TRANSITION
        }
        
        // FLAG_MUTABLE lets the system attach the transition results to the broadcast before it
        // reaches the receiver.
        return PendingIntent.getBroadcast(
            context,
            ActivityTransitionReceiver.REQUEST_CODE_ACTIVITY_TRANSITION,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
    
    private fun getPendingIntentIfExists(): PendingIntent? {
        val intent = Intent(context, ActivityTransitionReceiver::class.java).apply {
            action = ActivityTransitionReceiver.ACTION_ACTIVITY_TRANSITION
        }
        
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a new intent. Because
        // of this, stopMonitoring cannot bring a registration into existence just by calling it.
        return PendingIntent.getBroadcast(
            context,
            ActivityTransitionReceiver.REQUEST_CODE_ACTIVITY_TRANSITION,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        )
    }
}
