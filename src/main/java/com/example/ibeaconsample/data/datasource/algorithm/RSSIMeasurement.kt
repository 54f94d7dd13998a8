package com.example.ibeaconsample.data.datasource.algorithm

/**
 * One raw RSSI sample of a beacon and when it was taken
 */
data class RSSIMeasurement(
    val rssi: Int,
    val timestamp: Long
)
