/*
 * Combines a device's name and model with its DeviceConnectionState, so both can be reported
 * together.
 */
package com.rennodor.partner.ble.sdk.api.model

import com.rennodor.partner.ble.sdk.api.enums.DeviceConnectionState

data class AuthorizedDeviceWithConnection(
    val deviceName: String,
    val deviceModel: String,
    val connectionState: DeviceConnectionState
)
