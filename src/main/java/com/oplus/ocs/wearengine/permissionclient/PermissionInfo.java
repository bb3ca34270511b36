/*
 * A Parcelable pair of a permission name and its granted flag, so that lists of them can be passed
 * between processes inside a Parcel.
 */
package com.oplus.ocs.wearengine.permissionclient;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一项权限及其授权状态
 */
public class PermissionInfo implements Parcelable {
    private final String permission;
    private final boolean auth;

    public PermissionInfo(String permission, boolean auth) {
        this.permission = permission;
        this.auth = auth;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: first the string, then an int in
     * which any nonzero value means granted.
     */
    protected PermissionInfo(Parcel in) {
        this(in.readString(), in.readInt() != 0);
    }

    public String getPermission() {
        return permission;
    }

    public boolean isAuth() {
        return auth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(permission);
        // The boolean travels as 1 or 0; the reading constructor treats any nonzero value as true.
        dest.writeInt(auth ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<PermissionInfo> CREATOR = new Creator<PermissionInfo>() {
        @Override
        public PermissionInfo createFromParcel(Parcel in) {
            return new PermissionInfo(in);
        }

        @Override
        public PermissionInfo[] newArray(int size) {
            return new PermissionInfo[size];
        }
    };
}
