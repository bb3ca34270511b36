// Stand-in only, no Play services class: the one Wear OS watch paired with this phone, as the Wearable
// data layer stand-in and RemoteActivityHelper reach it. host.WearOSWatch pairs it and drives it.
package com.google.android.gms.wearable;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PairedWatch {
    public static final String LOCAL_NODE_ID = "a1c4e7f0";
    public static final Node WATCH = new Peer("5b8d2e96", "Pixel Watch 3", true);
    public static boolean connected;
    /** Capabilities the apps installed on the watch advertise. */
    static final Set<String> capabilities = new HashSet<>();
    /** What reached the watch, oldest first: "message <id> <path> <text>" or "open <uri>". */
    public static final List<String> received = new ArrayList<>();
    private static int nextRequestId = 1;

    private PairedWatch() {
    }

    /** Pairs the watch anew: connected, its app advertising the given capability, nothing received. */
    public static synchronized void pair(String capability) {
        connected = true;
        capabilities.clear();
        capabilities.add(capability);
        received.clear();
        nextRequestId = 1;
    }

    static List<Node> connectedNodes() {
        return connected ? Collections.singletonList(WATCH) : Collections.emptyList();
    }

    /** Returns the request id, or -1 when the node is not the connected watch. */
    static synchronized int receive(String nodeId, String path, byte[] data) {
        if (!connected || !WATCH.getId().equals(nodeId)) return -1;
        int requestId = nextRequestId++;
        received.add("message " + requestId + " " + path + " " + new String(data, StandardCharsets.UTF_8));
        return requestId;
    }

    /** The watch opens a browsable VIEW intent; false when the node is not the connected watch. */
    public static synchronized boolean open(String nodeId, Intent intent) {
        if (!connected || !WATCH.getId().equals(nodeId) || intent.getData() == null
                || !Intent.ACTION_VIEW.equals(intent.getAction()) || !intent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
            return false;
        }
        received.add("open " + intent.getData());
        return true;
    }

    static final class Peer implements Node {
        private final String id;
        private final String displayName;
        private final boolean nearby;

        Peer(String id, String displayName, boolean nearby) {
            this.id = id;
            this.displayName = displayName;
            this.nearby = nearby;
        }

        @Override public String getId() { return id; }

        @Override public String getDisplayName() { return displayName; }

        @Override public boolean isNearby() { return nearby; }
    }
}
