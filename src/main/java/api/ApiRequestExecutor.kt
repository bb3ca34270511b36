/*
 * Runs a server request given as a lambda, checks the JSON envelope it returns, and hands the
 * envelope's "data" object to a caller-supplied parser. Failures raised along the way leave as
 * PartnerBleSdkException. Envelope failures carry the server apiCode and the tLogId trace id,
 * while other throwables are wrapped according to their type. Responses and failures are logged
 * through SdkLogger, tagged with the api name.
 */
package api

import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode
import com.rennodor.partner.ble.sdk.api.model.sdkErrorCodeFromServerCode
import logging.SdkLogger
import java.io.IOException
import org.json.JSONObject

internal object ApiRequestExecutor {

    /**
     * A call succeeds only when apiCode is exactly "0000" and result equals "success" ignoring
     * case. parser then receives the "data" object as JSON text.
     */
    fun <T> execute(
        apiName: String,
        requestFactory: () -> String,
        parser: (String) -> T,
    ): T {
        try {
            // requestFactory runs synchronously on the calling thread, so execute blocks for the
            // whole request; an IOException it throws is mapped to a server error in the catch
            // below.
            val response = requestFactory()
            // This log line parses the response on its own, so a body that is not a JSON object
            // already throws JSONException here, before any check, and ends as an internal error.
            SdkLogger.infoWithConsole(
                TAG,
                "executeRequest,response,apiName=$apiName"
                        + ",apiCode=${ResponseParser.optString(JSONObject(response), "apiCode")},result=${ResponseParser.optString(JSONObject(response), "result")}"
                        + ",traceId=${ResponseParser.optString(JSONObject(response), "tLogId")}"
                        + ",message=${ResponseParser.optString(JSONObject(response), "message") ?: ""}",
            )
            val jo = JSONObject(response)
            val apiCode = ResponseParser.optString(jo, "apiCode")
            val result = ResponseParser.optString(jo, "result")
            val traceId = ResponseParser.optString(jo, "tLogId")
            val message = ResponseParser.optString(jo, "message")

            // A missing or JSON-null apiCode gives null, which also differs from "0000" and fails
            // here.
            if (apiCode != "0000") {
                SdkLogger.errorWithConsole(
                    TAG,
                    "executeRequest,api failed,apiName=$apiName"
                            + ",apiCode=$apiCode"
                            + ",traceId=$traceId"
                            + ",message=${message ?: ""}",
                )
                throw PartnerBleSdkException(
                    code = sdkErrorCodeFromServerCode(apiCode),
                    message = message ?: "$apiName api failed",
                    serverCode = apiCode,
                    traceId = traceId,
                )
            }

            // A missing result gives null, and null compared with "success" is false, so such a
            // response is rejected even when apiCode is "0000".
            if (!result.equals("success", ignoreCase = true)) {
                SdkLogger.errorWithConsole(
                    TAG,
                    "executeRequest,result failed,apiName=$apiName"
                            + ",result=$result"
                            + ",traceId=$traceId"
                            + ",message=${message ?: ""}",
                )
                // apiCode is always "0000" at this point, so the SDK code is whatever
                // sdkErrorCodeFromServerCode returns for "0000".
                throw PartnerBleSdkException(
                    code = sdkErrorCodeFromServerCode(apiCode),
                    message = message ?: "$apiName result failed",
                    serverCode = apiCode,
                    traceId = traceId,
                )
            }

            // If "data" is missing or not an object, parser gets "{}". Strict parsers will then
            // throw on their required fields.
            val data = JSONObject(response).optJSONObject("data") ?: JSONObject()
            return parser(data.toString())
        } catch (throwable: Throwable) {
            // Envelope failures thrown above, and any PartnerBleSdkException the parser throws,
            // are rethrown unchanged so their codes and trace id are not replaced by an internal
            // error.
            if (throwable is PartnerBleSdkException) {
                SdkLogger.errorWithConsole(
                    TAG,
                    "executeRequest,failed,apiName=$apiName"
                            + ",code=${throwable.code},serverCode=${throwable.serverCode}"
                            + ",traceId=${throwable.traceId},message=${throwable.message}",
                )
                throw throwable
            }

            // Only IOException counts as a network/server error. Everything else, including
            // JSONException from parser, becomes an internal error.
            val errorCode = when (throwable) {
                is IOException -> SdkErrorCode.SDK_ERROR_CODE_SERVER_ERROR
                else -> SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR
            }
            val message = when (throwable) {
                is IOException -> "$apiName network failed"
                else -> "$apiName response parse failed"
            }
            SdkLogger.errorWithConsole(
                TAG,
                "executeRequest,unexpected failure,apiName=$apiName"
                        + ",errorCode=$errorCode,throwable=${throwable.javaClass.simpleName}"
                        + ",message=${throwable.message ?: ""}",
            )
            // The original throwable is kept as cause, so the JSON or network detail stays
            // available to callers.
            throw PartnerBleSdkException(
                code = errorCode,
                message = message,
                cause = throwable,
            )
        }
    }

    private const val TAG = "NetUtils"
}
