package com.example.ibeaconsample.data.api

import com.example.ibeaconsample.BuildConfig

/**
 * 네트워크 기본 설정
 */
object NetworkConfig {

    /** API 기본 URL */
    private const val BASE_URL = BuildConfig.BASE_URL

    /** 기본 URL 대신 사용할 주소를 지정하는 시스템 속성 (예: http://127.0.0.1:3881/) */
    const val BASE_URL_PROPERTY = "ibeacon.baseUrl"

    /**
     * A set system property takes precedence over the build-time URL; if it is unset, BASE_URL is
     * used.
     */
    fun getBaseUrl(): String {
        return System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL
    }

    /** 연결 타임아웃 (초) */
    const val CONNECT_TIMEOUT_SECONDS = 10L

    /** 읽기 타임아웃 (초) */
    const val READ_TIMEOUT_SECONDS = 10L

    /** 쓰기 타임아웃 (초) */
    const val WRITE_TIMEOUT_SECONDS = 10L
}
