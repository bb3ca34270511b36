/*
 * Checks server-issued authorization data before the SDK accepts it, in three flows: the
 * authorization callback URL, the get-auth-info response with its embedded deeplink, and the
 * refresh-grant response. Each flow first checks that the signed fields are present. It then
 * verifies the signature over the raw signed string with PayloadCrypto, using the PEM that the
 * caller's getPublicKeyPemById returns for the given key id, and only after that decodes and
 * parses the payload. Parsed fields are compared with what the caller expects (pending session,
 * config, request, state or current payload), and times are checked before a Biz* result is built.
 * validateAuthInfoResponse hands the deeplink to validateDeeplink, which checks the route and then
 * verifies a second signature inside it. Every failure throws PartnerBleSdkException with an
 * SdkErrorCode, and the only state held is the constant host set.
 */
package api

import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import app.auth.net.BizAuthCallbackPayload
import app.auth.net.BizAuthInfo
import app.auth.net.BizAuthorizedDevice
import app.auth.net.BizPendingAuthSession
import app.auth.net.GetAuthInfoResponse
import app.auth.net.NetRefreshResponse
import model.ClientType
import com.rennodor.partner.ble.sdk.api.model.AuthorizationRequest
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode
import java.nio.charset.StandardCharsets
import logging.SdkLogger.logE
import logging.SdkLogger.logI
import logging.SdkLogger.logWithCause
import org.json.JSONObject
import sdkruntime.InternalSdkConfig

/**
 * 校验工具。
 */
internal object ValidationUtils {
  /**
   * Hosts a get-auth-info deeplink may point to. validateDeeplinkRoute rejects any other host, and
   * also a URI that has no host at all.
   */
  private val allowedHosts = setOf(
    "page.partner-auth.example",
    "pagetest.partner-auth.example",
    "globalpage.partner-auth.example"
  )

  /**
   * Builds a BizAuthCallbackPayload from the callback URL, and the first failing check throws. The
   * unsigned checks (state, session age, result) run before signature verification. State and
   * partnerUserId are then checked again against the signed payload.
   */
  fun validateAuthorizationCallback(
    url: String,
    pendingSession: BizPendingAuthSession,
    getPublicKeyPemById: (String) -> String
  ): BizAuthCallbackPayload {
    logI("ValidationUtils", "validateAuthorizationCallback,start,state=${pendingSession.state}")
    val uri = Uri.parse(url)
    val result = uri.getQueryParameter("result").orEmpty()
    val state = uri.getQueryParameter("state").orEmpty()
    val callbackPayload = uri.getQueryParameter("callbackPayload").orEmpty()
    val callbackSignKeyId = uri.getQueryParameter("callbackSignKeyId").orEmpty()
    // The signature is read from the raw query and only percent-decoded. getQueryParameter would
    // turn a '+' from the Base64 text into a space, which would break verification.
    val callbackSignature = getRawQueryParameter(uri, "callbackSignature").orEmpty()
    val errorCode = uri.getQueryParameter("errorCode")
    val errorMessage = uri.getQueryParameter("errorMessage")

    // A blank state fails even when the pending session's state is also blank, so two empty values
    // never count as a match.
    if (state.isBlank() || state != pendingSession.state) {
      logE("ValidationUtils", "validateAuthorizationCallback,state mismatch,state=$state")
      throwNotAuthorized("authorization callback state mismatch")
    }

    // Device wall-clock seconds. The same value is reused for the expiry check on the signed
    // payload further down.
    val nowSec = System.currentTimeMillis() / 1000L
    // The pending session may be at most 300 seconds old. Example: createdAtSec 1000 passes at
    // nowSec 1300 and fails at 1301.
    if (nowSec - pendingSession.createdAtSec > 300L) {
      logE("ValidationUtils", "validateAuthorizationCallback,pending session expired,state=$state")
      throwNotAuthorized("authorization callback pending session expired")
    }

    // The result is compared case-insensitively. On failure the server errorCode becomes
    // serverCode, and the server errorMessage is used only if it is not blank.
    if (!result.equals("success", ignoreCase = true)) {
      logE(
        "ValidationUtils",
        "validateAuthorizationCallback,result failed,state=$state,errorCode=${errorCode.orEmpty()}"
      )
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
        message = errorMessage.orEmpty().ifBlank {
          "authorization callback result failed"
        },
        serverCode = errorCode
      )
    }

    if (callbackPayload.isBlank() || callbackSignKeyId.isBlank() || callbackSignature.isBlank()) {
      logE("ValidationUtils", "validateAuthorizationCallback,signed field missing,state=$state")
      throwNotAuthorized("authorization callback signed field missing")
    }

    logI(
      "ValidationUtils",
      "validateAuthorizationCallback,verify signature,state=$state,signKeyId=$callbackSignKeyId"
    )
    // The signature covers the still-encoded callbackPayload string, so verification must happen
    // before decodePayloadJson touches it.
    val signatureValid = PayloadCrypto.verifySignature(
      publicKeyPem = getPublicKeyPemById(callbackSignKeyId),
      payload = callbackPayload,
      signatureBase64 = callbackSignature
    )
    if (!signatureValid) {
      logE(
        "ValidationUtils",
        "validateAuthorizationCallback,signature invalid,state=$state,signKeyId=$callbackSignKeyId"
      )
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE,
        message = "authorization callback signature invalid"
      )
    }

    // A Base64 or JSON decode failure throws SERVER_INVALID_SIGNATURE from decodePayloadJson. Only
    // a failure in parseGrantDetail is mapped to INTERNAL_ERROR here.
    val decodedPayloadJson = decodePayloadJson(callbackPayload)
    val payload = runCatching {
      ResponseParser.parseGrantDetail(decodedPayloadJson)
    }.getOrElse { error ->
      logWithCause("ValidationUtils", "validateAuthorizationCallback,payload parse failed,state=$state", error)
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
        message = "authorization callback payload invalid",
        cause = error
      )
    }

    // A missing environment is reported as NOT_AUTHORIZED. A present but different environment
    // gets the separate ENVIRONMENT_MISMATCH code.
    val serverEnvironment = payload.serverEnvironment ?: run {
      throwNotAuthorized("authorization callback serverEnvironment missing")
    }
    if (serverEnvironment != pendingSession.serverEnvironment) {
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_ENVIRONMENT_MISMATCH,
        message = "authorization callback environment mismatch"
      )
    }
    if (payload.state != pendingSession.state) {
      throwNotAuthorized("authorization callback payload state mismatch")
    }
    if (payload.partnerUserId != pendingSession.partnerUserId) {
      throwNotAuthorized("authorization callback partnerUserId mismatch")
    }

    // Nulls become empty strings or 0, so the single required-field check below catches a missing
    // value and a blank one alike.
    val grantId = payload.grantId.orEmpty()
    val userId = payload.userId.orEmpty()
    val partnerUserId = payload.partnerUserId.orEmpty()
    val openHost = payload.rennodorOpenHost.orEmpty()
    val expireAtSec = payload.expireAtSec ?: 0L
    val refreshExpireAtSec = payload.refreshExpireAtSec ?: 0L
    val devices = payload.devices.orEmpty()
    // More than one device is rejected. Together with the isEmpty check below, a valid callback
    // carries exactly one device.
    if (devices.size > 1) {
      throwNotAuthorized("authorization callback payload devices too many")
    }
    val authorizedDevices = devices
      .map { device ->
        val deviceName = device.deviceName.orEmpty()
        val deviceModel = device.deviceModel.orEmpty()
        if (deviceName.isBlank() || deviceModel.isBlank()) {
          throwNotAuthorized("authorization callback payload device invalid")
        }
        BizAuthorizedDevice(deviceName = deviceName, deviceModel = deviceModel)
      }
    // Devices count as duplicates when both name and model match.
    if (authorizedDevices.distinctBy { it.deviceName to it.deviceModel }.size != authorizedDevices.size) {
      throwNotAuthorized("authorization callback payload duplicate device")
    }
    if (grantId.isBlank() ||
      userId.isBlank() ||
      partnerUserId.isBlank() ||
      openHost.isBlank() ||
      expireAtSec <= 0L ||
      refreshExpireAtSec <= 0L ||
      authorizedDevices.isEmpty()
    ) {
      throwNotAuthorized("authorization callback payload required field missing")
    }
    // Expiry must be strictly after now, and refresh expiry may equal expiry. Example: with nowSec
    // 1000, expire 1001 and refresh 1001 pass; expire 1000 fails, and refresh 1000 with expire
    // 1001 fails.
    if (expireAtSec <= nowSec || refreshExpireAtSec < expireAtSec) {
      throwNotAuthorized("authorization callback payload time invalid")
    }

    logI(
      "ValidationUtils",
      "validateAuthorizationCallback,success,state=$state,grantId=$grantId,deviceCount=${authorizedDevices.size}"
    )
    return BizAuthCallbackPayload(
      grantId = grantId,
      expireAtSec = expireAtSec,
      refreshExpireAtSec = refreshExpireAtSec,
      serverEnvironment = serverEnvironment,
      partnerUserId = partnerUserId,
      userId = userId,
      rennodorOpenHost = openHost,
      devices = authorizedDevices
    )
  }

  /**
   * Returns Nothing, so it can stand after ?: and in if-blocks, and the compiler treats the code
   * after it as unreachable.
   */
  private fun throwNotAuthorized(message: String): Nothing {
    throw PartnerBleSdkException(
      code = SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
      message = message
    )
  }

  /**
   * Every deeplink check uses this helper, so route, field and time failures there all report
   * SERVER_INVALID_SIGNATURE, whatever the actual cause.
   */
  private fun throwInvalidSignature(message: String): Nothing {
    throw PartnerBleSdkException(
      code = SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE,
      message = message
    )
  }

  /**
   * Verifies the signature over resultJson, pulls the deeplink out of it, and then lets
   * validateDeeplink verify the deeplink's own signed payload. The authorized devices come only
   * from that inner payload.
   */
  fun validateAuthInfoResponse(
    response: GetAuthInfoResponse,
    request: AuthorizationRequest,
    state: String,
    config: InternalSdkConfig,
    getPublicKeyPemById: (String) -> String
  ): BizAuthInfo {
    logI("ValidationUtils", "validateAuthInfoResponse,start,state=$state")
    val resultJson = response.resultJson.orEmpty()
    val signKeyId = response.signKeyId.orEmpty()
    val signature = response.signature.orEmpty()
    // Blank signed fields are reported as INTERNAL_ERROR here. The later parse and deeplink
    // failures use INVALID_PAYLOAD.
    if (resultJson.isBlank() || signKeyId.isBlank() || signature.isBlank()) {
      logE("ValidationUtils", "validateAuthInfoResponse,signed field missing,state=$state")
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
        message = "get auth info response has blank signed field"
      )
    }

    logI(
      "ValidationUtils",
      "validateAuthInfoResponse,verify resultJson signature,state=$state,signKeyId=$signKeyId"
    )
    val valid = PayloadCrypto.verifySignature(
      publicKeyPem = getPublicKeyPemById(signKeyId),
      payload = resultJson,
      signatureBase64 = signature
    )
    if (!valid) {
      logE("ValidationUtils", "validateAuthInfoResponse,signature invalid,state=$state,signKeyId=$signKeyId")
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE,
        message = "get auth info signature invalid"
      )
    }

    // The getOrElse branch always throws, so .deeplink.orEmpty() only sees a parsed result. A null
    // deeplink becomes empty and fails the blank check.
    val authorizationDeeplink = runCatching {
      GetAuthInfoResponse.DeeplinkResult(ResponseParser.optString(JSONObject(resultJson), "deeplink"))
    }.getOrElse { error ->
      logWithCause("ValidationUtils", "validateAuthInfoResponse,resultJson parse failed,state=$state", error)
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_INVALID_PAYLOAD,
        message = "get auth info resultJson parse failed",
        cause = error
      )
    }.deeplink.orEmpty()
    if (authorizationDeeplink.isBlank()) {
      logE("ValidationUtils", "validateAuthInfoResponse,deeplink blank,state=$state")
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_INVALID_PAYLOAD,
        message = "get auth info deeplink is blank"
      )
    }

    // The deeplink carries its own payload, signKeyId and signature, which are verified
    // independently of the resultJson signature checked above.
    val authorizedDevices = validateDeeplink(
      deeplink = authorizationDeeplink,
      request = request,
      state = state,
      config = config,
      getPublicKeyPemById = getPublicKeyPemById
    )
    logI(
      "ValidationUtils",
      "validateAuthInfoResponse,success,state=$state,deviceCount=${authorizedDevices.size}"
    )
    // The devices are copied into a new ArrayList before being stored in BizAuthInfo.
    return BizAuthInfo(
      deeplink = authorizationDeeplink,
      devices = ArrayList(authorizedDevices)
    )
  }

  /**
   * 校验 refreshGrant 响应。
   */
  fun validateRefreshResponse(
    response: NetRefreshResponse,
    currentPayload: BizAuthCallbackPayload,
    getPublicKeyPemById: (String) -> String
  ): BizAuthCallbackPayload {
    logI("ValidationUtils", "validateRefreshResponse,start,grantId=${currentPayload.grantId}")
    // Uses the same sequence as validateAuthInfoResponse: the signed fields must be present, the
    // signature must be valid, and only then is resultJson parsed.
    val resultJson = response.resultJson.orEmpty()
    val signKeyId = response.signKeyId.orEmpty()
    val signature = response.signature.orEmpty()
    if (resultJson.isBlank() || signKeyId.isBlank() || signature.isBlank()) {
      logE("ValidationUtils", "validateRefreshResponse,signed field missing,grantId=${currentPayload.grantId}")
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
        message = "refresh grant response has blank signed field"
      )
    }

    logI(
      "ValidationUtils",
      "validateRefreshResponse,verify resultJson signature,grantId=${currentPayload.grantId},signKeyId=$signKeyId"
    )
    val valid = PayloadCrypto.verifySignature(
      publicKeyPem = getPublicKeyPemById(signKeyId),
      payload = resultJson,
      signatureBase64 = signature
    )
    if (!valid) {
      logE("ValidationUtils", "validateRefreshResponse,signature invalid,grantId=${currentPayload.grantId},signKeyId=$signKeyId")
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE,
        message = "refresh grant signature invalid"
      )
    }

    // A JSON parse failure becomes INTERNAL_ERROR. Missing keys are left to ResponseParser's opt*
    // helpers and checked afterwards.
    val refreshResult = runCatching {
      val root = JSONObject(resultJson)
      NetRefreshResponse.RefreshResult(
        grantId = ResponseParser.optString(root, "grantId"),
        userId = ResponseParser.optString(root, "userId"),
        expireAtSec = ResponseParser.optLong(root, "expireAtSec"),
        refreshExpireAtSec = ResponseParser.optLong(root, "refreshExpireAtSec")
      )
    }.getOrElse { error ->
      logWithCause("ValidationUtils", "validateRefreshResponse,resultJson parse failed,grantId=${currentPayload.grantId}", error)
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
        message = "refresh grant resultJson invalid",
        cause = error
      )
    }
    // The refreshed grant must name the same grantId and userId as the current payload. A missing
    // value in the result mismatches a non-null current value.
    if (refreshResult.grantId != currentPayload.grantId ||
      refreshResult.userId != currentPayload.userId
    ) {
      logE("ValidationUtils", "validateRefreshResponse,identity mismatch,grantId=${currentPayload.grantId}")
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
        message = "refresh grant identity mismatch"
      )
    }

    // Missing times become 0, which always fails the expiry check below because 0 is not after the
    // current time.
    val expireAtSec = refreshResult.expireAtSec ?: 0L
    val refreshExpireAtSec = refreshResult.refreshExpireAtSec ?: 0L
    val refreshedAtSec = System.currentTimeMillis() / 1000L
    // Uses the same rule as the callback: expiry strictly after now, refresh expiry not earlier
    // than expiry.
    if (expireAtSec <= refreshedAtSec || refreshExpireAtSec < expireAtSec) {
      logE("ValidationUtils", "validateRefreshResponse,time invalid,grantId=${currentPayload.grantId}")
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
        message = "refresh grant time invalid"
      )
    }

    logI("ValidationUtils", "validateRefreshResponse,success,grantId=${currentPayload.grantId},expireAtSec=$expireAtSec")
    // Only the two times come from the response. Identity, host, environment and devices are
    // carried over unchanged from currentPayload.
    return BizAuthCallbackPayload(
      grantId = currentPayload.grantId,
      expireAtSec = expireAtSec,
      refreshExpireAtSec = refreshExpireAtSec,
      serverEnvironment = currentPayload.serverEnvironment,
      partnerUserId = currentPayload.partnerUserId,
      userId = currentPayload.userId,
      rennodorOpenHost = currentPayload.rennodorOpenHost,
      devices = currentPayload.devices
    )
  }

  /**
   * Checks the route, then requires the payload, signKeyId and signature parameters, verifies the
   * signature, decodes and parses the payload, and compares it field by field with config, request
   * and state. Returns the authorized devices, at most one.
   */
  private fun validateDeeplink(
    deeplink: String,
    request: AuthorizationRequest,
    state: String,
    config: InternalSdkConfig,
    getPublicKeyPemById: (String) -> String
  ): List<BizAuthorizedDevice> {
    logI("ValidationUtils", "validateDeeplink,start,state=$state")
    val uri = Uri.parse(deeplink)
    validateDeeplinkRoute(uri)

    // Only an absent parameter fails here. A present but empty value moves on to signature
    // verification.
    val payload = uri.getQueryParameter("payload") ?: throwInvalidSignature("get auth info deeplink payload missing")
    val signKeyId = uri.getQueryParameter("signKeyId") ?: throwInvalidSignature("get auth info deeplink signKeyId missing")
    // Read raw for the same reason as callbackSignature: to keep '+' characters in the Base64
    // signature.
    val signature = getRawQueryParameter(uri, "signature") ?: throwInvalidSignature("get auth info deeplink signature missing")

    logI("ValidationUtils", "validateDeeplink,verify signature,state=$state,signKeyId=$signKeyId")
    val valid = PayloadCrypto.verifySignature(
      publicKeyPem = getPublicKeyPemById(signKeyId),
      payload = payload,
      signatureBase64 = signature
    )
    if (!valid) {
      logE("ValidationUtils", "validateDeeplink,signature invalid,state=$state,signKeyId=$signKeyId")
      throwInvalidSignature("get auth info deeplink signature invalid")
    }

    val payloadJson = decodePayloadJson(payload)
    val authPayload = runCatching { ResponseParser.parseAuthorization(payloadJson) }.getOrElse { error ->
      logWithCause("ValidationUtils", "validateDeeplink,payload parse failed,state=$state", error)
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE,
        message = "get auth info deeplink payload invalid",
        cause = error
      )
    }

    // The payload must be version 1 and must match the local config, request scope, state and
    // Android client type exactly. Any mismatch throws SERVER_INVALID_SIGNATURE.
    if (authPayload.version != 1) {
      throwInvalidSignature("get auth info deeplink payload version mismatch")
    }
    if (authPayload.clientId != config.clientId) {
      throwInvalidSignature("get auth info deeplink payload clientId mismatch")
    }
    if (authPayload.partnerUserId != config.partnerUserId) {
      throwInvalidSignature("get auth info deeplink payload partnerUserId mismatch")
    }
    if (authPayload.clientType != ClientType.ANDROID.value) {
      throwInvalidSignature("get auth info deeplink payload clientType mismatch")
    }
    if (authPayload.scope != request.scope.value) {
      throwInvalidSignature("get auth info deeplink payload scope mismatch")
    }
    if (authPayload.serverEnvironment != config.environment.value) {
      throwInvalidSignature("get auth info deeplink payload serverEnvironment mismatch")
    }
    if (authPayload.state != state) {
      throwInvalidSignature("get auth info deeplink payload state mismatch")
    }
    if (authPayload.bundleId != config.bundleId) {
      throwInvalidSignature("get auth info deeplink payload bundleId mismatch")
    }
    if (authPayload.appSignatureSha256 != config.appSignature.value) {
      throwInvalidSignature("get auth info deeplink payload appSignatureSha256 mismatch")
    }

    // Both times come from the signed payload rather than the device clock, so the window checks
    // below do not depend on local time.
    val currentTimeInSec = authPayload.currentTimeInSec ?: throwInvalidSignature("get auth info deeplink payload currentTimeInSec missing")
    val expireAtSec = authPayload.expireAtSec ?: throwInvalidSignature("get auth info deeplink payload expireAtSec missing")
    // Expiry must be after the issue time, and the window between them may be at most 300 seconds.
    // Example: currentTimeInSec 1000 with expireAtSec 1300 passes, 1301 fails as too large, and
    // 1000 fails as invalid.
    if (currentTimeInSec <= 0L || expireAtSec <= currentTimeInSec) {
      throwInvalidSignature("get auth info deeplink payload time invalid")
    }
    if (expireAtSec - currentTimeInSec > 300L) {
      throwInvalidSignature("get auth info deeplink payload expire window too large")
    }
    val monotonicNowSec = SystemClock.elapsedRealtime() / 1000L
    if (expireAtSec <= (currentTimeInSec - monotonicNowSec) + monotonicNowSec) {
      throwInvalidSignature("get auth info deeplink payload expired")
    }

    // At most one device is allowed. Unlike the callback path, an empty list passes here and
    // yields no devices, and there is no duplicate check.
    val devices = authPayload.authorizedDevices.orEmpty()
    if (devices.size > 1) {
      throwInvalidSignature("get auth info deeplink payload authorizedDevices too many")
    }
    val authorizedDevices = devices
      .map {
        val deviceName = it.deviceName.orEmpty()
        val deviceModel = it.deviceModel.orEmpty()
        if (deviceName.isBlank() || deviceModel.isBlank()) {
          throwInvalidSignature("get auth info deeplink payload authorizedDevices invalid")
        }
        BizAuthorizedDevice(deviceName = deviceName, deviceModel = deviceModel)
      }
    logI("ValidationUtils", "validateDeeplink,success,state=$state,deviceCount=${authorizedDevices.size}")
    return authorizedDevices
  }

  /**
   * The host must exactly match one of allowedHosts and the path must equal the fixed string, so a
   * trailing slash or any other path is rejected.
   */
  private fun validateDeeplinkRoute(uri: Uri) {
    val host = uri.host
    if (host == null || host !in allowedHosts) {
      logE("ValidationUtils", "validateDeeplinkRoute,host mismatch,host=${host.orEmpty()}")
      throwInvalidSignature("get auth info deeplink host mismatch")
    }

    val path = uri.path.orEmpty()
    if (path != "/partner/ble/authorize") {
      logE("ValidationUtils", "validateDeeplinkRoute,path mismatch,path=$path")
      throwInvalidSignature("get auth info deeplink path mismatch")
    }
    logI("ValidationUtils", "validateDeeplinkRoute,success,host=${host.orEmpty()},path=$path")
  }

  /**
   * Decodes URL-safe Base64 after padding the trimmed input with '=' up to a multiple of 4.
   * Example: length 10 gives ((10+3)/4)*4 = 12, so two '=' are added, while length 12 is left
   * unchanged. It returns JSONObject.toString() of the decoded text, not the raw bytes.
   */
  private fun decodePayloadJson(payload: String): String {
    return runCatching {
      val padded = payload.trim().padEnd(((payload.trim().length + 3) / 4) * 4, '=')
      val raw = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
      JSONObject(String(raw, StandardCharsets.UTF_8)).toString()
    }.getOrElse {
      throw PartnerBleSdkException(
        code = SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_SIGNATURE,
        message = "get auth info deeplink payload invalid",
        cause = it
      )
    }
  }

  // 从原始编码查询串中找到第一个同名参数并用 Uri.decode 解码其值。
  private fun getRawQueryParameter(uri: Uri, name: String): String? {
    // Returns null when the URI has no query at all.
    val query = uri.encodedQuery ?: return null
    // Splits on '&' only, percent-decodes each key before comparing, and returns the first match,
    // so later duplicates are ignored.
    return query.split("&").firstNotNullOfOrNull { pair ->
      val separator = pair.indexOf("=")
      val key = if (separator >= 0) pair.substring(0, separator) else pair
      if (Uri.decode(key) != name) {
        return@firstNotNullOfOrNull null
      }
      // A key written without '=' yields an empty string, not null, so callers see the parameter
      // as present but empty.
      val value = if (separator >= 0) pair.substring(separator + 1) else ""
      Uri.decode(value)
    }
  }
}
