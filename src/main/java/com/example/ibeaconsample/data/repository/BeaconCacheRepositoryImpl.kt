/*
 * Keeps the last beacon list as one Gson-encoded JSON string under a single key in private
 * SharedPreferences; saveBeacons overwrites it and getCachedBeacons decodes it. Read problems turn
 * into an empty list, so callers cannot tell a missing cache from an unreadable one.
 */
package com.example.ibeaconsample.data.repository

import android.content.Context
import android.util.Log
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconCacheRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 마지막으로 받은 비콘 목록을 SharedPreferences에 JSON으로 보관하는 캐시
 */
class BeaconCacheRepositoryImpl(
    context: Context
) : BeaconCacheRepository {

    companion object {
        private const val TAG = "BeaconCacheRepositoryImpl"
        private const val PREFS_NAME = "beacon_cache_prefs"
        private const val KEY_CACHED_BEACONS = "cached_beacons"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The TypeToken keeps the element type, which Gson needs to build RegisteredBeacon objects
     * instead of generic maps.
     */
    private val listType = object : TypeToken<List<RegisteredBeacon>>() {}.type

    /**
     * 캐시된 비콘 목록 (없거나 읽을 수 없으면 빈 목록)
     */
    override fun getCachedBeacons(): List<RegisteredBeacon> {
        val json = prefs.getString(KEY_CACHED_BEACONS, null) ?: return emptyList()
        return try {
            // fromJson returns null for a stored JSON null; that also becomes an empty list.
            gson.fromJson<List<RegisteredBeacon>>(json, listType) ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ 캐시된 비콘 목록을 읽을 수 없음 - ${e.message}")
            emptyList()
        }
    }

    /**
     * 비콘 목록 저장 (이전 캐시를 대체)
     */
    override fun saveBeacons(beacons: List<RegisteredBeacon>) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putString(KEY_CACHED_BEACONS, gson.toJson(beacons, listType)).apply()
        Log.d(TAG, "💾 비콘 목록 캐시 저장 - ${beacons.size}개")
    }
}
