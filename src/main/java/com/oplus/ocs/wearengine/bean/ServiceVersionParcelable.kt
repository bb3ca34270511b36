/*
 * A Parcelable ServiceVersion holding two ints and a Status, flattened as version, subVersion and
 * status, and read back in that same order by the parcel constructor that CREATOR calls.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.capabilityclient.ServiceVersion
import com.oplus.ocs.wearengine.common.Status

/**
 * A service version: the version in the first field, a second version field beside it.
 */
data class ServiceVersionParcelable(
    val version: Int, val subVersion: Int, override val status: Status
) : ServiceVersion, Parcelable {

    /**
     * Builds a successful result; for example, (2, 1) gives version 2, subVersion 1 and
     * Status.SUCCESS.
     */
    constructor(version: Int, subVersion: Int) : this(version, subVersion, Status.SUCCESS)

    /**
     * Failure form: both versions are 0, so only status tells it apart from a real version of 0.
     */
    constructor(status: Status) : this(0, 0, status)

    /**
     * The read order must match writeToParcel, or the two ints would be swapped or mixed up with
     * the status bytes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(Status::class.java.classLoader) ?: Status(8)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(version)
        dest.writeInt(subVersion)
        dest.writeParcelable(status, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServiceVersionParcelable> {
        override fun createFromParcel(parcel: Parcel): ServiceVersionParcelable {
            return ServiceVersionParcelable(parcel)
        }

        override fun newArray(size: Int): Array<ServiceVersionParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
