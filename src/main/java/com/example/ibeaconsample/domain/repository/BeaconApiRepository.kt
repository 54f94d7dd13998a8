package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.RegisteredBeacon

/**
 * An empty list from the server is a success, not a failure.
 */
interface BeaconApiRepository {
    /**
     * The beacons the backend lists; a failed call is a failure result
     */
    suspend fun fetchBeacons(): Result<List<RegisteredBeacon>>
}
