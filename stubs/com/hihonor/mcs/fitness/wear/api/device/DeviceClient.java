// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): lists the watches bonded in Honor Health.
package com.hihonor.mcs.fitness.wear.api.device;

import android.content.Context;

import com.hihonor.mcs.fitness.wear.task.Task;

import java.util.ArrayList;
import java.util.List;

import host.Honor;

public class DeviceClient {
    public DeviceClient(Context context) {
    }

    public Task<List<Device>> getBondedDevices() {
        List<Device> devices = new ArrayList<>();
        devices.add(Honor.WATCH);
        return Task.done(devices);
    }
}
