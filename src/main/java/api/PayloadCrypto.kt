/*
 * Turns request content into JSON, seals it for the partner server, checks the server's signatures
 * and makes random state strings. Each encrypt call makes its own AES key and IV, encrypts the
 * JSON, then wraps that key with the RSA key parsed from the PEM. One SecureRandom feeds the state
 * strings, the AES keys and the IVs.
 */
package api

import android.util.Base64
import app.auth.net.NetGetAuthInfoRequest
import app.auth.net.NetRefreshRequest
import app.auth.net.NetRevokeRequest
import model.ClientType
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Crypto shared with the partner API. A request body is sealed with a fresh AES-256 key
 * (AES/GCM/NoPadding, 12-byte IV, 128-bit tag) that is wrapped with the server's RSA public key
 * (OAEP, SHA-256 and MGF1-SHA-256); all parts travel as standard Base64. The server signs with
 * SHA256withRSA. Public keys are X.509 "BEGIN PUBLIC KEY" PEM.
 */
internal object PayloadCrypto {
    private val random = SecureRandom()
    /**
     * There are 64 characters, so each one carries 6 bits: a length of 32 gives 192 random bits.
     */
    private const val STATE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    /**
     * Both sides must use these same OAEP digests, or the server cannot unwrap the AES key.
     */
    val OAEP_SHA256 = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

    /**
     * Every field is Base64 without line breaks. The ciphertext ends with the 16-byte GCM tag, so
     * it is 16 bytes longer than the UTF-8 JSON.
     */
    data class EncryptedPayload(val encryptedKey: String, val iv: String, val ciphertext: String)

    /** A random URL-safe string of the given length. */
    fun newState(length: Int): String =
        buildString(length) { repeat(length) { append(STATE_CHARS[random.nextInt(STATE_CHARS.length)]) } }

    fun encrypt(content: Any, publicKeyPem: String): EncryptedPayload {
        val appKey = KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()
        // The key is fresh on every call, so a key and IV pair is never reused.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, appKey, GCMParameterSpec(128, iv))
        // Content that is none of the three known types falls to the else branch, which throws
        // unless its toString is JSON object text.
        val ciphertext = aes.doFinal(toJson(content).toByteArray(StandardCharsets.UTF_8))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.ENCRYPT_MODE, parsePublicKey(publicKeyPem), OAEP_SHA256)
        // A 256-bit key is 32 bytes; once wrapped it is as long as the RSA modulus, for example
        // 256 bytes for a 2048-bit key.
        return EncryptedPayload(base64(rsa.doFinal(appKey.encoded)), base64(iv), base64(ciphertext))
    }

    /** False for a wrong or malformed signature; throws only for an unreadable key. */
    fun verifySignature(publicKeyPem: String, payload: String, signatureBase64: String): Boolean {
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(parsePublicKey(publicKeyPem))
        // The signature covers the exact UTF-8 bytes, so any change to whitespace or field order
        // makes it fail.
        verifier.update(payload.toByteArray(StandardCharsets.UTF_8))
        // A bad Base64 string or a failed verify both come back as false.
        return runCatching { verifier.verify(Base64.decode(signatureBase64, Base64.NO_WRAP)) }.getOrDefault(false)
    }

    private fun parsePublicKey(pem: String): PublicKey {
        // Strips the armor lines and all whitespace, leaving bare Base64 DER.
        val body = pem.replace(Regex("-----(BEGIN|END) PUBLIC KEY-----|\\s"), "")
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)))
    }

    private fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * JSONObject.put with a null value leaves that key out. Refresh and revoke always send the
     * Android client type, and revoke always sends the same reason.
     */
    private fun toJson(content: Any): String = when (content) {
        is NetGetAuthInfoRequest.Content -> JSONObject()
            .put("clientId", content.clientId)
            .put("partnerUserId", content.partnerUserId)
            .put("clientType", content.clientType)
            .put("scope", content.scope)
            .put("serverEnvironment", content.serverEnvironment)
            .put("bundleId", content.bundleId)
            .put("appSignatureSha256", content.appSignatureSha256)
            .put("state", content.state)
            .put("sdkVersion", content.sdkVersion)
            .put("authorizedDevices", JSONArray(content.authorizedDevices.map {
                // An empty device list is sent as an empty array.
                JSONObject().put("deviceName", it.deviceName).put("deviceModel", it.deviceModel)
            }))
        is NetRefreshRequest.RefreshContent -> JSONObject()
            .put("clientId", content.clientId)
            .put("clientType", ClientType.ANDROID.value)
            .put("grantId", content.grantId)
            .put("userId", content.userId)
            .put("bundleId", content.bundleId)
        is NetRevokeRequest.RevokeContent -> JSONObject()
            .put("clientId", content.clientId)
            .put("clientType", ClientType.ANDROID.value)
            .put("grantId", content.grantId)
            .put("bundleId", content.bundleId)
            .put("reason", "partner_logout")
        else -> JSONObject(content.toString())
    }.toString()
}
