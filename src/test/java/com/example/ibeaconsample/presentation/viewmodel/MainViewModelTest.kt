/*
 * Robolectric tests of the main view model's beacon-list loading against a MockWebServer, which
 * serves queued responses in order, one per request. Each test builds a view model through
 * AppModule with the registration and permission flags set. It then waits on the main looper until
 * the loading state matches. Last, it checks the aliases in beacon storage, the loading overlay
 * flag and whether a monitoring service start was sent.
 */
package com.example.ibeaconsample.presentation.viewmodel

import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.data.repository.BeaconCacheRepositoryImpl
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val server = MockWebServer()
    /**
     * Body of a successful list response holding a single beacon. Both tests queue it as the
     * second answer.
     */
    private val oneBeacon = """{"success":true,"message":"OK","data":[{"uuid":"${TestSupport.UUID_A}","major":1,"minor":2,"name":"회의실"}]}"""
    /**
     * A getter, so each read asks AppModule again rather than keeping one instance made before
     * setUp ran.
     */
    private val storage get() = AppModule.provideBeaconStorage(app)

    @Before
    fun setUp() {
        server.start()
        TestSupport.reset(server)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Returns a view model with registration and permission both set to true, the state in which
     * the tests wait for a load result.
     */
    private fun readyViewModel() = AppModule.provideMainViewModel(app).apply {
        updateUserRegistrationState(true)
        updatePermissionState(true)
    }

    /**
     * Hands TestSupport.awaitMain a check that reads the current loading state each time it is
     * evaluated.
     */
    private fun MainViewModel.awaitState(done: (BeaconLoadingState) -> Boolean) =
        TestSupport.awaitMain { done(beaconLoadingState.value) }

    @Test
    fun failedLoadShowsErrorKeepsStorageAndRetrySucceeds() {
        // Storage starts with one beacon of minor 7. The queued 500 makes the first load fail, and
        // the assertions below require that failure to leave storage unchanged and the cache
        // empty.
        storage.setBeacons(listOf(TestSupport.registered(7)))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(TestSupport.json(oneBeacon))

        val viewModel = readyViewModel()
        viewModel.awaitState { it.isError }

        assertTrue(viewModel.shouldShowBeaconLoadingOverlay)
        assertEquals(listOf("비콘 #7"), storage.getBeacons().map { it.alias })
        assertEquals(0, BeaconCacheRepositoryImpl(app).getCachedBeacons().size)

        // The retry consumes the second queued response, which replaces the stored list with the
        // single beacon from oneBeacon and hides the overlay.
        viewModel.retryLoadProductionBeacons()
        viewModel.awaitState { it == BeaconLoadingState.Success }
        assertFalse(viewModel.shouldShowBeaconLoadingOverlay)
        assertEquals(listOf("회의실"), storage.getBeacons().map { it.alias })
    }

    @Test
    fun finishedLoadIsNotRepeatedUntilManualRefreshAndEmptyListStartsNoService() {
        // An empty list is served first and oneBeacon second; the empty successful load must start
        // no service.
        server.enqueue(TestSupport.json("""{"success":true,"message":"OK","data":[]}"""))
        server.enqueue(TestSupport.json(oneBeacon))

        val viewModel = readyViewModel()
        viewModel.awaitState { it == BeaconLoadingState.Success }
        assertNull(shadowOf(app).nextStartedService)

        // A second ready view model sends no request of its own, because the request count is only
        // two after the one manual refresh below.
        readyViewModel()
        assertEquals(BeaconLoadingState.Success, viewModel.beaconLoadingState.value)

        // The manual refresh loads again even though the state is already Success. It consumes
        // oneBeacon, and this time a monitoring start is sent.
        viewModel.manualRefreshBeacons()
        viewModel.awaitState { it == BeaconLoadingState.Success }
        assertEquals(2, server.requestCount)
        assertEquals(listOf("회의실"), storage.getBeacons().map { it.alias })
        assertEquals(BeaconMonitoringService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
    }
}
