package com.example.ibeaconsample.domain.model

/**
 * Representa un beacon iBeacon detectado con sus datos relevantes
 */
data class BeaconInfo(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val rssi: Int, // Signal strength
    val distance: Double, // Distancia estimada
    val proximity: Proximity,
    val lastSeenTimestamp: Long = System.currentTimeMillis()
) {
    /**
     * Identificador único del beacon (UUID + Major + Minor)
     */
    val identifier: String
        get() = "$uuid-$major-$minor"
    
    /**
     * Nombre amigable para mostrar
     */
    val displayName: String
        get() = "UUID: ${uuid.take(8)}...\nMajor: $major, Minor: $minor"
    
    /**
     * Only the displayed values are shown here; how RSSI or distance map onto them is set
     * elsewhere. UNKNOWN is the fallback when no bucket applies.
     */
    enum class Proximity {
        IMMEDIATE,
        NEAR,
        FAR,
        UNKNOWN
    }
}
