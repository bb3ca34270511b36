/*
 * A title and a message, both nullable, passed across Binder as a Parcelable. The fields are
 * written in that order and read back in the same order.
 */
package com.xiaomi.xms.wearable.notify;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification to show on the watch.
 */
public class NotificationData implements Parcelable {
    private String title;
    private String message;

    public NotificationData() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            NotificationData data = new NotificationData();
            // The CREATOR sets the private fields directly and reads title before message,
            // mirroring writeToParcel; changing the order on one side only would swap the two
            // fields.
            data.title = in.readString();
            data.message = in.readString();
            return data;
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };
}
