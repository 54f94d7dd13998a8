/*
 * Backend registration and location reports, plus non-suspending lookups of registration state and
 * the server nickname.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.BeaconInfo

interface UserRepository {
    suspend fun registerUser(nickname: String): Result<String>
    suspend fun sendLocationReport(beacon: BeaconInfo): Result<Unit>
    fun hasUserRegistration(): Boolean
    fun getServerNickname(): String?
    suspend fun sendNoBeaconReport(): Result<Unit>
}
