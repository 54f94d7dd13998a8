/*
 * Handles broadcasts that carry a list of BLE scan results, plus boot-completed intents that are
 * only logged. Scan results pass a monitoring-enabled preference gate and a user-registration
 * gate, then are parsed and matched by identifier against the registered beacons. When beacons
 * match, a closest-beacon detector decides between a beacon-changed report, with a notification,
 * and a periodic report; dev settings can turn the network calls off. Every detected registered
 * beacon is then marked INSIDE, its entry is logged on first sight, and the foreground service is
 * started if permissions allow. Network and logging calls run as children of one job that keeps
 * the broadcast open through goAsync until they finish.
 */
package com.example.ibeaconsample.presentation.receiver

import android.Manifest
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import com.example.ibeaconsample.presentation.service.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 비콘이 감지되었을 때 시스템에 의해 호출되는 BroadcastReceiver
 * 애플리케이션이 종료된 상태에서도 비콘 탐지를 처리하기 위해 사용됩니다.
 */
class BeaconWakeUpReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BeaconWakeUpReceiver"
        /**
         * Preference file and key names read by this receiver; their values must match whatever
         * writes these settings.
         */
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
        private const val DEV_SETTINGS_PREFS_NAME = "dev_settings"
        private const val KEY_API_ENABLED = "api_enabled"
    }
    
    
    /**
     * Only two intents are handled: boot-completed is logged and returns, and intents holding the
     * scan result extra are processed. Anything else falls through and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // 부팅 완료 시 처리
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.i(TAG, "Device boot detected in wake-up receiver")
            // 여기서는 로그만 기록
            return
        }
        
        // BLE 스캔 결과 처리
        if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
            // 리포트 전송과 이벤트 기록이 끝날 때까지 브로드캐스트를 유지 (goAsync)
            val pendingResult = goAsync()
            // processScanResults runs synchronously and only launches coroutines on this job.
            // Calling complete() after it returns lets the job finish once every launched child
            // ends, or at once if none were launched. The handler then finishes the pending
            // broadcast, and it runs immediately if registered after completion. SupervisorJob
            // keeps one failed child from cancelling its siblings.
            val work = SupervisorJob()
            processScanResults(context, intent, CoroutineScope(Dispatchers.IO + work))
            work.complete()
            work.invokeOnCompletion { pendingResult.finish() }
        }
    }
    
    
    /**
     * 개발자 설정에서 API가 활성화되어 있는지 확인합니다.
     * @param context Application context
     * @return API가 활성화되어 있으면 true, 아니면 false
     */
    private fun isApiEnabledInDevSettings(context: Context): Boolean {
        val prefs = context.getSharedPreferences(DEV_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key counts as enabled, so reports are sent until a false is stored.
        return prefs.getBoolean(KEY_API_ENABLED, true) // 기본값: API 활성화
    }
    
    /**
     * BLE 스캔 결과를 처리합니다.
     */
    private fun processScanResults(context: Context, intent: Intent, scope: CoroutineScope) {
        // 모니터링이 활성화되어 있는지 확인
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to false, so scan results are ignored until true has been written under this
        // key.
        val isMonitoringEnabled = prefs.getBoolean(KEY_MONITORING_ENABLED, false)

        if (!isMonitoringEnabled) {
            Log.d(TAG, "Monitoring is disabled, ignoring scan results")
            return
        }

        // 사용자 등록 확인
        val secureStorage = AppModule.provideSecureStorage(context)
        // Unregistered users get no matching, notifications, reports or state updates.
        if (!secureStorage.hasUserRegistration()) {
            Log.d(TAG, "User not registered, skipping beacon processing")
            return
        }

        // API 33 and above uses the typed getter and older releases use the untyped deprecated
        // one; either may return null, which the let below skips.
        val scanResults = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }
        
        // A null or empty list ends processing with no side effects.
        scanResults?.let { results ->
            if (results.isEmpty()) return

            val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(context)
            val parseBeaconUseCase = AppModule.provideParseBeaconUseCase()
            val logEventUseCase = AppModule.provideLogEventUseCase(context)

            // Registered beacons are read fresh on every broadcast; with none registered, nothing
            // further runs.
            val registeredBeacons = monitorBeaconsUseCase.getRegisteredBeacons()

            if (registeredBeacons.isEmpty()) {
                Log.d(TAG, "No registered beacons to match against")
                return
            }

            // 스캔 결과와 등록된 비콘 매칭
            val detectedBeacons = parseBeaconUseCase.parseAll(results)

            // Parsing can drop every result, for example when none are iBeacon frames, and then
            // processing stops here.
            if (detectedBeacons.isEmpty()) return

            // Keeps only parsed beacons whose identifier equals a registered one; unregistered
            // detections drop out here but are looked at again in the state-update loop.
            val matchedBeacons = detectedBeacons.filter { beaconInfo ->
                registeredBeacons.any { it.identifier == beaconInfo.identifier }
            }

            // An empty match only logs; the closest-beacon block is skipped and the state loop
            // below finds nothing to update.
            if (matchedBeacons.isEmpty()) {
                Log.d(TAG, "No registered beacons detected in this scan result")
            }

            // 매칭된 비콘 로그 출력
            matchedBeacons.forEach { beacon ->
                Log.i(TAG, "🔍 Scanned Beacon:")
                Log.i(TAG, "  UUID: ${beacon.uuid}")
                Log.i(TAG, "  Major: ${beacon.major}, Minor: ${beacon.minor}")
                Log.i(TAG, "  RSSI: ${beacon.rssi}dBm, Distance: ${String.format("%.2f", beacon.distance)}m")
            }

            // 가장 가까운 비콘 감지 및 업데이트
            val closestBeaconDetector = AppModule.provideClosestBeaconDetector(context)
            val sendLocationReportUseCase = AppModule.provideSendLocationReportUseCase(context)
            
            if (matchedBeacons.isNotEmpty()) {
                // With at least one match, the detector is called in this order: onBeaconDetected,
                // processRangingResult, findClosestBeacon, then checkAndNotify on that result.
                closestBeaconDetector.onBeaconDetected()
                
                // 비콘 거리 정보 업데이트 및 가장 가까운 비콘 찾기
                closestBeaconDetector.processRangingResult(matchedBeacons)
                // Identifier-to-info map for checkAndNotify; if one scan holds the same identifier
                // twice, associateBy keeps the last entry.
                val beaconInfoMap = matchedBeacons.associateBy { it.identifier }
                val beaconInfoWithDistanceForNotification = closestBeaconDetector.findClosestBeacon(matchedBeacons)
                
                // If no closest beacon is found, notifications and reports are skipped, but beacon
                // states are still updated below.
                if (beaconInfoWithDistanceForNotification != null) {
                    // 비콘 변경 여부 확인
                    val isClosestBeaconChanged = closestBeaconDetector.checkAndNotify(beaconInfoWithDistanceForNotification, beaconInfoMap)
                    
                    // 등록된 비콘 전체 정보 가져오기 (항상 필요)
                    val registeredBeaconForNotification = registeredBeacons.find { 
                        it.identifier == beaconInfoWithDistanceForNotification.identifier 
                    }
                    
                    // Nothing in the notification or report path runs unless the closest
                    // identifier maps to a registered beacon.
                    if (registeredBeaconForNotification != null) {
                        // Copying in the fresh info lets the notification show this scan's RSSI
                        // and distance, not the stored values.
                        val registeredBeaconWithInfo = registeredBeaconForNotification.copy(info = beaconInfoWithDistanceForNotification)
                        
                        // 서비스 알림에 가까운 비콘 정보 업데이트 (항상)
                        val notificationHelper = NotificationHelper(context)
                        // The service notification is refreshed on every scan with a closest
                        // beacon, whether or not it changed.
                        notificationHelper.updateServiceNotificationWithClosestBeacon(
                            monitoredBeaconsCount = registeredBeacons.size,
                            closestBeacon = registeredBeaconWithInfo
                        )
                        
                        // A changed closest beacon sends a report at once; otherwise the
                        // detector's periodic check decides whether a report is due.
                        if (isClosestBeaconChanged) {
                            // 1. 가장 가까운 비콘이 바뀌었을 때: 위치 리포트 전송 + 알림
                            Log.i(TAG, "🎯 가장 가까운 비콘 변경됨 - 위치 리포트 전송")
                            
                            // 가장 가까운 비콘 변경 알림 표시
                            notificationHelper.showClosestBeaconChangedNotification(
                                beacon = registeredBeaconWithInfo
                            )
                            Log.i(TAG, "🔔 비콘 변경 알림 표시: ${registeredBeaconWithInfo.displayName}")
                            
                            // 10초 주기 타이머 초기화
                            closestBeaconDetector.resetPeriodicTimer()
                            
                            // UI 업데이트
                            closestBeaconDetector.updateClosestBeaconForUI(beaconInfoWithDistanceForNotification)
                            
                            // 가장 가까운 비콘 위치 리포트 전송 (개발자 설정 확인)
                            val isApiEnabled = isApiEnabledInDevSettings(context)
                            // With the API off, the beacon is saved at once. With it on,
                            // saveCurrentBeacon runs only after a successful report, so a failed
                            // send leaves the saved beacon unchanged.
                            if (!isApiEnabled) {
                                Log.d(TAG, "Dev settings: API disabled by user, skipping location report")
                                // API가 비활성화되어 있어도 비콘 정보는 저장
                                closestBeaconDetector.saveCurrentBeacon()
                            } else {
                                // The report is sent on an IO coroutine of this broadcast's scope;
                                // onReceive holds the broadcast (goAsync) until it is done.
                                scope.launch {
                                    // The same fixed value, -62, is passed for both thresholds.
                                    // The call runs on an IO coroutine of the broadcast scope.
                                    val result = sendLocationReportUseCase.sendClosestBeaconReport(
                                        closestBeacon = beaconInfoWithDistanceForNotification,
                                        notificationThreshold = -62,
                                        enterReportThreshold = -62
                                    )
                                    // Success gives a pair that is destructured into enter and
                                    // exit results; a failure is only logged.
                                    result.fold(
                                        onSuccess = { (enterResult, exitResult) ->
                                            Log.d(TAG, "비콘 변경 알림 전송 성공: enter=$enterResult, exit=$exitResult")
                                            closestBeaconDetector.saveCurrentBeacon()
                                        },
                                        onFailure = { error ->
                                            Log.e(TAG, "비콘 변경 알림 전송 실패", error)
                                        }
                                    )
                                }
                            }
                        } else {
                            // 2. 그 외: 10초 주기 위치 리포트 전송
                            val beaconInfo = closestBeaconDetector.checkPeriodicReport(matchedBeacons)
                            // A null result means no periodic report is due, and nothing in this
                            // branch runs.
                            if (beaconInfo != null) {
                                Log.i(TAG, "📊 10초 주기 API 호출: ${beaconInfo.displayName}")
                                closestBeaconDetector.updateClosestBeaconForUI(beaconInfo)
                                
                                // 개발자 모드에서만 10초 주기 API 알림 표시
                                if (BeaconConfiguration.isDevMode) {
                                    // The periodic notification is looked up and shown only in dev
                                    // mode; reports below do not depend on dev mode.
                                    val registeredBeaconForPeriod = registeredBeacons.find { 
                                        it.identifier == beaconInfo.identifier 
                                    }
                                    if (registeredBeaconForPeriod != null) {
                                        val registeredBeaconWithPeriodInfo = registeredBeaconForPeriod.copy(info = beaconInfo)
                                        notificationHelper.showPeriodicReportNotification(
                                            beacon = registeredBeaconWithPeriodInfo
                                        )
                                        Log.i(TAG, "🔔 10초 주기 API 알림 표시: ${registeredBeaconWithPeriodInfo.displayName}")
                                    }
                                }
                                
                                // 개발자 설정 확인
                                val isApiEnabled = isApiEnabledInDevSettings(context)
                                // Unlike the changed-beacon branch, neither path here calls
                                // saveCurrentBeacon.
                                if (!isApiEnabled) {
                                    Log.d(TAG, "Dev settings: API disabled by user, skipping periodic report")
                                } else {
                                    // 현재 비콘 정보와 함께 API 호출
                                    scope.launch {
                                        // Same fixed thresholds as the changed-beacon report.
                                        // Success and failure are only logged.
                                        val result = sendLocationReportUseCase.sendPeriodicBeaconReport(
                                            beaconInfo = beaconInfo,
                                            notificationThreshold = -62,
                                            enterReportThreshold = -62
                                        )
                                        result.fold(
                                            onSuccess = { (enterResult, exitResult) ->
                                                Log.d(TAG, "10초 주기 API 호출 성공: enter=$enterResult, exit=$exitResult")
                                            },
                                            onFailure = { error ->
                                                Log.e(TAG, "10초 주기 API 호출 실패", error)
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 등록된 비콘 상태 업데이트
            val updatedBeacons = mutableListOf<RegisteredBeacon>()

            // Walks all parsed beacons, not just the matched ones; those without a registered
            // identifier give null from find and are skipped. A beacon seen twice in one scan is
            // added twice.
            detectedBeacons.forEach { beaconInfo ->
                val registeredBeacon = registeredBeacons.find {
                    it.identifier == beaconInfo.identifier
                }

                registeredBeacon?.let {
                    // 상태 변화 확인 (밖에서 안으로)
                    val wasOutside = it.monitoringState != RegisteredBeacon.MonitoringState.INSIDE

                    // 업데이트된 비콘 객체 추가
                    updatedBeacons.add(
                        it.copy(
                            monitoringState = RegisteredBeacon.MonitoringState.INSIDE,
                            info = beaconInfo
                        )
                    )

                    // The enter event is logged once per transition into INSIDE, on an IO
                    // coroutine that the broadcast waits for.
                    if (wasOutside) {
                        Log.i(TAG, "✓ [${it.displayName}] Beacon entered range")

                        // 진입 이벤트 로깅
                        scope.launch {
                            logEventUseCase.logBeaconEntered(it)
                        }
                    }
                }
            }
            
            // The store update and service start happen only when at least one registered beacon
            // was seen in this scan.
            if (updatedBeacons.isNotEmpty()) {
                monitorBeaconsUseCase.updateRangedBeacons(updatedBeacons)
                Log.d(TAG, "✅ Updated ${updatedBeacons.size} ranged beacons")

                // 권한 체크: 필요한 권한이 모두 있는지 확인
                if (hasRequiredPermissions(context)) {
                    val serviceIntent = Intent(context, BeaconMonitoringService::class.java).apply {
                        action = BeaconMonitoringService.ACTION_BEACON_DETECTED
                    }
                    // The service is started with ACTION_BEACON_DETECTED as a foreground service,
                    // so it must promote itself to the foreground soon after starting.
                    context.startForegroundService(serviceIntent)
                } else {
                    Log.w(TAG, "Required permissions not granted, not sending BEACON_DETECTED to service")
                }
            }

        }

    }

    /**
     * 로케이션 권한이 허용되어 있는지 확인
     * @param context Application context
     * @return 로케이션 권한이 허용되어 있으면 true, 아니면 false
     */
    private fun hasLocationPermission(context: Context): Boolean {
        // Only fine location is checked; coarse location alone returns false.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 블루투스 권한이 허용되어 있는지 확인 (API 31 이상)
     * @param context Application context
     * @return 블루투스 권한이 허용되어 있으면 true, 아니면 false
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        // On API 31 and above both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below
        // that the method always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scanPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED

            val connectPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

            return scanPermission && connectPermission
        }
        // API 31 미만에서는 별도 권한 불필요
        return true
    }

    /**
     * 배터리 최적화 예외가 설정되어 있는지 확인
     * @param context Application context
     * @return 배터리 최적화가 비활성화되어 있으면 true, 아니면 false
     */
    private fun isBatteryOptimizationDisabled(context: Context): Boolean {
        // A failed cast gives null, which the elvis operator turns into false, the same as not
        // being exempt.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }

    /**
     * 필수 권한이 모두 허용되어 있는지 확인
     * 로케이션 권한, 블루투스 권한, 배터리 최적화 예외 설정
     * @param context Application context
     * @return 모든 필수 권한이 허용되어 있으면 true, 아니면 false
     */
    private fun hasRequiredPermissions(context: Context): Boolean {
        // All three must hold, so without a battery-optimization exemption the service is never
        // started from here, even when both permissions are granted.
        val locationGranted = hasLocationPermission(context)
        val bluetoothGranted = hasBluetoothPermission(context)
        val batteryOptimizationDisabled = isBatteryOptimizationDisabled(context)

        return locationGranted && bluetoothGranted && batteryOptimizationDisabled
    }

}
