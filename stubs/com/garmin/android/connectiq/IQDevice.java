// Stand-in for Garmin Connect IQ Mobile SDK's IQDevice (not served): a watch paired in Garmin Connect Mobile.
package com.garmin.android.connectiq;

public class IQDevice {
    private final long deviceIdentifier;
    private final String friendlyName;

    public IQDevice(long deviceIdentifier, String friendlyName) {
        this.deviceIdentifier = deviceIdentifier;
        this.friendlyName = friendlyName;
    }

    public long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
