/*
 * Declares the device capability operations as abstract methods that each return a Task, so their
 * results arrive asynchronously. The data queries complete with result types such as BatteryInfo
 * or BindDeviceList, which extend Result, while checkInstalled, tryAwaken and tryOpenUrl complete
 * with a bare Status.
 */
package com.oplus.ocs.wearengine.capabilityclient

import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.p2pclient.PackageInfo

/**
 * 设备能力服务
 */
abstract class CapabilityClient {
    abstract fun getBatteryInfo(): Task<BatteryInfo>

    abstract fun getBindDeviceList(): Task<BindDeviceList>

    abstract fun getServiceVersion(awake: Boolean): Task<ServiceVersion>

    abstract fun getSelfServiceVersion(): Task<ServiceVersion>

    abstract fun getPackageInfo(awake: Boolean, targetPackageName: String): Task<PackageInfo>

    abstract fun getDeviceModule(): Task<DeviceModule>

    /**
     * 检查手表端应用是否安装
     */
    abstract fun checkInstalled(awake: Boolean, targetPackageName: String): Task<Status>

    /**
     * 唤醒手表端应用
     */
    abstract fun tryAwaken(
        action: String, awakenType: Int, extraName: String, extraValue: String, awake: Boolean, targetPackageName: String
    ): Task<Status>

    abstract fun tryOpenUrl(url: String, awake: Boolean): Task<Status>
}
