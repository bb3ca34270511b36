/*
 * Keeps the SDK's auth state in a private SharedPreferences file: a pending authorization session,
 * the grant payload returned by the callback, and server public keys. The session and payload are
 * stored as JSON encrypted through AuthCache, and are read back through ResponseParser after
 * readSecureValue decrypts them. Public keys are stored as unencrypted JSON, and each key is also
 * stored on its own under a "publicKey_" entry. applyEnvironment compares a stored environment
 * number with the current one and wipes every entry through clearAll when they differ.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import api.AuthCache
import api.ResponseParser
import app.auth.net.BizAuthCallbackPayload
import app.auth.net.BizCachePublicKeys
import app.auth.net.BizPendingAuthSession
import app.auth.net.BizPublicKey
import app.auth.net.BizPublicKeys
import logging.SdkLogger
import org.json.JSONArray
import org.json.JSONObject

class AuthLocalDataSource(appContext: Context) {
    private val prefs = appContext.getSharedPreferences("crs_partner_sdk_auth", Context.MODE_PRIVATE)
    private val cipher = AuthCache(appContext)

    fun savePendingSession(session: BizPendingAuthSession) {
        val json = JSONObject()
            .put("state", session.state)
            .put("partnerUserId", session.partnerUserId)
            .put("scope", session.scope)
            .put("serverEnvironment", session.serverEnvironment)
            .put("createdAtSec", session.createdAtSec)
            .toString()
        // apply() writes asynchronously, so a read straight after sees the in-memory value even
        // before the disk write finishes.
        prefs.edit().putString("pendingSession", cipher.encrypt(json)).apply()
    }

    // Null when nothing is pending or the stored value can't be decrypted or parsed.
    fun getPendingSession(): BizPendingAuthSession? {
        val raw = prefs.getString("pendingSession", null) ?: return null
        return try {
            // If the stored value is still plaintext, this call also rewrites it encrypted as a
            // side effect.
            ResponseParser.parseAuthState(readSecureValue("pendingSession", raw))
        } catch (e: Exception) {
            SdkLogger.logErrorWithCause(TAG, "failed to parse pending session", e)
            null
        }
    }

    fun clearPendingSession() {
        prefs.edit().remove("pendingSession").apply()
    }

    fun saveCallbackPayload(callback: BizAuthCallbackPayload) {
        val objectValue = JSONObject()
            .put("grantId", callback.grantId)
            .put("expireAtSec", callback.expireAtSec)
            .put("refreshExpireAtSec", callback.refreshExpireAtSec)
            .put("serverEnvironment", callback.serverEnvironment)
            .put("partnerUserId", callback.partnerUserId)
            .put("userId", callback.userId)
            .put("rennodorOpenHost", callback.rennodorOpenHost)
            .put("devices", JSONArray(callback.devices.map { device ->
                JSONObject()
                    .put("deviceName", device.deviceName)
                    .put("deviceModel", device.deviceModel)
            }))
        // The environment is also kept as a plain int, so applyEnvironment can compare without
        // decrypting the payload.
        prefs.edit()
            .putString("callbackPayload", cipher.encrypt(objectValue.toString()))
            .putInt("cacheEnvironment", callback.serverEnvironment)
            .apply()
    }

    fun getCallbackPayload(): BizAuthCallbackPayload? {
        val raw = prefs.getString("callbackPayload", null) ?: return null
        return try {
            ResponseParser.parseGrantSession(readSecureValue("callbackPayload", raw))
        } catch (e: Exception) {
            SdkLogger.logErrorWithCause(TAG, "failed to parse callback payload", e)
            // Unlike the pending session, an unreadable payload is deleted together with its
            // cacheEnvironment, so the failure is logged only once.
            clearCallbackPayload()
            null
        }
    }

    fun clearCallbackPayload() {
        prefs.edit().remove("callbackPayload").remove("cacheEnvironment").apply()
    }

    fun savePublicKey(keyId: String, publicKeyPem: String) {
        prefs.edit().putString(publicKeyPrefKey(keyId), publicKeyPem).apply()
    }

    /**
     * Finds entries written by either savePublicKey or savePublicKeys, and ignores the 24-hour
     * expiry that getPublicKeys applies.
     */
    fun getPublicKeyById(keyId: String): BizPublicKey? =
        prefs.getString(publicKeyPrefKey(keyId), null)?.let { BizPublicKey(keyId, it) }

    fun savePublicKeys(publicKeys: BizPublicKeys) {
        val now = System.currentTimeMillis()
        val wrapped = BizCachePublicKeys(publicKeys, now)
        val objectValue = JSONObject()
            .put("publicKeys", JSONObject()
                .put("encryptKeyId", publicKeys.encryptKeyId)
                .put("encryptPublicKeyPem", publicKeys.encryptPublicKeyPem)
                .put("signKeyId", publicKeys.signKeyId)
                .put("signPublicKeyPem", publicKeys.signPublicKeyPem))
            .put("timestamp", wrapped.timestamp)
        // The bundle and the per-id entries go in one edit, so they are committed together.
        prefs.edit()
            .putString("publicKeys", objectValue.toString())
            .putString(publicKeyPrefKey(publicKeys.encryptKeyId), publicKeys.encryptPublicKeyPem)
            .putString(publicKeyPrefKey(publicKeys.signKeyId), publicKeys.signPublicKeyPem)
            .apply()
    }

    fun getPublicKeys(): BizPublicKeys? {
        val raw = prefs.getString("publicKeys", null) ?: return null
        return try {
            val wrapped = ResponseParser.parsePublicKeys(raw)
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. A bundle saved at t returns null when read at t
            // + 86,400,001 ms, but the entry stays stored until it is overwritten or cleared.
            if (System.currentTimeMillis() - wrapped.timestamp > 24 * 60 * 60 * 1000L) {
                SdkLogger.logError(TAG, "cached public keys expired, need refresh")
                null
            } else {
                wrapped.publicKeys
            }
        } catch (e: Exception) {
            // The raw JSON, including the PEM strings, is written to the log.
            SdkLogger.logErrorWithCause(TAG, "failed to parse cached public keys,json=$raw", e)
            null
        }
    }

    fun applyEnvironment(serverEnvironment: Int) {
        // The stored int wins. Without it the payload's environment is used, and with no payload
        // either, the argument is compared with itself and counts as a match.
        val cachedEnvironment = if (prefs.contains("cacheEnvironment")) {
            prefs.getInt("cacheEnvironment", serverEnvironment)
        } else {
            getCallbackPayload()?.serverEnvironment ?: serverEnvironment
        }
        if (cachedEnvironment != serverEnvironment) {
            SdkLogger.logInfo(TAG, "clearIfEnvironmentChanged,clear old auth cache")
            clearAll()
            // cacheEnvironment is not written here. The next call finds no int and no payload,
            // counts it as a match, and records the new environment.
            return
        }
        prefs.edit().putInt("cacheEnvironment", serverEnvironment).apply()
    }

    fun clearAll() {
        val editor = prefs.edit()
            .remove("pendingSession")
            .remove("callbackPayload")
            .remove("publicKeys")
            .remove("cacheEnvironment")
        // prefs.all is a snapshot, so the per-id key entries are collected before the single
        // apply() removes them.
        prefs.all.keys.filter { it.startsWith("publicKey_") }.forEach { editor.remove(it) }
        editor.apply()
    }

    // Decrypts an encrypted value; a plaintext value is re-stored encrypted and returned as is.
    fun readSecureValue(key: String, value: String): String {
        // Only values starting with "v1:" are treated as ciphertext. Any other value counts as
        // plaintext.
        if (value.startsWith("v1:")) {
            return cipher.decrypt(value)
        }
        prefs.edit().putString(key, cipher.encrypt(value)).apply()
        return value
    }

    companion object {
        private const val TAG = "AuthLocalDataSource"

        /**
         * The same prefix is matched by clearAll, so per-id entries must keep this form.
         */
        fun publicKeyPrefKey(keyId: String): String = "publicKey_$keyId"
    }
}
