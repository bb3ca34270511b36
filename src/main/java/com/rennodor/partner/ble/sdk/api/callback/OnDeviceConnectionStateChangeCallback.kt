/*
 * Listener that receives a device's name, model and its new DeviceConnectionState.
 */
package com.rennodor.partner.ble.sdk.api.callback

import com.rennodor.partner.ble.sdk.api.enums.DeviceConnectionState

interface OnDeviceConnectionStateChangeCallback {
    fun onChange(deviceName: String, deviceModel: String, connectionState: DeviceConnectionState)
}
