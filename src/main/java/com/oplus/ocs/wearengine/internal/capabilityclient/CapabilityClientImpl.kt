/*
 * Serves capability queries by passing each one to enqueueRequest as a lambda and a failure
 * object. The lambda receives a Context and request id and calls the matching method on the shared
 * proxy with the caller's package name. The failure object turns a Status into the same result
 * type. getServiceVersion, getPackageInfo, checkInstalled, tryAwaken and tryOpenUrl pass autoRetry
 * = true, while getBatteryInfo, getBindDeviceList, getSelfServiceVersion and getDeviceModule pass
 * false. The proxy is also exposed through the overridden serviceClient.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import android.content.Context

import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.bean.PackageInfoParcelable
import com.oplus.ocs.wearengine.bean.ServiceVersionParcelable
import com.oplus.ocs.wearengine.capabilityclient.BatteryInfo
import com.oplus.ocs.wearengine.capabilityclient.BindDeviceList
import com.oplus.ocs.wearengine.capabilityclient.CapabilityClient
import com.oplus.ocs.wearengine.capabilityclient.DeviceModule
import com.oplus.ocs.wearengine.capabilityclient.ServiceVersion
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.RequestDispatcher
import com.oplus.ocs.wearengine.core.WearLogger
import com.oplus.ocs.wearengine.p2pclient.PackageInfo

/**
 * Execute capability manager requests.
 */
internal class CapabilityClientImpl(context: Context, private val proxy: CapabilityManagerProxy) :
    CapabilityClient(),
    RequestDispatcher {

    /**
     * Returns the constructor's proxy.
     */
    override val serviceClient: CapabilityManagerProxy
        get() = proxy

    override fun getBatteryInfo(): Task<BatteryInfo> {
        // The lambda returns the proxy's answer unchanged, and BatteryInfoFailure builds the
        // result from a Status on the failure path.
        return this.enqueueRequest({ context, requestId ->
            WearLogger.debug(TAG, "getBatteryInfo")
            proxy.getBatteryInfo(context.packageName, requestId)
        }, BatteryInfoFailure, autoRetry = false)
    }

    override fun getBindDeviceList(): Task<BindDeviceList> {
        return this.enqueueRequest({ context, requestId ->
            WearLogger.debug(TAG, "getBindDeviceList")
            proxy.getBindDeviceList(context.packageName, requestId)
        }, BindDeviceListFailure, autoRetry = false)
    }

    override fun getServiceVersion(awake: Boolean): Task<ServiceVersion> {
        return this.enqueueRequest({ context, requestId ->
            val packageName = context.packageName
            val result = proxy.getServiceVersion(packageName, requestId, awake)
            // On success the request yields ServiceVersionParcelable(0, 0), not values from the
            // proxy call. A failed result is passed whole into the parcelable.
            if (result.isSuccess) ServiceVersionParcelable(0, 0) else ServiceVersionParcelable(result)
        }, ServiceVersionFailure, autoRetry = true)
    }

    override fun getSelfServiceVersion(): Task<ServiceVersion> {
        // getSelfServiceVersion is the only request here that does not call this proxy.
        // SelfServiceVersionRequest reads the version through WearEngineManagerProxy instead.
        return this.enqueueRequest(SelfServiceVersionRequest, SelfServiceVersionFailure, autoRetry = false)
    }

    override fun getPackageInfo(awake: Boolean, targetPackageName: String): Task<PackageInfo> {
        return this.enqueueRequest(
            { context, requestId ->
                WearLogger.debug(TAG, "getPackageInfo awake=$awake requestId=$requestId")
                // Builds the package argument. It is the caller's own package alone when
                // targetPackageName is empty, and otherwise both names joined by a comma, e.g.
                // "a.b" and "c.d" give "a.b,c.d". checkInstalled and tryAwaken build it the same
                // way.
                var param = context.packageName
                if (targetPackageName.isNotEmpty()) {
                    param += ",$targetPackageName"
                }
                val result = proxy.getPackageInfo(param, requestId, awake)
                // As in getServiceVersion, success yields fixed values (0 and an empty string)
                // rather than data from the proxy call.
                if (result.isSuccess) PackageInfoParcelable(0, "") else PackageInfoParcelable(result)
            }, PackageInfoFailure, autoRetry = true)
    }

    override fun getDeviceModule(): Task<DeviceModule> {
        return this.enqueueRequest({ context, requestId ->
            WearLogger.debug(TAG, "getDeviceModule")
            proxy.getDeviceModule(context.packageName, requestId)
        }, DeviceModuleFailure, autoRetry = false)
    }

    override fun checkInstalled(awake: Boolean, targetPackageName: String): Task<Status> {
        return this.enqueueRequest(
            { context, requestId ->
                WearLogger.debug(TAG, "checkInstalled awake=$awake requestId=$requestId")
                var param = context.packageName
                if (targetPackageName.isNotEmpty()) {
                    param += ",$targetPackageName"
                }
                proxy.checkInstalled(param, requestId, awake)
            }, CheckInstalledFailure, autoRetry = true)
    }

    override fun tryAwaken(
            action: String, awakenType: Int, extraName: String, extraValue: String, awake: Boolean, targetPackageName: String
    ): Task<Status> {
        return this.enqueueRequest(
            { context, requestId ->
                WearLogger.debug(TAG, "tryAwaken awake=$awake requestId=$requestId")
                var param = context.packageName
                if (targetPackageName.isNotEmpty()) {
                    param += ",$targetPackageName"
                }
                proxy.tryAwaken(param, requestId, action, awakenType, extraName, extraValue, awake)
            }, TryAwakenFailure, autoRetry = true)
    }

    override fun tryOpenUrl(url: String, awake: Boolean): Task<Status> {
        return this.enqueueRequest(
            { context, requestId ->
                WearLogger.debug(TAG, "tryOpenUrl awake=$awake requestId=$requestId")
                // Unlike tryAwaken, this sends only the caller's package name, with no
                // comma-joined target.
                proxy.tryOpenUrl(context.packageName, requestId, url, awake)
            }, TryOpenUrlFailure, autoRetry = true)
    }

    /**
     * Each failure object logs under the same literal string, so debug and error lines from these
     * requests share one tag.
     */
    companion object {
        private const val TAG = "CapabilityClientImpl"
    }
}
