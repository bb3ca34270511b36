/*
 * Holds an authorization result in which every field, including the device list, is non-null.
 */
package app.auth.net

data class BizAuthCallbackPayload(
    val grantId: String,
    val expireAtSec: Long,
    val refreshExpireAtSec: Long,
    val serverEnvironment: Int,
    val partnerUserId: String,
    val userId: String,
    val rennodorOpenHost: String,
    val devices: List<BizAuthorizedDevice>,
)
