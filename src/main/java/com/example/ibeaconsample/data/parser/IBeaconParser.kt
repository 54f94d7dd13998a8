/*
 * Turns a BLE scan result into BeaconInfo by reading Apple manufacturer data: it checks the header
 * and length, formats bytes 2–17 as a dashed UUID, reads big-endian major and minor, takes the
 * signed tx power byte, and derives distance and proximity from RSSI.
 */
package com.example.ibeaconsample.data.parser

import android.bluetooth.le.ScanResult
import com.example.ibeaconsample.domain.model.BeaconInfo
import kotlin.math.pow

/**
 * Parses Apple iBeacon advertisements out of BLE scan results.
 */
object IBeaconParser {
    private const val APPLE_COMPANY_ID = 0x004C
    /**
     * Two header bytes, a 16-byte UUID, two 2-byte fields and one tx power byte add up to 23.
     */
    private const val IBEACON_LENGTH = 23

    /**
     * Returns the iBeacon in [scanResult], or null when it carries no valid iBeacon payload.
     */
    fun parseIBeacon(scanResult: ScanResult): BeaconInfo? {
        val data = scanResult.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return null
        if (data.size < IBEACON_LENGTH || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return null

        // 16 bytes become 32 uppercase hex characters, split 8-4-4-4-12.
        val hex = data.copyOfRange(2, 18).joinToString("") { "%02X".format(it) }
        val uuid = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
            "${hex.substring(16, 20)}-${hex.substring(20)}"
        val major = unsignedShort(data, 18)
        val minor = unsignedShort(data, 20)
        // Kept signed, so a stored byte like 0xC5 reads as -59.
        val txPower = data[22].toInt()
        val rssi = scanResult.rssi
        val distance = calculateDistance(rssi, txPower)

        return BeaconInfo(
            uuid = uuid,
            major = major,
            minor = minor,
            rssi = rssi,
            distance = distance,
            proximity = proximityOf(distance),
            lastSeenTimestamp = System.currentTimeMillis()
        )
    }

    private fun unsignedShort(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    private fun calculateDistance(rssi: Int, txPower: Int): Double {
        if (rssi == 0) return -1.0
        val ratio = rssi.toDouble() / txPower
        // Example: rssi -50 and txPower -59 give ratio 0.847 and distance about 0.19, IMMEDIATE;
        // equal values give ratio 1.0 and about 1.01, NEAR.
        return if (ratio < 1.0) ratio.pow(10) else 0.89976 * ratio.pow(7.7095) + 0.111
    }

    /**
     * A distance of -1.0, returned for rssi 0, maps to UNKNOWN.
     */
    private fun proximityOf(distance: Double): BeaconInfo.Proximity = when {
        distance < 0 -> BeaconInfo.Proximity.UNKNOWN
        distance < 0.5 -> BeaconInfo.Proximity.IMMEDIATE
        distance <= 3.0 -> BeaconInfo.Proximity.NEAR
        else -> BeaconInfo.Proximity.FAR
    }
}
