/*
 * The five connection states a device can be reported in.
 */
package com.rennodor.partner.ble.sdk.api.enums

enum class DeviceConnectionState {
    CONNECTED,
    CONNECTING,
    RECONNECTING,
    DISCONNECTED,
    REBIND_REQUIRED
}
