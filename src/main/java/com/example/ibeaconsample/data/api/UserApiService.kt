package com.example.ibeaconsample.data.api

import com.example.ibeaconsample.data.api.model.CreateUserRequest
import com.example.ibeaconsample.data.api.model.CreateUserResponse
import com.example.ibeaconsample.data.api.model.LocationReportRequest
import com.example.ibeaconsample.data.api.model.LocationReportResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 사용자 API 서비스
 */
interface UserApiService {

    /** 사용자 디바이스 등록 */
    @POST("api/users")
    suspend fun createUser(@Body request: CreateUserRequest): CreateUserResponse

    /** 위치 리포트 전송 */
    @POST("api/location-report")
    suspend fun sendLocationReport(@Body request: LocationReportRequest): LocationReportResponse
}
