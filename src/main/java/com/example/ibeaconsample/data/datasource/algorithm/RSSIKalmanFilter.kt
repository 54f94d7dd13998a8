package com.example.ibeaconsample.data.datasource.algorithm

/**
 * RSSI Kalman Filter processor
 * 
 * Uses Kalman filtering to smooth RSSI values of each beacon for more stable estimation
 * 
 * Algorithm:
 * - Prediction step: x_k = x_{k-1} (constant model assumption)
 * - Update step: x_k = x_k + K_k(z_k - x_k), K_k = P_k/(P_k+R)
 * 
 * Parameters:
 * - Q (process noise): 0.05 - RSSI fluctuation assumption
 * - R (measurement noise): 5.0 - Measurement error assumption
 * - P (estimation error covariance): 1.0 (initial value)
 */
class RSSIKalmanFilter(
    private val q: Double = 0.05,  // Process noise covariance
    private val r: Double = 5.0    // Measurement noise covariance
) {
    /**
     * Null marks an unseeded filter, so the first reading is returned unchanged instead of being
     * averaged with an arbitrary start value.
     */
    private var x: Double? = null  // Current estimated value (RSSI)
    private var p: Double = 1.0    // Estimation error covariance
    
    /**
     * Update RSSI value using Kalman filter
     * 
     * @param measurement Raw RSSI measurement value
     * @return Kalman filtered estimated value
     */
    fun filter(measurement: Int): Double {
        // With the defaults, the second reading gets gain 1.05/6.05, about 0.17, so a jump from
        // -60 to -70 moves the estimate only to about -61.7.
        if (x == null) {
            // Initialization (first measurement)
            x = measurement.toDouble()
            return x!!
        }
        
        // Prediction step
        val xPrediction = x!!
        val pPrediction = p + q
        
        // Update step
        val k = pPrediction / (pPrediction + r)  // Kalman gain
        x = xPrediction + k * (measurement - xPrediction)
        // Covariance shrinks after every update and settles where q balances r, so later readings
        // keep a small, steady gain rather than zero.
        p = (1 - k) * pPrediction
        
        return x!!
    }
    
    /**
     * Reset filter state
     * Clear estimated values and covariance
     */
    fun reset() {
        x = null
        // Restoring p together with x keeps a re-seeded filter behaving like a new instance.
        p = 1.0
    }
    
    /**
     * Get current estimated RSSI value
     * 
     * @return Current estimated value (null if not initialized)
     */
    fun getCurrentEstimate(): Double? = x
}
