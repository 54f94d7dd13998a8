/*
 * Maps beacon events between the domain model and the beacon_events table, storing the event type
 * by its enum name.
 */
package com.example.ibeaconsample.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.EventType

/**
 * 비콘 이벤트 테이블 행 (type은 EventType 이름으로 저장)
 */
@Entity(tableName = "beacon_events")
data class BeaconEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: String,
    val message: String,
    val beaconIdentifier: String?,
    val timestamp: Long
) {
    /** 도메인 모델로 변환 */
    fun toDomain(): BeaconEvent = BeaconEvent(
        id = id,
        type = EventType.valueOf(type),
        message = message,
        beaconIdentifier = beaconIdentifier,
        timestamp = timestamp
    )

    companion object {
        /** 도메인 모델에서 변환 */
        fun fromDomain(event: BeaconEvent): BeaconEventEntity = BeaconEventEntity(
            id = event.id,
            type = event.type.name,
            message = event.message,
            beaconIdentifier = event.beaconIdentifier,
            timestamp = event.timestamp
        )
    }
}
