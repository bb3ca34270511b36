/*
 * Immutable event carrying a device's key and its reported connection state.
 */
package ble.events

import app.devicekey.BizDeviceKey
import com.rennodor.partner.ble.sdk.api.enums.DeviceConnectionState

data class DeviceConnectionStateChange(
    val deviceKey: BizDeviceKey,
    val connectionState: DeviceConnectionState
)
