package com.example.ibeaconsample.domain.model

/**
 * Representa un evento de red con información completa del request/response
 */
data class NetworkEvent(
    val id: Long = 0,
    val type: NetworkEventType,
    val endpoint: String,
    val method: String = "POST",
    val statusCode: Int? = null,
    val requestBody: String? = null,
    val responseBody: String? = null,
    val errorMessage: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Genera el cuerpo que se debe mostrar
     */
    val displayBody: String?
        get() = when (type) {
            // The body shown depends only on type, so a RESPONSE without responseBody shows
            // nothing even if requestBody is set.
            NetworkEventType.REQUEST -> requestBody
            NetworkEventType.RESPONSE -> responseBody
            // An error shows errorMessage first and falls back to the server's response body; null
            // only when both are absent.
            NetworkEventType.ERROR -> errorMessage ?: responseBody
        }
}
