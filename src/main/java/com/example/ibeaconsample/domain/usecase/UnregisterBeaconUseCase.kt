package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.repository.BeaconRepository

/**
 * Use case for removing a registered beacon.
 */
class UnregisterBeaconUseCase(
    private val repository: BeaconRepository
) {
    /**
     * The identifier goes to the repository unchanged.
     */
    suspend operator fun invoke(identifier: String) {
        repository.unregisterBeacon(identifier)
    }
}
