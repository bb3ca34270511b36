// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): entry point handing out the clients. Each client
// talks to Honor Health's WearKit service, whose part (and the paired watch) host.Honor plays.
package com.hihonor.mcs.fitness.wear;

import android.content.Context;

import com.hihonor.mcs.fitness.wear.api.auth.AuthClient;
import com.hihonor.mcs.fitness.wear.api.connect.ServiceConnectionListener;
import com.hihonor.mcs.fitness.wear.api.connect.WearKitClient;
import com.hihonor.mcs.fitness.wear.api.device.DeviceClient;
import com.hihonor.mcs.fitness.wear.api.p2p.P2pClient;

public final class WearKit {
    public static WearKitClient getWearKitClient(Context context, ServiceConnectionListener listener) {
        return new WearKitClient(context, listener);
    }

    public static AuthClient getAuthClient(Context context) {
        return new AuthClient(context);
    }

    public static P2pClient getP2pClient(Context context) {
        return new P2pClient(context);
    }

    public static DeviceClient getDeviceClient(Context context) {
        return new DeviceClient(context);
    }
}
