package com.example.ibeaconsample.data.api.model

/**
 * 비콘 목록 응답
 */
data class BeaconListResponse(
    val success: Boolean,
    val message: String?,
    val data: List<BeaconDto>?
)

/**
 * 서버가 내려주는 비콘 정보
 */
data class BeaconDto(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val name: String
)
