/*
 * Keeps the intent-based BLE scan running with a chain of alarms: each onReceive restarts the scan
 * and schedules the next alarm KEEPALIVE_INTERVAL_MS later. The chain ends once the
 * monitoring_enabled preference is false, because onReceive then returns without rescheduling.
 * scheduleKeepalive and cancelKeepalive share one PendingIntent, so a new schedule replaces the
 * old one.
 */
package com.example.ibeaconsample.presentation.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.ibeaconsample.di.AppModule

/**
 * OS가 Intent 기반 스캔을 중단하지 않도록 주기적으로 스캔을 재시작하는 BroadcastReceiver
 */
class ScanKeepaliveReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ScanKeepaliveReceiver"
        private const val REQUEST_CODE = 2002
        /**
         * Thirty seconds between restarts; without exact-alarm permission the inexact alarm may
         * arrive later.
         */
        private const val KEEPALIVE_INTERVAL_MS = 30_000L
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"

        /**
         * 다음 keepalive 알람을 (재)예약합니다. 이전 알람은 대체됩니다.
         */
        fun scheduleKeepalive(context: Context) {
            scheduleWakeUpAlarm(context, KEEPALIVE_INTERVAL_MS, pendingIntent(context))
        }

        /**
         * 예약된 keepalive 알람을 취소합니다.
         */
        fun cancelKeepalive(context: Context) {
            context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(context))
        }

        private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, ScanKeepaliveReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Defaults to false, so a missing preference stops the chain.
        val isMonitoringEnabled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_MONITORING_ENABLED, false)
        if (!isMonitoringEnabled) {
            Log.d(TAG, "Monitoring is disabled, keepalive stopped")
            return
        }

        val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(context)
        // In a restarted process no scan receiver is known yet, so the scan is started afresh
        val restarted = monitorBeaconsUseCase.restartIntentBasedScan() ||
            monitorBeaconsUseCase.startIntentBasedScan(BeaconWakeUpReceiver::class.java)
        Log.d(TAG, "Intent-based scan restarted: $restarted")
        // Rescheduled whether or not the restart worked, so one failed attempt does not end the
        // chain.
        scheduleKeepalive(context)
    }
}
