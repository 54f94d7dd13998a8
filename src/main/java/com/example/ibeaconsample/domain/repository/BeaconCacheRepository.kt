/*
 * Local store for the last beacon list; each save replaces the previous list.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.RegisteredBeacon

interface BeaconCacheRepository {
    fun getCachedBeacons(): List<RegisteredBeacon>
    fun saveBeacons(beacons: List<RegisteredBeacon>)
}
