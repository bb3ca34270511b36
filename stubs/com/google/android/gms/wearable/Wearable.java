// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable (not served): hands out
// the clients of the Wearable data layer, which reach the one paired watch (PairedWatch).
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }
}
