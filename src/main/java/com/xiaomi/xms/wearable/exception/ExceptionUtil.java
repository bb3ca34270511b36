package com.xiaomi.xms.wearable.exception;

import com.xiaomi.xms.wearable.Status;

/**
 * Turns a failure Status from the service into the exception a task fails with.
 */
public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /**
     * Returns null for a missing or successful status; callers then use their own message.
     */
    public static Exception convertStatusToException(Status status) {
        if (status == null || status.isSuccess()) {
            return null;
        }
        return new Exception(status.getMessage() + " (code " + status.getCode() + ")");
    }
}
