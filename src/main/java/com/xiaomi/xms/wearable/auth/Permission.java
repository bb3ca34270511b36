/*
 * Parcelable permission identified only by its name: writeToParcel stores the name, and CREATOR
 * builds a new object from it. An unparcelled permission is therefore never the same object as
 * DEVICE_MANAGER or NOTIFY and should be compared by getName.
 */
package com.xiaomi.xms.wearable.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A permission the watch side grants to this app, known by its name.
 */
public class Permission implements Parcelable {
    public static final Permission DEVICE_MANAGER = new Permission("device_manager");
    public static final Permission NOTIFY = new Permission("notify");

    private final String name;

    /**
     * Private, so other code gets instances only from the constants or from CREATOR.
     */
    private Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel in) {
            return new Permission(in.readString());
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
}
