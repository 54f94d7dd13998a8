package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for starting beacon ranging.
 */
class RangeBeaconsUseCase(
    private val repository: BeaconRepository
) {
    /**
     * Start ranging.
     */
    operator fun invoke(): Flow<List<RegisteredBeacon>> {
        // Starting ranging and observing the ranged results are separate calls; this one delegates
        // the start to the repository.
        return repository.startRanging()
    }
    
    /**
     * Observe the continuous stream of ranged beacons.
     */
    fun observeRangedBeacons(): Flow<List<RegisteredBeacon>> {
        // Collecting this flow only delivers results and does not itself start or stop ranging.
        return repository.observeRangedBeacons()
    }
    
    /**
     * Stop active ranging.
     */
    suspend fun stop() {
        // Suspends until the repository has stopped ranging.
        repository.stopRanging()
    }
    
    /**
     * Check if ranging is currently active.
     */
    fun isActive(): Boolean = repository.isRangingActive()

    /**
     * Observe the closest beacon.
     */
    fun observeClosestBeacon(): Flow<BeaconInfo?> {
        // Emits null when the repository has no closest beacon to report.
        return repository.observeClosestBeacon()
    }
}
