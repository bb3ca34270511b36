/*
 * A Parcelable SendFileInfo holding a task id string and a Status. writeToParcel writes the id and
 * then the status, and the parcel constructor, reached through CREATOR, reads them back in that
 * order.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.p2pclient.SendFileInfo

/**
 * The task id of a started file transfer; the failure form has an empty id.
 */
data class SendFileInfoParcelable(override val taskId: String, override val status: Status) : SendFileInfo, Parcelable {

    /**
     * Failure form: only the status is meaningful, and taskId is left empty.
     */
    constructor(status: Status) : this("", status)

    /**
     * A null string in the parcel becomes an empty id, the same as in the failure constructor, so
     * taskId is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readParcelable(Status::class.java.classLoader) ?: Status(8)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(taskId)
        dest.writeParcelable(status, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SendFileInfoParcelable> {
        override fun createFromParcel(parcel: Parcel): SendFileInfoParcelable {
            return SendFileInfoParcelable(parcel)
        }

        override fun newArray(size: Int): Array<SendFileInfoParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
