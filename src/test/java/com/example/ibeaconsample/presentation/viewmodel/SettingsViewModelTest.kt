/*
 * One Robolectric test of the settings view model against a MockWebServer. It reads the user
 * registration after TestSupport registers one, then turns the API flag off and checks both the
 * stored preference and a new view model's state. With the flag off, it delivers a scan result to
 * the wake-up receiver and expects the detection service start but no HTTP request within a
 * second. Last, it checks that stopping monitoring sends the stop action to the monitoring
 * service.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.bluetooth.le.BluetoothLeScanner
import android.content.Intent
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.receiver.BeaconWakeUpReceiver
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        TestSupport.reset(server)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun showsRegistrationSwitchesApiOffForTheReceiverAndStopsMonitoring() {
        val vm = AppModule.provideSettingsViewModel(app)
        assertEquals(false to null, vm.isUserRegistered.value to vm.serverNickname.value)
        TestSupport.registerUser("kim_a")
        // The registration read before this is still false, and the new user shows only after
        // refresh.
        vm.refresh()
        assertEquals(true to "kim_a", vm.isUserRegistered.value to vm.serverNickname.value)

        vm.setApiEnabled(false)
        // The read uses true as its default, so a false result proves the key was written.
        assertEquals(false, app.getSharedPreferences("dev_settings", 0).getBoolean("api_enabled", true))
        // A newly provided view model reports the stored flag, so the value persists beyond the
        // instance that set it.
        assertEquals(false, AppModule.provideSettingsViewModel(app).isApiEnabled.value)
        // the receiver then handles a beacon but reports nothing
        TestSupport.grantAll()
        TestSupport.enableMonitoring()
        AppModule.provideBeaconStorage(app).setBeacons(listOf(TestSupport.registered(1)))
        TestSupport.deliver(BeaconWakeUpReceiver(), Intent().putParcelableArrayListExtra(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(TestSupport.scanResult(1, -50))))
        assertEquals(BeaconMonitoringService.ACTION_BEACON_DETECTED, shadowOf(app).nextStartedService.action)
        // Nothing is queued on the server, so a null after the one-second wait shows that no
        // report request arrived.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))

        vm.stopMonitoring()
        // The stop is sent as an explicit intent that names the monitoring service class.
        val sent = shadowOf(app).nextStartedService
        assertEquals(BeaconMonitoringService.ACTION_STOP_MONITORING, sent.action)
        assertEquals(BeaconMonitoringService::class.java.name, sent.component!!.className)
    }
}
