/*
 * Names one kind of watch state by an integer type and carries it across Binder as a Parcelable.
 * Five shared constants cover types one to five. The private constructor stops other code from
 * making more, but the CREATOR builds a fresh instance for whatever int the parcel holds.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A kind of watch state that can be queried or subscribed, told apart by its type.
 */
public class DataItem implements Parcelable {
    public static final DataItem ITEM_CONNECTION = new DataItem(1);
    public static final DataItem ITEM_CHARGING = new DataItem(2);
    public static final DataItem ITEM_SLEEP = new DataItem(3);
    public static final DataItem ITEM_WEARING = new DataItem(4);
    public static final DataItem ITEM_BATTERY = new DataItem(5);

    private final int type;

    private DataItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }

    public static final Creator<DataItem> CREATOR = new Creator<DataItem>() {
        @Override
        public DataItem createFromParcel(Parcel in) {
            // The result is a new object, so it is never the same reference as a constant, and
            // DataItem does not override equals; compare getType() values instead.
            return new DataItem(in.readInt());
        }

        @Override
        public DataItem[] newArray(int size) {
            return new DataItem[size];
        }
    };
}
