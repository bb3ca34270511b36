/*
 * Describes an authorization callback in which every field, including the device list, is
 * nullable.
 */
package app.auth.net

data class NetAuthorizationCallbackPayload(
    val grantId: String?,
    val expireAtSec: Long?,
    val refreshExpireAtSec: Long?,
    val state: String?,
    val serverEnvironment: Int?,
    val partnerUserId: String?,
    val userId: String?,
    val rennodorOpenHost: String?,
    val devices: List<Device>?
) {
    /**
     * Each listed device may also lack a name or model.
     */
    data class Device(
        val deviceName: String?,
        val deviceModel: String?
    )
}
