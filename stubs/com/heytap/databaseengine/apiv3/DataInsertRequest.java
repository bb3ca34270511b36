// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// a request to store data sets.
package com.heytap.databaseengine.apiv3;

import com.heytap.databaseengine.apiv3.data.DataSet;

import java.util.ArrayList;
import java.util.List;

public class DataInsertRequest {
    private final List<DataSet> dataSets;

    private DataInsertRequest(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public static class Builder {
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setData(List<DataSet> sets) {
            dataSets.clear();
            dataSets.addAll(sets);
            return this;
        }

        public DataInsertRequest build() {
            return new DataInsertRequest(new ArrayList<>(dataSets));
        }
    }
}
