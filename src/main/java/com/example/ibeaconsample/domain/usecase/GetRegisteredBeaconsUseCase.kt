/*
 * Observes registered beacons by returning the repository's flow as it is; collecting it is left
 * to the caller.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for observing the registered beacons.
 */
class GetRegisteredBeaconsUseCase(
    private val repository: BeaconRepository
) {
    operator fun invoke(): Flow<List<RegisteredBeacon>> = repository.getRegisteredBeacons()
}
