// Stand-in for Google Play services' com.google.android.gms.wearable.Node (not served): a device of
// the Wearable network, only the members the app calls.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
