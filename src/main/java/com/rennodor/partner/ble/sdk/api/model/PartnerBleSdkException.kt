/*
 * Exception carrying an SdkErrorCode and message, plus an optional server code, trace id and
 * cause.
 */
package com.rennodor.partner.ble.sdk.api.model

class PartnerBleSdkException(
    val code: SdkErrorCode,
    override val message: String,
    val serverCode: String? = null,
    val traceId: String? = null,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    override fun toString(): String = buildString {
        append("PartnerBleSdkException(")
        append("code=").append(code.toString())
        // Null or blank serverCode and traceId are left out, so a code and a message alone give
        // PartnerBleSdkException(code=<code>, message=<message>).
        if (!serverCode.isNullOrBlank()) {
            append(", serverCode=").append(serverCode)
        }
        if (!traceId.isNullOrBlank()) {
            append(", traceId=").append(traceId)
        }
        append(", message=").append(message)
        append(')')
    }
}
