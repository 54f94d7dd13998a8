package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconApiRepository
import com.example.ibeaconsample.domain.repository.BeaconCacheRepository

/**
 * Use case for loading the beacon list the backend assigns, with a local cache.
 */
class LoadProductionBeaconsUseCase(
    private val beaconApiRepository: BeaconApiRepository,
    private val beaconCacheRepository: BeaconCacheRepository
) {
    /**
     * Cache only, no network. loadFromApi saves only on success, so a failed fetch leaves the
     * previous cached list in place.
     */
    fun loadFromCache(): List<RegisteredBeacon> = beaconCacheRepository.getCachedBeacons()

    /**
     * Loads the list from the backend and caches it when the call succeeds.
     */
    suspend fun loadFromApi(): Result<List<RegisteredBeacon>> =
        beaconApiRepository.fetchBeacons().onSuccess { beaconCacheRepository.saveBeacons(it) }
}
