/*
 * Success-or-failure listener; since it is contravariant in T, an SdkResultCallback<Any> can stand
 * in for an SdkResultCallback<String>.
 */
package com.rennodor.partner.ble.sdk.api.callback

import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException

interface SdkResultCallback<in T> {
    fun onSuccess(result: T)
    fun onFailure(exception: PartnerBleSdkException)
}
