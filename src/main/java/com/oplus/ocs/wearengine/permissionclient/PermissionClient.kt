/*
 * An abstract permission service that checks named permissions or asks for them, and returns a
 * Task of permission results for each.
 */
package com.oplus.ocs.wearengine.permissionclient

import com.oplus.ocs.base.task.Task

/**
 * 权限服务
 */
abstract class PermissionClient {
    abstract fun checkPermission(permissions: Array<out String>): Task<PermissionResult>

    /**
     * 申请权限，打开健康应用的授权页面，结果在用户选择后返回
     */
    abstract fun requestPermission(permissionTip: String, permissions: Array<out String>): Task<PermissionResult>
}
