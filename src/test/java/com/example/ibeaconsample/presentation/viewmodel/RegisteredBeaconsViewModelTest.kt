/*
 * One Robolectric test of the registered-beacons view model. It seeds storage with minors 1 and 2,
 * unregisters one, ranges through the shadow BLE scanner, and then reads the closest beacon and
 * the ranging flag. Scan results are pushed by hand into the single registered scan callback. The
 * main looper is idled after each step so that posted updates reach the state flows before they
 * are read.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
import android.os.Looper
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState.INSIDE
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisteredBeaconsViewModelTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.grantAll()
    }

    @Test
    fun listUnregisterAndRangeTheRemainingBeacons() {
        AppModule.provideBeaconStorage(app).setBeacons(listOf(TestSupport.registered(1), TestSupport.registered(2)))
        val vm = AppModule.provideRegisteredBeaconsViewModel(app)
        val looper = shadowOf(Looper.getMainLooper())
        val scanner = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner)
        assertEquals(listOf(1, 2), vm.registeredBeacons.value.map { it.minor })

        // The identifier comes from a newly built minor-2 beacon, not from the listed object.
        vm.unregisterBeacon(TestSupport.registered(2).identifier)
        looper.idle()
        assertEquals(listOf(1), vm.registeredBeacons.value.map { it.minor })

        vm.startRanging()
        looper.idle()
        // Minor 2 is fed first but is no longer registered, so the single ranged entry must be
        // minor 1.
        for (minor in listOf(2, 1)) {
            scanner.scanCallbacks.single().onScanResult(CALLBACK_TYPE_ALL_MATCHES, TestSupport.scanResult(minor, -55))
        }
        looper.idle()
        val ranged = vm.rangedBeacons.value.single()
        assertEquals(listOf(1, -55), listOf(ranged.minor, ranged.info!!.rssi))
        // One scan result is enough for the ranged entry to carry the stored alias and an inside
        // monitoring state.
        assertEquals(INSIDE to "비콘 #1", ranged.monitoringState to ranged.alias)

        // The view model picks up an update made on the detector that AppModule provides, once the
        // looper has been idled.
        AppModule.provideClosestBeaconDetector(app).updateClosestBeaconForUI(TestSupport.beacon(1, -55))
        looper.idle()
        assertEquals(1, vm.closestBeacon.value!!.minor)

        assertEquals(true, vm.isRanging.value)
        // Stopping must unregister the scan callback, which leaves the shadow scanner with none.
        vm.stopRanging()
        looper.idle()
        assertEquals(false, vm.isRanging.value)
        assertEquals(0, scanner.scanCallbacks.size)
    }
}
