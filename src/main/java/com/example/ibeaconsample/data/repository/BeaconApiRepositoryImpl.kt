/*
 * Fetches the backend's beacon list through BeaconApiService and maps each DTO into a
 * RegisteredBeacon, returning the outcome as a Result instead of throwing. A response counts as
 * successful only when its success flag is set and data is non-null; otherwise the server message
 * becomes the failure.
 */
package com.example.ibeaconsample.data.repository

import android.util.Log
import com.example.ibeaconsample.data.api.BeaconApiService
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconApiRepository

/**
 * 서버 비콘 목록 Repository 구현체
 */
class BeaconApiRepositoryImpl(
    private val apiService: BeaconApiService
) : BeaconApiRepository {

    companion object {
        private const val TAG = "BeaconApiRepositoryImpl"
    }

    /**
     * 서버에서 비콘 목록을 받아 RegisteredBeacon으로 변환
     */
    override suspend fun fetchBeacons(): Result<List<RegisteredBeacon>> {
        return try {
            Log.d(TAG, "📤 [API 요청] 비콘 목록 조회")
            val response = apiService.getBeacons()
            val data = response.data
            if (response.success && data != null) {
                Log.i(TAG, "✅ [API 응답] 비콘 목록 조회 성공 - ${data.size}개")
                // One timestamp per fetch, so every beacon in the list shares the same
                // registeredAt; each is marked active and scanning, with the DTO name as alias.
                val now = System.currentTimeMillis()
                Result.success(data.map { dto ->
                    RegisteredBeacon(
                        uuid = dto.uuid,
                        major = dto.major,
                        minor = dto.minor,
                        alias = dto.name,
                        isActive = true,
                        isScanning = true,
                        registeredAt = now
                    )
                })
            } else {
                Log.w(TAG, "⚠️ [API 응답] 비콘 목록 조회 실패 - ${response.message}")
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            // Any exception from getBeacons or the mapping becomes a failure result rather than
            // propagating.
            Log.e(TAG, "❌ [API 오류] 비콘 목록 조회 실패 - ${e.message}", e)
            Result.failure(e)
        }
    }
}
