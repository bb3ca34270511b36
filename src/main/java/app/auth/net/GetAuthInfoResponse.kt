/*
 * Holds an auth-info reply: a JSON result string with a signing key id and signature, plus nested
 * shapes for a deeplink payload, a deeplink result and each authorized device. Every field is
 * nullable, so readers must handle absent values.
 */
package app.auth.net

data class GetAuthInfoResponse(
    val resultJson: String?,
    val signKeyId: String?,
    val signature: String?
) {
    /**
     * The label reads NetGetAuthInfoResponse, not the class name.
     */
    override fun toString(): String =
        "NetGetAuthInfoResponse(resultJson=$resultJson, signKeyId=$signKeyId, signature=$signature)"

    data class DeeplinkPayload(
        val version: Int?,
        val clientId: String?,
        val partnerUserId: String?,
        val clientType: Int?,
        val scope: String?,
        val serverEnvironment: Int?,
        val state: String?,
        val bundleId: String?,
        val appSignatureSha256: String?,
        val redirectUri: String?,
        val currentTimeInSec: Long?,
        val expireAtSec: Long?,
        val authorizedDevices: List<DeeplinkAuthorizedDevice>?
    )

    data class DeeplinkResult(
        val deeplink: String?
    ) {
        override fun toString(): String =
            "Result(deeplink=$deeplink)"
    }

    data class DeeplinkAuthorizedDevice(
        val deviceName: String?,
        val deviceModel: String?
    )

}
