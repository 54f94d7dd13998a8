/*
 * Bundles six permission and device-setting flags into one immutable value, with every flag false
 * by default.
 */
package com.example.ibeaconsample.domain.model

data class PermissionState(
    val isLocationGranted: Boolean = false,
    val isBackgroundLocationGranted: Boolean = false,
    val isBluetoothGranted: Boolean = false,
    val isBluetoothEnabled: Boolean = false,
    val isBatteryOptimizationDisabled: Boolean = false,
    val isActivityRecognitionGranted: Boolean = false
) {
    /**
     * Recomputed on each read and true only when every flag is true, so a default-constructed
     * instance reports false.
     */
    val allPermissionsGranted: Boolean
        get() = isLocationGranted && isBackgroundLocationGranted &&
                isBluetoothGranted && isBluetoothEnabled &&
                isBatteryOptimizationDisabled && isActivityRecognitionGranted
}
