/*
 * Tests the step-based walking check: three step events count as walking, while fewer, older or
 * unheard steps don't. The first test drives the detector through BeaconMonitoringService's start
 * and stop commands. It sends events through the shadow SensorManager, so they reach only
 * listeners that are registered there. The second test also calls the detector directly, with and
 * without a step sensor.
 */
package com.example.ibeaconsample.data.datasource

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepBasedMovementDetectorTest {
    private val sensors get() = app.getSystemService(SensorManager::class.java)!!

    @Before
    fun setUp() = TestSupport.reset()

    private fun addStepSensor() = shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
    /**
     * Uses the added step sensor when there is one; otherwise a bare shadow sensor, so the event
     * can still be built.
     */
    private fun step() = SensorEventBuilder.newBuilder().setValues(floatArrayOf(1f))
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) ?: ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)).build()
    /**
     * sendSensorEventToListeners delivers only to listeners registered on this SensorManager.
     */
    private fun steps(n: Int) = repeat(n) { shadowOf(sensors).sendSensorEventToListeners(step()) }

    @Test
    fun monitoringServiceCountsStepsWhileRunning() {
        addStepSensor()
        TestSupport.grantAll()
        // A registered user and one stored beacon are set up before the start command reaches the
        // service through startCommand.
        TestSupport.registerUser()
        AppModule.provideBeaconStorage(app).setBeacons(listOf(TestSupport.registered(1)))
        val intent = Intent(app, BeaconMonitoringService::class.java)
        val service = Robolectric.buildService(BeaconMonitoringService::class.java,
            intent.setAction(BeaconMonitoringService.ACTION_START_MONITORING)).create().startCommand(0, 1)
        val detector = AppModule.provideStepBasedMovementDetector(app)

        steps(2)
        assertFalse(detector.isWalking())
        steps(1)
        assertTrue(detector.isWalking())
        // Right after the stop command walking is false, and the three later steps must not count.
        service.withIntent(Intent(intent).setAction(BeaconMonitoringService.ACTION_STOP_MONITORING)).startCommand(0, 2)
        assertFalse(detector.isWalking())
        steps(3)
        assertFalse(detector.isWalking())
    }

    @Test
    fun stepsOlderThanFiveSecondsAndMissingSensorMeanNotWalking() {
        val withoutSensor = AppModule.provideStepBasedMovementDetector(app).apply { start() }
        // onSensorChanged is called directly because no sensor exists; even so, three steps must
        // not count as walking.
        repeat(3) { withoutSensor.onSensorChanged(step()) }
        assertFalse(withoutSensor.isWalking())

        TestSupport.reset()
        addStepSensor()
        val detector = AppModule.provideStepBasedMovementDetector(app).apply { start() }
        steps(3)
        // Just over 5 seconds after the third step, the steps must be too old to count.
        Thread.sleep(5_050)
        assertFalse(detector.isWalking())
    }
}
