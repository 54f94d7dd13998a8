/*
 * Shared helpers for the Robolectric tests. reset tears down the app's singletons so that the next
 * AppModule call builds a new graph and database, and it sets the backend address. grantAll
 * supplies what a device would grant. The other functions build fixture beacons, raw scan results
 * and broadcast deliveries, and awaitMain polls a condition while running the main looper. Tests
 * call reset in setUp, before they touch AppModule.
 */
package com.example.ibeaconsample

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import com.example.ibeaconsample.data.api.NetworkConfig
import com.example.ibeaconsample.data.database.AppDatabase
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import java.nio.ByteBuffer
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult

/**
 * Shared set-up for the Robolectric tests: a fresh AppModule and database, the backend address
 * pointed at a local server, and the host's part (permissions, Bluetooth, scan results).
 */
object TestSupport {
    const val UUID_A = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset(server: MockWebServer? = null) {
        AppModule.clear()
        // INSTANCE is private, so it is reached by reflection. The old database is closed and the
        // field is set to null, so the next access opens a new one.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        if (server != null) {
            // The address is passed through a system property; with no server, a fixed loopback
            // address is set instead.
            System.setProperty(NetworkConfig.BASE_URL_PROPERTY, server.url("/").toString())
        } else {
            System.setProperty(NetworkConfig.BASE_URL_PROPERTY, "http://127.0.0.1:9/")
        }
    }

    fun grantAll() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACTIVITY_RECOGNITION
        )
        // Turns the shadow Bluetooth adapter on and exempts the package from battery optimization,
        // besides the permissions above.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /**
     * Writes the registration straight into secure storage without any request, so a test can
     * start as a registered user.
     */
    fun registerUser(serverNickname: String = "tester_a") =
        AppModule.provideSecureStorage(app).saveUserRegistration("tester", serverNickname, "device-1")

    /**
     * commit() writes synchronously and returns whether it succeeded, so the flag is on disk
     * before the test continues.
     */
    fun enableMonitoring() = app.getSharedPreferences("beacon_monitoring_prefs", 0).edit()
        .putBoolean("monitoring_enabled", true).commit()

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Major is always 1, as in registered(), so beacons from both helpers with the same minor
     * share uuid, major and minor.
     */
    fun beacon(minor: Int, rssi: Int) = BeaconInfo(UUID_A, 1, minor, rssi, 1.0, BeaconInfo.Proximity.NEAR)

    fun registered(minor: Int, alias: String = "비콘 #$minor") =
        RegisteredBeacon(UUID_A, 1, minor, alias, true, true, 0L)

    /** An iBeacon advertisement as the OS hands it over */
    fun scanResult(minor: Int, rssi: Int, uuid: String = UUID_A): ScanResult {
        val id = UUID.fromString(uuid)
        // 4 leading bytes, 16 for the UUID's two halves, 2 for major 1, 2 for the minor and 1
        // signed byte fill exactly the 25 allocated bytes. minor.toShort() keeps the low 16 bits.
        val payload = ByteBuffer.allocate(25).put(0x4C).put(0x00).put(0x02).put(0x15)
            .putLong(id.mostSignificantBits).putLong(id.leastSignificantBits)
            .putShort(1).putShort(minor.toShort()).put((-59).toByte()).array()
        // Fixed header bytes go in front of the payload so that ScanRecord.parseFromBytes reads it
        // as a full advertisement record.
        val record = byteArrayOf(2, 0x01, 0x06, 26, 0xFF.toByte()) + payload
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L)
    }

    /** Delivers [intent] as the OS does: with a pending result for goAsync() */
    fun deliver(receiver: BroadcastReceiver, intent: Intent): BroadcastReceiver.PendingResult {
        // create is not public, so it is looked up by reflection and called with code 0, null
        // data, null extras and false.
        val create = ShadowBroadcastPendingResult::class.java.getDeclaredMethod(
            "create", Int::class.java, String::class.java, Bundle::class.java, Boolean::class.java
        ).apply { isAccessible = true }
        val result = create.invoke(null, 0, null, null, false) as BroadcastReceiver.PendingResult
        // Attached before onReceive so that a goAsync() call inside the receiver gets this result.
        // It is returned so the test can inspect it afterwards.
        receiver.setPendingResult(result)
        receiver.onReceive(app, intent)
        return result
    }

    /** Runs the main looper until the condition holds, while background work goes on */
    fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is in nanoseconds: the default 10_000 ms adds 10_000_000_000 ns to
        // nanoTime.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        // The condition is checked before each round, so the call returns at once if it already
        // holds. The assert fails only after the deadline has passed.
        while (!condition()) {
            assertTrue("condition not met in time", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time between rounds; idle only runs what is
            // already queued on the main looper.
            Thread.sleep(10)
        }
    }
}
