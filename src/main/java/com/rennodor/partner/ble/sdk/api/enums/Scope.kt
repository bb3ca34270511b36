/*
 * The authorization scope paired with its string value "ble.heart_broadcast".
 */
package com.rennodor.partner.ble.sdk.api.enums

enum class Scope(val value: String) {
    BLE_HEART_BROADCAST("ble.heart_broadcast")
}
