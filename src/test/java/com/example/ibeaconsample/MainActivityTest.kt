package com.example.ibeaconsample

import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.data.repository.BeaconCacheRepositoryImpl
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        TestSupport.reset(server)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun launchLoadsBeaconListStoresItAndStartsMonitoring() {
        TestSupport.grantAll()
        TestSupport.registerUser()
        server.enqueue(TestSupport.json("""{"success":true,"message":"OK","data":[{"uuid":"${TestSupport.UUID_A}","major":1,"minor":2,"name":"회의실"}]}"""))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewModel = AppModule.provideMainViewModel(app)
        TestSupport.awaitMain { viewModel.beaconLoadingState.value == BeaconLoadingState.Success }

        assertEquals("/api/beacons", server.takeRequest().path)
        assertEquals(listOf("회의실"), AppModule.provideBeaconStorage(app).getBeacons().map { it.alias })
        assertEquals(listOf("${TestSupport.UUID_A}-1-2"), BeaconCacheRepositoryImpl(app).getCachedBeacons().map { it.identifier })
        assertEquals(BeaconMonitoringService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun launchWithoutRegistrationLoadsOnlyTheCachedList() {
        TestSupport.grantAll()
        BeaconCacheRepositoryImpl(app).saveBeacons(listOf(TestSupport.registered(7)))

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(listOf("비콘 #7"), AppModule.provideBeaconStorage(app).getBeacons().map { it.alias })
        assertEquals(0, server.requestCount)
    }
}
