package com.example.ibeaconsample.presentation.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.SystemClock

/**
 * Sets a wake-up alarm [delayMs] from now for [pendingIntent], replacing an earlier one for it;
 * exact where the app may schedule exact alarms.
 */
internal fun scheduleWakeUpAlarm(context: Context, delayMs: Long, pendingIntent: PendingIntent) {
    // Without an AlarmManager nothing is scheduled and no error is raised.
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, matching
    // ELAPSED_REALTIME_WAKEUP.
    val triggerAt = SystemClock.elapsedRealtime() + delayMs
    // Before Android 12 exact alarms need no permission. Otherwise set() is used, which the system
    // may defer, for example in Doze.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
    } else {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
    }
}
