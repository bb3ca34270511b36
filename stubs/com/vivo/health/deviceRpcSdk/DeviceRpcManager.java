// Stand-in for vivo device RPC SDK (com.vivo.health.deviceRpcSdk, not served): binds this app to the vivo Health app,
// which host.Vivo plays together with the paired watch; incoming requests reach the data receiver.
package com.vivo.health.deviceRpcSdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.health.deviceRpcSdk.data.Response;
import com.vivo.health.deviceRpcSdk.service.IDataReceiver;

import host.Vivo;

public class DeviceRpcManager {
    public interface InitCallback {
        void onResult(boolean success, String detail);
    }

    private static final DeviceRpcManager INSTANCE = new DeviceRpcManager();

    public static DeviceRpcManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appKey, InitCallback callback) {
        String error = Vivo.bind(context, appKey);
        Handler.createAsync(Looper.getMainLooper()).post(() ->
                callback.onResult(error == null, error == null ? context.getPackageName() : error));
    }

    public void onResponse(Response response) {
        Vivo.answer(response);
    }

    public void registerDataReceiver(IDataReceiver receiver) {
        Vivo.receiver = receiver;
    }
}
