/*
 * Maps network events field by field between the domain model and the network_events table,
 * storing the type by its NetworkEventType name. Status code, bodies and error message are
 * nullable because each event type fills only some of them; a REQUEST event, for example, has no
 * status code.
 */
package com.example.ibeaconsample.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.model.NetworkEventType

/**
 * 네트워크 이벤트 테이블 행 (type은 NetworkEventType 이름으로 저장)
 */
@Entity(tableName = "network_events")
data class NetworkEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: String,
    val endpoint: String,
    val method: String,
    val statusCode: Int?,
    val requestBody: String?,
    val responseBody: String?,
    val errorMessage: String?,
    val timestamp: Long
) {
    /** 도메인 모델로 변환 */
    fun toDomain(): NetworkEvent = NetworkEvent(
        id = id,
        type = NetworkEventType.valueOf(type),
        endpoint = endpoint,
        method = method,
        statusCode = statusCode,
        requestBody = requestBody,
        responseBody = responseBody,
        errorMessage = errorMessage,
        timestamp = timestamp
    )

    companion object {
        /** 도메인 모델에서 변환 */
        fun fromDomain(event: NetworkEvent): NetworkEventEntity = NetworkEventEntity(
            id = event.id,
            type = event.type.name,
            endpoint = event.endpoint,
            method = event.method,
            statusCode = event.statusCode,
            requestBody = event.requestBody,
            responseBody = event.responseBody,
            errorMessage = event.errorMessage,
            timestamp = event.timestamp
        )
    }
}
