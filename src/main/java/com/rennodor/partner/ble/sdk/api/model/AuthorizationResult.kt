/*
 * Authorization outcome that lists the authorized devices as AuthorizedDevice entries.
 */
package com.rennodor.partner.ble.sdk.api.model

data class AuthorizationResult(
    val devices: List<AuthorizedDevice>
)
