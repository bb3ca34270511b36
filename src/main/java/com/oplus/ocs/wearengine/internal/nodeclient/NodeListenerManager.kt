/*
 * Holds the app's node-change listeners and decides, for each published NodeParcelable, what value
 * is delivered and whether it differs from the previous one.
 */
package com.oplus.ocs.wearengine.internal.nodeclient

import com.oplus.ocs.wearengine.bean.NodeParcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.core.AnyListenerManager
import com.oplus.ocs.wearengine.core.WearLogger

internal object NodeListenerManager : AnyListenerManager<NodeParcelable>() {

    /**
     * A null value becomes an empty-id parcel with status code 6; a long id is logged masked, e.g.
     * AA:BB:CC:DD:EE:FF keeps substring(12) and logs xx:xx:xx:xx:EE:FF.
     */
    override fun mergeValue(lastValue: NodeParcelable?, currentValue: NodeParcelable?): NodeParcelable {
        val result = currentValue ?: NodeParcelable(
                nodeId = "",
                status = Status(6)
        )
        // Only the tail of a long node id is written to the log
        val nodeId = result.nodeId
        val maskedNodeId = when {
            nodeId == null -> ""
            nodeId.length <= 12 -> nodeId
            else -> "xx:xx:xx:xx:" + nodeId.substring(12)
        }
        WearLogger.info("NodeListener", "notifyNodeChanged(), nodeId=$maskedNodeId, status=${result.status}")
        return result
    }

    override fun isSameValue(lastValue: NodeParcelable?, currentValue: NodeParcelable?): Boolean {
        WearLogger.info("NodeListener", "NodeListenerManager last=$lastValue current=$currentValue")
        // Values are compared only by success flag, so a first value always differs, a null
        // current counts as failure, and two successes with different ids count as the same.
        if (lastValue == null) {
            return false
        }
        val lastSuccess = lastValue.status.isSuccess
        val currentSuccess = currentValue?.status?.isSuccess ?: false
        return lastSuccess == currentSuccess
    }
}
