/*
 * Stores beacon events and streams the stored list as it changes.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.BeaconEvent
import kotlinx.coroutines.flow.Flow

interface EventRepository {
    suspend fun insertEvent(event: BeaconEvent)
    fun observeEvents(): Flow<List<BeaconEvent>>
}
