// Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent (not served): a
// message another node sent to this phone.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    String getSourceNodeId();

    byte[] getData();
}
