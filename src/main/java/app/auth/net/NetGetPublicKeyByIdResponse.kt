/*
 * A reply pairing a key id with its PEM public key; both are nullable.
 */
package app.auth.net

data class NetGetPublicKeyByIdResponse(
    val keyId: String?,
    val publicKeyPem: String?
)
