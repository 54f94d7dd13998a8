package com.example.ibeaconsample.data.repository

import android.util.Log
import com.example.ibeaconsample.data.api.UserApiService
import com.example.ibeaconsample.data.api.model.CreateUserRequest
import com.example.ibeaconsample.data.api.model.LocationReportRequest
import com.example.ibeaconsample.data.datasource.SecureStorage
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.UserRepository
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 사용자 Repository 구현체
 *
 * 사용자 등록 및 위치 리포트 전송을 담당합니다.
 * Location Report는 메모리 큐를 거쳐 전송되며, 네트워크 오류 시 지수 백오프로 재시도합니다.
 *
 * 큐 안정성 기능:
 * - Channel 기반 메모리 큐
 * - 지수 백오프 재시도 (1초 → 2초 → 4초)
 * - 최대 3회 재시도 후 로그 기록
 */
class UserRepositoryImpl(
    private val api: UserApiService,
    private val secureStorage: SecureStorage
) : UserRepository {

    companion object {
        private const val TAG = "UserRepositoryImpl"
        private const val NICKNAME_SUFFIX = "_a"
        private const val MAX_RETRY_COUNT = 3
        private const val INITIAL_RETRY_DELAY_MS = 1000L
    }

    // Location Report 전송 큐 (Channel 기반)
    private val locationReportQueue = Channel<LocationReportRequest>(Channel.UNLIMITED)

    // 백그라운드 작업용 CoroutineScope
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The processor has to be running before any send() is made, or queued reports would never be
     * consumed.
     */
    init {
        // 큐 처리 시작
        startQueueProcessor()
    }

    /**
     * 큐 처리 코루틴 시작
     * Channel에서 데이터를 읽어 백그라운드에서 서버로 전송
     */
    private fun startQueueProcessor() {
        scope.launch {
            // The queue is drained by a single coroutine, so reports go out one at a time in the
            // order they were queued. A request that is retrying holds up every request behind it
            // for as long as its backoff lasts.
            for (request in locationReportQueue) {
                processRequestWithRetry(request)
            }
        }
    }

    /**
     * 큐의 요청을 재시도 로직과 함께 처리
     *
     * @param request 전송할 LocationReportRequest
     */
    private suspend fun processRequestWithRetry(request: LocationReportRequest) {
        var retryCount = 0

        while (true) {
            try {
                if (retryCount == 0) {
                    Log.d(TAG, "📤 [큐 처리] Location Report - ${request.nickName}, Beacon: ${request.beaconMajor}:${request.beaconMinor}")
                } else {
                    Log.d(TAG, "🔄 [재시도 $retryCount/$MAX_RETRY_COUNT] Location Report - ${request.nickName}")
                }

                // API 직접 호출
                val response = api.sendLocationReport(request)

                if (response.success) {
                    if (retryCount > 0) {
                        Log.i(TAG, "✅ [재시도 성공] Location Report 성공 - ${request.nickName} (${retryCount}회 재시도 후)")
                    } else {
                        Log.i(TAG, "✅ [큐 처리 완료] Location Report 성공 - ${request.nickName}")
                    }
                    break  // 성공 시 루프 종료
                } else {
                    Log.w(TAG, "⚠️ [큐 처리 실패] ${response.message}")
                    // A response with success false means the server answered. Resending the same
                    // report would not change that answer, so the request is dropped here.
                    break  // 서버 응답 실패는 재시도하지 않음
                }

            } catch (e: Exception) {
                // 네트워크 오류인 경우에만 재시도
                val shouldRetry = isRetryableException(e) && retryCount < MAX_RETRY_COUNT

                if (shouldRetry) {
                    // The shift doubles the wait per retry: retryCount 0, 1, 2 gives 1000, 2000,
                    // 4000 ms. With MAX_RETRY_COUNT 3 there are at most four attempts in total,
                    // about 7 seconds of waiting.
                    val delayMs = INITIAL_RETRY_DELAY_MS * (1 shl retryCount)  // 지수 백오프: 1s, 2s, 4s
                    Log.w(TAG, "⚠️ [네트워크 오류] ${e.message} - ${delayMs}ms 후 재시도")

                    delay(delayMs)
                    retryCount++
                } else {
                    // This branch also runs for exceptions that are not retried on the first
                    // attempt, so the "after retries" wording does not always match the actual
                    // retry count.
                    Log.e(TAG, "❌ [큐 처리 실패] ${MAX_RETRY_COUNT}회 재시도 후에도 실패 - ${e.message}", e)
                    break  // 최대 재시도 횟수 초과 또는 재시도 불가능한 오류
                }
            }
        }
    }

    /**
     * 재시도 가능한 예외인지 확인
     * 네트워크 관련 예외만 재시도 대상
     */
    private fun isRetryableException(e: Exception): Boolean {
        // ConnectException and SocketTimeoutException are both subclasses of IOException, so any
        // IOException counts as retryable. Anything else, such as a parse error, is not.
        return when (e) {
            is java.net.ConnectException,       // 연결 실패
            is java.net.SocketTimeoutException, // 타임아웃
            is java.io.IOException -> true      // 네트워크 I/O 오류
            else -> false                        // 기타 오류는 재시도 안 함
        }
    }

    /**
     * 사용자 디바이스 등록
     */
    override suspend fun registerUser(nickname: String): Result<String> {
        return try {
            val deviceUuid = UUID.randomUUID().toString()
            // The server stores the nickname with the suffix, while the local name keeps its
            // original form. Both are saved so that either one can be looked up later.
            val serverNickname = "$nickname$NICKNAME_SUFFIX"

            Log.d(TAG, "📤 [API 요청] 사용자 등록 - nickname: $serverNickname (원본: $nickname), deviceUuid: $deviceUuid")
            val response = api.createUser(
                CreateUserRequest(
                    nickName = serverNickname,
                    deviceUuid = deviceUuid
                )
            )

            val userData = response.data
            if (response.success && userData != null) {
                Log.i(TAG, "✅ [API 응답] 사용자 등록 성공 - serverNickname: ${userData.nickName}")

                // 등록 결과 저장
                secureStorage.saveUserRegistration(
                    localNickname = nickname,
                    serverNickname = userData.nickName,
                    deviceUuid = deviceUuid
                )

                // The nickname returned by the server is the one saved and returned, not the
                // locally built serverNickname, in case the server changed it.
                Result.success(userData.nickName)
            } else {
                Log.w(TAG, "⚠️ [API 응답] 사용자 등록 실패 - ${response.message}")
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [API 오류] 사용자 등록 실패 - ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 위치 리포트 전송
     *
     * 전송 큐에 추가하고, 백그라운드 코루틴에서 처리한다.
     */
    override suspend fun sendLocationReport(beacon: BeaconInfo): Result<Unit> {
        // Reports are only built after registration. Without a stored server nickname, nothing is
        // queued.
        val nickname = secureStorage.getServerNickname()
            ?: return Result.failure(Exception("User not registered"))

        return try {
            // KST 타임스탬프 생성 (yyyy:MM:dd-HH:mm:ss)
            val timestamp = DateTimeFormatter.ofPattern("yyyy:MM:dd-HH:mm:ss")
                .withZone(ZoneId.of("Asia/Seoul"))
                .format(Instant.now())

            // Major and minor are sent as strings so that a no-beacon report can use the same
            // request type with empty values.
            val request = LocationReportRequest(
                nickName = nickname,
                beaconUuid = beacon.uuid,
                beaconMajor = beacon.major.toString(),
                beaconMinor = beacon.minor.toString(),
                timestamp = timestamp
            )

            // 큐에 추가 (메모리 큐)
            locationReportQueue.send(request)

            Log.d(TAG, "📥 [큐 추가] Location Report - $nickname, Beacon: ${beacon.major}:${beacon.minor}")
            // Success here only means the report was queued. The result of the actual network
            // delivery is never reported back to the caller.
            Result.success(Unit)

        } catch (e: Exception) {
            Log.e(TAG, "❌ [큐 오류] Location Report 추가 실패 - ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 사용자 등록 여부 확인
     */
    override fun hasUserRegistration(): Boolean {
        return secureStorage.hasUserRegistration()
    }

    /**
     * 저장된 서버 닉네임 반환
     */
    override fun getServerNickname(): String? {
        return secureStorage.getServerNickname()
    }

    /**
     * 비콘 미수신 상태 리포트 전송
     *
     * 비콘 값이 빈 문자열인 LocationReportRequest를 큐에 추가합니다.
     */
    override suspend fun sendNoBeaconReport(): Result<Unit> {
        val nickname = secureStorage.getServerNickname()
            ?: return Result.failure(Exception("User not registered"))

        return try {
            // KST 타임스탬프 생성 (yyyy:MM:dd-HH:mm:ss)
            val timestamp = DateTimeFormatter.ofPattern("yyyy:MM:dd-HH:mm:ss")
                .withZone(ZoneId.of("Asia/Seoul"))
                .format(Instant.now())

            // 비콘 미수신 상태 (비콘 값은 빈 문자열)
            val request = LocationReportRequest(
                nickName = nickname,
                beaconUuid = "",
                beaconMajor = "",
                beaconMinor = "",
                timestamp = timestamp
            )

            // 큐에 추가 (메모리 큐)
            locationReportQueue.send(request)

            Log.d(TAG, "📥 [큐 추가] No Beacon Report - $nickname (empty values)")
            Result.success(Unit)

        } catch (e: Exception) {
            Log.e(TAG, "❌ [큐 오류] No Beacon Report 추가 실패 - ${e.message}", e)
            Result.failure(e)
        }
    }
}
