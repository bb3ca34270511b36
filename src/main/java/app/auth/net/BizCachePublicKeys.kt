/*
 * Wraps a set of public keys together with a timestamp value.
 */
package app.auth.net

data class BizCachePublicKeys(
    val publicKeys: BizPublicKeys,
    val timestamp: Long,
)
