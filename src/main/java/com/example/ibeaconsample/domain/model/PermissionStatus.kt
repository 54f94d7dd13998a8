package com.example.ibeaconsample.domain.model

/**
 * Status of one permission or setting the app needs
 */
enum class PermissionStatus {
    /**
     * A when over this enum must cover all four constants or use else.
     */
    GRANTED,
    DENIED,
    NOT_DETERMINED,
    DISABLED
}
