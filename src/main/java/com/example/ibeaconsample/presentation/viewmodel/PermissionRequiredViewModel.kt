/*
 * Turns the permission data held by PermissionManager into what a permission screen shows, and
 * opens the matching system settings screens. Each status, text and button-visibility method asks
 * the manager again on every call, so it reflects whatever the manager reports at that moment. The
 * permission flow itself comes straight from the manager. Separately, a readiness flag starts
 * false and flips to true once, PERMISSION_CHECK_DELAY_MS after construction. Every settings
 * launcher starts an activity from the Application context.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.data.datasource.PermissionManager
import com.example.ibeaconsample.domain.model.PermissionState
import com.example.ibeaconsample.domain.model.PermissionStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PermissionRequiredViewModel(
    application: Application,
    private val permissionManager: PermissionManager
) : AndroidViewModel(application) {

    /**
     * Passed through from the manager as the same flow instance. getPermissionState returns it
     * unchanged.
     */
    private val permissionState: StateFlow<PermissionState> = permissionManager.permissionState

    // Becomes true once the initial permission check delay has passed
    private val _isPermissionCheckReady = MutableStateFlow(false)
    /**
     * Read-only view of the readiness flag. It is false for the first 2000 ms after construction,
     * then true for the rest of this ViewModel's life, because nothing resets it.
     */
    val isPermissionCheckReady: StateFlow<Boolean> = _isPermissionCheckReady.asStateFlow()

    companion object {
        /**
         * Delay before permission state monitoring is marked ready.
         */
        const val PERMISSION_CHECK_DELAY_MS = 2000L
    }

    init {
        // Runs in viewModelScope, so if the ViewModel is cleared before the delay ends, the
        // coroutine is cancelled and the flag stays false.
        viewModelScope.launch {
            // Delay permission checking
            delay(PERMISSION_CHECK_DELAY_MS)
            _isPermissionCheckReady.value = true
        }
    }

    fun getPermissionState(): StateFlow<PermissionState> = permissionState

    fun refreshPermissions() {
        permissionManager.refreshPermissionState()
    }

    /**
     * The when has no else, so it covers all four PermissionStatus values, and adding a value to
     * that enum makes this stop compiling until a branch is added.
     */
    fun getLocationStatusText(): String {
        return when (permissionManager.getLocationStatus()) {
            PermissionStatus.GRANTED -> "항상 허용됨"
            PermissionStatus.DENIED -> "앱 사용 중에만 허용됨"
            PermissionStatus.NOT_DETERMINED -> "미결정"
            PermissionStatus.DISABLED -> "비활성화"
        }
    }

    fun getBluetoothStatusText(): String {
        return when (permissionManager.getBluetoothStatus()) {
            PermissionStatus.GRANTED -> "켜짐"
            PermissionStatus.DENIED -> "권한 없음"
            PermissionStatus.NOT_DETERMINED -> "확인 중..."
            PermissionStatus.DISABLED -> "꺼짐"
        }
    }

    /**
     * Here, and in getActivityRecognitionStatusText, the else branch sends both NOT_DETERMINED and
     * DISABLED to the same "checking" text.
     */
    fun getBatteryOptimizationStatusText(): String {
        return when (permissionManager.getBatteryOptimizationStatus()) {
            PermissionStatus.GRANTED -> "예외 허용됨"
            PermissionStatus.DENIED -> "최적화됨 (예외 필요)"
            else -> "확인 중..."
        }
    }

    fun getActivityRecognitionStatusText(): String {
        return when (permissionManager.getActivityRecognitionStatus()) {
            PermissionStatus.GRANTED -> "허용됨"
            PermissionStatus.DENIED -> "권한 없음"
            else -> "확인 중..."
        }
    }

    fun getLocationStatus(): PermissionStatus = permissionManager.getLocationStatus()

    fun getBluetoothStatus(): PermissionStatus = permissionManager.getBluetoothStatus()

    fun getBatteryOptimizationStatus(): PermissionStatus = permissionManager.getBatteryOptimizationStatus()

    fun getActivityRecognitionStatus(): PermissionStatus = permissionManager.getActivityRecognitionStatus()

    /**
     * Shown for DENIED or NOT_DETERMINED but not for DISABLED. The Bluetooth button below is the
     * reverse: it is shown for DISABLED but not for NOT_DETERMINED.
     */
    fun shouldShowLocationSettingsButton(): Boolean {
        val status = permissionManager.getLocationStatus()
        return status == PermissionStatus.DENIED || status == PermissionStatus.NOT_DETERMINED
    }

    fun shouldShowBluetoothSettingsButton(): Boolean {
        val status = permissionManager.getBluetoothStatus()
        return status == PermissionStatus.DENIED || status == PermissionStatus.DISABLED
    }

    fun shouldShowBatteryOptimizationButton(): Boolean {
        return permissionManager.getBatteryOptimizationStatus() == PermissionStatus.DENIED
    }

    /**
     * Below API 29 (Q) this is false whatever the status is.
     */
    fun shouldShowActivityRecognitionButton(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                permissionManager.getActivityRecognitionStatus() == PermissionStatus.DENIED
    }

    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // Uri.fromParts builds a "package:<name>" URI; openBatteryOptimizationSettings builds
            // the same form with Uri.parse.
            data = Uri.fromParts("package", getApplication<Application>().packageName, null)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // Application context rather than from an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        getApplication<Application>().startActivity(intent)
    }

    fun openBluetoothSettings() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // If the enable request cannot be started, the general Bluetooth settings screen is used
        // instead. That fallback is not wrapped in a try, so a second failure reaches the caller.
        try {
            getApplication<Application>().startActivity(intent)
        } catch (e: Exception) {
            val fallbackIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            getApplication<Application>().startActivity(fallbackIntent)
        }
    }

    fun openBatteryOptimizationSettings() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${getApplication<Application>().packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // No try here, so any exception from startActivity reaches the caller.
        getApplication<Application>().startActivity(intent)
    }

    fun openActivityRecognitionSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", getApplication<Application>().packageName, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        getApplication<Application>().startActivity(intent)
    }

    /**
     * Check if device is Samsung
     */
    fun isSamsungDevice(): Boolean = permissionManager.isSamsungDevice()

    /**
     * Open Samsung Device Care battery optimization settings
     */
    fun openSamsungBatterySettings() {
        // Targets one vendor's activity by explicit package and class name. On a device without
        // it, startActivity throws and the catch below takes over.
        try {
            // Try to open Samsung Device Care (Battery Optimization) settings
            val intent = Intent().apply {
                component = ComponentName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"
                )
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            getApplication<Application>().startActivity(intent)
            Log.d("PermissionRequiredVM", "Opened Samsung Device Care Battery settings")
        } catch (e: Exception) {
            Log.w("PermissionRequiredVM", "Failed to open Samsung Battery settings, using fallback", e)
            // The nested try means that a failure of the fallback is only logged. This differs
            // from openBluetoothSettings, whose fallback can throw.
            try {
                // Fallback to app settings
                val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", getApplication<Application>().packageName, null)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                getApplication<Application>().startActivity(fallbackIntent)
            } catch (e2: Exception) {
                Log.e("PermissionRequiredVM", "Failed to open app settings", e2)
            }
        }
    }
}
