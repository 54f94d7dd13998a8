package com.example.ibeaconsample.presentation.viewmodel

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.data.datasource.BeaconStorage
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.domain.usecase.LoadProductionBeaconsUseCase
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * MainViewModel - Manages beacon loading state for the entire app
 *
 * This ViewModel handles:
 * - Loading beacon configurations from production API
 * - Tracking loading state (Idle, Loading, Success, Error)
 * - Persisting loaded beacons to storage
 * - Managing the overlay visibility state
 */
class MainViewModel(
    private val context: Context,
    private val loadProductionBeaconsUseCase: LoadProductionBeaconsUseCase,
    private val beaconStorage: BeaconStorage
) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }

    // Beacon loading state
    private val _beaconLoadingState = MutableStateFlow<BeaconLoadingState>(BeaconLoadingState.Idle)
    val beaconLoadingState: StateFlow<BeaconLoadingState> = _beaconLoadingState.asStateFlow()

    // User registration state (to know when to start loading)
    private val _isUserRegistered = MutableStateFlow(false)
    val isUserRegistered: StateFlow<Boolean> = _isUserRegistered.asStateFlow()

    // Permission state
    private val _allPermissionsGranted = MutableStateFlow(false)
    val allPermissionsGranted: StateFlow<Boolean> = _allPermissionsGranted.asStateFlow()

    // Dev mode check
    private val isDevMode: Boolean = BeaconConfiguration.isDevMode

    init {
        // Try to load cached beacons on init (only in prod mode)
        if (!isDevMode) {
            // An empty cache leaves storage untouched, so it keeps whatever it held before.
            loadBeaconsFromCache()
        }
    }

    /**
     * Check if the loading overlay should be visible
     */
    val shouldShowBeaconLoadingOverlay: Boolean
        get() {
            // Show when loading or error
            return _beaconLoadingState.value.isLoading || _beaconLoadingState.value.isError
        }

    /**
     * Load beacons from cache on startup
     */
    private fun loadBeaconsFromCache() {
        val cachedBeacons = loadProductionBeaconsUseCase.loadFromCache()
        if (cachedBeacons.isNotEmpty()) {
            beaconStorage.setBeacons(cachedBeacons)
            Log.d(TAG, "Loaded ${cachedBeacons.size} beacons from cache")
        } else {
            Log.d(TAG, "No cached beacons found")
        }
    }

    /**
     * Start loading beacons from production API
     * Called when user completes registration and all permissions are granted
     */
    fun loadProductionBeacons() {
        if (isDevMode) {
            Log.d(TAG, "Dev mode: skipping API beacon load")
            return
        }

        // Guards against a second launch while one is in flight, but the Loading state is only set
        // inside the coroutine, so two calls made before it starts can both pass this check.
        if (_beaconLoadingState.value == BeaconLoadingState.Loading) {
            Log.d(TAG, "Already loading, skipping")
            return
        }

        viewModelScope.launch {
            // Setting Loading first means shouldShowBeaconLoadingOverlay turns true for the whole
            // API call and both guards ignore new calls until it ends.
            _beaconLoadingState.value = BeaconLoadingState.Loading
            Log.d(TAG, "Loading production beacons from API...")

            val result = loadProductionBeaconsUseCase.loadFromApi()

            result.fold(
                onSuccess = { beacons ->
                    Log.d(TAG, "Loaded ${beacons.size} beacons from API")
                    beaconStorage.setBeacons(beacons)
                    _beaconLoadingState.value = BeaconLoadingState.Success

                    // Restart monitoring service with new beacons
                    restartMonitoringService()
                },
                onFailure = { error ->
                    Log.e(TAG, "Failed to load beacons: ${error.message}")
                    _beaconLoadingState.value = BeaconLoadingState.Error(
                        "비콘 목록을 불러올 수 없습니다.\n네트워크 연결을 확인해주세요."
                    )
                }
            )
        }
    }

    /**
     * Retry loading beacons after an error
     */
    fun retryLoadProductionBeacons() {
        // Forcing Idle lets a retry start from Error or Success; from Loading, the guard in
        // loadProductionBeacons still skips it.
        if (_beaconLoadingState.value != BeaconLoadingState.Loading) {
            _beaconLoadingState.value = BeaconLoadingState.Idle
        }
        loadProductionBeacons()
    }

    /**
     * Update user registration state and trigger beacon loading if ready
     */
    fun updateUserRegistrationState(registered: Boolean) {
        _isUserRegistered.value = registered
        triggerBeaconLoadIfReady()
    }

    /**
     * Update permission state and trigger beacon loading if ready
     */
    fun updatePermissionState(granted: Boolean) {
        _allPermissionsGranted.value = granted
        triggerBeaconLoadIfReady()
    }

    /**
     * Trigger beacon loading if user is registered and all permissions are granted
     */
    private fun triggerBeaconLoadIfReady() {
        if (isDevMode) return

        // Requiring Idle means a finished load (Success) is not repeated on later registration or
        // permission updates until resetLoadingState runs.
        if (_isUserRegistered.value &&
            _allPermissionsGranted.value &&
            _beaconLoadingState.value == BeaconLoadingState.Idle) {
            loadProductionBeacons()
        }
    }

    /**
     * Restart the monitoring service with updated beacon list
     */
    private fun restartMonitoringService() {
        val beacons = beaconStorage.getBeacons()
        // With an empty list the service is not started, so an API result with no beacons never
        // restarts monitoring.
        if (beacons.isNotEmpty()) {
            try {
                val intent = Intent(context, BeaconMonitoringService::class.java).apply {
                    action = BeaconMonitoringService.ACTION_START_MONITORING
                }
                // Starting the service can throw depending on platform state, so failures are
                // logged and the load still counts as Success.
                ContextCompat.startForegroundService(context, intent)
                Log.d(TAG, "Monitoring service restarted with ${beacons.size} beacons")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restart monitoring service", e)
            }
        }
    }

    /**
     * Reset loading state after a successful load
     */
    fun resetLoadingState() {
        if (_beaconLoadingState.value == BeaconLoadingState.Success) {
            _beaconLoadingState.value = BeaconLoadingState.Idle
        }
    }

    /**
     * Manual refresh of beacons
     */
    fun manualRefreshBeacons() {
        if (isDevMode) {
            Log.d(TAG, "Dev mode: manual refresh disabled")
            return
        }
        // Unlike retry, this returns early in dev mode before touching state, so dev mode never
        // leaves Idle here. A load in progress is kept, so the guard in loadProductionBeacons skips.
        if (_beaconLoadingState.value != BeaconLoadingState.Loading) {
            _beaconLoadingState.value = BeaconLoadingState.Idle
        }
        loadProductionBeacons()
    }
}
