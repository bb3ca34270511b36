/*
 * Listener that receives each HrSample as it arrives, or a PartnerBleSdkException on failure.
 */
package com.rennodor.partner.ble.sdk.api.callback

import com.rennodor.partner.ble.sdk.api.model.HrSample
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException

interface OnHeartRateChangeCallback {
    fun onChange(hrSample: HrSample)
    fun onFailure(exception: PartnerBleSdkException)
}
