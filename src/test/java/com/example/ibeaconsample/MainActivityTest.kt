/*
 * Robolectric tests that launch MainActivity against a MockWebServer and check what the app
 * requests, stores and starts. Each test gets a new server and a reset AppModule pointed at it.
 * The helpers walk the window's view tree to read texts and to click buttons by label.
 * TestSupport.awaitMain drives the main looper until the screen or a view model reaches the
 * expected state.
 */
package com.example.ibeaconsample

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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

    /**
     * Flattens the tree in pre-order: the root first, then each child's subtree in child order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun MainActivity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * single throws unless exactly one button has this text, so a label shown twice fails the
     * test.
     */
    private fun MainActivity.click(label: String) =
        views(window.decorView).filterIsInstance<Button>().single { it.text == label }.performClick()

    @Test
    fun userRegistersOnLaunchThenTheBeaconListIsLoadedStoredShownAndMonitored() {
        TestSupport.grantAll()
        // MockWebServer answers in enqueue order whatever the path, so the registration reply must
        // come first. The takeRequest asserts check that the app called in that order.
        server.enqueue(TestSupport.json("""{"success":true,"message":"ok","data":{"nickName":"kim_a","deviceUuid":"x"}}"""))
        server.enqueue(TestSupport.json("""{"success":true,"message":"OK","data":[{"uuid":"${TestSupport.UUID_A}","major":1,"minor":2,"name":"회의실"}]}"""))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.awaitMain { "사용자 등록" in activity.texts() }
        views(activity.window.decorView).filterIsInstance<EditText>().single().setText("kim")
        activity.click("등록")
        // Waits on this view model's loading state, not on a screen text, before switching to the
        // registered list.
        val viewModel = AppModule.provideMainViewModel(app)
        TestSupport.awaitMain { viewModel.beaconLoadingState.value == BeaconLoadingState.Success }
        activity.click("등록된 비콘")
        TestSupport.awaitMain { "회의실" in activity.texts() }

        assertEquals("/api/users", server.takeRequest().path)
        assertEquals("/api/beacons", server.takeRequest().path)
        // The stored nickname is the one from the server's reply, not the "kim" typed into the
        // field.
        assertEquals("kim_a", AppModule.provideSecureStorage(app).getServerNickname())
        // Cache identifiers join uuid, major and minor with dashes; the enqueued beacon has major
        // 1 and minor 2.
        assertEquals(listOf("${TestSupport.UUID_A}-1-2"), BeaconCacheRepositoryImpl(app).getCachedBeacons().map { it.identifier })
        // nextStartedService takes the earliest intent passed to startService, which must carry
        // the start action.
        assertEquals(BeaconMonitoringService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun launchWithoutRegistrationLoadsOnlyTheCachedList() {
        TestSupport.grantAll()
        // registered(7) gives the default alias. With no stored user, the launch must copy the
        // cache into beacon storage without sending any request.
        BeaconCacheRepositoryImpl(app).saveBeacons(listOf(TestSupport.registered(7)))

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(listOf("비콘 #7"), AppModule.provideBeaconStorage(app).getBeacons().map { it.alias })
        assertEquals(0, server.requestCount)
    }
}
