package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.repository.NetworkEventRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for observing the network event log, newest first.
 */
class ObserveNetworkEventsUseCase(
    private val networkEventRepository: NetworkEventRepository
) {
    /**
     * Order is what the repository emits; nothing is sorted here.
     */
    operator fun invoke(): Flow<List<NetworkEvent>> = networkEventRepository.observeEvents()
}
