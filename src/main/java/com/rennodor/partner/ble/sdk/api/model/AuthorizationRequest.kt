/*
 * Authorization request that carries exactly one Scope to be asked for.
 */
package com.rennodor.partner.ble.sdk.api.model

import com.rennodor.partner.ble.sdk.api.enums.Scope

data class AuthorizationRequest(
    val scope: Scope
)
