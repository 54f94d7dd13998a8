/*
 * Starts scanning by returning the repository's flow of beacon lists, and stops it through the
 * repository's stopScanning.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for scanning nearby iBeacons.
 */
class ScanBeaconsUseCase(
    private val repository: BeaconRepository
) {
    operator fun invoke(): Flow<List<BeaconInfo>> = repository.startScanning()

    suspend fun stop() {
        repository.stopScanning()
    }
}
