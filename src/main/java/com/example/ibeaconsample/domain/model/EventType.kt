package com.example.ibeaconsample.domain.model

/**
 * Tipos de eventos que se pueden generar
 */
enum class EventType {
    /**
     * Scan lifecycle, per-beacon transitions and the no-beacon case share one type stored in
     * BeaconEvent.
     */
    SCAN_STARTED,
    SCAN_STOPPED,
    BEACON_ENTERED,
    BEACON_EXITED,
    CLOSEST_BEACON_CHANGED,
    NO_BEACON_DETECTED
}
