// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// a request to read the points of one data type in a time range (epoch ms).
package com.heytap.databaseengine.apiv3;

import com.heytap.databaseengine.apiv3.data.DataType;

public class DataReadRequest {
    private final DataType dataType;
    private final long startTime;
    private final long endTime;

    private DataReadRequest(DataType dataType, long startTime, long endTime) {
        this.dataType = dataType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public static class Builder {
        private DataType dataType;
        private long startTime;
        private long endTime;

        public Builder read(DataType type) {
            dataType = type;
            return this;
        }

        public Builder setTimeRange(long start, long end) {
            startTime = start;
            endTime = end;
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(dataType, startTime, endTime);
        }
    }
}
