/*
 * Runs BeaconMonitoringService through Robolectric. It checks the effects on the
 * monitoring_enabled flag, PendingIntent BLE scans, foreground notification 1001, and alarms for
 * the keepalive, no-beacon timeout and restart receivers. Starting needs a registered user and at
 * least one stored beacon. A null start intent resumes monitoring only when the flag is set, and
 * task removal schedules a restart only when it is set. The keepalive receiver restarts a dropped
 * scan only while the flag is set, even after AppModule is cleared.
 */
package com.example.ibeaconsample.presentation.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.SystemClock
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.receiver.BeaconWakeUpReceiver
import com.example.ibeaconsample.presentation.receiver.NoBeaconTimeoutReceiver
import com.example.ibeaconsample.presentation.receiver.RestartReceiver
import com.example.ibeaconsample.presentation.receiver.ScanKeepaliveReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconMonitoringServiceTest {
    private val prefs get() = app.getSharedPreferences("beacon_monitoring_prefs", 0)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val scanner get() = app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
    /**
     * Only scans started with a PendingIntent count; callback-based scans are left out.
     */
    private val scans get() = shadowOf(scanner).activeScans.filter { it.pendingIntent() != null }
    private val foreground get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.grantAll()
    }

    private fun alarmFor(receiver: Class<*>) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    private fun created() = Robolectric.buildService(BeaconMonitoringService::class.java).create().get()

    /**
     * A null action passes a null intent, as the system does when it restarts a sticky service.
     */
    private fun service(action: String?) = created().also { it.onStartCommand(action?.let { a -> Intent(app, BeaconMonitoringService::class.java).setAction(a) }, 0, 1) }

    private fun ready(beacons: Int = 1) {
        TestSupport.registerUser()
        AppModule.provideBeaconStorage(app).setBeacons((1..beacons).map { TestSupport.registered(it) })
    }

    @Test
    fun startDetectAndStopRunTheMonitoringLifecycle() {
        ready()
        val service = service(BeaconMonitoringService.ACTION_START_MONITORING)

        assertNotNull(foreground)
        assertTrue(prefs.getBoolean("monitoring_enabled", false))
        // One registered beacon gives one scan filter.
        assertEquals(1, scans.single().scanFilters().size)
        val keepalive = alarmFor(ScanKeepaliveReceiver::class.java).single()
        // Robolectric's clock does not advance here, so the keepalive must be exactly 30 s ahead.
        assertEquals(SystemClock.elapsedRealtime() + 30_000, keepalive.triggerAtTime)

        service.onStartCommand(Intent(BeaconMonitoringService.ACTION_BEACON_DETECTED), 0, 2)
        // A detection schedules the no-beacon timeout 60 s ahead.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarmFor(NoBeaconTimeoutReceiver::class.java).single().triggerAtTime)

        service.onStartCommand(Intent(BeaconMonitoringService.ACTION_STOP_MONITORING), 0, 3)
        assertFalse(prefs.getBoolean("monitoring_enabled", true))
        // After stopping there is no alarm, scan or foreground notification, and the service has
        // stopped itself.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(scans.isEmpty())
        assertNull(foreground)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startWithoutUserOrBeaconsStopsWithoutMonitoring() {
        AppModule.provideBeaconStorage(app).setBeacons(listOf(TestSupport.registered(1)))
        for (step in 1..2) {
            // Step 1 has a stored beacon but no user, and step 2 has a user but no beacons; both
            // must end with nothing started.
            if (step == 2) ready(beacons = 0)
            val service = service(BeaconMonitoringService.ACTION_START_MONITORING)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(prefs.getBoolean("monitoring_enabled", false))
            assertTrue(scans.isEmpty())
            assertNull(foreground)
            assertTrue(alarms.scheduledAlarms.isEmpty())
        }
    }

    @Test
    fun stickyRestartResumesOnlyWhenMonitoringWasEnabled() {
        ready()
        // The flag is still off, so the null-intent start stops the service.
        assertTrue(shadowOf(service(null)).isStoppedBySelf)
        assertTrue(scans.isEmpty())

        TestSupport.enableMonitoring()
        val service = service(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertNotNull(foreground)
        assertEquals(1, scans.size)
        assertEquals(1, alarmFor(ScanKeepaliveReceiver::class.java).size)
    }

    @Test
    fun taskRemovalSchedulesRestartThatStartsMonitoring() {
        val service = created()
        service.onTaskRemoved(null)
        // With monitoring off, task removal schedules nothing.
        assertTrue(alarmFor(RestartReceiver::class.java).isEmpty())

        TestSupport.enableMonitoring()
        service.onTaskRemoved(null)
        val restart = alarmFor(RestartReceiver::class.java).single()
        // The restart is scheduled one second ahead.
        assertEquals(SystemClock.elapsedRealtime() + 1000, restart.triggerAtTime)

        // Firing the alarm's saved intent by hand starts the service with ACTION_START_MONITORING.
        RestartReceiver().onReceive(app, shadowOf(restart.operation).savedIntent)
        val started = shadowOf(app).nextStartedService
        assertEquals(BeaconMonitoringService.ACTION_START_MONITORING, started.action)
        assertEquals(BeaconMonitoringService::class.java.name, started.component?.className)
    }

    @Test
    fun keepaliveRestartsTheScanOnlyWhileMonitoringIsEnabled() {
        ready()
        assertTrue(AppModule.provideMonitorBeaconsUseCase(app).startIntentBasedScan(BeaconWakeUpReceiver::class.java))
        // Stopping the scan by hand gives the keepalive a missing scan to restore.
        scanner.stopScan(scans.single().pendingIntent()) // the OS dropped the scan

        ScanKeepaliveReceiver().onReceive(app, Intent(app, ScanKeepaliveReceiver::class.java))
        assertTrue(scans.isEmpty())
        // With the flag off, the keepalive neither restarts the scan nor reschedules itself.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        TestSupport.enableMonitoring()
        ScanKeepaliveReceiver().onReceive(app, Intent(app, ScanKeepaliveReceiver::class.java))
        assertEquals(1, scans.size)
        // With the flag on, it restores the scan and schedules the next keepalive 30 s ahead.
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarmFor(ScanKeepaliveReceiver::class.java).single().triggerAtTime)

        scanner.stopScan(scans.single().pendingIntent())
        AppModule.clear() // the process was restarted
        ScanKeepaliveReceiver().onReceive(app, Intent(app, ScanKeepaliveReceiver::class.java))
        // After AppModule.clear(), the rebuilt dependencies still restart the scan.
        assertEquals(1, scans.size)
    }
}
