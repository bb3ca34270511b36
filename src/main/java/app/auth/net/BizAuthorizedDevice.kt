/*
 * Names one authorized device by its name and model strings.
 */
package app.auth.net

data class BizAuthorizedDevice(
    val deviceName: String,
    val deviceModel: String,
)
