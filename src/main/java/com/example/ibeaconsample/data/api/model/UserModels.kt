package com.example.ibeaconsample.data.api.model

/**
 * 사용자 등록 요청
 */
data class CreateUserRequest(
    val nickName: String,
    val deviceUuid: String
)

/**
 * 사용자 등록 응답
 */
data class CreateUserResponse(
    val success: Boolean,
    val message: String?,
    val data: UserData?
)

/**
 * 서버에 등록된 사용자 정보
 */
data class UserData(
    val nickName: String,
    val deviceUuid: String?
)

/**
 * 위치 리포트 요청 (비콘 미수신 시 비콘 값은 빈 문자열)
 */
data class LocationReportRequest(
    val nickName: String,
    val beaconUuid: String,
    val beaconMajor: String,
    val beaconMinor: String,
    val timestamp: String
)

/**
 * 위치 리포트 응답
 */
data class LocationReportResponse(
    val success: Boolean,
    val message: String?
)
