// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): listener of the link to Honor Health's WearKit service.
package com.hihonor.mcs.fitness.wear.api.connect;

public interface ServiceConnectionListener {
    void onServiceConnect();

    void onServiceDisconnect();
}
