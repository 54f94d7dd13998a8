package com.example.ibeaconsample.data.datasource

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 사용자 활동 상태 관리 매니저
 */
class UserActivityManager(private val context: Context) {

    companion object {
        private const val TAG = "UserActivityManager"
        private const val SELECT_TAG = "BEACON_SELECT"
        private const val PREFS_NAME = "user_activity_prefs"
        private const val KEY_IS_STILL = "is_user_still"
        private const val KEY_LAST_CHANGE_TIME = "last_activity_change_time"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * 사용자가 정지 상태인지 확인
     * @return true if user is STILL, false otherwise
     */
    fun isUserStill(): Boolean {
        // With no saved value the user counts as STILL, which is the same state reset() writes.
        return prefs.getBoolean(KEY_IS_STILL, true) // 기본값: STILL
    }

    /**
     * 마지막 상태 변경 시간 조회
     * @return Unix timestamp (ms)
     */
    fun getLastActivityChangeTime(): Long {
        // 0 means no transition has been recorded since install or the last reset().
        return prefs.getLong(KEY_LAST_CHANGE_TIME, 0L)
    }

    /**
     * 사용자 상태 업데이트
     * @param isStill true if STILL, false otherwise
     */
    fun setUserStill(isStill: Boolean) {
        // Writes only on an actual change, so the timestamp marks the last transition, not the
        // last call.
        val currentState = isUserStill()
        if (currentState != isStill) {
            // apply() updates memory at once and writes to disk in the background, so the next
            // isUserStill() already sees the new value.
            prefs.edit()
                .putBoolean(KEY_IS_STILL, isStill)
                .putLong(KEY_LAST_CHANGE_TIME, System.currentTimeMillis())
                .apply()

            val newState = if (isStill) "STILL" else "NOT_STILL"
            val oldState = if (currentState) "STILL" else "NOT_STILL"

            Log.i(TAG, "📱 Activity state changed: $newState")
            Log.i(SELECT_TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.i(SELECT_TAG, "🚶 사용자 상태 변경: $oldState → $newState")
            Log.i(SELECT_TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        }
    }

    /**
     * 상태 초기화
     */
    fun reset() {
        prefs.edit()
            .putBoolean(KEY_IS_STILL, true)
            .putLong(KEY_LAST_CHANGE_TIME, 0L)
            .apply()
        Log.d(TAG, "Activity state reset to STILL")
    }
}
