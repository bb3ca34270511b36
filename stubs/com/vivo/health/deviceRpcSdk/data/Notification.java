// Stand-in for vivo device RPC SDK (com.vivo.health.deviceRpcSdk, not served): a one-way notification from the watch.
package com.vivo.health.deviceRpcSdk.data;

public class Notification {
    private final String data;

    public Notification(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
