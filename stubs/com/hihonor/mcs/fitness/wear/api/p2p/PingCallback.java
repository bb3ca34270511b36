// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): ping answer.
package com.hihonor.mcs.fitness.wear.api.p2p;

public interface PingCallback {
    void onPingResult(int resultCode);
}
