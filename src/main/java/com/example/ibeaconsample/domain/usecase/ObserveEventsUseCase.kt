package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.repository.EventRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for observing the beacon event log, newest first.
 */
class ObserveEventsUseCase(
    private val eventRepository: EventRepository
) {
    /**
     * Order is what the repository emits; nothing is sorted here.
     */
    operator fun invoke(): Flow<List<BeaconEvent>> = eventRepository.observeEvents()
}
