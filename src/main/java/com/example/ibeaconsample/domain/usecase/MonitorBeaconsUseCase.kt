package com.example.ibeaconsample.domain.usecase

import android.content.BroadcastReceiver
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Use case for background monitoring of the registered beacons.
 */
class MonitorBeaconsUseCase(
    private val repository: BeaconRepository
) {
    /**
     * Snapshot of the registered beacons, each with the state it has in the ranged (inside-state) map.
     */
    fun getRegisteredBeacons(): List<RegisteredBeacon> {
        // Blocks the calling thread until the ranged flow emits once; if it never emits, this
        // never returns.
        val ranged = runBlocking { repository.observeRangedBeacons().first() }.associateBy { it.identifier }
        // A registered beacon is replaced by the ranged entry with the same identifier, which
        // carries the live state. Otherwise the stored entry is used.
        return repository.getRegisteredBeaconsSync().map { ranged[it.identifier] ?: it }
    }

    fun observeRegisteredBeacons(): Flow<List<RegisteredBeacon>> = repository.getRegisteredBeacons()

    fun startIntentBasedScan(receiverClass: Class<out BroadcastReceiver>): Boolean =
        repository.startIntentBasedScan(receiverClass)

    fun stopIntentBasedScan() = repository.stopIntentBasedScan()

    fun restartIntentBasedScan(): Boolean = repository.restartIntentBasedScan()

    fun updateRangedBeacons(beacons: List<RegisteredBeacon>) = repository.updateRangedBeacons(beacons)

    fun initializeRangedBeacon(beacon: RegisteredBeacon) = repository.initializeRangedBeacon(beacon)

    fun clearRangedBeacons() = repository.clearRangedBeacons()

    /**
     * Drops the ranged entries of beacons that are no longer registered.
     */
    suspend fun removeExitedBeacons(registeredIds: Set<String>) {
        val ranged = repository.observeRangedBeacons().first()
        val kept = ranged.filter { it.identifier in registeredIds }
        // Rewrites only when something was dropped. Clearing first leaves exactly the kept
        // entries, whatever updateRangedBeacons does with existing ones.
        if (kept.size != ranged.size) {
            repository.clearRangedBeacons()
            repository.updateRangedBeacons(kept)
        }
    }
}
