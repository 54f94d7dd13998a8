/*
 * Stores records of backend calls and streams the stored list as it changes.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.NetworkEvent
import kotlinx.coroutines.flow.Flow

interface NetworkEventRepository {
    suspend fun insertEvent(event: NetworkEvent)
    fun observeEvents(): Flow<List<NetworkEvent>>
}
