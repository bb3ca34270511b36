// Stand-in for Google Play services' com.google.android.gms.wearable.NodeClient (not served): the
// connected nodes and the local node, as real Tasks.
package com.google.android.gms.wearable;

import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(PairedWatch.connectedNodes());
    }

    public Task<Node> getLocalNode() {
        return Tasks.forResult(new PairedWatch.Peer(PairedWatch.LOCAL_NODE_ID, Build.MODEL, true));
    }
}
