// Stand-in for Google Play services' com.google.android.gms.wearable.CapabilityClient (not served):
// the nodes whose apps advertise a capability.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    CapabilityClient() {
    }

    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        Set<Node> nodes = new HashSet<>();
        if (PairedWatch.capabilities.contains(capability) && (nodeFilter == FILTER_ALL || PairedWatch.connected)) {
            nodes.add(PairedWatch.WATCH);
        }
        return Tasks.forResult(() -> nodes);
    }
}
