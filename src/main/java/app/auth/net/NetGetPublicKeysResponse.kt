/*
 * A reply with encryption and signing key ids and their PEM keys.
 */
package app.auth.net

data class NetGetPublicKeysResponse(
    val encryptKeyId: String?,
    val encryptPublicKeyPem: String?,
    val signKeyId: String?,
    val signPublicKeyPem: String?
)
