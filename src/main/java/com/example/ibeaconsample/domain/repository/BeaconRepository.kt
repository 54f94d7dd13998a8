/*
 * Defines the contract for beacon scanning, ranging, registration and the ranged-beacon list.
 * Continuous results are delivered as Flows, while the matching stop, restart and status calls are
 * plain or suspending functions.
 */
package com.example.ibeaconsample.domain.repository

import android.content.BroadcastReceiver
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import kotlinx.coroutines.flow.Flow

interface BeaconRepository {
    // Beacon scanning
    fun startScanning(): Flow<List<BeaconInfo>>
    suspend fun stopScanning()
    
    // Intent-based scanning
    fun startIntentBasedScan(receiverClass: Class<out BroadcastReceiver>): Boolean
    fun stopIntentBasedScan()
    fun isScanningActive(): Boolean
    fun restartIntentBasedScan(): Boolean
    
    // Beacon ranging
    fun startRanging(): Flow<List<RegisteredBeacon>>
    suspend fun stopRanging()
    fun isRangingActive(): Boolean
    
    // Beacon registration
    suspend fun registerBeacon(beaconInfo: BeaconInfo, alias: String = "")
    suspend fun unregisterBeacon(identifier: String)
    fun getRegisteredBeacons(): Flow<List<RegisteredBeacon>>
    /**
     * Returns the list directly rather than as a Flow, so it can be called without collecting.
     */
    fun getRegisteredBeaconsSync(): List<RegisteredBeacon>
    
    // Ranged beacons
    fun observeRangedBeacons(): Flow<List<RegisteredBeacon>>
    fun updateRangedBeacons(beacons: List<RegisteredBeacon>)
    /**
     * Takes a single beacon, whereas updateRangedBeacons takes a whole list.
     */
    fun updateBeacon(beacon: RegisteredBeacon)
    fun clearRangedBeacons()
    fun initializeRangedBeacon(beacon: RegisteredBeacon)
    fun clearAllRangingInfo()
    
    // Observe closest beacon
    fun observeClosestBeacon(): Flow<BeaconInfo?>
}
