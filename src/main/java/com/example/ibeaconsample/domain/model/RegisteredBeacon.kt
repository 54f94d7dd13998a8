package com.example.ibeaconsample.domain.model

/**
 * A beacon the user registered to watch, with its monitoring state and latest reading
 */
data class RegisteredBeacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val alias: String,
    val isActive: Boolean,
    val isScanning: Boolean,
    val registeredAt: Long,
    val monitoringState: MonitoringState = MonitoringState.OUTSIDE,
    val info: BeaconInfo? = null
) {
    /**
     * Same form as BeaconInfo.identifier, so scan results match registrations
     */
    val identifier: String
        get() = "$uuid-$major-$minor"

    /**
     * Only an empty alias falls back; a blank one does not. Major 1 and minor 2 give "Major: 1,
     * Minor: 2".
     */
    val displayName: String
        get() = alias.ifEmpty { "Major: $major, Minor: $minor" }

    enum class MonitoringState {
        INSIDE,
        OUTSIDE
    }
}
