// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the Health app's in-memory data store: inserted data sets are kept, reads return the stored
// points of one type whose start time lies in the range.
package com.heytap.databaseengine;

import com.heytap.databaseengine.apiv3.data.DataPoint;
import com.heytap.databaseengine.apiv3.data.DataSet;
import com.heytap.databaseengine.apiv3.data.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HealthDataStore {
    private static final List<String> SCOPES = Arrays.asList("READ_HEALTH_DATA", "WRITE_HEALTH_DATA");
    private static final List<DataSet> dataSets = new ArrayList<>();
    private static final List<String> granted = new ArrayList<>();

    private HealthDataStore() {
    }

    public static synchronized void clear() {
        dataSets.clear();
        granted.clear();
    }

    static synchronized List<String> grantedScopes() {
        return new ArrayList<>(granted);
    }

    static synchronized void grantAll() {
        granted.clear();
        granted.addAll(SCOPES);
    }

    public static synchronized int insert(List<DataSet> sets) {
        int rows = 0;
        for (DataSet set : sets) {
            dataSets.add(set);
            rows += set.getDataPoints().size();
        }
        return rows;
    }

    /** One data set per stored set of that type holding points in [start, end]. */
    public static synchronized List<DataSet> read(DataType type, long start, long end) {
        List<DataSet> result = new ArrayList<>();
        for (DataSet set : dataSets) {
            if (set.getDataType() != type) {
                continue;
            }
            DataSet.Builder builder = DataSet.builder(type);
            boolean any = false;
            for (DataPoint point : set.getDataPoints()) {
                if (point.getStartTimeStamp() >= start && point.getStartTimeStamp() <= end) {
                    builder.add(point);
                    any = true;
                }
            }
            if (any) {
                result.add(builder.build());
            }
        }
        return result;
    }

    public static synchronized List<DataSet> all() {
        return new ArrayList<>(dataSets);
    }
}
