// Stand-in for Garmin Connect IQ Mobile SDK's exception (not served): the SDK is not ready.
package com.garmin.android.connectiq.exception;

public class InvalidStateException extends Exception {
    public InvalidStateException(String message) {
        super(message);
    }
}
