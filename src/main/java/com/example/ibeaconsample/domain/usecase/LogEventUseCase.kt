/*
 * Records beacon events by wrapping type, message and an optional beacon identifier in a
 * BeaconEvent and inserting it through EventRepository; logBeaconEntered fills these from a
 * registered beacon.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.EventRepository

/**
 * Use case for recording beacon events.
 */
class LogEventUseCase(
    private val eventRepository: EventRepository
) {
    suspend operator fun invoke(type: EventType, message: String, beaconIdentifier: String? = null) {
        eventRepository.insertEvent(
            BeaconEvent(type = type, message = message, beaconIdentifier = beaconIdentifier)
        )
    }

    suspend fun logBeaconEntered(beacon: RegisteredBeacon) {
        // Stores the uuid-major-minor identifier; the message uses displayName, which falls back
        // to major and minor when the alias is empty.
        invoke(EventType.BEACON_ENTERED, "${beacon.displayName} 진입", beacon.identifier)
    }
}
