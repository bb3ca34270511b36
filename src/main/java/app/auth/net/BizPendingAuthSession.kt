/*
 * Records a pending authorization's state, scope, environment and creation time.
 */
package app.auth.net

data class BizPendingAuthSession(
    val state: String,
    val partnerUserId: String,
    val scope: String,
    val serverEnvironment: Int,
    val createdAtSec: Long
)
