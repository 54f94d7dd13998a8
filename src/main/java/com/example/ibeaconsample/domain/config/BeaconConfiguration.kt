/*
 * Exposes the build's IS_DEV_MODE flag, fixed when the app is built.
 */
package com.example.ibeaconsample.domain.config

import com.example.ibeaconsample.BuildConfig

/**
 * Build-time beacon settings
 */
object BeaconConfiguration {
    val isDevMode: Boolean = BuildConfig.IS_DEV_MODE
}
