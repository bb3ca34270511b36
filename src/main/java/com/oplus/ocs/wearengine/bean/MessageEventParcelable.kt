/*
 * Describes a message event that can be parcelled: a request id, a path, an optional byte payload
 * and a source node id. The status is always SUCCESS and is never stored. Fields go into the
 * Parcel as an int, a string, a byte array and a string, and the Parcel constructor reads them
 * back in that order. equals and hashCode are written by hand so that the payload is compared by
 * its contents rather than by array reference.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.p2pclient.MessageEvent

data class MessageEventParcelable(
    override val requestId: Int,
    override val path: String,
    override val data: ByteArray?,
    override val sourceNodeId: String
) : MessageEvent, Result, Parcelable {


    /**
     * Status is not a constructor property, so it is not parcelled and plays no part in equals or
     * hashCode.
     */
    override val status: Status
        get() = Status.SUCCESS

    /**
     * createByteArray gives null back when null was written, so a missing payload stays null. Null
     * strings become "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.createByteArray(),
        parcel.readString() ?: ""

    )

    /**
     * The write order must stay in step with the Parcel constructor, or the fields will be read
     * into the wrong slots.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(requestId)
        dest.writeString(path)
        dest.writeByteArray(data)
        dest.writeString(sourceNodeId)
    }
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageEventParcelable> =
            object : Parcelable.Creator<MessageEventParcelable> {
                override fun createFromParcel(source: Parcel): MessageEventParcelable {
                    return MessageEventParcelable(
                        source
                    )
                }

                override fun newArray(size: Int): Array<MessageEventParcelable?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Two events whose payloads are separate arrays holding the same bytes are equal. A null
     * payload equals only another null payload.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessageEventParcelable

        if (requestId != other.requestId) return false
        if (path != other.path) return false
        if (data != null) {
            if (other.data == null) return false
            if (!data.contentEquals(other.data)) return false
        } else if (other.data != null) return false
        if (sourceNodeId != other.sourceNodeId) return false

        return true
    }

    /**
     * Folds each field in with a factor of 31. contentHashCode keeps this consistent with equals,
     * and a null payload adds 0. For example, with requestId 1 the value is 31 + path.hashCode()
     * before the payload is folded in.
     */
    override fun hashCode(): Int {
        var result = requestId
        result = 31 * result + path.hashCode()
        result = 31 * result + (data?.contentHashCode() ?: 0)
        result = 31 * result + sourceNodeId.hashCode()
        return result
    }
}
