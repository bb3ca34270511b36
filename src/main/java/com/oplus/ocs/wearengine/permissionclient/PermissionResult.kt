/*
 * The inherited status plus a list of PermissionInfo entries.
 */
package com.oplus.ocs.wearengine.permissionclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 权限检查或申请的结果
 */
interface PermissionResult : Result {
    val permissionInfo: List<PermissionInfo>
}
