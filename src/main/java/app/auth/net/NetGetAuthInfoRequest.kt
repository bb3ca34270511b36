/*
 * Models a request holding a key id, encrypted app key, IV and content JSON string.
 */
package app.auth.net

data class NetGetAuthInfoRequest(
    val encryptKeyId: String,
    val encryptedAppKey: String,
    val iv: String,
    val contentJson: String,
) {
    /**
     * Callers may omit clientType and sdkVersion to take their defaults; every other field must be
     * passed.
     */
    data class Content(
        val clientId: String,
        val partnerUserId: String,
        val clientType: Int =  1,
        val scope: String,
        val serverEnvironment: Int,
        val bundleId: String,
        val appSignatureSha256: String,
        val state: String,
        val sdkVersion: String = "0.1.2",
        val authorizedDevices: List<AuthorizedDevice>
    )
    data class AuthorizedDevice(
        val deviceName: String,
        val deviceModel: String
    )
}
