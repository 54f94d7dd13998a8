/*
 * Tests ClosestBeaconDetector's rules for choosing, switching, timing out, reporting and restoring
 * the closest beacon, plus RSSIKalmanFilter. Detectors come from AppModule. TestSupport.reset
 * between steps makes the next detector() a new one that reloads whatever saveCurrentBeacon
 * stored. Most cases build a restored detector whose current beacon is minor 1, feed minor 2
 * samples through processRangingResult, then ask checkAndNotify whether minor 2 replaces it.
 */
package com.example.ibeaconsample.data.datasource.algorithm

import android.hardware.Sensor
import android.hardware.SensorManager
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The detector reads the real wall clock (not Robolectric's), so time is set through lastSeenTimestamp. */
@RunWith(RobolectricTestRunner::class)
class ClosestBeaconDetectorTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun now() = System.currentTimeMillis()
    /**
     * Every beacon has the same uuid and major 1, so minor alone tells them apart. seenAgo moves
     * lastSeenTimestamp back by that many milliseconds.
     */
    private fun b(minor: Int, rssi: Int, seenAgo: Long = 0) =
        TestSupport.beacon(minor, rssi).copy(lastSeenTimestamp = now() - seenAgo)
    private fun detector() = AppModule.provideClosestBeaconDetector(app)

    /** A restarted detector (no throttle, no history) whose current beacon is minor 1 at -70 dBm */
    private fun restoredWith(seenAgo: Long): ClosestBeaconDetector {
        TestSupport.reset()
        detector().apply { clearCurrentBeacon(); checkAndNotify(b(1, -70, seenAgo), emptyMap()); saveCurrentBeacon() }
        TestSupport.reset()
        return detector()
    }

    /**
     * seenAgo is how long ago the old beacon was last seen, and each sample is one ranging result
     * for minor 2. The result says whether the final check with minor 2 at -40 switched to it.
     */
    private fun switches(
        seenAgo: Long, vararg samples: Int, oldHeard: Boolean = false, still: Boolean = true, walking: Boolean = false
    ): Boolean {
        val d = restoredWith(seenAgo)
        AppModule.provideUserActivityManager(app).setUserStill(still)
        // Three direct step events make the detector report walking. This needs a step sensor,
        // which the tier test adds before its cases.
        if (walking) AppModule.provideStepBasedMovementDetector(app).run {
            start()
            val step = app.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)!!
            repeat(3) { onSensorChanged(SensorEventBuilder.newBuilder().setSensor(step).setValues(floatArrayOf(1f)).build()) }
        }
        // One reading of the old beacon means it is still heard, so the switch falls under the
        // hysteresis rule.
        if (oldHeard) d.processRangingResult(listOf(b(1, -70)))
        samples.forEach { d.processRangingResult(listOf(b(2, it))) }
        return d.checkAndNotify(b(2, -40), emptyMap())
    }

    @Test
    fun throttledCandidatesKeepTheStrongestForTheNextCheck() {
        val d = detector()
        // With no current beacon, the first candidate is accepted at once.
        assertTrue(d.checkAndNotify(b(1, -70, 5_000), emptyMap()))
        repeat(2) { d.processRangingResult(listOf(b(2, -60))) }
        // Both checks fall within the throttle window and are refused, but their candidates are
        // remembered.
        assertFalse(d.checkAndNotify(b(2, -60), emptyMap()))
        assertFalse(d.checkAndNotify(b(3, -65), emptyMap()))
        Thread.sleep(310)
        // After 310 ms the check succeeds, yet the chosen beacon is minor 2 at -60, the strongest
        // candidate, not minor 3 at -65 that was passed in.
        assertTrue(d.checkAndNotify(b(3, -65), emptyMap()))
        assertEquals(2, d.getCurrentClosestBeacon()!!.minor)
    }

    @Test
    fun switchAfterOldBeaconIsGoneNeedsWaitSamplesAndTierCondition() {
        // Added before any switches call, so the walking case finds a step sensor.
        shadowOf(app.getSystemService(SensorManager::class.java)!!)
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
        // Each line is one case. One sample is never enough, and an old beacon seen only 1 s ago
        // blocks the switch. At 5 s, two samples at -70 switch while the user is still, but -72
        // while moving doesn't. At 20 s and 40 s, -72 switches only when the user is not still, or
        // walking (tried at 20 s).
        assertFalse(switches(5_000, -50))
        assertFalse(switches(1_000, -50, -50))
        assertFalse(switches(5_000, -72, -72, still = false))
        assertTrue(switches(5_000, -70, -70))
        assertFalse(switches(20_000, -72, -72))
        assertTrue(switches(20_000, -72, -72, still = false))
        assertTrue(switches(20_000, -72, -72, walking = true))
        assertFalse(switches(40_000, -72, -72))
        assertTrue(switches(40_000, -72, -72, still = false))
    }

    @Test
    fun switchWhileOldBeaconIsHeardNeedsHysteresisRaisedAfterThreeRejections() {
        // A single -40 sample is refused; two -55 samples, 15 dBm above the old beacon's -70,
        // switch.
        assertFalse(switches(0, -40, oldHeard = true))
        assertTrue(switches(0, -55, -55, oldHeard = true))

        val d = restoredWith(0)
        fun round(vararg samples: Int): Boolean {
            // Each round waits past the throttle and hears the old beacon again at -70.
            Thread.sleep(310)
            d.processRangingResult(listOf(b(1, -70)))
            samples.forEach { d.processRangingResult(listOf(b(2, it))) }
            return d.checkAndNotify(b(2, -40), emptyMap())
        }
        // -56 is only 14 dBm above -70. This round and the two empty rounds after it are the three
        // rejections.
        assertFalse(round(-56, -56))
        assertFalse(round())
        assertFalse(round())
        // The average covers all minor-2 samples so far: -56, -56, -54 and -54 give -55 here, and
        // the next round's two -40s bring it to -300 / 6 = -50.
        assertFalse(round(-54, -54)) // average -55: 15 dBm no longer enough
        assertTrue(round(-40, -40)) // average -50: 20 dBm
        assertEquals(2, d.getCurrentClosestBeacon()!!.minor)
    }

    @Test
    fun closestBeaconTimesOutAfterSixtySecondsWithoutDetections() {
        val d = detector()
        // With no current beacon there is nothing to time out, however old the detection time is.
        d.setLastDetectedTime(now() - 120_000)
        assertFalse(d.checkTimeoutAndClear())
        d.checkAndNotify(b(1, -70), emptyMap())
        // A time of 0 does not time out, although it lies far in the past.
        d.setLastDetectedTime(0)
        assertFalse(d.checkTimeoutAndClear())
        d.setLastDetectedTime(now() - 59_000)
        assertFalse(d.checkTimeoutAndClear())
        // Exactly 60 s already counts, so the limit is inclusive, and the current beacon is
        // cleared.
        d.setLastDetectedTime(now() - 60_000)
        assertTrue(d.checkTimeoutAndClear())
        assertNull(d.getCurrentClosestBeacon())
    }

    @Test
    fun periodicReportGivesTheCurrentBeaconAtMostEveryTenSeconds() {
        val d = detector()
        d.checkAndNotify(b(1, -70), emptyMap())
        // No report right after selection. One comes once a ranging result has been processed, and
        // it names the current minor 1, not the minor 2 passed in.
        assertNull(d.checkPeriodicReport(listOf(b(2, -50))))
        d.processRangingResult(listOf(b(2, -50)))
        assertEquals(1, d.checkPeriodicReport(listOf(b(2, -50)))?.minor)
        // A second call right away returns null.
        assertNull(d.checkPeriodicReport(listOf(b(2, -50))))

        TestSupport.reset()
        // On a new detector, resetPeriodicTimer after a processed result must also hold the report
        // back.
        detector().apply { processRangingResult(listOf(b(2, -50))); resetPeriodicTimer() }
        assertNull(detector().checkPeriodicReport(listOf(b(2, -50))))
    }

    @Test
    fun lastClosestBeaconIsRestoredUntilClearedAndSaved() {
        // Seen 5 s ago, so the restored timestamp is compared against a value that is not the
        // current time.
        val saved = b(1, -70, 5_000)
        detector().apply { checkAndNotify(saved, emptyMap()); saveCurrentBeacon() }
        TestSupport.reset()
        val restored = detector().getCurrentClosestBeacon()!!
        assertEquals(listOf(saved.identifier, -70, saved.lastSeenTimestamp),
            listOf(restored.identifier, restored.rssi, restored.lastSeenTimestamp))
        // Clearing without saving leaves the stored beacon, so the next detector still restores
        // it; only clear followed by save removes it.
        detector().clearCurrentBeacon()
        TestSupport.reset()
        assertNotNull(detector().getCurrentClosestBeacon())
        detector().apply { clearCurrentBeacon(); saveCurrentBeacon() }
        TestSupport.reset()
        assertNull(detector().getCurrentClosestBeacon())
    }

    @Test
    fun kalmanFilterPassesTheFirstReadingAndSmoothsJumpsUntilReset() {
        val filter = RSSIKalmanFilter()
        assertEquals(-60.0, filter.filter(-60), 0.0)
        // The first reading passes through unchanged. A 10 dBm drop to -70 moves the output only
        // 1.74 dBm, and after reset the same jump from -80 gives -81.74 again.
        assertEquals(-61.74, filter.filter(-70), 0.01)
        filter.reset()
        assertEquals(-80.0, filter.filter(-80), 0.0)
        assertEquals(-81.74, filter.filter(-90), 0.01)
    }
}
