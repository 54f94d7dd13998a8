/*
 * Tells whether the user is walking by storing the wall-clock time of each step-detector event in
 * a deque and counting how many fall within the last five seconds. start registers this object as
 * the sensor listener, onSensorChanged appends and trims timestamps, isWalking counts them, and
 * stop unregisters and empties the deque. Every method that touches the deque or the registration
 * flag is @Synchronized on the same instance.
 */
package com.example.ibeaconsample.data.datasource

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

/**
 * 걸음 감지 센서(TYPE_STEP_DETECTOR) 기반 이동 감지기
 */
class StepBasedMovementDetector(context: Context) : SensorEventListener {

    companion object {
        private const val TAG = "StepBasedMovementDetector"
        private const val MIN_STEPS_FOR_WALKING = 3
        private const val WALKING_WINDOW_MS = 5000L
    }

    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val stepSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private val stepTimestamps = ArrayDeque<Long>()
    private var isRegistered = false

    /**
     * 걸음 감지 시작 (센서가 없으면 아무것도 하지 않음)
     */
    @Synchronized
    fun start() {
        if (isRegistered) return
        val sensor = stepSensor ?: run {
            Log.w(TAG, "⚠️ Step detector sensor not available")
            return
        }
        // isRegistered stays false when the manager is missing or registration fails, so a later
        // start tries again.
        isRegistered = sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL) == true
        Log.d(TAG, "🚶 Step detection started: $isRegistered")
    }

    /**
     * 걸음 감지 중지 및 기록 초기화
     */
    @Synchronized
    fun stop() {
        if (isRegistered) sensorManager?.unregisterListener(this)
        isRegistered = false
        stepTimestamps.clear()
        Log.d(TAG, "⏹️ Step detection stopped")
    }

    /**
     * 최근 WALKING_WINDOW_MS 안에 MIN_STEPS_FOR_WALKING 걸음 이상이면 true
     */
    @Synchronized
    fun isWalking(): Boolean {
        if (stepSensor == null) return false
        val cutoff = System.currentTimeMillis() - WALKING_WINDOW_MS
        // Example: steps 0.5 s, 2 s and 4.8 s ago give 3 inside the cutoff, so true; a step 6 s
        // ago would not count.
        return stepTimestamps.count { it >= cutoff } >= MIN_STEPS_FOR_WALKING
    }

    @Synchronized
    override fun onSensorChanged(event: SensorEvent) {
        val now = System.currentTimeMillis()
        stepTimestamps.addLast(now)
        // Trimming keeps the deque bounded to one window; isWalking still filters by cutoff
        // because entries age between events.
        while (stepTimestamps.isNotEmpty() && stepTimestamps.first() < now - WALKING_WINDOW_MS) {
            stepTimestamps.removeFirst()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
