package com.example.ibeaconsample.presentation.viewmodel

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RegisterBeaconUseCase
import com.example.ibeaconsample.domain.usecase.ScanBeaconsUseCase
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Beacon discovery page ViewModel
 * Manages beacon scanning, discovery ordering, and registration
 */
class BeaconDiscoveryViewModel(
    private val context: Context,
    private val scanBeaconsUseCase: ScanBeaconsUseCase,
    private val registerBeaconUseCase: RegisterBeaconUseCase,
    private val getRegisteredBeaconsUseCase: GetRegisteredBeaconsUseCase
) : ViewModel() {

    // StateFlows
    private val _scannedBeacons = MutableStateFlow<List<BeaconInfo>>(emptyList())
    val scannedBeacons: StateFlow<List<BeaconInfo>> = _scannedBeacons.asStateFlow()

    private val _registeredBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    val registeredBeacons: StateFlow<List<RegisteredBeacon>> = _registeredBeacons.asStateFlow()

    // Discovery order tracking - maintains order of beacon discovery
    private val _discoveredOrder = MutableStateFlow<List<String>>(emptyList())
    private val _sortedBeacons = MutableStateFlow<List<BeaconInfo>>(emptyList())
    val sortedBeacons: StateFlow<List<BeaconInfo>> = _sortedBeacons.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private val _timeRemaining = MutableStateFlow(5)
    val timeRemaining: StateFlow<Int> = _timeRemaining.asStateFlow()

    private val _scanComplete = MutableStateFlow(false)
    val scanComplete: StateFlow<Boolean> = _scanComplete.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private var scanJob: Job? = null
    private var countdownJob: Job? = null
    private var loadJob: Job? = null

    init {
        loadRegisteredBeacons()
        observeScannedBeacons()
    }

    /**
     * Load registered beacons
     */
    private fun loadRegisteredBeacons() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            getRegisteredBeaconsUseCase()
                .catch { e ->
                    _errorMessage.value = "Failed to load beacons: ${e.message}"
                }
                .collect { beacons ->
                    _registeredBeacons.value = beacons
                }
        }
    }

    /**
     * Observe scanned beacons and maintain discovery order
     */
    private fun observeScannedBeacons() {
        viewModelScope.launch {
            _scannedBeacons.collect { currentBeacons ->
                // Add newly discovered beacons to the order list
                val currentIdentifiers = currentBeacons.map { it.identifier }
                // Identifiers already in the discovery order are skipped, so a beacon keeps its
                // first position across scan updates and even after it drops out of the list.
                val newIdentifiers = currentIdentifiers.filter { it !in _discoveredOrder.value }

                if (newIdentifiers.isNotEmpty()) {
                    // The order list only grows. Since nothing here clears it, a beacon seen in an
                    // earlier scan keeps its old position in later scans.
                    _discoveredOrder.value = _discoveredOrder.value + newIdentifiers
                }

                // Sort beacons by discovery order
                val sorted = currentBeacons.sortedBy { beacon ->
                    val index = _discoveredOrder.value.indexOf(beacon.identifier)
                    // The order was just extended with every current identifier, so this fallback
                    // should not be hit for current beacons.
                    if (index >= 0) index else Int.MAX_VALUE // New items go to the end
                }
                _sortedBeacons.value = sorted
            }
        }
    }

    /**
     * Start scanning for beacons (5 seconds)
     */
    fun startScanning() {
        // Guards against starting a second scan and countdown while one is already running.
        if (_isScanning.value) return
        // A failed scan's countdown may still be running; it must not end this new scan.
        countdownJob?.cancel()

        scanJob = viewModelScope.launch {
            try {
                _isScanning.value = true
                _scanComplete.value = false
                _progress.value = 0f
                _timeRemaining.value = 5

                scanBeaconsUseCase()
                    .catch { e ->
                        _errorMessage.value = "Scanning error: ${e.message}"
                        // Only the scanning flag is cleared here. The countdown keeps running and
                        // still marks the scan complete after five seconds, unless a new scan
                        // starts first.
                        _isScanning.value = false
                    }
                    .collect { beacons ->
                        _scannedBeacons.value = beacons
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorMessage.value = "Failed to start scanning: ${e.message}"
                _isScanning.value = false
            }
        }

        // Start countdown
        countdownJob = viewModelScope.launch {
            // Five one-second ticks, where progress goes 0.2, 0.4 … 1.0 and timeRemaining goes 4,
            // 3 … 0. These values must match the reset values set in startScanning.
            for (i in 1..5) {
                delay(1000)
                _progress.value = i / 5f
                _timeRemaining.value = 5 - i
            }
            // Auto stop after 5 seconds
            _scanComplete.value = true
            // Stopping here also cancels countdownJob, the coroutine running this line. Nothing
            // after this call in the block would run.
            stopScanning()
        }
    }

    /**
     * Stop scanning
     */
    fun stopScanning() {
        viewModelScope.launch {
            try {
                // The scan source is stopped before its collector is cancelled, so the cancelled
                // collection does not leave the scanner running.
                scanBeaconsUseCase.stop()
                scanJob?.cancel()
                countdownJob?.cancel()
                _isScanning.value = false
            } catch (e: Exception) {
                _errorMessage.value = "Failed to stop scanning: ${e.message}"
            }
        }
    }

    /**
     * Get the next available beacon number (finds gaps in numbering)
     */
    private fun getNextBeaconNumber(): Int {
        val usedNumbers = _registeredBeacons.value
            .mapNotNull { beacon ->
                // Extract number from alias (e.g., "비콘 #5" -> 5)
                val regex = "비콘 #(\\d+)".toRegex()
                // Aliases that do not match this exact pattern, such as ones renamed by the user,
                // are ignored and do not reserve a number.
                regex.find(beacon.alias)?.groupValues?.get(1)?.toIntOrNull()
            }
            .toSet()

        // Find the first gap in the sequence, or return next number after the last one
        var nextNumber = 1
        // Returns the lowest positive number not in use. For aliases #1, #2 and #4 it returns 3,
        // and for no aliases it returns 1.
        while (nextNumber in usedNumbers) {
            nextNumber++
        }
        return nextNumber
    }

    /**
     * Register a beacon with default alias
     */
    fun registerBeacon(beaconInfo: BeaconInfo) {
        viewModelScope.launch {
            try {
                // The number comes from the registered list as last loaded. Two registrations made
                // before that list refreshes can get the same alias.
                val alias = "비콘 #${getNextBeaconNumber()}"
                registerBeaconUseCase(beaconInfo, alias)
                // Replaces the running collector of the registered-beacons flow (at first the one
                // started in init).
                loadRegisteredBeacons()
                startBackgroundMonitoring()
            } catch (e: Exception) {
                _errorMessage.value = "Failed to register beacon: ${e.message}"
            }
        }
    }

    /**
     * Start background monitoring service
     */
    private fun startBackgroundMonitoring() {
        val intent = Intent(context, BeaconMonitoringService::class.java).apply {
            action = BeaconMonitoringService.ACTION_START_MONITORING
        }
        // On Android 8 and later the service must call startForeground soon after this call, or
        // the system stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Clear error message
     */
    fun clearError() {
        _errorMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled by the time onCleared runs, so the coroutine
        // launched inside stopScanning may never execute.
        stopScanning()
    }
}
