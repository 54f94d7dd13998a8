/*
 * Checks that logged events are stored and observed newest first. A plain SCAN_STARTED event and a
 * beacon entry are logged through the log use case, then read back after a reset through a freshly
 * provided observe use case.
 */
package com.example.ibeaconsample.data.repository

import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.EventType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventLogTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun eventsAreStoredAndObservedNewestFirst() = runBlocking {
        val log = AppModule.provideLogEventUseCase(app)
        log(EventType.SCAN_STARTED, "scan")
        Thread.sleep(5) // timestamps come from the real clock
        log.logBeaconEntered(TestSupport.registered(2))
        // Reading only after TestSupport.reset() requires the events to outlast the reset.
        TestSupport.reset()

        // Timestamps are copied from the observed list because they come from the real clock. Ids
        // 2 then 1 show the newest-first order, and the entry's identifier has the form
        // uuid-major-minor.
        val events = withTimeout(10_000) { AppModule.provideObserveEventsUseCase(app)().first { it.size == 2 } }
        assertEquals(
            listOf(
                BeaconEvent(2, EventType.BEACON_ENTERED, "비콘 #2 진입", "${TestSupport.UUID_A}-1-2", events[0].timestamp),
                BeaconEvent(1, EventType.SCAN_STARTED, "scan", null, events[1].timestamp)
            ),
            events
        )
    }
}
