/*
 * Provides the shared Retrofit services used to call the backend and builds the OkHttp client they
 * run on. Every request passes through a User-Agent interceptor, then the HTTP logging
 * interceptor, then an optional network-event interceptor. `initialize` installs that last
 * interceptor and rebuilds and stores the client and Retrofit instance. It also clears both cached
 * services, so the next read of either service creates it from the rebuilt Retrofit. A service
 * obtained before `initialize` keeps using the client it was created with.
 */
package com.example.ibeaconsample.data.api

import android.os.Build
import com.example.ibeaconsample.BuildConfig
import com.example.ibeaconsample.data.api.interceptor.NetworkEventLoggingInterceptor
import com.example.ibeaconsample.domain.usecase.LogNetworkEventUseCase
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 클라이언트
 */
object RetrofitClient {

    /** OkHttp 로깅 인터셉터 (요청/응답 본문은 디버그 빌드에서만 기록) */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Debug builds log full request and response bodies; other builds log nothing.
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    /**
     * User-Agent 값
     */
    private val userAgent: String by lazy {
        "AcmeSoft-iBeacon/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    /**
     * User-Agent 인터셉터
     * 모든 HTTP 요청에 User-Agent 헤더 추가
     */
    private val userAgentInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // `header` replaces any User-Agent already on the request instead of adding a second one.
        val requestWithUserAgent = originalRequest.newBuilder()
            .header("User-Agent", userAgent)
            .build()
        chain.proceed(requestWithUserAgent)
    }

    /** 네트워크 이벤트 로깅 인터셉터 */
    private var networkEventLoggingInterceptor: NetworkEventLoggingInterceptor? = null

    /** OkHttp 클라이언트 */
    private var _okHttpClient: OkHttpClient? = null
    private val okHttpClient: OkHttpClient
        get() = _okHttpClient ?: createOkHttpClient()

    /** Retrofit 인스턴스 */
    private var _retrofit: Retrofit? = null
    private val retrofit: Retrofit
        get() = _retrofit ?: createRetrofit()

    /** User API 서비스 */
    private var _userApiService: UserApiService? = null
    /**
     * Once created, the service is kept in its backing field until `initialize` clears it.
     */
    val userApiService: UserApiService
        get() = _userApiService ?: retrofit.create(UserApiService::class.java).also {
            _userApiService = it
        }

    /** Beacon API 서비스 */
    private var _beaconApiService: BeaconApiService? = null
    val beaconApiService: BeaconApiService
        get() = _beaconApiService ?: retrofit.create(BeaconApiService::class.java).also {
            _beaconApiService = it
        }

    /**
     * 네트워크 이벤트 로깅 UseCase 설정
     */
    fun initialize(logNetworkEventUseCase: LogNetworkEventUseCase) {
        // The interceptor must be set before `createOkHttpClient` runs, because that method only
        // adds the interceptor if this field is non-null.
        networkEventLoggingInterceptor = NetworkEventLoggingInterceptor(logNetworkEventUseCase)
        // 인터셉터 추가 후 클라이언트/서비스 재생성
        _okHttpClient = createOkHttpClient()
        // `_okHttpClient` is assigned first so that the `okHttpClient` getter hands this Retrofit
        // the stored client.
        _retrofit = createRetrofit()
        _userApiService = null
        _beaconApiService = null
    }

    /**
     * OkHttp 클라이언트 생성
     */
    private fun createOkHttpClient(): OkHttpClient {
        // OkHttp runs application interceptors in the order they are added, so the logging and
        // event interceptors see the request with User-Agent already set.
        return OkHttpClient.Builder()
            .addInterceptor(userAgentInterceptor)
            .addInterceptor(loggingInterceptor)
            .apply {
                // 네트워크 이벤트 로깅 인터셉터 추가
                networkEventLoggingInterceptor?.let { addInterceptor(it) }
            }
            .connectTimeout(NetworkConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(NetworkConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(NetworkConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit 인스턴스 생성
     */
    private fun createRetrofit(): Retrofit {
        // Uses the `ibeacon.baseUrl` system property when it is set and the build-time URL
        // otherwise; Retrofit rejects a base URL whose path does not end in "/".
        return Retrofit.Builder()
            .baseUrl(NetworkConfig.getBaseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
