package com.example.ibeaconsample.domain.usecase

import android.bluetooth.le.ScanResult
import com.example.ibeaconsample.domain.model.BeaconInfo

/**
 * Use case for turning BLE scan results into iBeacons.
 */
fun interface ParseBeaconUseCase {
    /**
     * Null when the result carries no iBeacon. As a fun interface it can be given as a lambda.
     */
    operator fun invoke(scanResult: ScanResult): BeaconInfo?

    /**
     * Keeps the results that parse as iBeacons, in their order.
     */
    fun parseAll(scanResults: List<ScanResult>): List<BeaconInfo> = scanResults.mapNotNull { invoke(it) }
}
