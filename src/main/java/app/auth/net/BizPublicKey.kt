/*
 * Pairs a key identifier with its PEM-encoded public key text.
 */
package app.auth.net

data class BizPublicKey(
    val keyId: String,
    val publicKeyPem: String,
)
