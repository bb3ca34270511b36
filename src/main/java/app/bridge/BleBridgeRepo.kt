/*
 * Holds the BLE bridge remote source and forwards release to it.
 */
package app.bridge

import app.subscription.BleBridgeRemoteDataSource

data class BleBridgeRepo(
    val remote: BleBridgeRemoteDataSource,
) {
    fun release() = remote.release()
}
