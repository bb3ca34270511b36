/*
 * Holds SDK startup settings; environment defaults to PRODUCTION and logging to a default
 * LogConfig.
 */
package com.rennodor.partner.ble.sdk.api.model

import com.rennodor.partner.ble.sdk.api.enums.Environment

data class SdkInitConfig(
    val clientId: String,
    val partnerUserId: String,
    val environment: Environment = Environment.PRODUCTION,
    val logConfig: LogConfig = LogConfig(),
)
