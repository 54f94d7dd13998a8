/*
 * Turns three flows from the use cases into StateFlows for the registered-beacons page, and passes
 * its remove and ranging actions on to those use cases. The init collectors run in viewModelScope
 * for the ViewModel's whole life and copy each emission into the matching MutableStateFlow.
 * Ranging is started and stopped through rangingJob and the isRanging flag. Ranged results arrive
 * separately through observeRangedBeacons, so the job that starts ranging throws its own values
 * away. Caught failures become text in errorMessage.
 */
package com.example.ibeaconsample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RangeBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.UnregisterBeaconUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Registered beacons page ViewModel
 * Lists registered beacons, removes them and ranges their distance
 */
class RegisteredBeaconsViewModel(
    private val getRegisteredBeaconsUseCase: GetRegisteredBeaconsUseCase,
    private val unregisterBeaconUseCase: UnregisterBeaconUseCase,
    private val rangeBeaconsUseCase: RangeBeaconsUseCase
) : ViewModel() {

    private val _registeredBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    val registeredBeacons: StateFlow<List<RegisteredBeacon>> = _registeredBeacons.asStateFlow()

    private val _rangedBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    val rangedBeacons: StateFlow<List<RegisteredBeacon>> = _rangedBeacons.asStateFlow()

    private val _closestBeacon = MutableStateFlow<BeaconInfo?>(null)
    val closestBeacon: StateFlow<BeaconInfo?> = _closestBeacon.asStateFlow()

    private val _isRanging = MutableStateFlow(false)
    val isRanging: StateFlow<Boolean> = _isRanging.asStateFlow()

    /**
     * Holds only the latest error: a newer failure overwrites an older one, and the text stays
     * until clearError sets it back to null.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Job of the collector started by startRanging, kept so stopRanging can cancel it; it is null
     * before the first start.
     */
    private var rangingJob: Job? = null

    init {
        viewModelScope.launch {
            // Once catch has handled an error the flow ends, so registeredBeacons keeps its last
            // list and no longer updates.
            getRegisteredBeaconsUseCase()
                .catch { e -> _errorMessage.value = "Failed to load beacons: ${e.message}" }
                .collect { beacons -> _registeredBeacons.value = beacons }
        }
        viewModelScope.launch {
            rangeBeaconsUseCase.observeRangedBeacons().collect { beacons -> _rangedBeacons.value = beacons }
        }
        viewModelScope.launch {
            rangeBeaconsUseCase.observeClosestBeacon().collect { beacon -> _closestBeacon.value = beacon }
        }
    }

    /**
     * Remove a registered beacon
     */
    fun unregisterBeacon(identifier: String) {
        // The list is not edited here; it changes only when the flow from
        // getRegisteredBeaconsUseCase emits again.
        viewModelScope.launch {
            try {
                unregisterBeaconUseCase(identifier)
            } catch (e: Exception) {
                _errorMessage.value = "Failed to unregister beacon: ${e.message}"
            }
        }
    }

    /**
     * Start ranging registered beacons; results arrive through rangedBeacons
     */
    fun startRanging() {
        // The flag is set before launching, so a second call while ranging is on returns here
        // instead of starting a second collector.
        if (_isRanging.value) return
        _isRanging.value = true
        rangingJob = viewModelScope.launch {
            // collect() with no action only drives the flow and discards its values; results reach
            // the page through observeRangedBeacons in init.
            rangeBeaconsUseCase()
                .catch { e -> _errorMessage.value = "Ranging error: ${e.message}" }
                .collect()
            // Runs when the flow ends or after an error is caught. A cancel from stopRanging skips
            // this line, so stopRanging resets the flag itself.
            _isRanging.value = false
        }
    }

    /**
     * Stop ranging
     */
    fun stopRanging() {
        viewModelScope.launch {
            try {
                // If stop() throws, the job is not cancelled and isRanging stays true; only the
                // error message changes.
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
