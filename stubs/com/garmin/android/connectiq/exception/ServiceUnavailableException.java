// Stand-in for Garmin Connect IQ Mobile SDK's exception (not served): Garmin Connect Mobile is gone.
package com.garmin.android.connectiq.exception;

public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
