package com.example.ibeaconsample.domain.model

/**
 * Eventos de beacons
 */
data class BeaconEvent(
    val id: Long = 0,
    val type: EventType,
    val message: String,
    val beaconIdentifier: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
