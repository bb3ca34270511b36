/*
 * Parcels package version details, a version code and a version name, along with a Status as a
 * PackageInfo. Fields are written as an int, a string and then the status, and the Parcel
 * constructor reads them in that order. A status alone gives versionCode 0 and an empty
 * versionName.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.p2pclient.PackageInfo

data class PackageInfoParcelable(
    override val versionCode: Int,
    override val versionName: String,
    override val status: Status
) : PackageInfo, Parcelable {

    constructor(versionCode: Int, versionName: String) : this(
        versionCode, versionName, Status.SUCCESS
    )

    constructor(status: Status) : this(0, "", status)
    /**
     * A null versionName becomes "" and a missing status becomes Status(8).
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readParcelable(Status::class.java.classLoader) ?: Status(8)
    )

    /**
     * Must match the read order of the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(versionCode)
        dest.writeString(versionName)
        dest.writeParcelable(status, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageInfoParcelable> =
            object : Parcelable.Creator<PackageInfoParcelable> {
                override fun createFromParcel(source: Parcel): PackageInfoParcelable {
                    return PackageInfoParcelable(
                        source
                    )
                }

                override fun newArray(size: Int): Array<PackageInfoParcelable?> {
                    return arrayOfNulls(size)
                }
            }
    }


}
