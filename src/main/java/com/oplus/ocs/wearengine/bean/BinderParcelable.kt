/*
 * Pairs a nullable binder with a Status, so a binder lookup can report failure without handing
 * back a binder. writeToParcel puts the binder before the status, and the parcel constructor reads
 * them in that same order.
 */
package com.oplus.ocs.wearengine.bean

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status

/**
 * A sub-service binder handed out by the wear engine service, with the status of the lookup.
 */
data class BinderParcelable(val iBinder: IBinder?, override val status: Status) : Result, Parcelable {

    /**
     * Failure form: the result has no binder, only the status.
     */
    constructor(status: Status) : this(null, status)

    constructor(parcel: Parcel) : this(
        parcel.readStrongBinder(),
        parcel.readParcelable(Status::class.java.classLoader) ?: Status(8)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null binder is written as a null reference, and readStrongBinder returns null for it,
        // so the failure form survives a round trip.
        dest.writeStrongBinder(iBinder)
        dest.writeParcelable(status, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BinderParcelable> {
        override fun createFromParcel(parcel: Parcel): BinderParcelable {
            return BinderParcelable(parcel)
        }

        override fun newArray(size: Int): Array<BinderParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
