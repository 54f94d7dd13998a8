/*
 * Checks that calls through the app's HTTP layer are recorded as network events and read back
 * through the use case that observes them. Each test enqueues MockWebServer replies in the order
 * the repositories will call, then makes the calls. It waits for the event list to reach the
 * expected size and compares a one-line summary of each event, newest first.
 */
package com.example.ibeaconsample.data.api

import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.NetworkEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkEventLogTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        TestSupport.reset(server)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * first suspends until an emission holds exactly count events; withTimeout fails the test if
     * none does within 10 s.
     */
    private fun events(count: Int): List<NetworkEvent> = runBlocking {
        withTimeout(10_000) { AppModule.provideObserveNetworkEventsUseCase(app)().first { it.size == count } }
    }

    /**
     * A null status prints as "null", which is how request events and connection failures appear.
     */
    private fun summary(e: NetworkEvent) = "${e.type} ${e.method} ${e.endpoint} ${e.statusCode}"

    @Test
    fun backendCallIsLoggedAsRequestThenResponseNewestFirst() {
        val body = """{"success":true,"message":"OK","data":{"nickName":"tester_a","deviceUuid":"d"}}"""
        server.enqueue(TestSupport.json(body))

        val result = runBlocking { AppModule.provideUserRepository(app).registerUser("tester") }

        assertEquals("tester_a", result.getOrThrow())
        // The list is newest first, so the response is element 0 and the request is element 1.
        val (response, request) = events(2)
        assertEquals(listOf("RESPONSE POST /api/users 200", "REQUEST POST /api/users null"), listOf(response, request).map(::summary))
        // The logged request body must equal the body the server actually received.
        assertEquals(server.takeRequest().body.readUtf8(), request.requestBody)
        assertEquals(body, response.responseBody)
    }

    @Test
    fun httpErrorStatusAndConnectionFailureAreLoggedAsErrors() {
        // The replies are used in call order: the dropped connection fails registerUser, and the
        // 500 answers loadFromApi.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))

        runBlocking {
            assertTrue(AppModule.provideUserRepository(app).registerUser("tester").isFailure)
            assertTrue(AppModule.provideLoadProductionBeaconsUseCase(app).loadFromApi().isFailure)
        }

        val log = events(4)
        assertEquals(
            listOf("ERROR GET /api/beacons 500", "REQUEST GET /api/beacons null", "ERROR POST /api/users null", "REQUEST POST /api/users null"),
            log.map(::summary)
        )
        assertEquals("HTTP 500", log[0].errorMessage)
        assertEquals("down", log[0].responseBody)
        // A connection failure has no status code but still logs an error message.
        assertNotNull(log[2].errorMessage)
    }
}
