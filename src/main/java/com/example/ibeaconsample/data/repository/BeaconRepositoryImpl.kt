package com.example.ibeaconsample.data.repository

import android.content.BroadcastReceiver
import android.util.Log

import com.example.ibeaconsample.data.datasource.BeaconScanner
import com.example.ibeaconsample.data.datasource.BeaconStorage
import com.example.ibeaconsample.data.datasource.algorithm.ClosestBeaconDetector
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Implementation of BeaconRepository interface.
 * 
 * Provides data access to beacon scanning, ranging, and storage operations
 * by coordinating between BeaconScanner and BeaconStorage components.
 * Manages the lifecycle of beacon registrations and ranging operations.
 */
class BeaconRepositoryImpl(
    private val scanner: BeaconScanner,
    private val storage: BeaconStorage,
    private val closestBeaconDetector: ClosestBeaconDetector
) : BeaconRepository {
    
    /**
     * Store the receiver class for Intent-based scanning recovery
     */
    private var lastReceiverClass: Class<out BroadcastReceiver>? = null
    
    /**
     * Internal reactive state for registered beacon changes
     */
    private val _registeredBeaconsState = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    
    /**
     * Seeding from storage before any register or unregister call means the first observer sees
     * persisted beacons rather than an empty list.
     */
    init {
        // Initialize the state with current beacons from storage
        _registeredBeaconsState.value = storage.getBeacons()
    }
    
    /**
     * Start scanning for iBeacon devices.
     * @return Flow of discovered beacon information
     */
    override fun startScanning(): Flow<List<BeaconInfo>> {
        return scanner.startScanning()
    }
    
    /**
     * Stop scanning for iBeacon devices.
     */
    override suspend fun stopScanning() {
        scanner.stopScanning()
    }
    
    /**
     * Register a beacon with the specified alias.
     * @param beaconInfo The beacon information
     * @param alias User-friendly alias for the beacon
     */
    override suspend fun registerBeacon(beaconInfo: BeaconInfo, alias: String) {
        // A newly registered beacon always starts active and scanning, and its registration time
        // is taken from the wall clock at this call.
        val registeredBeacon = RegisteredBeacon(
            beaconInfo.uuid,
            beaconInfo.major,
            beaconInfo.minor,
            alias,
            true, // isActive
            true, // isScanning - default to scanning
            System.currentTimeMillis() // registeredAt
        )
        // The state is re-read from storage after saving rather than built from the new beacon, so
        // any replacement or normalisation done by storage shows up in the emitted list.
        storage.saveBeacon(registeredBeacon)
        
        // Update state to notify observers
        _registeredBeaconsState.value = storage.getBeacons()
    }
    
    /**
     * Unregister a beacon by its identifier.
     * @param identifier The beacon identifier
     */
    override suspend fun unregisterBeacon(identifier: String) {
        storage.removeBeacon(identifier)
        
        // Update state to notify observers
        _registeredBeaconsState.value = storage.getBeacons()
    }
    
    /**
     * Get reactive flow of registered beacons.
     * @return Flow of registered beacons
     */
    override fun getRegisteredBeacons(): Flow<List<RegisteredBeacon>> {
        // This returns the storage flow, not _registeredBeaconsState, so updates from
        // registerBeacon and unregisterBeacon reach observers only if storage emits them itself.
        return storage.getRegisteredBeacons()
    }
    
    /**
     * Start ranging registered beacons to measure distance.
     * @return Flow of beacons with distance information
     */
    override fun startRanging(): Flow<List<RegisteredBeacon>> {
        // The beacon list is read once here; beacons registered after ranging starts are not
        // included until ranging is started again.
        val registeredBeacons = storage.getBeacons()
        return scanner.startRanging(registeredBeacons)
    }
    
    /**
     * Observe ranged beacons regardless of ranging state.
     * @return Flow of beacons with distance information
     */
    override fun observeRangedBeacons(): Flow<List<RegisteredBeacon>> {
        return scanner.getRangedBeacons()
    }
    
    /**
     * Stop ranging beacons.
     */
    override suspend fun stopRanging() {
        scanner.stopRanging()
    }
    
    /**
     * Check if scanning is currently active
     */
    override fun isScanningActive(): Boolean {
        return scanner.isScanningActive()
    }
    
    /**
     * Check if ranging is currently active
     */
    override fun isRangingActive(): Boolean {
        return scanner.isRangingActive()
    }
    
    /**
     * Get current registered beacons synchronously.
     */
    override fun getRegisteredBeaconsSync(): List<RegisteredBeacon> {
        return storage.getBeacons()
    }
    
    /**
     * Update a beacon in storage.
     */
    override fun updateBeacon(beacon: RegisteredBeacon) {
        // Unlike registerBeacon and unregisterBeacon, this does not refresh
        // _registeredBeaconsState.
        storage.updateBeacon(beacon)
    }
    
    /**
     * Update ranged beacons in scanner state.
     */
    override fun updateRangedBeacons(beacons: List<RegisteredBeacon>) {
        scanner.updateRangedBeacons(beacons)
    }
    
    /**
     * Initialize ranging info for a beacon in scanner state.
     */
    override fun initializeRangedBeacon(beacon: RegisteredBeacon) {
        scanner.updateRangedBeacon(beacon)
    }
    
    /**
     * Clear all ranged beacon information.
     */
    override fun clearRangedBeacons() {
        scanner.clearRangedBeacons()
    }
    
    /**
     * Start Intent-based background scanning for registered beacons.
     * 
     * This method delegates to the BeaconScanner to start background scanning.
     * 
     * @param receiverClass The BroadcastReceiver class to handle beacon detection intents
     * @return true if scanning was started successfully, false otherwise
     */
    override fun startIntentBasedScan(receiverClass: Class<out BroadcastReceiver>): Boolean {
        // Store the receiver class for recovery operations
        lastReceiverClass = receiverClass
        // The receiver class is stored before the start attempt, so a later restart reuses it even
        // if this start returned false.
        val registeredBeacons = storage.getBeacons()
        return scanner.startIntentBasedScan(registeredBeacons, receiverClass)
    }
    
    /**
     * Stop Intent-based background scanning.
     * 
     * This method delegates to the BeaconScanner to stop background scanning.
     */
    override fun stopIntentBasedScan() {
        scanner.stopIntentBasedScan()
    }
    
    /**
     * Restart Intent-based background scanning with the last used receiver class.
     * 
     * @return true if scanning was started successfully, false otherwise
     */
    override fun restartIntentBasedScan(): Boolean {
        // Restarting is only possible after at least one startIntentBasedScan call on this
        // instance; otherwise it logs a warning and returns false without touching the scanner.
        val receiverClass = lastReceiverClass
        if (receiverClass == null) {
            Log.w("BeaconRepositoryImpl", "Cannot restart - no receiver class stored")
            return false
        }
        
        // Stop current scanning first
        scanner.stopIntentBasedScan()
        
        // Restart with the same receiver class
        val registeredBeacons = storage.getBeacons()
        // Re-reading storage here means the restarted scan covers the current registrations,
        // including any added or removed since the last start.
        return scanner.startIntentBasedScan(registeredBeacons, receiverClass)
    }
    
    /**
     * Clear all ranging information from the scanner.
     */
    override fun clearAllRangingInfo() {
        scanner.clearAllRangingInfo()
    }
    
    /**
     * Create a flow that emits the closest beacon updates.
     * This delegates to the ClosestBeaconDetector.
     */
    override fun observeClosestBeacon(): Flow<BeaconInfo?> {
        return closestBeaconDetector.closestBeacon
    }
}
