package com.xiaomi.xms.wearable.node;

/**
 * Answer of a data query. Only the field of the queried item is set.
 */
public class DataQueryResult {
    public boolean isConnected;
    public boolean isCharging;
    public boolean isSleeping;
    public boolean isWearing;
    public int battery;
}
