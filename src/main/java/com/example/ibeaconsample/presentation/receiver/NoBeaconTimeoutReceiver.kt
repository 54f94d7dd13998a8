/*
 * Handles the alarm that fires after ClosestBeaconDetector.CLOSEST_BEACON_TIMEOUT without a
 * beacon. scheduleTimeout and cancelTimeout address the same PendingIntent, so each schedule
 * replaces the pending alarm. onReceive first asks the detector whether the timeout still applies,
 * then clears and saves the closest beacon. On a background coroutine it sends a no-beacon report
 * unless the dev setting turns the API off, and logs a NO_BEACON_DETECTED event.
 */
package com.example.ibeaconsample.presentation.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.ibeaconsample.data.datasource.algorithm.ClosestBeaconDetector
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.EventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 일정 시간 비콘이 감지되지 않으면 가장 가까운 비콘을 해제하고 "비콘 없음"을 보고하는 BroadcastReceiver
 */
class NoBeaconTimeoutReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "NoBeaconTimeoutReceiver"
        private const val REQUEST_CODE = 2001
        private const val DEV_SETTINGS_PREFS_NAME = "dev_settings"
        private const val KEY_API_ENABLED = "api_enabled"

        /**
         * 타임아웃 알람을 (재)예약합니다. 이전 알람은 대체됩니다.
         */
        fun scheduleTimeout(context: Context) {
            scheduleWakeUpAlarm(context, ClosestBeaconDetector.CLOSEST_BEACON_TIMEOUT, pendingIntent(context))
        }

        /**
         * 예약된 타임아웃 알람을 취소합니다.
         */
        fun cancelTimeout(context: Context) {
            context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(context))
        }

        /**
         * A fixed request code and an explicit intent give every call the same PendingIntent
         * identity, which cancel and rescheduling rely on.
         */
        private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, NoBeaconTimeoutReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        val detector = AppModule.provideClosestBeaconDetector(context)
        // The detector decides whether the alarm still applies; a false result leaves all state
        // and reports untouched.
        if (!detector.checkTimeoutAndClear()) {
            Log.d(TAG, "Timeout fired but no clear needed")
            return
        }
        Log.i(TAG, "⏰ 비콘 미감지 타임아웃 - 가장 가까운 비콘 해제")

        detector.updateClosestBeaconForUI(null)
        // Persists the cleared closest beacon so later readers of the detector see none.
        detector.saveCurrentBeacon()

        // API reporting defaults to on when the dev setting was never written.
        val isApiEnabled = context.getSharedPreferences(DEV_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_API_ENABLED, true)
        val sendLocationReportUseCase = if (isApiEnabled) AppModule.provideSendLocationReportUseCase(context) else null
        val logEventUseCase = AppModule.provideLogEventUseCase(context)

        // goAsync keeps the broadcast alive while the coroutine runs; finish in the finally block
        // releases it even if reporting or logging throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (sendLocationReportUseCase == null) {
                    Log.d(TAG, "Dev settings: API disabled by user, skipping no-beacon report")
                } else {
                    sendLocationReportUseCase.sendNoBeaconReport().fold(
                        onSuccess = { Log.d(TAG, "비콘 없음 리포트 전송 성공") },
                        onFailure = { error -> Log.e(TAG, "비콘 없음 리포트 전송 실패", error) }
                    )
                }
                // Logged whether the report succeeded, failed or was skipped.
                logEventUseCase(EventType.NO_BEACON_DETECTED, "비콘이 감지되지 않음")
            } finally {
                pendingResult.finish()
            }
        }
    }
}
