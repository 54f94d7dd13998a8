/*
 * Drives ActivityTransitionReceiver with serialized ActivityTransitionResult intents. It checks
 * the notification posted for each transition and the still state kept by the user activity
 * manager. It then checks the activity recognition use case's start and stop results, first
 * without and then with permissions. call() runs suspend use-case calls on Dispatchers.IO while
 * TestSupport.awaitMain keeps the main looper turning until the job completes.
 */
package com.example.ibeaconsample.presentation.receiver

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER as ENTER
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT as EXIT
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity.STILL
import com.google.android.gms.location.DetectedActivity.WALKING
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityTransitionReceiverTest {
    @Before
    fun setUp() = TestSupport.reset()

    private val still get() = AppModule.provideUserActivityManager(app).isUserStill()
    private val shown
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun receive(vararg events: Pair<Int, Int>) {
        val intent = Intent(ActivityTransitionReceiver.ACTION_ACTIVITY_TRANSITION)
        if (events.isNotEmpty()) SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(events.map { ActivityTransitionEvent(it.first, it.second, 0L) }),
            intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        ActivityTransitionReceiver().onReceive(app, intent)
    }

    /** Runs a use-case call off the main thread while the main looper delivers Play services callbacks */
    private fun <T> call(block: suspend () -> Result<T>): Result<T> {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // By the time runBlocking is reached the job has already finished, so await only collects
        // its result.
        TestSupport.awaitMain { job.isCompleted }
        return runBlocking { job.await() }
    }

    @Test
    fun transitionsAreNotifiedAndEnterEventsSetTheStillState() {
        // With no events the intent carries only the action, and nothing may be posted.
        receive()
        assertEquals(emptyList<String>(), shown)
        receive(WALKING to ENTER)
        // Each event gives one notification whose text is the activity name and transition, such
        // as WALKING - ENTER.
        assertEquals(listOf("WALKING - ENTER"), shown)
        assertFalse(still)
        // WALKING - EXIT follows STILL - ENTER in this batch, yet the user ends up still.
        receive(STILL to ENTER, WALKING to EXIT)
        assertTrue(shown.containsAll(listOf("WALKING - ENTER", "STILL - ENTER", "WALKING - EXIT")))
        assertTrue(still)
    }

    @Test
    fun startMonitoringFailsWithoutPermissionAndWithoutPlayServices() {
        val useCase = AppModule.provideActivityRecognitionUseCase(app)
        // Without permissions start fails with SecurityException, while stop succeeds with false.
        assertTrue(call(useCase::startMonitoring).exceptionOrNull() is SecurityException)
        assertEquals(Result.success(false), call(useCase::stopMonitoring))
        TestSupport.grantAll()
        // Granting every permission still leaves start failing here.
        assertTrue(call(useCase::startMonitoring).isFailure)
    }
}
