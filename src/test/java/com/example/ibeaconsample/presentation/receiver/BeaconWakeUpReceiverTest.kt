/*
 * Exercises the wake-up path for PendingIntent scan results. BeaconWakeUpReceiver must report the
 * closest registered beacon to the server, notify, save it, mark it ranged and start the
 * monitoring service. It does so only when the user is registered and monitoring is on, and the
 * API switch gates just the request. NoBeaconTimeoutReceiver clears the closest beacon and sends
 * an empty report once the last detection is older than the timeout. Each test starts with
 * registered beacon minor 2 and all permissions. Receivers run through TestSupport.deliver, whose
 * returned broadcast lets a test wait for the work it triggers.
 */
package com.example.ibeaconsample.presentation.receiver

import android.app.NotificationManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Intent
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.data.datasource.algorithm.ClosestBeaconDetector
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.domain.model.NetworkEventType
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconWakeUpReceiverTest {
    private val server = MockWebServer()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The saved closest beacon is stored as text of the form uuid|major|minor|rssi|…, or is null
     * when none is saved.
     */
    private val saved get() = app.getSharedPreferences("closest_beacon_detector_prefs", 0).getString("last_closest_beacon", null)

    @Before
    fun setUp() {
        server.start()
        TestSupport.reset(server)
        TestSupport.grantAll()
        AppModule.provideBeaconStorage(app).setBeacons(listOf(TestSupport.registered(2)))
    }

    /** Lets the network log settle, so no database write outlives the test */
    @After
    fun tearDown() {
        runBlocking {
            withTimeout(10_000) {
                // Logged RESPONSE events are counted against the requests the server received, so
                // the wait ends only once each request has a recorded response.
                AppModule.provideObserveNetworkEventsUseCase(app)()
                    .first { log -> log.count { it.type == NetworkEventType.RESPONSE } >= server.requestCount }
            }
        }
        server.shutdown()
    }

    private fun ready() {
        TestSupport.registerUser()
        TestSupport.enableMonitoring()
        // One successful response is queued for the first report.
        server.enqueue(TestSupport.json("""{"success":true,"message":"ok"}"""))
    }

    /**
     * By default the wake-up carries one scan result for minor 2 at -55 dBm under the scanner's
     * result-list extra.
     */
    private fun wakeUp(intent: Intent = Intent().putParcelableArrayListExtra(
        BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(TestSupport.scanResult(2, -55))
    )) = TestSupport.deliver(BeaconWakeUpReceiver(), intent)

    private fun fireTimeout() = TestSupport.deliver(NoBeaconTimeoutReceiver(), Intent(app, NoBeaconTimeoutReceiver::class.java))

    private fun events(type: EventType) = runBlocking {
        // Waits up to five seconds until an event of the type is stored, then keeps only events of
        // that type.
        withTimeout(5_000) { AppModule.provideObserveEventsUseCase(app)().first { list -> list.any { it.type == type } } }
    }.filter { it.type == type }

    /**
     * After a rejected wake-up there may be no notification, started service, saved beacon or
     * ranged beacon.
     */
    private fun assertNothingHappened() {
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
        assertNull(saved)
        assertTrue(AppModule.provideBeaconScanner(app).getRangedBeacons().value.isEmpty())
    }

    @Test
    fun scanResultsReportTheClosestBeaconAndWakeTheService() {
        ready()
        val broadcast = wakeUp()
        wakeUp() // still in range: not entered again

        // Notification 1001 must name the closest beacon with its RSSI, and 1002 must also be
        // posted.
        val text = notifications.getNotification(1001).extras.getString("android.text")
        assertTrue(text, text!!.endsWith("가장 가까운 비콘: 비콘 #2 (-55 dBm)"))
        assertNotNull(notifications.getNotification(1002))
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST /api/location-report", "${request.method} ${request.path}")
        val body = request.body.readUtf8()
        listOf("\"nickName\":\"tester_a\"", "\"beaconUuid\":\"${TestSupport.UUID_A}\"", "\"beaconMajor\":\"1\"", "\"beaconMinor\":\"2\"")
            .forEach { assertTrue(body, body.contains(it)) }
        shadowOf(broadcast).future.get(10, TimeUnit.SECONDS) // the broadcast is held until the report is done
        assertTrue(saved!!.startsWith("${TestSupport.UUID_A}|1|2|-55|"))
        // Two wake-ups while in range still log a single BEACON_ENTERED event.
        assertEquals("${TestSupport.UUID_A}-1-2", events(EventType.BEACON_ENTERED).single().beaconIdentifier)
        val ranged = AppModule.provideBeaconScanner(app).getRangedBeacons().value.single()
        assertEquals(RegisteredBeacon.MonitoringState.INSIDE to -55, ranged.monitoringState to ranged.info?.rssi)
        assertEquals(BeaconMonitoringService.ACTION_BEACON_DETECTED, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun monitoringOffUnregisteredUserAndApiSwitchGateTheWakeUp() {
        TestSupport.enableMonitoring()
        wakeUp() // user not registered
        assertNothingHappened()

        TestSupport.registerUser()
        app.getSharedPreferences("beacon_monitoring_prefs", 0).edit().putBoolean("monitoring_enabled", false).commit()
        wakeUp() // monitoring off
        assertNothingHappened()

        TestSupport.enableMonitoring()
        app.getSharedPreferences("dev_settings", 0).edit().putBoolean("api_enabled", false).commit()
        wakeUp() // API switched off
        // With the API off the beacon is still saved, but no request is sent.
        assertTrue(saved!!.startsWith("${TestSupport.UUID_A}|1|2|-55|"))
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun noBeaconTimeoutClearsTheClosestBeaconAndReportsNoBeacon() {
        ready()
        // A second response is queued for the empty report sent on timeout.
        server.enqueue(TestSupport.json("""{"success":true,"message":"ok"}"""))
        wakeUp()
        server.takeRequest(10, TimeUnit.SECONDS)!!
        // The save happens off the test thread, so the main looper is run until it appears.
        TestSupport.awaitMain { saved != null }
        val detector = AppModule.provideClosestBeaconDetector(app)

        fireTimeout() // before the timeout
        assertNotNull(detector.closestBeacon.value)
        assertNotNull(saved)

        // Moving the last detection time back by the full timeout makes the next timeout broadcast
        // find it expired.
        detector.setLastDetectedTime(detector.getLastDetectedTime() - ClosestBeaconDetector.CLOSEST_BEACON_TIMEOUT)
        fireTimeout()
        assertNull(detector.closestBeacon.value)
        TestSupport.awaitMain { saved == null }
        val body = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()
        // The no-beacon report sends all three beacon fields as empty strings.
        assertTrue(body, body.contains("\"beaconUuid\":\"\",\"beaconMajor\":\"\",\"beaconMinor\":\"\""))
        assertEquals(1, events(EventType.NO_BEACON_DETECTED).size)
    }

    @Test
    fun bootCompletedOnlyLogs() {
        ready()
        // A BOOT_COMPLETED intent carries no scan results, so no state changes and no request is
        // made.
        wakeUp(Intent("android.intent.action.BOOT_COMPLETED"))
        assertNothingHappened()
        assertEquals(0, server.requestCount)
    }
}
