/*
 * Adds a numeric versionCode and a readable versionName to the inherited status.
 */
package com.oplus.ocs.wearengine.p2pclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 手表端应用的版本信息
 */
interface PackageInfo : Result {
    val versionCode: Int
    val versionName: String
}
