/*
 * Turns JSON text into the auth model classes in two styles. Strict parsers read fields with
 * getString, getLong, getInt and getJSONArray, so a missing or mistyped field throws
 * JSONException. Lenient parsers go through optString and optLong and leave missing or JSON-null
 * fields as null. ApiRequestExecutor.execute passes the response's "data" text to these parsers.
 * Nested device arrays go through mapObjects with one of the per-device parsers.
 */
package api

import app.auth.net.BizAuthCallbackPayload
import app.auth.net.BizAuthorizedDevice
import app.auth.net.BizCachePublicKeys
import app.auth.net.BizPendingAuthSession
import app.auth.net.BizPublicKeys
import app.auth.net.GetAuthInfoResponse
import app.auth.net.NetAuthorizationCallbackPayload
import app.auth.net.NetGetPublicKeyByIdResponse
import app.auth.net.NetGetPublicKeysResponse
import app.auth.net.NetRefreshResponse
import org.json.JSONArray
import org.json.JSONObject

internal object ResponseParser {

    /**
     * Checking has and isNull first makes both an absent key and a JSON null give null. Any other
     * value, including a non-string, is returned as its text form, for example 5 becomes "5".
     */
    fun optString(json: JSONObject, key: String): String? {
        return if (json.has(key) && !json.isNull(key)) {
            json.optString(key)
        } else {
            null
        }
    }

    /**
     * Absent or JSON-null values give null. A present value that cannot be read as a number falls
     * back to optLong's default of 0, not null. A numeric string such as "12" gives 12.
     */
    fun optLong(json: JSONObject, key: String): Long? {
        return if (json.has(key) && !json.isNull(key)) {
            json.optLong(key)
        } else {
            null
        }
    }

    /**
     * Strict: both deviceName and deviceModel must be present strings.
     */
    fun parseDeviceInfo(device: JSONObject): BizAuthorizedDevice {
        return BizAuthorizedDevice(
            deviceName = device.getString("deviceName"),
            deviceModel = device.getString("deviceModel"),
        )
    }

    /**
     * Lenient: missing names stay null.
     */
    fun parseGrantDevice(device: JSONObject): NetAuthorizationCallbackPayload.Device {
        return NetAuthorizationCallbackPayload.Device(
            deviceName = optString(device, "deviceName"),
            deviceModel = optString(device, "deviceModel"),
        )
    }

    fun parseAuthorizedDevice(device: JSONObject): GetAuthInfoResponse.DeeplinkAuthorizedDevice {
        return GetAuthInfoResponse.DeeplinkAuthorizedDevice(
            deviceName = optString(device, "deviceName"),
            deviceModel = optString(device, "deviceModel"),
        )
    }

    /**
     * The int fields use the same presence check as optString. For example, "version": 2 gives 2,
     * while an absent or null version gives null. A missing authorizedDevices array also stays
     * null instead of becoming an empty list.
     */
    fun parseAuthorization(json: String): GetAuthInfoResponse.DeeplinkPayload {
        val root = JSONObject(json)
        return GetAuthInfoResponse.DeeplinkPayload(
            version = if (root.has("version") && !root.isNull("version")) {
                root.optInt("version")
            } else {
                null
            },
            clientId = optString(root, "clientId"),
            partnerUserId = optString(root, "partnerUserId"),
            clientType = if (root.has("clientType") && !root.isNull("clientType")) {
                root.optInt("clientType")
            } else {
                null
            },
            scope = optString(root, "scope"),
            serverEnvironment = if (root.has("serverEnvironment") && !root.isNull("serverEnvironment")) {
                root.optInt("serverEnvironment")
            } else {
                null
            },
            state = optString(root, "state"),
            bundleId = optString(root, "bundleId"),
            appSignatureSha256 = optString(root, "appSignatureSha256"),
            redirectUri = optString(root, "redirectUri"),
            currentTimeInSec = optLong(root, "currentTimeInSec"),
            expireAtSec = optLong(root, "expireAtSec"),
            authorizedDevices = root.optJSONArray("authorizedDevices")?.let { devices ->
                mapObjects(devices) { item -> parseAuthorizedDevice(item) }
            },
        )
    }

    /**
     * Strict: all five fields are required, and a missing one throws JSONException.
     */
    fun parseAuthState(json: String): BizPendingAuthSession {
        val root = JSONObject(json)
        return BizPendingAuthSession(
            state = root.getString("state"),
            partnerUserId = root.getString("partnerUserId"),
            scope = root.getString("scope"),
            serverEnvironment = root.getInt("serverEnvironment"),
            createdAtSec = root.getLong("createdAtSec"),
        )
    }

    /**
     * The four key fields are read from a nested "publicKeys" object, while timestamp is read from
     * the root. Either one missing throws.
     */
    fun parsePublicKeys(json: String): BizCachePublicKeys {
        val root = JSONObject(json)
        val publicKeys = root.getJSONObject("publicKeys")
        return BizCachePublicKeys(
            publicKeys = BizPublicKeys(
                encryptKeyId = publicKeys.getString("encryptKeyId"),
                encryptPublicKeyPem = publicKeys.getString("encryptPublicKeyPem"),
                signKeyId = publicKeys.getString("signKeyId"),
                signPublicKeyPem = publicKeys.getString("signPublicKeyPem"),
            ),
            timestamp = root.getLong("timestamp"),
        )
    }

    /**
     * Strict: every field is required, including the devices array, and each device goes through
     * parseDeviceInfo, which is strict too.
     */
    fun parseGrantSession(json: String): BizAuthCallbackPayload {
        val root = JSONObject(json)
        return BizAuthCallbackPayload(
            grantId = root.getString("grantId"),
            expireAtSec = root.getLong("expireAtSec"),
            refreshExpireAtSec = root.getLong("refreshExpireAtSec"),
            serverEnvironment = root.getInt("serverEnvironment"),
            partnerUserId = root.getString("partnerUserId"),
            userId = root.getString("userId"),
            rennodorOpenHost = root.getString("rennodorOpenHost"),
            devices = mapObjects(root.getJSONArray("devices")) { item -> parseDeviceInfo(item) },
        )
    }

    /**
     * The lenient counterpart of parseGrantSession. It also reads state, and a missing devices
     * array stays null.
     */
    fun parseGrantDetail(json: String): NetAuthorizationCallbackPayload {
        val root = JSONObject(json)
        return NetAuthorizationCallbackPayload(
            grantId = optString(root, "grantId"),
            expireAtSec = optLong(root, "expireAtSec"),
            refreshExpireAtSec = optLong(root, "refreshExpireAtSec"),
            state = optString(root, "state"),
            serverEnvironment = if (root.has("serverEnvironment") && !root.isNull("serverEnvironment")) {
                root.optInt("serverEnvironment")
            } else {
                null
            },
            partnerUserId = optString(root, "partnerUserId"),
            userId = optString(root, "userId"),
            rennodorOpenHost = optString(root, "rennodorOpenHost"),
            devices = root.optJSONArray("devices")?.let { devices ->
                mapObjects(devices) { item -> parseGrantDevice(item) }
            },
        )
    }

    // Lenient "data" parsers for the API responses: absent fields stay null and callers reject blanks.
    fun parsePublicKeysResponse(json: String): NetGetPublicKeysResponse {
        val root = JSONObject(json)
        return NetGetPublicKeysResponse(
            encryptKeyId = optString(root, "encryptKeyId"),
            encryptPublicKeyPem = optString(root, "encryptPublicKeyPem"),
            signKeyId = optString(root, "signKeyId"),
            signPublicKeyPem = optString(root, "signPublicKeyPem"),
        )
    }

    fun parsePublicKeyById(json: String): NetGetPublicKeyByIdResponse {
        val root = JSONObject(json)
        // The constructor arguments are positional, so the order keyId, publicKeyPem must match
        // the response class.
        return NetGetPublicKeyByIdResponse(optString(root, "keyId"), optString(root, "publicKeyPem"))
    }

    fun parseAuthInfo(json: String): GetAuthInfoResponse {
        val root = JSONObject(json)
        // A signed payload with three positional fields: resultJson text, signKeyId and signature.
        // Missing fields stay null.
        return GetAuthInfoResponse(optString(root, "resultJson"), optString(root, "signKeyId"), optString(root, "signature"))
    }

    fun parseRefresh(json: String): NetRefreshResponse {
        val root = JSONObject(json)
        return NetRefreshResponse(optString(root, "resultJson"), optString(root, "signKeyId"), optString(root, "signature"))
    }

    /**
     * Keeps array order. An empty array gives an empty list, and any element that is not a JSON
     * object makes getJSONObject throw, which fails the whole parse.
     */
    fun <T> mapObjects(
        array: JSONArray,
        transform: (JSONObject) -> T,
    ): List<T> {
        return buildList(array.length()) {
            repeat(array.length()) { index ->
                add(transform(array.getJSONObject(index)))
            }
        }
    }
}
