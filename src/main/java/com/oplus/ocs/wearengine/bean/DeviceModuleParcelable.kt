/*
 * A Parcelable DeviceModule whose only flattened field is its Status, written by writeToParcel and
 * rebuilt by the parcel constructor that CREATOR invokes.
 */
package com.oplus.ocs.wearengine.bean

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.capabilityclient.DeviceModule
import com.oplus.ocs.wearengine.common.Status

/**
 * Carries only the status of the request; a missing status reads back as Status(8).
 */
data class DeviceModuleParcelable(override val status: Status) : DeviceModule, Parcelable {

    /**
     * readParcelable may give null, and the fallback keeps the non-null status property valid.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable(Status::class.java.classLoader) ?: Status(8))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(status, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion's name CREATOR yields the static field Android's Parcel needs to rebuild this
     * type.
     */
    companion object CREATOR : Parcelable.Creator<DeviceModuleParcelable> {
        override fun createFromParcel(parcel: Parcel): DeviceModuleParcelable {
            return DeviceModuleParcelable(parcel)
        }

        override fun newArray(size: Int): Array<DeviceModuleParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
