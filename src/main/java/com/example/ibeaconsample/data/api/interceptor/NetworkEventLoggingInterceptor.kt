/*
 * Wraps every call made through its OkHttp client. It stores one REQUEST event before the call and
 * one RESPONSE or ERROR event after it, each through LogNetworkEventUseCase. Storing blocks the
 * calling thread, and a storage failure is only logged, so the call itself goes on either way.
 */
package com.example.ibeaconsample.data.api.interceptor

import android.util.Log
import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.model.NetworkEventType
import com.example.ibeaconsample.domain.usecase.LogNetworkEventUseCase
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * 모든 HTTP 호출의 요청/응답/오류를 NetworkEvent로 기록하는 인터셉터
 */
class NetworkEventLoggingInterceptor(
    private val logNetworkEventUseCase: LogNetworkEventUseCase
) : Interceptor {

    companion object {
        private const val TAG = "NetworkEventLoggingInterceptor"
    }

    /**
     * 요청을 기록하고 진행한 뒤, 결과를 RESPONSE 또는 ERROR로 기록한다.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // encodedPath holds only the path, so query parameters are not part of the recorded
        // endpoint.
        val endpoint = request.url.encodedPath
        val method = request.method

        // 본문은 복사본 버퍼로 읽어 원래 요청은 그대로 전송된다
        val requestBody = request.body?.let { body ->
            val buffer = Buffer()
            body.writeTo(buffer)
            buffer.readUtf8()
        }
        record(
            NetworkEvent(
                type = NetworkEventType.REQUEST,
                endpoint = endpoint,
                method = method,
                requestBody = requestBody
            )
        )

        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            record(
                NetworkEvent(
                    type = NetworkEventType.ERROR,
                    endpoint = endpoint,
                    method = method,
                    errorMessage = e.message ?: e.javaClass.simpleName
                )
            )
            throw e
        }

        // peekBody는 원본 본문을 소비하지 않으므로 Retrofit이 그대로 읽을 수 있다
        val responseBody = response.peekBody(Long.MAX_VALUE).string()
        record(
            NetworkEvent(
                type = if (response.isSuccessful) NetworkEventType.RESPONSE else NetworkEventType.ERROR,
                endpoint = endpoint,
                method = method,
                statusCode = response.code,
                responseBody = responseBody,
                errorMessage = if (response.isSuccessful) null else "HTTP ${response.code}"
            )
        )
        return response
    }

    /**
     * 이벤트 저장 (실패해도 호출에는 영향 없음)
     */
    private fun record(event: NetworkEvent) {
        try {
            // runBlocking waits until the event is stored, so within one call the REQUEST event is
            // saved before the call proceeds.
            runBlocking { logNetworkEventUseCase(event) }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 네트워크 이벤트 기록 실패 - ${e.message}", e)
        }
    }
}
