/*
 * Backs the scanner page: it mirrors the registered beacons, ranged beacons and event log into
 * StateFlows, and runs scanning and ranging as two independent jobs. Scanning writes each emitted
 * list straight into scannedBeacons and logs a start and a stop event through logEventUseCase.
 * Those events come back through observeEventsUseCase into events. Ranging is only driven here;
 * its results appear through observeRangedBeacons. isScanning and isRanging block a second start,
 * and caught failures leave a message in errorMessage until clearError.
 */
package com.example.ibeaconsample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.LogEventUseCase
import com.example.ibeaconsample.domain.usecase.ObserveEventsUseCase
import com.example.ibeaconsample.domain.usecase.RangeBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RegisterBeaconUseCase
import com.example.ibeaconsample.domain.usecase.ScanBeaconsUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Scanner page ViewModel
 * Manages scanning, registration, ranging and the event log
 */
class ScannerViewModel(
    private val scanBeaconsUseCase: ScanBeaconsUseCase,
    private val registerBeaconUseCase: RegisterBeaconUseCase,
    private val getRegisteredBeaconsUseCase: GetRegisteredBeaconsUseCase,
    private val rangeBeaconsUseCase: RangeBeaconsUseCase,
    private val logEventUseCase: LogEventUseCase,
    private val observeEventsUseCase: ObserveEventsUseCase
) : ViewModel() {

    private val _scannedBeacons = MutableStateFlow<List<BeaconInfo>>(emptyList())
    val scannedBeacons: StateFlow<List<BeaconInfo>> = _scannedBeacons.asStateFlow()

    private val _registeredBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    val registeredBeacons: StateFlow<List<RegisteredBeacon>> = _registeredBeacons.asStateFlow()

    private val _rangedBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    val rangedBeacons: StateFlow<List<RegisteredBeacon>> = _rangedBeacons.asStateFlow()

    private val _events = MutableStateFlow<List<BeaconEvent>>(emptyList())
    val events: StateFlow<List<BeaconEvent>> = _events.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _isRanging = MutableStateFlow(false)
    val isRanging: StateFlow<Boolean> = _isRanging.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Jobs of the current scan and ranging collectors, kept so that the stop methods can cancel
     * them; both are null until the first start.
     */
    private var scanJob: Job? = null
    private var rangingJob: Job? = null

    init {
        viewModelScope.launch {
            // After catch has handled an error this flow ends, so registeredBeacons keeps its last
            // list from then on.
            getRegisteredBeaconsUseCase()
                .catch { e -> _errorMessage.value = "Failed to load beacons: ${e.message}" }
                .collect { beacons -> _registeredBeacons.value = beacons }
        }
        viewModelScope.launch {
            rangeBeaconsUseCase.observeRangedBeacons().collect { beacons -> _rangedBeacons.value = beacons }
        }
        viewModelScope.launch {
            // The event list is taken exactly as emitted, including the start and stop entries
            // this class logs; nothing is added to it locally.
            observeEventsUseCase().collect { events -> _events.value = events }
        }
    }

    /**
     * Start scanning for beacons
     */
    fun startScanning() {
        // The flag is set before launching, so a repeated call while scanning is on returns here
        // and no second scan job is started.
        if (_isScanning.value) return
        _isScanning.value = true
        scanJob = viewModelScope.launch {
            // The start event is written inside the scan job, before the scan flow is collected.
            logEventUseCase(EventType.SCAN_STARTED, "비콘 스캔 시작")
            scanBeaconsUseCase()
                .catch { e ->
                    _errorMessage.value = "Scanning error: ${e.message}"
                    // Only an error resets the flag here. If the scan flow completes normally,
                    // isScanning stays true until stopScanning runs.
                    _isScanning.value = false
                }
                .collect { beacons -> _scannedBeacons.value = beacons }
        }
    }

    /**
     * Stop scanning
     */
    fun stopScanning() {
        viewModelScope.launch {
            try {
                // The order is stop, cancel, clear the flag, then log. If stop() throws, none of
                // the later steps run and only the error message is set.
                scanBeaconsUseCase.stop()
                scanJob?.cancel()
                _isScanning.value = false
                logEventUseCase(EventType.SCAN_STOPPED, "비콘 스캔 중지")
            } catch (e: Exception) {
                _errorMessage.value = "Failed to stop scanning: ${e.message}"
            }
        }
    }

    /**
     * Register a scanned beacon under the given alias
     */
    fun registerBeacon(beaconInfo: BeaconInfo, alias: String) {
        viewModelScope.launch {
            try {
                // Nothing changes here on success; registeredBeacons shows the new beacon only
                // when the flow collected in init emits it.
                registerBeaconUseCase(beaconInfo, alias)
            } catch (e: Exception) {
                _errorMessage.value = "Failed to register beacon: ${e.message}"
            }
        }
    }

    /**
     * Start ranging registered beacons; results arrive through rangedBeacons
     */
    fun startRanging() {
        // Same guard as scanning: the flag is set before the launch, so a second start returns
        // early.
        if (_isRanging.value) return
        _isRanging.value = true
        rangingJob = viewModelScope.launch {
            // The values are discarded; ranged results reach this class through
            // observeRangedBeacons, collected in init.
            rangeBeaconsUseCase()
                .catch { e -> _errorMessage.value = "Ranging error: ${e.message}" }
                .collect()
            // Reached when the flow ends or an error is caught; a cancel from stopRanging skips
            // it, so stopRanging clears the flag itself.
            _isRanging.value = false
        }
    }

    /**
     * Stop ranging
     */
    fun stopRanging() {
        viewModelScope.launch {
            try {
                // If stop() throws, the job keeps running and isRanging stays true; only
                // errorMessage is set.
                rangeBeaconsUseCase.stop()
                rangingJob?.cancel()
                _isRanging.value = false
            } catch (e: Exception) {
                _errorMessage.value = "Failed to stop ranging: ${e.message}"
            }
        }
    }

    /**
     * Clear error message
     */
    fun clearError() {
        _errorMessage.value = null
    }
}
