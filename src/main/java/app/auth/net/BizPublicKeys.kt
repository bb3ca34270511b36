/*
 * Holds separate identified PEM keys for encryption and for signing.
 */
package app.auth.net

data class BizPublicKeys(
    val encryptKeyId: String,
    val encryptPublicKeyPem: String,
    val signKeyId: String,
    val signPublicKeyPem: String,
)
