package com.example.ibeaconsample.domain.model

/**
 * Tipo de evento de red
 */
enum class NetworkEventType {
    /**
     * Each value selects which NetworkEvent field displayBody returns.
     */
    REQUEST,
    RESPONSE,
    ERROR
}
