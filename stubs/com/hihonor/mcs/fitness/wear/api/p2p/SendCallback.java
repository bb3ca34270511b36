// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): send result and progress (percent).
package com.hihonor.mcs.fitness.wear.api.p2p;

public interface SendCallback {
    void onSendResult(int resultCode);

    void onSendProgress(long progress);
}
