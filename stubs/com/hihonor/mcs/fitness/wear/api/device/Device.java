// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): a watch bonded in Honor Health; connected while host.Honor has it in reach.
package com.hihonor.mcs.fitness.wear.api.device;

import host.Honor;

public class Device {
    public boolean isConnected() {
        return this == Honor.WATCH && Honor.connected;
    }
}
