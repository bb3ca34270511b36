package app.auth

import app.auth.model.ApiEndpoint
import app.auth.net.BizPublicKey
import app.auth.net.BizPublicKeys
import app.auth.net.GetAuthInfoResponse
import app.auth.net.NetGetAuthInfoRequest
import app.auth.net.NetGetPublicKeyByIdRequest
import app.auth.net.NetGetPublicKeyByIdResponse
import app.auth.net.NetGetPublicKeysRequest
import app.auth.net.NetGetPublicKeysResponse
import app.auth.net.NetRefreshRequest
import app.auth.net.NetRefreshResponse
import app.auth.net.NetRevokeRequest
import app.auth.net.NetRevokeResponse
import api.ApiRequestExecutor
import api.ResponseParser
import logging.SdkLogger
import model.ClientType
import sdkruntime.InternalSdkConfig

import com.rennodor.partner.ble.sdk.api.enums.Environment
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

/**
 * Performs the SDK's authentication HTTP calls. Each public method hands ApiRequestExecutor a
 * lambda that builds and POSTs a JSON body, and a parser that turns the returned string into a
 * response object. Where a method checks the parsed result, it throws PartnerBleSdkException if
 * the check fails.
 */
class AuthRemoteDataSource(
    private val config: InternalSdkConfig
) {
    /**
     * Fetches the encryption and signing public keys for config.clientId. The result is returned
     * only if all four key fields are present.
     */
    fun getPublicKeys(): BizPublicKeys {
        val resp: NetGetPublicKeysResponse = ApiRequestExecutor.execute(
            apiName = "/v1/sdk/auth/getPublicKeys",
            requestFactory = {
                postPublicKeys(
                    endpoint = ApiEndpoint.GetPublicKeys,
                    request = NetGetPublicKeysRequest(
                        clientId = config.clientId
                    )
                )
            },
            parser = ResponseParser::parsePublicKeysResponse
        )
        // orEmpty turns a missing (null) field into "", so the blank check below rejects null,
        // empty and whitespace-only values alike.
        val encryptKeyId = resp.encryptKeyId.orEmpty()
        val encryptPublicKeyPem = resp.encryptPublicKeyPem.orEmpty()
        val signKeyId = resp.signKeyId.orEmpty()
        val signPublicKeyPem = resp.signPublicKeyPem.orEmpty()
        // If any one of the four fields is blank, it throws INTERNAL_ERROR rather than returning a
        // partial key set; for example, a null signPublicKeyPem fails here even if the other three
        // are set.
        if (
            encryptKeyId.isBlank() ||
            encryptPublicKeyPem.isBlank() ||
            signKeyId.isBlank() ||
            signPublicKeyPem.isBlank()
        ) {
            throw PartnerBleSdkException(
                code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
                message = "get public keys response has blank key field"
            )
        }
        return BizPublicKeys(
            encryptKeyId = encryptKeyId,
            encryptPublicKeyPem = encryptPublicKeyPem,
            signKeyId = signKeyId,
            signPublicKeyPem = signPublicKeyPem
        )
    }

    /**
     * Looks up one public key by id and returns it only if the server echoes back the same id with
     * a non-blank PEM.
     */
    fun getPublicKeyById(keyId: String): BizPublicKey {
        val resp: NetGetPublicKeyByIdResponse = ApiRequestExecutor.execute(
            apiName = "/v1/sdk/auth/getPublicKeyById",
            requestFactory = {
                postPublicKeyById(
                    endpoint = ApiEndpoint.GetPublicKeyById,
                    request = NetGetPublicKeyByIdRequest(keyId = keyId)
                )
            },
            parser = ResponseParser::parsePublicKeyById
        )
        val respKeyId = resp.keyId.orEmpty()
        val publicKeyPem = resp.publicKeyPem.orEmpty()
        if (respKeyId.isBlank() || publicKeyPem.isBlank()) {
            throw PartnerBleSdkException(
                code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
                message = "get public key by id response has blank key field"
            )
        }
        // The comparison is exact and case-sensitive, so asking for "k1" and getting "K1" back
        // throws. This keeps a PEM from being stored under an id it does not belong to.
        if (respKeyId != keyId) {
            throw PartnerBleSdkException(
                code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
                message = "get public key by id response keyId mismatch"
            )
        }
        return BizPublicKey(keyId = respKeyId, publicKeyPem = publicKeyPem)
    }

    /**
     * Passes the parsed auth info through unchanged. Unlike the public-key calls, no field is
     * checked here.
     */
    fun getAuthInfo(request: NetGetAuthInfoRequest): GetAuthInfoResponse {
        return ApiRequestExecutor.execute(
            apiName = "/v1/sdk/auth/getAuthInfo",
            requestFactory = {
                postAuthInfo(
                    endpoint = ApiEndpoint.GetAuthInfo,
                    request = request
                )
            },
            parser = ResponseParser::parseAuthInfo
        )
    }

    /**
     * rennodorOpenHost may be given with or without a scheme; see buildUrl for how it is normalised.
     */
    fun refresh(rennodorOpenHost: String, request: NetRefreshRequest): NetRefreshResponse {
        // The host is checked inside the request lambda via resolveUrl and buildUrl, so a blank
        // host surfaces as an exception from that lambda.
        return ApiRequestExecutor.execute(
            apiName = "/v1/sdk/auth/refresh",
            requestFactory = {
                postRefresh(
                    endpoint = ApiEndpoint.Refresh,
                    rennodorOpenHost = rennodorOpenHost,
                    request = request
                )
            },
            parser = ResponseParser::parseRefresh
        )
    }

    /**
     * The parsed NetRevokeResponse is discarded, so the caller learns of failure only through a
     * thrown exception.
     */
    fun revoke(rennodorOpenHost: String, request: NetRevokeRequest) {
        ApiRequestExecutor.execute(
            apiName = "/v1/sdk/auth/revoke",
            requestFactory = {
                postRevoke(
                    endpoint = ApiEndpoint.Revoke,
                    rennodorOpenHost = rennodorOpenHost,
                    request = request
                )
            },
            parser = { parseRevoke(it) }
        )
    }

    /**
     * Sends clientId plus the Android client type. The empty host argument is ignored because
     * resolveUrl uses the fixed base for this endpoint.
     */
    private fun postPublicKeys(
        endpoint: ApiEndpoint,
        request: NetGetPublicKeysRequest
    ): String {
        val url = resolveUrl(endpoint, "")
        val body = ResponseParser.run {
            // client type 1 identifies the Android client
            JSONObject()
                .put("clientId", request.clientId)
                .put("clientType", ClientType.ANDROID.value)
                .toString()
        }
        return postJson(url, body)
    }

    private fun postPublicKeyById(
        endpoint: ApiEndpoint,
        request: NetGetPublicKeyByIdRequest
    ): String {
        val url = resolveUrl(endpoint, "")
        val body = ResponseParser.run {
            JSONObject()
                .put("keyId", request.keyId)
                .toString()
        }
        return postJson(url, body)
    }

    /**
     * GetPublicKeys, GetPublicKeyById and GetAuthInfo use a fixed base chosen by
     * config.environment and ignore rennodorOpenHost, which is why their callers pass "". Refresh and
     * Revoke go to the caller-supplied host. Because this `when` is returned as a value, any new
     * ApiEndpoint entry needs a branch here.
     */
    private fun resolveUrl(endpoint: ApiEndpoint, rennodorOpenHost: String): String {
        return when (endpoint) {
            // The system property, when set, wins over the environment. When it is unset,
            // PRODUCTION selects one base, and every other Environment value selects the other.
            ApiEndpoint.GetPublicKeys,
            ApiEndpoint.GetPublicKeyById,
            ApiEndpoint.GetAuthInfo -> {
                // The system property "rennodor.partner.apiBaseUrl" points both environments elsewhere.
                val baseUrl = System.getProperty("rennodor.partner.apiBaseUrl") ?: if (config.environment == Environment.PRODUCTION) {
                    "https://open.partner-api.example"
                } else {
                    "https://opentest.partner-api.example"
                }
                "$baseUrl${endpoint.path}"
            }
            ApiEndpoint.Refresh,
            ApiEndpoint.Revoke -> {
                // Both endpoints are routed through buildUrl, so a blank or whitespace-only host
                // throws INVALID_PAYLOAD before any connection is opened.
                buildUrl(endpoint, rennodorOpenHost)
            }
        }
    }

    /**
     * GetAuthInfo, Refresh and Revoke all send the same four fields (encryptKeyId,
     * encryptedAppKey, iv, contentJson). Only the target URL differs between them.
     */
    private fun postAuthInfo(
        endpoint: ApiEndpoint,
        request: NetGetAuthInfoRequest
    ): String {
        val url = resolveUrl(endpoint, "")
        val body = ResponseParser.run {
            JSONObject()
                .put("encryptKeyId", request.encryptKeyId)
                .put("encryptedAppKey", request.encryptedAppKey)
                .put("iv", request.iv)
                .put("contentJson", request.contentJson)
                .toString()
        }
        return postJson(url, body)
    }

    private fun postRefresh(
        endpoint: ApiEndpoint,
        rennodorOpenHost: String,
        request: NetRefreshRequest
    ): String {
        val url = resolveUrl(endpoint, rennodorOpenHost)
        val body = ResponseParser.run {
            JSONObject()
                .put("encryptKeyId", request.encryptKeyId)
                .put("encryptedAppKey", request.encryptedAppKey)
                .put("iv", request.iv)
                .put("contentJson", request.contentJson)
                .toString()
        }
        return postJson(url, body)
    }

    private fun postRevoke(
        endpoint: ApiEndpoint,
        rennodorOpenHost: String,
        request: NetRevokeRequest
    ): String {
        val url = resolveUrl(endpoint, rennodorOpenHost)
        val body = ResponseParser.run {
            JSONObject()
                .put("encryptKeyId", request.encryptKeyId)
                .put("encryptedAppKey", request.encryptedAppKey)
                .put("iv", request.iv)
                .put("contentJson", request.contentJson)
                .toString()
        }
        return postJson(url, body)
    }

    /**
     * Builds an empty NetRevokeResponse without reading json. Revoke therefore succeeds whenever
     * postJson returns normally.
     */
    private fun parseRevoke(json: String): NetRevokeResponse {
        return NetRevokeResponse()
    }

    private fun buildUrl(endpoint: ApiEndpoint, rennodorOpenHost: String): String {
        val trimmedHost = rennodorOpenHost.trim().trimEnd('/')
        if (trimmedHost.isBlank()) {
            throw PartnerBleSdkException(
                code = SdkErrorCode.SDK_ERROR_CODE_INVALID_PAYLOAD,
                message = "rennodorOpenHost is blank"
            )
        }
        val baseUrl = if (
            trimmedHost.startsWith("http://", ignoreCase = true) ||
            trimmedHost.startsWith("https://", ignoreCase = true)
        ) {
            trimmedHost
        } else {
            "https://$trimmedHost"
        }
        return "$baseUrl${endpoint.path}"
    }

    /**
     * Does a blocking POST of a UTF-8 JSON body and returns the response text for a 2xx status.
     * Any other status throws SERVER_ERROR. The URL is logged in masked form at start, at success
     * and at failure.
     */
    private fun postJson(url: String, body: String): String {
        SdkLogger.logInfo(
            "AuthRemoteDataSource",
            "postJson,start,url:${maskSensitive(url)}"
        )
        // Configuring the connection does not contact the server; the connection is made when the
        // output stream is requested below. Connect and read each time out after 10 seconds.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }

        return try {
            // use closes the writer, and with it the request stream, before responseCode is read.
            // This ensures the whole body has been sent.
            OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8).use { writer ->
                writer.write(body)
            }
            val code = connection.responseCode
            // For non-2xx codes, HttpURLConnection reports the body on errorStream instead of
            // inputStream.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, for instance when the server sends no body. In that case
            // responseBody becomes "" instead of throwing.
            val responseBody = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The error body is read but not included in the exception; only the HTTP code goes
            // into the message, e.g. "http failed:503".
            if (code !in 200..299) {
                SdkLogger.logError(
                    "AuthRemoteDataSource",
                    "postJson,http failed,url:${maskSensitive(url)},httpCode:$code"
                )
                throw PartnerBleSdkException(
                    code = SdkErrorCode.SDK_ERROR_CODE_SERVER_ERROR,
                    message = "http failed:$code"
                )
            }
            SdkLogger.logInfo(
                "AuthRemoteDataSource",
                "postJson,success,url:${maskSensitive(url)},httpCode:$code"
            )
            responseBody
        } finally {
            // Runs on success, on HTTP errors and on I/O exceptions, so the connection is released
            // on every path out of the try block.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Replaces the value after any listed key and "=" up to the next "&" or whitespace with
         * "***". For example, "a?iv=xyz&b=1" becomes "a?iv=***&b=1". Text without these keys is
         * returned unchanged.
         */
        private fun maskSensitive(text: String): String {
            val regex = Regex("(contentJson|encryptedAppKey|iv|signature|callbackPayload|payload)=([^&\\s]+)")
            return regex.replace(text) { matchResult ->
                "${matchResult.groupValues[1]}=***"
            }
        }
    }
}
