/*
 * Receives Wearable messages from connected nodes, decodes each payload as UTF-8 text, and passes
 * path, sender node id and text to WearOSMessageBridge for buffering and emitting.
 */
package com.ralveza.rn;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

public class WearOSMessageListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        WearOSMessageBridge.dispatchMessage(
                this,
                messageEvent.getPath(),
                messageEvent.getSourceNodeId(),
                new String(messageEvent.getData(), StandardCharsets.UTF_8)
        );
    }
}
