/*
 * Maps a server error code string to an SdkErrorCode value with one when lookup. Matching is exact
 * string equality, so a code with extra spaces, such as " 1019", matches nothing. Both a null
 * input and any unlisted string fall through to SDK_ERROR_CODE_SERVER_ERROR, the same value that
 * "1001" gives.
 */
package com.rennodor.partner.ble.sdk.api.model

/**
 * Example: "5026" returns SDK_ERROR_CODE_SERVER_EXPIRED, while "5027" is not listed and returns
 * SDK_ERROR_CODE_SERVER_ERROR. Every branch key is a distinct constant, so their order does not
 * change the result.
 */
fun sdkErrorCodeFromServerCode(serverCode: String?): SdkErrorCode =
    when (serverCode) {
        "1001" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_ERROR
        "1019" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_LOGIN_INVALID
        "1031" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_PARAMETER
        "1037" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_NO_DATA
        "1042" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_RATE_LIMITED
        "1047" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_CONTENT
        "5002" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_CLIENT
        "5004" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SCOPE
        "5026" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_EXPIRED
        "9015" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_DEVICE_NOT_EXIST
        "5030" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE
        "5031" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_KEY_UNAVAILABLE
        "5032" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_EXPIRED_KEY
        "5033" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_UNAUTHORIZED_DEVICE
        "5034" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_DEVICE_DISCONNECTED
        "5035" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_AUTHORIZED_DEVICES
        "5036" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_USER_DENIED
        "5037" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_GRANT
        "5038" -> SdkErrorCode.SDK_ERROR_CODE_SERVER_GRANT_REVOKED
        else -> SdkErrorCode.SDK_ERROR_CODE_SERVER_ERROR
    }
