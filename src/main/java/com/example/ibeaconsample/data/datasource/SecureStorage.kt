package com.example.ibeaconsample.data.datasource

import android.content.Context
import android.content.SharedPreferences

/**
 * 사용자 등록 정보 (닉네임, 디바이스 UUID) 저장소
 */
class SecureStorage(context: Context) {

    companion object {
        private const val PREFS_NAME = "secure_user_prefs"
        private const val KEY_LOCAL_NICKNAME = "local_nickname"
        private const val KEY_SERVER_NICKNAME = "server_nickname"
        private const val KEY_DEVICE_UUID = "device_uuid"
    }

    /**
     * Private to this app. The local nickname is written here but never read back by this class.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 사용자 등록 결과 저장
     */
    fun saveUserRegistration(localNickname: String, serverNickname: String, deviceUuid: String) {
        // All three keys go in one edit, so they become visible together. apply() writes to disk
        // in the background and reports no failure.
        prefs.edit()
            .putString(KEY_LOCAL_NICKNAME, localNickname)
            .putString(KEY_SERVER_NICKNAME, serverNickname)
            .putString(KEY_DEVICE_UUID, deviceUuid)
            .apply()
    }

    /**
     * 저장된 서버 닉네임 (미등록 시 null)
     */
    fun getServerNickname(): String? = prefs.getString(KEY_SERVER_NICKNAME, null)

    /**
     * 서버 닉네임과 디바이스 UUID가 모두 저장되어 있으면 true
     */
    fun hasUserRegistration(): Boolean =
        prefs.getString(KEY_SERVER_NICKNAME, null) != null && prefs.getString(KEY_DEVICE_UUID, null) != null
}
