/*
 * Exposes whether the user is registered, the nickname the server returned and a development
 * switch kept in SharedPreferences, and sends the monitoring service a stop request. refresh reads
 * all three values synchronously, once in init and again whenever the page calls it. setApiEnabled
 * writes the switch and updates its flow at once.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.example.ibeaconsample.domain.usecase.CheckRegistrationUseCase
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Settings page ViewModel
 * Shows registration state and controls the API switch and monitoring
 */
class SettingsViewModel(
    private val context: Context,
    private val checkRegistrationUseCase: CheckRegistrationUseCase
) : ViewModel() {

    companion object {
        private const val DEV_SETTINGS_PREFS_NAME = "dev_settings"
        private const val KEY_API_ENABLED = "api_enabled"
    }

    /**
     * Private preferences file. The switch defaults to true both in getBoolean and in
     * _isApiEnabled's first value, so an unset key reads as enabled.
     */
    private val devSettings = context.getSharedPreferences(DEV_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)

    private val _isUserRegistered = MutableStateFlow(false)
    val isUserRegistered: StateFlow<Boolean> = _isUserRegistered.asStateFlow()

    private val _serverNickname = MutableStateFlow<String?>(null)
    val serverNickname: StateFlow<String?> = _serverNickname.asStateFlow()

    private val _isApiEnabled = MutableStateFlow(true)
    val isApiEnabled: StateFlow<Boolean> = _isApiEnabled.asStateFlow()

    init {
        refresh()
    }

    /**
     * Re-read registration, nickname and the API switch
     */
    fun refresh() {
        _isUserRegistered.value = checkRegistrationUseCase()
        _serverNickname.value = checkRegistrationUseCase.getServerNickname()
        _isApiEnabled.value = devSettings.getBoolean(KEY_API_ENABLED, true)
    }

    /**
     * Turn location reports to the server on or off
     */
    fun setApiEnabled(enabled: Boolean) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a refresh right after already reads the new value.
        devSettings.edit().putBoolean(KEY_API_ENABLED, enabled).apply()
        _isApiEnabled.value = enabled
    }

    /**
     * Stop the background monitoring service
     */
    fun stopMonitoring() {
        // The stop is sent through startService with the stop action, not through stopService, so
        // the service handles it like any other command it receives.
        context.startService(
            Intent(context, BeaconMonitoringService::class.java)
                .setAction(BeaconMonitoringService.ACTION_STOP_MONITORING)
        )
    }
}
