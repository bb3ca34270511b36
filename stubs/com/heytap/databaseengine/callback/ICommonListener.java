// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the Binder callback of the Health app's remote APIs (local calls only).
package com.heytap.databaseengine.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface ICommonListener extends IInterface {
    void onSuccess(int code, List<Object> data);

    void onFailure(int code, List<Object> errMsg);

    abstract class Stub extends Binder implements ICommonListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
