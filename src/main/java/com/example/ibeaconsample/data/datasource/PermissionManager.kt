/*
 * Checks the app's location, background location, Bluetooth, activity-recognition and
 * battery-optimization state and turns the results into a `PermissionState` snapshot or per-item
 * `PermissionStatus` values. The snapshot is published through a StateFlow. It is set once when
 * the object is constructed and again on each explicit `refreshPermissionState` call, because
 * nothing here listens for system changes. The `get*Status` methods query the system directly on
 * every call and leave the flow unchanged. Android version checks decide which permissions apply,
 * and a permission that does not exist on an older version counts as granted.
 */
package com.example.ibeaconsample.data.datasource

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.domain.model.PermissionState
import com.example.ibeaconsample.domain.model.PermissionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 권한 및 설정 상태를 관리하는 매니저
 */
class PermissionManager(private val context: Context) {

    /** 권한 상태 StateFlow */
    private val _permissionState = MutableStateFlow(PermissionState())
    /**
     * Read-only view; only `refreshPermissionState` changes its value, so it can be stale until
     * that is called again.
     */
    val permissionState: StateFlow<PermissionState> = _permissionState.asStateFlow()

    /** 블루투스 매니저 */
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /** 전원 매니저 */
    private val powerManager: PowerManager? =
        context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    /**
     * Kotlin runs initializers in textual order, so this block must stay below the two manager
     * properties. If it ran earlier, they would still be null and the Bluetooth and battery checks
     * would report false.
     */
    init {
        // 매니저 초기화 시 권한 상태 갱신
        refreshPermissionState()
    }

    /**
     * 현재 권한 상태 새로고침
     */
    fun refreshPermissionState(): PermissionState {
        // Each call queries all six checks afresh rather than reusing the previous snapshot.
        val state = PermissionState(
            isLocationGranted = checkLocationPermission(),
            isBackgroundLocationGranted = checkBackgroundLocationPermission(),
            isBluetoothGranted = checkBluetoothPermission(),
            isBluetoothEnabled = checkBluetoothEnabled(),
            isBatteryOptimizationDisabled = checkBatteryOptimizationDisabled(),
            isActivityRecognitionGranted = checkActivityRecognitionPermission()
        )
        // The same snapshot is both published to collectors and returned to the caller.
        _permissionState.value = state
        return state
    }

    /**
     * 위치 권한 확인
     */
    private fun checkLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 백그라운드 위치 권한 확인
     * Android 10 이상에서 필요
     */
    private fun checkBackgroundLocationPermission(): Boolean {
        // Q is API 29, the level at which background location became a separate permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 10 미만에서는 포그라운드 권한만 있으면 OK
            checkLocationPermission()
        }
    }

    /**
     * 블루투스 권한 확인
     * Android 12 이상에서 필요
     */
    private fun checkBluetoothPermission(): Boolean {
        // S is API 31. Both permissions are required here, so scan granted but connect denied
        // yields false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasScan = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED

            val hasConnect = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

            hasScan && hasConnect
        } else {
            // Android 12 미만에서는 BLUETOOTH_SCAN/CONNECT 권한 불필요
            true
        }
    }

    /**
     * 블루투스 활성화 상태 확인
     */
    private fun checkBluetoothEnabled(): Boolean {
        // A missing BluetoothManager or adapter, for example on a device without Bluetooth, is
        // reported as not enabled.
        val adapter: BluetoothAdapter? = bluetoothManager?.adapter
        return adapter?.isEnabled == true
    }

    /**
     * 배터리 최적화 제외 상태 확인
     */
    private fun checkBatteryOptimizationDisabled(): Boolean {
        // If the PowerManager is unavailable, the app is treated as still under battery
        // optimization.
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    /**
     * 신체 활동 인식 권한 확인
     * Android 10 이상에서 필요
     */
    private fun checkActivityRecognitionPermission(): Boolean {
        // Q is API 29; below it, this check always passes.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 10 미만에서는 ACTIVITY_RECOGNITION 권한 불필요
            true
        }
    }

    /**
     * 특정 권한 상태 조회
     */
    fun getLocationStatus(): PermissionStatus {
        // Background location granted gives GRANTED, foreground only gives DENIED, and neither
        // gives NOT_DETERMINED. Below API 29 the background check equals the foreground check, so
        // foreground alone gives GRANTED.
        return when {
            checkBackgroundLocationPermission() -> PermissionStatus.GRANTED
            checkLocationPermission() -> PermissionStatus.DENIED
            else -> PermissionStatus.NOT_DETERMINED
        }
    }

    fun getBluetoothStatus(): PermissionStatus {
        return when {
            // Permission is checked before adapter state, so missing permission reports DENIED
            // even when Bluetooth is off. Below API 31 the permission check is always true, so
            // only DISABLED or GRANTED can result.
            !checkBluetoothPermission() -> PermissionStatus.DENIED
            !checkBluetoothEnabled() -> PermissionStatus.DISABLED
            else -> PermissionStatus.GRANTED
        }
    }

    /**
     * GRANTED means the app is exempt from battery optimization; a missing PowerManager also
     * yields DENIED.
     */
    fun getBatteryOptimizationStatus(): PermissionStatus {
        return if (checkBatteryOptimizationDisabled()) {
            PermissionStatus.GRANTED
        } else {
            PermissionStatus.DENIED
        }
    }

    /**
     * Below API 29 this always returns GRANTED.
     */
    fun getActivityRecognitionStatus(): PermissionStatus {
        return if (checkActivityRecognitionPermission()) {
            PermissionStatus.GRANTED
        } else {
            PermissionStatus.DENIED
        }
    }

    /**
     * 기기 제조사 확인 (삼성 여부)
     */
    fun isSamsungDevice(): Boolean {
        // The comparison ignores case, so "Samsung" and "SAMSUNG" both match. Every call writes a
        // debug log line.
        val isSamsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
        Log.d("PermissionManager", "Device manufacturer: ${Build.MANUFACTURER}, isSamsung: $isSamsung")
        return isSamsung
    }
}
