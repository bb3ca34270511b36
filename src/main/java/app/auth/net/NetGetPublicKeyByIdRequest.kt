/*
 * A request carrying one non-null key id for a public-key lookup.
 */
package app.auth.net

data class NetGetPublicKeyByIdRequest(
    val keyId: String
)
