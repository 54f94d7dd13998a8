/*
 * Checks that IBeaconParser.parseIBeacon turns TestSupport's sample advertisement into uuid,
 * major, minor, rssi, proximity and distance, and returns null once the company id, prefix or
 * length bytes are altered. The altered helper edits a clone of the raw record and rebuilds the
 * ScanResult with ScanRecord.parseFromBytes, so each rejected case reaches the parser as a
 * normally parsed record.
 */
package com.example.ibeaconsample.data.parser

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.domain.model.BeaconInfo.Proximity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IBeaconParserTest {
    @Before
    fun setUp() = TestSupport.reset()

    /** TestSupport's advertisement with its record bytes changed (5-6 company id, 7-8 iBeacon prefix) */
    private fun altered(edit: (ByteArray) -> ByteArray): ScanResult {
        val original = TestSupport.scanResult(1, -59)
        // Cloning keeps the sample's own bytes unchanged.
        return ScanResult(original.device, ScanRecord.parseFromBytes(edit(original.scanRecord!!.bytes.clone())), -59, 0L)
    }

    @Test
    fun iBeaconAdvertisementParses() {
        // Minor 40000 is above the signed 16-bit range, so it only comes back intact if its two
        // bytes are read unsigned.
        val beacon = IBeaconParser.parseIBeacon(TestSupport.scanResult(40000, -59))!!
        assertEquals(listOf(TestSupport.UUID_A, 1, 40000, -59, Proximity.NEAR),
            listOf(beacon.uuid, beacon.major, beacon.minor, beacon.rssi, beacon.proximity))
        assertEquals(1.011, beacon.distance, 0.001)
        // Proximity follows RSSI: -50 gives IMMEDIATE, -59 NEAR and -90 FAR.
        assertEquals(Proximity.IMMEDIATE, IBeaconParser.parseIBeacon(TestSupport.scanResult(2, -50))!!.proximity)
        assertEquals(Proximity.FAR, IBeaconParser.parseIBeacon(TestSupport.scanResult(2, -90))!!.proximity)
    }

    @Test
    fun otherAdvertisementsGiveNull() {
        assertNull(IBeaconParser.parseIBeacon(altered { it.also { it[5] = 0x75 } }))
        assertNull(IBeaconParser.parseIBeacon(altered { it.also { it[7] = 0x01 } }))
        assertNull(IBeaconParser.parseIBeacon(altered { it.also { it[8] = 0x16 } }))
        // A record one byte short, with byte 3 rewritten to 25, must also be rejected.
        assertNull(IBeaconParser.parseIBeacon(altered { it.copyOf(it.size - 1).also { it[3] = 25 } }))
    }
}
