// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the points written or read together for one data type.
package com.heytap.databaseengine.apiv3.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps one type's points in an unmodifiable copy of the builder's list, so later adds to the
 * builder leave a built set unchanged.
 */
public class DataSet {
    private final DataType dataType;
    private final List<DataPoint> dataPoints;

    private DataSet(DataType dataType, List<DataPoint> dataPoints) {
        this.dataType = dataType;
        this.dataPoints = Collections.unmodifiableList(dataPoints);
    }

    public static Builder builder(DataType type) {
        return new Builder(type);
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public static class Builder {
        private final DataType dataType;
        private final List<DataPoint> points = new ArrayList<>();

        Builder(DataType dataType) {
            this.dataType = dataType;
        }

        public Builder add(DataPoint point) {
            points.add(point);
            return this;
        }

        public DataSet build() {
            return new DataSet(dataType, new ArrayList<>(points));
        }
    }
}
