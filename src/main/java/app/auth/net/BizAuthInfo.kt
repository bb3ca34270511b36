/*
 * Pairs a deeplink string with a mutable list of authorized devices.
 */
package app.auth.net

data class BizAuthInfo(
    val deeplink: String,
    val devices: ArrayList<BizAuthorizedDevice>,
)
