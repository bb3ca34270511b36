// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): receiver of the peer watch app's messages.
package com.hihonor.mcs.fitness.wear.api.p2p;

public interface Receiver {
    void onReceive(Message message);
}
