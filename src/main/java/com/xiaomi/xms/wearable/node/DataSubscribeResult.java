package com.xiaomi.xms.wearable.node;

/**
 * A change of a subscribed data item, as the raw status codes the service sends.
 */
public class DataSubscribeResult {
    private int connectedStatus;
    private int chargingStatus;
    private int sleepStatus;
    private int wearingStatus;

    public int getConnectedStatus() {
        return connectedStatus;
    }

    public void setConnectedStatus(int connectedStatus) {
        this.connectedStatus = connectedStatus;
    }

    public void setChargingStatus(int chargingStatus) {
        this.chargingStatus = chargingStatus;
    }

    public void setSleepStatus(int sleepStatus) {
        this.sleepStatus = sleepStatus;
    }

    public void setWearingStatus(int wearingStatus) {
        this.wearingStatus = wearingStatus;
    }
}
