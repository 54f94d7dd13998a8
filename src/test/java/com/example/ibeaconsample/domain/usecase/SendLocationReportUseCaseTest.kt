/*
 * Checks the location report use case against a MockWebServer. It covers which RSSI values give a
 * beacon report or an empty report for thresholds -80 and -70, and that reports reach the server
 * in call order. It also checks that an I/O failure is retried after a delay while a refusal is
 * not, and that nothing is sent without a registered user. Each report is for minor 2 of UUID_A.
 * next() checks the path, nickname and timestamp of each request before returning its beacon
 * fields.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.TestSupport.beacon
import com.example.ibeaconsample.di.AppModule
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendLocationReportUseCaseTest {
    private val server = MockWebServer()
    private val ok = """{"success":true,"message":"OK"}"""

    @Before
    fun setUp() {
        server.start()
        TestSupport.reset(server)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The thresholds are passed as -80 then -70, and the result is a pair of flags.
     */
    private fun report(rssi: Int) = runBlocking {
        AppModule.provideSendLocationReportUseCase(app).sendClosestBeaconReport(beacon(2, rssi), -80, -70)
    }

    /** Next report the server got, as (beaconUuid, beaconMajor, beaconMinor) */
    private fun next(): List<String> {
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/location-report", request.path)
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("tester_a", body["nickName"].asString)
        val sent = LocalDateTime.parse(body["timestamp"].asString, DateTimeFormatter.ofPattern("yyyy:MM:dd-HH:mm:ss"))
        // The timestamp carries no zone, so it is read as Asia/Seoul time and must lie within a
        // minute of now.
        assertTrue(Duration.between(sent.atZone(ZoneId.of("Asia/Seoul")).toInstant(), Instant.now()).abs().seconds < 60)
        return listOf("beaconUuid", "beaconMajor", "beaconMinor").map { body[it].asString }
    }

    @Test
    fun reportsFollowThresholdsAndAreSentInOrder() {
        TestSupport.registerUser()
        repeat(2) { server.enqueue(TestSupport.json(ok)) }

        // -70 reaches the upper threshold and gives the beacon report. -80 gives nothing. -81,
        // below the lower threshold, gives the empty report that arrives second.
        assertEquals(true to false, report(-70).getOrThrow())
        assertEquals(false to false, report(-80).getOrThrow())
        assertEquals(false to true, report(-81).getOrThrow())

        assertEquals(listOf(TestSupport.UUID_A, "1", "2"), next())
        assertEquals(listOf("", "", ""), next())
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun ioErrorIsRetriedWithBackoffButRefusalIsNot() {
        TestSupport.registerUser()
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        server.enqueue(TestSupport.json(ok))
        server.enqueue(TestSupport.json("""{"success":false,"message":"no"}"""))
        server.enqueue(TestSupport.json(ok))

        report(-60)
        report(-90)
        report(-50)

        // Takes the request whose connection was dropped; timing starts only after it.
        server.takeRequest(10, TimeUnit.SECONDS)
        val failedAt = System.nanoTime()
        assertEquals("2", next()[2])
        // The retry arrives at least 0.9 s later and before the two later reports, so sending
        // keeps its order.
        assertTrue(System.nanoTime() - failedAt > 900_000_000)
        assertEquals("", next()[2])
        assertEquals("2", next()[2])
        // The four requests are the dropped attempt, its retry, the refused empty report and the
        // last beacon report; the refusal got no second try.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun unregisteredUserGetsFailureAndNothingIsSent() {
        assertTrue(report(-60).isFailure)
        assertTrue(report(-90).isFailure)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }
}
