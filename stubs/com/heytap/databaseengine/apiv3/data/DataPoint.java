// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// one record of a data type: start and end time (epoch ms) and element values.
package com.heytap.databaseengine.apiv3.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable record made by its Builder, whose build copies the element values keyed by element
 * name; getValue wraps the stored object, or null when that element was never set.
 */
public class DataPoint {
    private final DataType dataType;
    private final long startTimeStamp;
    private final long timeStamp;
    private final Map<String, Object> values;

    private DataPoint(Builder builder) {
        dataType = builder.dataType;
        startTimeStamp = builder.startTimeStamp;
        timeStamp = builder.timeStamp;
        values = new HashMap<>(builder.values);
    }

    public static Builder builder(DataType type) {
        return new Builder(type);
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Value getValue(Element element) {
        return new Value(values.get(element.getName()));
    }

    public static class Builder {
        private final DataType dataType;
        private long startTimeStamp;
        private long timeStamp;
        private final Map<String, Object> values = new HashMap<>();

        Builder(DataType dataType) {
            this.dataType = dataType;
        }

        public Builder setStartTimeStamp(long time) {
            startTimeStamp = time;
            return this;
        }

        public Builder setTimeStamp(long time) {
            timeStamp = time;
            return this;
        }

        public Builder setElement(Element element, String value) {
            values.put(element.getName(), value);
            return this;
        }

        public Builder setElement(Element element, int value) {
            values.put(element.getName(), value);
            return this;
        }

        public DataPoint build() {
            return new DataPoint(this);
        }
    }
}
