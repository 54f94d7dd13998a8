/*
 * Registers a scanned beacon under a user alias by delegating to BeaconRepository; it adds no
 * checks of its own.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.BeaconRepository

/**
 * Use case for registering a scanned beacon.
 */
class RegisterBeaconUseCase(
    private val repository: BeaconRepository
) {
    suspend operator fun invoke(beaconInfo: BeaconInfo, alias: String) {
        repository.registerBeacon(beaconInfo, alias)
    }
}
