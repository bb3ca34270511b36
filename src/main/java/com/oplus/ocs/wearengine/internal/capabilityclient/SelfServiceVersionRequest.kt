/*
 * Request body for getSelfServiceVersion. It reads the version from a WearEngineManagerProxy
 * singleton, creating and registering one if none exists, and returns it as the first field with 0
 * as the second.
 */
package com.oplus.ocs.wearengine.internal.capabilityclient

import android.content.Context

import com.oplus.ocs.wearengine.WESdk
import com.oplus.ocs.wearengine.bean.ServiceVersionParcelable
import com.oplus.ocs.wearengine.core.WearEngineManagerProxy

internal object SelfServiceVersionRequest : (Context, Int) -> ServiceVersionParcelable {
    override fun invoke(context: Context, requestId: Int): ServiceVersionParcelable {
        // Double-checked creation: the second getInstance call inside the lock stops two racing
        // threads from each building and registering a proxy from the application context.
        val version = (WearEngineManagerProxy.getInstance() ?: synchronized(WearEngineManagerProxy::class.java) {
            WearEngineManagerProxy.getInstance() ?: WearEngineManagerProxy(WESdk.getApplicationContext()).also {
                WearEngineManagerProxy.setInstance(it)
            }
        }).getServiceVersion()
        return ServiceVersionParcelable(version, 0)
    }
}
