/*
 * Immutable event pairing a device key with its protocolRet integer.
 */
package ble.events

import app.devicekey.BizDeviceKey

data class HeartBroadcastSwitchResult(
    val deviceKey: BizDeviceKey,
    val protocolRet : Int
)
