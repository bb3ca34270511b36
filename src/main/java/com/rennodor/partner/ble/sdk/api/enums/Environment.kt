/*
 * Environments, each with an integer value: PRODUCTION is 0 and TEST is 1.
 */
package com.rennodor.partner.ble.sdk.api.enums

enum class Environment(val value: Int) {
    PRODUCTION(0),
    TEST(1)
}
