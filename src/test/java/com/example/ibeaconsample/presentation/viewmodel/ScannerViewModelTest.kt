/*
 * Robolectric tests of the scanner view model, driven through the shadow BLE scanner. The first
 * test scans, registers the seen beacon under an alias and stops, then ranges. It checks that the
 * scan is logged as events and that ranged results carry the alias. The second test turns the
 * adapter off and expects an error message with scanning ended.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
import android.os.Looper
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.EventType.SCAN_STARTED
import com.example.ibeaconsample.domain.model.EventType.SCAN_STOPPED
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerViewModelTest {
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.grantAll()
    }

    @Test
    fun scanRegisterAndRangeWithTheScanLoggedInEvents() {
        val vm = AppModule.provideScannerViewModel(app)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Delivers one result to the only scan callback and idles the main looper so the view
        // model's update is visible right away. single() fails if no scan or more than one is
        // active.
        fun feed(minor: Int, rssi: Int) {
            scanner.scanCallbacks.single().onScanResult(CALLBACK_TYPE_ALL_MATCHES, TestSupport.scanResult(minor, rssi))
            shadowOf(Looper.getMainLooper()).idle()
        }

        vm.startScanning()
        // The callback appears only after asynchronous start work, so the test waits for it before
        // feeding results.
        TestSupport.awaitMain { scanner.scanCallbacks.isNotEmpty() }
        feed(5, -60)
        val seen = vm.scannedBeacons.value.single()
        vm.registerBeacon(seen, "회의실")
        vm.stopScanning()
        // Events are listed newest first: the stop comes before the start.
        TestSupport.awaitMain { vm.events.value.size == 2 }
        assertEquals(listOf(SCAN_STOPPED, SCAN_STARTED), vm.events.value.map { it.type })
        assertEquals(false, vm.isScanning.value)
        assertEquals(0, scanner.scanCallbacks.size)
        // Registration keeps the scanned beacon's identifier together with the given alias.
        assertEquals(listOf(seen.identifier to "회의실"), vm.registeredBeacons.value.map { it.identifier to it.alias })

        vm.startRanging()
        TestSupport.awaitMain { scanner.scanCallbacks.isNotEmpty() }
        // The same minor 5 at a new signal strength: ranging matches it to the registered entry
        // and reports the new value, -70.
        feed(5, -70)
        assertEquals(listOf("회의실" to -70), vm.rangedBeacons.value.map { it.alias to it.info!!.rssi })
    }

    @Test
    fun scanWithBluetoothOffReportsAnErrorAndEnds() {
        shadowOf(adapter).setEnabled(false)
        val vm = AppModule.provideScannerViewModel(app)

        vm.startScanning()
        TestSupport.awaitMain { vm.errorMessage.value != null }
        // The exact error text is checked, and isScanning must return to false after the failure.
        assertEquals("Scanning error: Bluetooth is not available", vm.errorMessage.value)
        assertEquals(false, vm.isScanning.value)
    }
}
