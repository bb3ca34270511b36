// Stand-in for androidx.wear.remote.interactions.RemoteActivityHelper (wear-remote-interactions, not
// served): asks the paired watch of the Play services stand-in (PairedWatch) to open a browsable VIEW
// intent; the future (real guava) fails when that node cannot take it.
package androidx.wear.remote.interactions;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.PairedWatch;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;

public class RemoteActivityHelper {
    private final Executor executor;

    public RemoteActivityHelper(Context context, Executor executor) {
        this.executor = executor;
    }

    public ListenableFuture<Void> startRemoteActivity(Intent targetIntent, String targetNodeId) {
        SettableFuture<Void> future = SettableFuture.create();
        executor.execute(() -> {
            if (PairedWatch.open(targetNodeId, targetIntent)) {
                future.set(null);
            } else {
                future.setException(new IllegalStateException("Node " + targetNodeId + " cannot open " + targetIntent.getData()));
            }
        });
        return future;
    }
}
