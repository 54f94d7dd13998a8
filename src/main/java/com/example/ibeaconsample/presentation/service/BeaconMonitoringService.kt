package com.example.ibeaconsample.presentation.service

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.data.datasource.StepBasedMovementDetector
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.usecase.ActivityRecognitionUseCase
import com.example.ibeaconsample.domain.usecase.LogEventUseCase
import com.example.ibeaconsample.domain.usecase.MonitorBeaconsUseCase
import com.example.ibeaconsample.presentation.receiver.BeaconWakeUpReceiver
import com.example.ibeaconsample.presentation.receiver.NoBeaconTimeoutReceiver
import com.example.ibeaconsample.presentation.receiver.RestartReceiver
import com.example.ibeaconsample.presentation.receiver.ScanKeepaliveReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service for beacon monitoring.
 *
 * **Key Responsibilities:**
 * 1. Handle beacon events triggered via Intent
 * 2. Start and stop the Intent-based beacon scan
 * 3. Start and stop movement detection
 */
class BeaconMonitoringService : Service() {

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Dependencies, created manually in onCreate
    private lateinit var monitorBeaconsUseCase: MonitorBeaconsUseCase
    private lateinit var logEventUseCase: LogEventUseCase
    private lateinit var stepBasedMovementDetector: StepBasedMovementDetector
    private lateinit var activityRecognitionUseCase: ActivityRecognitionUseCase
    private lateinit var notificationHelper: NotificationHelper

    // Track whether foreground has been started
    private var isForegroundStarted = false

    // Observer of registered beacon changes; a repeated start replaces it
    private var registeredBeaconsJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")

        // Initialize dependencies
        monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(applicationContext)
        logEventUseCase = AppModule.provideLogEventUseCase(applicationContext)
        activityRecognitionUseCase = AppModule.provideActivityRecognitionUseCase(applicationContext)
        stepBasedMovementDetector = AppModule.provideStepBasedMovementDetector(applicationContext)
        notificationHelper = NotificationHelper(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service started")

        // If intent is null, this is a restart triggered by START_STICKY
        if (intent == null) {
            Log.i(TAG, "Service restarted by system (START_STICKY)")
            // Resume monitoring if it was enabled before
            if (isMonitoringEnabled()) {
                startMonitoring()
            } else {
                stopSelf()
            }
            return START_STICKY // Restart service if killed by system
        }

        when (intent.action) {
            ACTION_START_MONITORING -> startMonitoring()
            ACTION_STOP_MONITORING -> stopSelfAndCleanup()
            ACTION_BEACON_DETECTED -> {
                // Ensure foreground is started before processing
                ensureForegroundStarted()
                // Every detection reschedules the no-beacon timeout, so it only expires after a
                // quiet spell with no detections.
                NoBeaconTimeoutReceiver.scheduleTimeout(applicationContext)
            }
        }

        return START_STICKY // Restart service if killed by system
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Check if location permission is granted.
     * Checks for either ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Ensure foreground service is started when handling ACTION_BEACON_DETECTED.
     *
     * startForeground() is only called once location permission is granted.
     */
    private fun ensureForegroundStarted() {
        // The flag keeps repeated ACTION_BEACON_DETECTED intents from calling startForeground()
        // again; only stopSelfAndCleanup() resets it.
        if (!isForegroundStarted) {
            // Check location permission BEFORE calling startForeground()
            if (!hasLocationPermission()) {
                Log.e(TAG, "Location permission not granted. Cannot start foreground service with location type.")
                // Don't call startForeground() without permission
                stopSelf()
                return
            }
            
            // Create basic notification without location data
            val beaconCount = try {
                monitorBeaconsUseCase.getRegisteredBeacons().size
            } catch (e: Exception) {
                0
            }
            
            startForeground(
                NotificationHelper.SERVICE_NOTIFICATION_ID,
                notificationHelper.createServiceNotification(beaconCount)
            )
            isForegroundStarted = true
            Log.d(TAG, "Foreground started for ACTION_BEACON_DETECTED (beacon count: $beaconCount)")
        }
    }

    /**
     * Start beacon monitoring.
     *
     * Called for ACTION_START_MONITORING and when the system restarts the service
     * while monitoring was enabled.
     */
    private fun startMonitoring() {
        // Check user registration first
        val secureStorage = AppModule.provideSecureStorage(applicationContext)
        val isUserRegistered = secureStorage.hasUserRegistration()

        // Registration is checked first, so an unregistered user never leaves the persisted flag
        // set to true or starts a scan.
        if (!isUserRegistered) {
            Log.d(TAG, "User not registered, stopping service")
            stopSelfAndCleanup()
            return
        }

        val isDevMode = BeaconConfiguration.isDevMode
        Log.d(TAG, "Starting monitoring (isDevMode: $isDevMode)")

        // Get registered beacons (currently hardcoded beacon type).
        val beacons = monitorBeaconsUseCase.getRegisteredBeacons()

        // With no registered beacons there is nothing to scan, so the service stops and clears the
        // flag; on a sticky restart it then stops at once.
        if (beacons.isEmpty()) {
            Log.d(TAG, "No beacons to monitor")
            stopSelfAndCleanup()
            return
        }

        Log.d(TAG, "Monitoring ${beacons.size} beacons (${if (isDevMode) "Dev mode" else "Prod mode - hardcoded"})")

        // Check Battery Optimization status (critical for background scanning)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
        Log.w(TAG, "Battery optimization status: ${if (isIgnoringBatteryOptimizations) "DISABLED (Good)" else "ENABLED (May affect background scanning)"}")
        if (!isIgnoringBatteryOptimizations) {
            Log.w(TAG, "⚠️ Battery optimization is ENABLED. Background scanning may be affected.")
        }

        // Set monitoring state
        setMonitoringEnabled(true)

        // Initialize rangedBeacons with registered beacons immediately
        // This ensures they're available for distance updates even before first range() call
        for (beacon in beacons) {
            // Seeding the ranged state up front means distance updates have an entry even before
            // the first ranging result arrives.
            monitorBeaconsUseCase.initializeRangedBeacon(beacon)
        }
        Log.d(TAG, "Initialized rangedBeacons with ${beacons.size} registered beacons")

        // Start foreground service
        // If foreground is already started, this will update the notification
        
        // Check location permission BEFORE calling startForeground()
        if (!hasLocationPermission()) {
            Log.e(TAG, "Location permission not granted. Cannot start foreground service with location type.")
            // Stop service - permission must be granted first
            stopSelfAndCleanup()
            return
        }
        
        val notification = notificationHelper.createServiceNotification(beacons.size)
        
        startForeground(
            NotificationHelper.SERVICE_NOTIFICATION_ID,
            notification
        )
        isForegroundStarted = true

        // Start Intent-based scan (OS-level background scanning)
        Log.i(TAG, "🔧 Starting Intent-based scan (foreground + background)")
        val intentStarted = monitorBeaconsUseCase.startIntentBasedScan(
            BeaconWakeUpReceiver::class.java
        )
        
        if (intentStarted) {
            Log.i(TAG, "✅ Intent-based scan started successfully")
            
            // Schedule periodic keepalive to prevent OS from killing the scan
            ScanKeepaliveReceiver.scheduleKeepalive(applicationContext)
            Log.i(TAG, "✅ Scan keepalive scheduled (every 30s)")
            
            // Observe registered beacons changes to detect exited beacons
            registeredBeaconsJob?.cancel()
            registeredBeaconsJob = serviceScope.launch {
                monitorBeaconsUseCase.observeRegisteredBeacons()
                    .collectLatest { registeredBeacons ->
                        val registeredIds = registeredBeacons.map { it.identifier }.toSet()
                        monitorBeaconsUseCase.removeExitedBeacons(registeredIds)
                    }
            }
            
            Log.d(TAG, "✅ Monitoring started for ${beacons.size} beacons using Intent-based scan (OS-level)")

            // Start step-based movement detection and Activity Recognition
            startActivityRecognition()
        } else {
            Log.e(TAG, "❌ Failed to start Intent-based scan")
            stopSelfAndCleanup()
        }
    }

    /**
     * Start step-based movement detection and Activity Recognition.
     */
    private fun startActivityRecognition() {
        // Start step-based movement detection
        stepBasedMovementDetector.start()

        // Start Activity Recognition
        serviceScope.launch {
            activityRecognitionUseCase.startMonitoring()
                .onSuccess {
                    Log.i(TAG, "✅ Activity Recognition started")
                }
                .onFailure { error ->
                    Log.e(TAG, "❌ Failed to start Activity Recognition: ${error.message}")
                    // Continue with step-based detection only
                }
        }
    }

    /**
     * Stop step-based movement detection and Activity Recognition.
     */
    private fun stopActivityRecognition() {
        stepBasedMovementDetector.stop()
        // NonCancellable keeps this stop out of serviceScope's cancellation, so it still runs when
        // onDestroy cancels the scope right after.
        serviceScope.launch(NonCancellable) {
            activityRecognitionUseCase.stopMonitoring()
                .onSuccess {
                    Log.i(TAG, "⏹️ Activity Recognition stopped")
                }
                .onFailure { error ->
                    Log.e(TAG, "❌ Failed to stop Activity Recognition: ${error.message}")
                }
        }
    }


    /**
     * Stop service and cleanup.
     */
    private fun stopSelfAndCleanup() {
        Log.d(TAG, "Stopping service")
        // Clearing the flag first means the onDestroy that follows stopSelf() does not schedule a
        // restart.
        setMonitoringEnabled(false)

        // Cancel no-beacon timeout
        NoBeaconTimeoutReceiver.cancelTimeout(applicationContext)
        
        // Cancel scan keepalive
        ScanKeepaliveReceiver.cancelKeepalive(applicationContext)
        Log.d(TAG, "Cancelled scan keepalive")

        // Stop activity recognition
        stopActivityRecognition()

        // Stop Intent-based scan
        monitorBeaconsUseCase.stopIntentBasedScan()
        Log.d(TAG, "Stopped Intent-based scan")

        // Clear inside-state map
        monitorBeaconsUseCase.clearRangedBeacons()
        Log.d(TAG, "Cleared ranged beacons")

        // Remove summary notification and all beacon notifications
        notificationHelper.cancelAllBeaconNotifications()

        // Resetting the flag lets a later ACTION_BEACON_DETECTED or start request enter the
        // foreground again.
        isForegroundStarted = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "Task removed")

        // Schedule service restart if monitoring was enabled
        if (isMonitoringEnabled()) {
            Log.d(TAG, "Monitoring was enabled, scheduling restart")
            scheduleServiceRestart()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service destroyed")

        // Cancel no-beacon timeout
        NoBeaconTimeoutReceiver.cancelTimeout(applicationContext)
        
        // Cancel scan keepalive
        ScanKeepaliveReceiver.cancelKeepalive(applicationContext)

        // Stop activity recognition
        stopActivityRecognition()

        // The Intent-based scan is not stopped here
        
        // Schedule restart if monitoring was enabled
        if (isMonitoringEnabled()) {
            Log.d(TAG, "Service destroyed while monitoring enabled, scheduling restart")
            scheduleServiceRestart()
        }
        
        // Cancel service scope
        serviceScope.cancel()
    }

    /**
     * Schedule service restart after 1 second.
     */
    private fun scheduleServiceRestart() {
        val intent = Intent(applicationContext, RestartReceiver::class.java)
        // Request code 0 plus FLAG_UPDATE_CURRENT means repeated calls (onTaskRemoved and then
        // onDestroy) reuse one PendingIntent, so the later alarm replaces the earlier one rather
        // than adding a second restart.
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // The elapsed-realtime clock keeps counting during deep sleep and ignores wall-clock
        // changes, so the restart fires about 1000 ms after this call either way.
        val triggerTime = SystemClock.elapsedRealtime() + 1000L // 1 second

        try {
            // Android 12+ (API 31): Check if we can use exact alarms
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // When exact alarms are not allowed on API 31+, this branch avoids a
                // SecurityException; plain set() may be deferred well past the one second.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.d(TAG, "Service restart scheduled with exact alarm")
                } else {
                    // Use inexact alarm if exact alarms are not permitted
                    alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.d(TAG, "Service restart scheduled with inexact alarm (exact alarms not permitted)")
                }
            } else {
                // Android 11 (API 30) or below: Use exact alarm (permission not required)
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
                Log.d(TAG, "Service restart scheduled")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException: Cannot schedule exact alarm", e)
            // Fallback: Use inexact alarm
            try {
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
                Log.d(TAG, "Service restart scheduled with inexact alarm (fallback)")
            } catch (fallbackError: Exception) {
                Log.e(TAG, "Failed to schedule service restart with fallback", fallbackError)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule service restart", e)
        }
    }

    /**
     * Check if monitoring is enabled.
     */
    private fun isMonitoringEnabled(): Boolean {
        // Defaults to false, so on a fresh install a sticky restart stops the service instead of
        // monitoring.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        return prefs.getBoolean(KEY_MONITORING_ENABLED, false)
    }

    /**
     * Set monitoring enabled state.
     */
    private fun setMonitoringEnabled(enabled: Boolean) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // apply() writes asynchronously, but the in-memory value is visible at once to
        // isMonitoringEnabled() in this process.
        prefs.edit().putBoolean(KEY_MONITORING_ENABLED, enabled).apply()
        Log.d(TAG, "Monitoring enabled set to: $enabled")
    }

    companion object {
        private const val TAG = "BeaconMonitoringService"
        const val ACTION_START_MONITORING = "com.example.ibeaconsample.START_MONITORING"
        const val ACTION_STOP_MONITORING = "com.example.ibeaconsample.STOP_MONITORING"
        // Action indicating a beacon was detected
        const val ACTION_BEACON_DETECTED = "com.example.ibeaconsample.BEACON_DETECTED"
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
    }
}
