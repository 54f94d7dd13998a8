package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.UserRepository

/**
 * Use case for reporting the user's place to the backend.
 *
 * The thresholds are RSSI levels in dBm: a beacon at or above enterReportThreshold is reported as
 * the user's place, and one below notificationThreshold counts as no beacon.
 */
class SendLocationReportUseCase(
    private val userRepository: UserRepository
) {
    /**
     * Report sent when the closest beacon changed.
     * @return (enter report queued, no-beacon report queued)
     */
    suspend fun sendClosestBeaconReport(
        closestBeacon: BeaconInfo,
        notificationThreshold: Int,
        enterReportThreshold: Int
    ): Result<Pair<Boolean, Boolean>> = report(closestBeacon, notificationThreshold, enterReportThreshold)

    /**
     * Report repeated while the closest beacon stays the same.
     * @return (enter report queued, no-beacon report queued)
     */
    suspend fun sendPeriodicBeaconReport(
        beaconInfo: BeaconInfo,
        notificationThreshold: Int,
        enterReportThreshold: Int
    ): Result<Pair<Boolean, Boolean>> = report(beaconInfo, notificationThreshold, enterReportThreshold)

    /**
     * Report sent when no beacon has been seen for a while.
     */
    suspend fun sendNoBeaconReport(): Result<Unit> = userRepository.sendNoBeaconReport()

    private suspend fun report(
        beacon: BeaconInfo,
        notificationThreshold: Int,
        enterReportThreshold: Int
    ): Result<Pair<Boolean, Boolean>> {
        // Example with notificationThreshold -90 and enterReportThreshold -70: rssi -65 sends only
        // the enter report, -80 sends nothing, and -95 sends only the no-beacon report. Both fire
        // only when enterReportThreshold is below notificationThreshold.
        val enter = beacon.rssi >= enterReportThreshold
        val exit = beacon.rssi < notificationThreshold
        if (enter) {
            // A failed enter report returns at once, so the no-beacon report is not tried.
            userRepository.sendLocationReport(beacon).onFailure { return Result.failure(it) }
        }
        if (exit) {
            userRepository.sendNoBeaconReport().onFailure { return Result.failure(it) }
        }
        // Reached only when every report that was sent succeeded.
        return Result.success(enter to exit)
    }
}
