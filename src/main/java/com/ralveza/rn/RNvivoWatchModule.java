/*
 * Forwards JavaScript calls to a watch RPC SDK. Initvivo initialises the SDK manager with appKey.
 * sendMsg, DeviceInfo and AwaitWatchUp each build a Request with an action and a payload, then
 * wait on callSync inside AsyncTask.execute, resolving with the response's text. RegisterReceiver
 * installs one receiver that forwards every incoming request and notification to JavaScript as
 * onVivoReceiveRequestEvent with a data string, and it answers business-data requests back through
 * the manager. isRegisterReceiver keeps this to one receiver per module instance and tells
 * onCatalystInstanceDestroy whether to clear it.
 */
package com.ralveza.rn;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.vivo.health.deviceRpcSdk.DeviceRpcManager;
import com.vivo.health.deviceRpcSdk.client.RpcClient;
import com.vivo.health.deviceRpcSdk.data.Notification;
import com.vivo.health.deviceRpcSdk.data.Request;
import com.vivo.health.deviceRpcSdk.data.Response;
import com.vivo.health.deviceRpcSdk.service.IDataReceiver;
import com.vivo.health.deviceRpcSdk.util.Util;

/**
 * Bridges the watch RPC SDK to JavaScript. Requests are addressed to the "com.vivo.health"
 * package, and appKey is the key passed to init.
 */
public class RNvivoWatchModule extends ReactContextBaseJavaModule {

  final String appKey = "YOUR_VIVO_APP_KEY";


  public RNvivoWatchModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNvivoWatchModule";
  }

  @ReactMethod
  public void sendMsg(String data, Promise promise) {
    AsyncTask.execute(() -> {
      try {
        Request request = new Request.Builder().action("ACTION_DEVICE_BUSINESS_DATA").pkgName("com.vivo.health").data(data).build();
        // Waits for the response on a background executor, as AwaitWatchUp does, so the bridge
        // thread is not held. The result reaches JavaScript as the response's toString().
        Response response = RpcClient.getInstance().callSync(request);
        promise.resolve(response.toString());
      } catch (Exception e) {
        promise.reject("SEND_MSG_ERROR", e);
      }
    });
  }
  @ReactMethod
  public void DeviceInfo(String data, Promise promise) {
    AsyncTask.execute(() -> {
      try {
        // Same flow as sendMsg with action ACTION_DEVICE_INFO, and it rejects with the same
        // SEND_MSG_ERROR code.
        Request request = new Request.Builder().action("ACTION_DEVICE_INFO").pkgName("com.vivo.health").data(data).build();
        Response response = RpcClient.getInstance().callSync(request);
        promise.resolve(response.toString());
      } catch (Exception e) {
        promise.reject("SEND_MSG_ERROR", e);
      }
    });
  }

  @ReactMethod
  public void Initvivo(Promise promise) {
    // The catch handles only exceptions thrown synchronously by init; asynchronous outcomes arrive
    // through the callback.
    try {
      // The promise is settled inside the init callback: success selects resolve or reject, and
      // detail is appended to the message.
      DeviceRpcManager.getInstance().init(this.getReactApplicationContext(), appKey, (success, detail) -> {
        if (success) {
          promise.resolve("Initialization successful:" + detail);
        } else {
          promise.reject("INIT_ERROR", "Initialization failed:" + detail);
        }
      });

    } catch (Exception e) {
      promise.reject("INIT_EXCEPTION", e);
    }
  }

  private void sendEventToJS(String eventName, WritableMap event) {
    ReactContext reactContext = getReactApplicationContext();
    // Skips the emit when no context is available, so the event is dropped rather than throwing.
    if (reactContext != null) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, event);
    }
  }


  @ReactMethod
  public void AwaitWatchUp(Promise promise) {
    AsyncTask.execute(() -> {
      try {
        //数据结构
        JSONObject data = new JSONObject();
        // The package and router of the watch app to bring up, sent as a JSON string in the
        // request data.
        data.put("package", "com.ralveza.vivo.watch");
        data.put("router", "pages/detail");

        Request request = new Request.Builder().action("action_pull_up_watch").pkgName("com.vivo.health")
                .data(data.toJSONString())
                .build();
        Response response = RpcClient.getInstance().callSync(request);
        promise.resolve(response.toString());
      } catch (Exception e) {
        promise.reject("ERR_EXCEPTION", e.getMessage(), e);
      }
    });
  }

  boolean isRegisterReceiver = false;

  @ReactMethod
  public void RegisterReceiver(Callback callback) {
    // A second or later call returns without invoking the callback.
    if (isRegisterReceiver) {
      return;
    }
    // The callback fires before the receiver is built and registered, so "done" only means the
    // first call got this far.
    callback.invoke("done");
    isRegisterReceiver = true;

    IDataReceiver dataReceiver = new IDataReceiver() {
      @Override
      public void onReceiveRequest(Request request) {
        String action = request.getAction();
        switch (action) {
          case "ACTION_DEVICE_BUSINESS_DATA":
            String businessData = request.getData();
            // Business-data requests get a fixed response body through the manager before their
            // data is forwarded to JavaScript.
            Response response = Util.responseData(request, "填写的response");
            DeviceRpcManager.getInstance().onResponse(response);
            {
              WritableMap event = Arguments.createMap();
              event.putString("data", businessData);
              sendEventToJS("onVivoReceiveRequestEvent", event);
            }
            break;
          // Requests with any other action get no response; their data is only forwarded.
          default:
            String requestData = request.getData();
            {
              WritableMap event = Arguments.createMap();
              event.putString("data", requestData);
              sendEventToJS("onVivoReceiveRequestEvent", event);
            }
            break;
        }
      }

      @Override
      public void onReceiveNotification(Notification notification) {
        //开发者自身处理

        String data = notification.getData();
        // Notifications use the same event name as requests, so JavaScript cannot tell the two
        // apart by event.
        WritableMap event = Arguments.createMap();
        event.putString("data", data);
        sendEventToJS("onVivoReceiveRequestEvent", event);
      }

    };

    DeviceRpcManager.getInstance().registerDataReceiver(dataReceiver);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    // The SDK singleton keeps the receiver, and with it this module and its context, until it is
    // cleared; a new module registers its own receiver again.
    if (isRegisterReceiver) {
      DeviceRpcManager.getInstance().registerDataReceiver(null);
    }
  }

}
