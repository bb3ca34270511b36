// Stand-in for Google Play services' com.google.android.gms.wearable.MessageClient (not served): sends
// a message to a node; the task gives its request id, or fails as Play services does when the node is
// not connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    MessageClient() {
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        int requestId = PairedWatch.receive(nodeId, path, data);
        if (requestId < 0) {
            return Tasks.forException(new ApiException(new Status(4000, "TARGET_NODE_NOT_CONNECTED")));
        }
        return Tasks.forResult(requestId);
    }
}
