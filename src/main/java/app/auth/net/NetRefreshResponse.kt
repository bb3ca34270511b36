/*
 * A refresh reply holding a signed JSON result; RefreshResult lists a grant, a user and two expiry
 * times in seconds, all nullable.
 */
package app.auth.net

data class NetRefreshResponse(
    val resultJson: String?,
    val signKeyId: String?,
    val signature: String?
) {
    data class RefreshResult(
        val grantId: String?,
        val userId: String?,
        val expireAtSec: Long?,
        val refreshExpireAtSec: Long?
    ) {
        override fun toString(): String = "Result(grantId=$grantId, userId=$userId, expireAtSec=$expireAtSec, refreshExpireAtSec=$refreshExpireAtSec)"
    }

}
