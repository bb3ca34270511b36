/*
 * Encrypts and decrypts strings with an AES-GCM key held in the Android Keystore under a fixed
 * alias, and creates that key the first time it is needed. encrypt and decrypt each obtain the key
 * through getOrCreateKey, so the keystore entry is the only state they share. Ciphertext is stored
 * as versioned text. A failed encrypt is reported as an internal error, and a failed decrypt as
 * permission revoked.
 */
package api

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AuthCache(private val appContext: Context) {

    /**
     * Looks the key up by alias first, so every call after the first reuses the same key. The key
     * material never leaves the keystore.
     */
    fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getKey("crs_partner_ble_sdk_auth_cache", null) as? SecretKey
        if (existing != null) {
            return existing
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        val spec = KeyGenParameterSpec.Builder(
            "crs_partner_ble_sdk_auth_cache",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        // Randomized encryption is required, so the keystore chooses each IV. That is why encrypt
        // reads cipher.iv after init instead of supplying one.
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    // Output format: "v1:<base64 iv>:<base64 ciphertext>"
    fun encrypt(value: String): String {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val iv = cipher.iv
            // With AES/GCM the 128-bit authentication tag is appended to the ciphertext, so
            // cipherText is 16 bytes longer than the UTF-8 input.
            val cipherText = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
            val ivText = Base64.encodeToString(iv, Base64.NO_WRAP)
            val textValue = Base64.encodeToString(cipherText, Base64.NO_WRAP)
            return "v1:$ivText:$textValue"
        } catch (throwable: Throwable) {
            throw PartnerBleSdkException(
                code = SdkErrorCode.SDK_ERROR_CODE_INTERNAL_ERROR,
                message = "encrypt local auth cache failed",
                cause = throwable,
            )
        }
    }

    fun decrypt(value: String): String {
        try {
            // Example: "v1:AAA=:BBB=" loses its prefix, then splits into ["AAA=", "BBB="]. Base64
            // never contains ':', so a well-formed value gives exactly two parts, and the
            // startsWith check rejects values with no version tag.
            val parts = value.removePrefix("v1:").split(":")
            require(parts.size == 2 && value.startsWith("v1:")) {
                "unsupported encrypted value"
            }
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val textProtected = Base64.decode(parts[1], Base64.NO_WRAP)
            require(iv.size == 12) { "invalid iv size" }

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // doFinal verifies the 128-bit tag and throws if the IV, the ciphertext or the key
            // differs from the ones used to encrypt, for example after the keystore entry was
            // recreated.
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, iv),
            )
            val plainText = cipher.doFinal(textProtected)
            return String(plainText, StandardCharsets.UTF_8)
        } catch (throwable: Throwable) {
            // Every decrypt failure, including malformed text, is reported as permission revoked.
            throw PartnerBleSdkException(
                code = SdkErrorCode.SDK_ERROR_CODE_PERMISSION_REVOKED,
                message = "decrypt local auth cache failed",
                cause = throwable,
            )
        }
    }
}
