/*
 * Pairs a node id with a Status and serves both as a Node and as a NodeResult. The result's node
 * is the object itself. Parcelling writes the id and then the status, and the Parcel constructor
 * reads them back in that order.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.nodeclient.Node
import com.oplus.ocs.wearengine.nodeclient.NodeResult

data class NodeParcelable(
    override val nodeId: String, override val status: Status
) : Node, NodeResult, Parcelable {
    constructor(nodeId: String) : this(nodeId, Status.SUCCESS)

    /**
     * A status-only result has an empty nodeId, and node still returns this object.
     */
    constructor(status: Status) : this("", status)

    /**
     * A null id becomes "" and a missing status falls back to Status(6).
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readParcelable(Status::class.java.classLoader) ?: Status(6)
    )

    /**
     * Returns this object itself instead of a separate Node.
     */
    override val node: Node
        get() = this

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(nodeId)
        dest.writeParcelable(status, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NodeParcelable> =
            object : Parcelable.Creator<NodeParcelable> {
                override fun createFromParcel(source: Parcel): NodeParcelable {
                    return NodeParcelable(source)
                }

                override fun newArray(size: Int): Array<NodeParcelable?> {
                    return arrayOfNulls(size)
                }
            }
    }


}
