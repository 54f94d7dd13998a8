/*
 * Builds and posts the app's notifications on two channels created at construction: a
 * low-importance one for the ongoing service notification and a default one for beacon events. The
 * service notification uses a fixed id, so updateServiceNotificationWithClosestBeacon replaces the
 * one made from createServiceNotification once it is posted. Closest-beacon and periodic-report
 * notices each reuse one id and replace their previous instance. Activity transitions get a new id
 * each time and pile up, and cancelAllBeaconNotifications leaves them in place.
 */
package com.example.ibeaconsample.presentation.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import com.example.ibeaconsample.R
import com.example.ibeaconsample.domain.model.RegisteredBeacon

/**
 * 비콘 모니터링 서비스 및 이벤트 알림을 생성하고 표시합니다.
 */
class NotificationHelper(private val context: Context) {

    /**
     * Null when the service is unavailable; every post and cancel then does nothing.
     */
    private val notificationManager: NotificationManager? =
        context.getSystemService(NotificationManager::class.java)

    /**
     * Creating a channel that already exists keeps the user's settings for it, so each new helper
     * repeats this without resetting them.
     */
    init {
        notificationManager?.createNotificationChannels(
            listOf(
                NotificationChannel(SERVICE_CHANNEL_ID, "비콘 모니터링", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(EVENT_CHANNEL_ID, "비콘 이벤트", NotificationManager.IMPORTANCE_DEFAULT)
            )
        )
    }

    /**
     * 포그라운드 서비스용 상시 알림을 생성합니다.
     */
    fun createServiceNotification(beaconCount: Int): Notification =
        build(SERVICE_CHANNEL_ID, "비콘 모니터링 중", "등록된 비콘 ${beaconCount}개 모니터링", ongoing = true)

    /**
     * 서비스 알림을 가장 가까운 비콘 정보로 갱신합니다.
     */
    fun updateServiceNotificationWithClosestBeacon(monitoredBeaconsCount: Int, closestBeacon: RegisteredBeacon) {
        notificationManager?.notify(
            SERVICE_NOTIFICATION_ID,
            build(
                SERVICE_CHANNEL_ID,
                "비콘 모니터링 중",
                "등록된 비콘 ${monitoredBeaconsCount}개 · 가장 가까운 비콘: ${describe(closestBeacon)}",
                ongoing = true
            )
        )
    }

    /**
     * 가장 가까운 비콘이 바뀌었음을 알립니다.
     */
    fun showClosestBeaconChangedNotification(beacon: RegisteredBeacon) {
        notificationManager?.notify(
            CLOSEST_BEACON_NOTIFICATION_ID,
            build(EVENT_CHANNEL_ID, "가장 가까운 비콘 변경", describe(beacon))
        )
    }

    /**
     * 주기 위치 리포트 대상 비콘을 알립니다.
     */
    fun showPeriodicReportNotification(beacon: RegisteredBeacon) {
        notificationManager?.notify(
            PERIODIC_REPORT_NOTIFICATION_ID,
            build(EVENT_CHANNEL_ID, "주기 위치 리포트", describe(beacon))
        )
    }

    /**
     * 사용자 활동 전환을 알립니다.
     */
    fun showActivityTransitionNotification(activityName: String, transitionTypeName: String) {
        // The counter lives in the companion, so ids start at 2000 and stay distinct across all
        // instances.
        notificationManager?.notify(
            nextActivityTransitionNotificationId.getAndIncrement(),
            build(EVENT_CHANNEL_ID, "사용자 활동 변경", "$activityName - $transitionTypeName")
        )
    }

    /**
     * 서비스 알림을 포함한 모든 비콘 알림을 제거합니다.
     */
    fun cancelAllBeaconNotifications() {
        listOf(
            SERVICE_NOTIFICATION_ID,
            CLOSEST_BEACON_NOTIFICATION_ID,
            PERIODIC_REPORT_NOTIFICATION_ID
        ).forEach { notificationManager?.cancel(it) }
    }

    /**
     * RSSI is appended only when the beacon carries a reading, e.g. "Lobby (-67 dBm)"; the raw
     * alias is used, so an empty alias leaves just " (-67 dBm)".
     */
    private fun describe(beacon: RegisteredBeacon): String =
        beacon.alias + (beacon.info?.let { " (${it.rssi} dBm)" } ?: "")

    /**
     * Ongoing notices alert only once and cannot be swiped away; event notices are dismissed when
     * tapped.
     */
    private fun build(channelId: String, title: String, text: String, ongoing: Boolean = false): Notification =
        Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(ongoing)
            .setAutoCancel(!ongoing)
            .build()

    companion object {
        private const val SERVICE_CHANNEL_ID = "beacon_monitoring_service"
        private const val EVENT_CHANNEL_ID = "beacon_events"
        // Posting again under this id replaces the current service notification.
        const val SERVICE_NOTIFICATION_ID = 1001
        private const val CLOSEST_BEACON_NOTIFICATION_ID = 1002
        private const val PERIODIC_REPORT_NOTIFICATION_ID = 1004

        /** Each activity transition gets its own notification */
        private val nextActivityTransitionNotificationId = AtomicInteger(2000)
    }
}
