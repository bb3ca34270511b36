/*
 * Parcels a list of PermissionInfo together with a Status as a PermissionResult. The list is
 * written as a typed list and rebuilt with PermissionInfo.CREATOR, and the status follows it in
 * both directions. A status alone gives an empty list, and a list alone is paired with
 * Status.SUCCESS.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.permissionclient.PermissionInfo
import com.oplus.ocs.wearengine.permissionclient.PermissionResult

data class PermissionResultParcelable(
    override val permissionInfo: ArrayList<PermissionInfo>, override val status: Status
) : PermissionResult, Parcelable {

    constructor(status: Status) : this(ArrayList(), status)
    constructor(permissionInfo: ArrayList<PermissionInfo>) : this(permissionInfo, Status.SUCCESS)

    /**
     * A null list read back becomes a new empty ArrayList, and a missing status becomes Status(8).
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(PermissionInfo.CREATOR) ?: ArrayList(),
        parcel.readParcelable(Status::class.java.classLoader) ?: Status(8)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(permissionInfo)
        parcel.writeParcelable(status, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion named CREATOR is the static CREATOR field Android uses to rebuild this type.
     */
    companion object CREATOR : Parcelable.Creator<PermissionResultParcelable> {
        override fun createFromParcel(parcel: Parcel): PermissionResultParcelable {
            return PermissionResultParcelable(parcel)
        }

        override fun newArray(size: Int): Array<PermissionResultParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
