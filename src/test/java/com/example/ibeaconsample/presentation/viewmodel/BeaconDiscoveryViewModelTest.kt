/*
 * Checks BeaconDiscoveryViewModel's timed discovery scan and its beacon registration. The tests
 * run on Robolectric's paused main looper and advance it by hand to deliver callbacks and run the
 * five-second timer. Scan results are pushed straight into the shadow scanner's single callback.
 * Registration is checked through beacon storage, the view model's registered list and the service
 * start request.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
import android.os.Looper
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconDiscoveryViewModelTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.grantAll()
    }

    @Test
    fun fiveSecondScanListsBeaconsInDiscoveryOrderThenStops() {
        val vm = AppModule.provideBeaconDiscoveryViewModel(app)
        val looper = shadowOf(Looper.getMainLooper())
        val scanner = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner)

        vm.startScanning()
        // Idling lets the scan start, so its callback is registered.
        looper.idle()
        val callback = scanner.scanCallbacks.single()
        for ((minor, rssi) in listOf(1 to -80, 2 to -50, 1 to -85)) {
            callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, TestSupport.scanResult(minor, rssi))
            looper.idle()
        }
        // Minor 1 keeps its first place even though it is seen again later, now with its newest
        // RSSI of -85. The list is not reordered by signal strength.
        assertEquals(listOf(1 to -85, 2 to -50), vm.sortedBeacons.value.map { it.minor to it.rssi })
        assertEquals(true, vm.isScanning.value)

        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(Triple(false, true, null), Triple(vm.isScanning.value, vm.scanComplete.value, vm.errorMessage.value))
        // After five seconds the scan completes without error and its callback is removed.
        assertEquals(0, scanner.scanCallbacks.size)
    }

    @Test
    fun aScanRestartedAfterAFailureRunsItsOwnFiveSeconds() {
        val vm = AppModule.provideBeaconDiscoveryViewModel(app)
        val looper = shadowOf(Looper.getMainLooper())
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(false)
        vm.startScanning() // fails at once
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(false, vm.isScanning.value)

        shadowOf(adapter).setEnabled(true)
        vm.startScanning()
        // At 6 s after the first start and 4 s after the second, the new scan still runs with 5 -
        // 4 = 1 s left, so the failed scan's timer did not end it.
        looper.idleFor(Duration.ofSeconds(4)) // past the end of the failed scan's five seconds
        assertEquals(true to 1, vm.isScanning.value to vm.timeRemaining.value)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun registeringTakesTheLowestFreeNumberAndStartsMonitoring() {
        AppModule.provideBeaconStorage(app).setBeacons(listOf(TestSupport.registered(1), TestSupport.registered(3)))
        val vm = AppModule.provideBeaconDiscoveryViewModel(app)

        vm.registerBeacon(TestSupport.beacon(7, -60))
        vm.registerBeacon(TestSupport.beacon(8, -60))
        shadowOf(Looper.getMainLooper()).idle()

        // Aliases take the lowest unused number: with #1 and #3 taken, minor 7 becomes #2 and
        // minor 8 becomes #4. New beacons are appended after the existing ones.
        assertEquals(listOf("비콘 #1", "비콘 #3", "비콘 #2", "비콘 #4"), AppModule.provideBeaconStorage(app).getBeacons().map { it.alias })
        assertEquals(listOf(1, 3, 7, 8), vm.registeredBeacons.value.map { it.minor })
        val started = shadowOf(app).nextStartedService
        assertEquals(BeaconMonitoringService.ACTION_START_MONITORING, started.action)
        assertEquals(BeaconMonitoringService::class.java.name, started.component!!.className)
    }
}
