// Stand-in for Garmin Connect IQ Mobile SDK's IQApp (not served): a Connect IQ app id and its install status.
package com.garmin.android.connectiq;

public class IQApp {
    public enum IQAppStatus { UNKNOWN, INSTALLED, NOT_INSTALLED, NOT_SUPPORTED }

    private final String applicationId;
    private final IQAppStatus status;

    public IQApp(String applicationId) {
        this(applicationId, IQAppStatus.UNKNOWN);
    }

    IQApp(String applicationId, IQAppStatus status) {
        this.applicationId = applicationId;
        this.status = status;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public IQAppStatus getStatus() {
        return status;
    }
}
