/*
 * Builds the public clients. Each getter takes the Context stored by WESdk, asks the matching
 * manager proxy class for an instance for that Context, and wraps both in a new implementation
 * object.
 */
package com.oplus.ocs.wearengine

import com.oplus.ocs.wearengine.capabilityclient.CapabilityClient
import com.oplus.ocs.wearengine.internal.capabilityclient.CapabilityClientImpl
import com.oplus.ocs.wearengine.internal.capabilityclient.CapabilityManagerProxy
import com.oplus.ocs.wearengine.internal.nodeclient.NodeClientImpl
import com.oplus.ocs.wearengine.internal.nodeclient.NodeManagerProxy
import com.oplus.ocs.wearengine.internal.p2pclient.P2pClientImpl
import com.oplus.ocs.wearengine.internal.p2pclient.P2pManagerProxy
import com.oplus.ocs.wearengine.internal.permissionclient.PermissionClientImpl
import com.oplus.ocs.wearengine.internal.permissionclient.PermissionManagerProxy
import com.oplus.ocs.wearengine.nodeclient.NodeClient
import com.oplus.ocs.wearengine.p2pclient.P2pClient
import com.oplus.ocs.wearengine.permissionclient.PermissionClient

/**
 * 各客户端的获取入口，须先调用 [WESdk.init]
 */
object WearableUnit {
    @JvmStatic
    fun getNodeClient(): NodeClient = WESdk.getApplicationContext().let {
        NodeClientImpl(it, NodeManagerProxy.getInstance(it))
    }

    @JvmStatic
    fun getP2pClient(): P2pClient = WESdk.getApplicationContext().let {
        P2pClientImpl(it, P2pManagerProxy.getInstance(it))
    }

    @JvmStatic
    fun getCapabilityClient(): CapabilityClient = WESdk.getApplicationContext().let {
        CapabilityClientImpl(it, CapabilityManagerProxy.getInstance(it))
    }

    @JvmStatic
    fun getPermissionClient(): PermissionClient = WESdk.getApplicationContext().let {
        PermissionClientImpl(it, PermissionManagerProxy.getInstance(it))
    }
}
