/*
 * Records one backend call by passing the NetworkEvent unchanged to NetworkEventRepository for
 * storage.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.repository.NetworkEventRepository

/**
 * Use case for recording a backend call.
 */
class LogNetworkEventUseCase(
    private val networkEventRepository: NetworkEventRepository
) {
    suspend operator fun invoke(event: NetworkEvent) {
        networkEventRepository.insertEvent(event)
    }
}
