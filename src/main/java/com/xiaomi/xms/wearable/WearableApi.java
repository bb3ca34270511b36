package com.xiaomi.xms.wearable;

import android.content.Context;

/**
 * Base of the public APIs. Every API shares the process-wide client, so they all use one binding.
 */
public class WearableApi {
    protected final WearableApiClient apiClient;

    public WearableApi(Context context) {
        apiClient = WearableApiClient.getInstance(context);
    }
}
