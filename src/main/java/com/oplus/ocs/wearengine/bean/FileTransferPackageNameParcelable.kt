/*
 * Carries a file-transfer package name and a Status across a Parcel as a Result. writeToParcel
 * writes the name and then the status. The Parcel constructor reads them back in that same order,
 * and CREATOR builds instances through that constructor. The two short constructors fill the
 * missing half: a status alone leaves the name empty, and a name alone is paired with
 * Status.SUCCESS.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status

data class FileTransferPackageNameParcelable(
    val fileTransferPackageName: String, override val status: Status
) : Result, Parcelable {

    constructor(status: Status) : this("", status)
    constructor(fileTransferPackageName: String) : this(
        fileTransferPackageName, Status.SUCCESS
    )

    /**
     * Reads in the order writeToParcel writes. A null name becomes "" and a missing status becomes
     * Status(8), so the result is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readParcelable(Status::class.java.classLoader) ?: Status(8)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileTransferPackageName)
        parcel.writeParcelable(status, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<FileTransferPackageNameParcelable> {
        override fun createFromParcel(parcel: Parcel): FileTransferPackageNameParcelable {
            return FileTransferPackageNameParcelable(parcel)
        }

        override fun newArray(size: Int): Array<FileTransferPackageNameParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
