/*
 * Restarts BeaconMonitoringService as a foreground service with the start-monitoring action
 * whenever its broadcast arrives, whatever the intent carries.
 */
package com.example.ibeaconsample.presentation.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService

/**
 * 종료된 BeaconMonitoringService를 다시 시작하는 BroadcastReceiver (서비스가 알람으로 예약)
 */
class RestartReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "RestartReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Restarting BeaconMonitoringService")
        // A service started this way must call startForeground promptly, or the system stops it.
        ContextCompat.startForegroundService(
            context,
            Intent(context, BeaconMonitoringService::class.java)
                .setAction(BeaconMonitoringService.ACTION_START_MONITORING)
        )
    }
}
