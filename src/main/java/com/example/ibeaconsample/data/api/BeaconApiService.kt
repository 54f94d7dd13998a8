package com.example.ibeaconsample.data.api

import com.example.ibeaconsample.data.api.model.BeaconListResponse
import retrofit2.http.GET

/**
 * 비콘 API 서비스
 */
interface BeaconApiService {

    /** 서버에 등록된 비콘 목록 조회 */
    @GET("api/beacons")
    suspend fun getBeacons(): BeaconListResponse
}
