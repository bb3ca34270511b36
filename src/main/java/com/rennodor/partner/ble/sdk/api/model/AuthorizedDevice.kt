/*
 * Identifies a device by its name and model strings.
 */
package com.rennodor.partner.ble.sdk.api.model

data class AuthorizedDevice(
    val deviceName: String,
    val deviceModel: String
)
