/*
 * One heart-rate reading whose sport start time and timestamp are both counted in seconds.
 */
package com.rennodor.partner.ble.sdk.api.model

data class HrSample(
    val sportStartTimeInSec: Long,
    val timestampInSec: Long,
    val heartRate: Int
)
