/*
 * Bridges the Garmin Connect IQ Android SDK to React Native. JavaScript calls initializeSDK first;
 * it creates the shared ConnectIQ instance, and the SDK listener settles its promise later. Every
 * other bridge method rejects with SDK_NOT_INITIALIZED while that instance is null. The device
 * methods act on the first entry of getConnectedDevices and the fixed application id, and settle
 * their promise either at once or from an SDK callback. Watch messages reach JavaScript as
 * GarminOnMessageReceived events carrying a JSON array string, and an SDK shutdown is announced as
 * a GarminSdkConnection event.
 */
package com.ralveza.rn;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GarminModule extends ReactContextBaseJavaModule {
    /**
     * Connect IQ application id used to build the IQApp for opening, registering, unregistering
     * and messaging, and passed directly to getApplicationInfo.
     */
    private static final String GARMIN_APP_ID = "YOUR_CONNECT_IQ_APP_ID";
    /**
     * Changed only by the SDK listener: true after onSdkReady, false after an init error or a
     * shutdown. It lets initializeSDK resolve at once on repeat calls.
     */
    private boolean sdkReady = false;
    /**
     * Assigned in initializeSDK before the SDK reports ready. The bridge methods check it for null
     * rather than checking sdkReady.
     */
    private ConnectIQ mConnectIQ;

    GarminModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Emits a string payload on the device event emitter; JavaScript subscribes by eventName to
     * receive watch messages and shutdown notices.
     */
    private void sendEventToReactNative(String eventName, String eventData) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventData);
    }

    @ReactMethod
    public void discoverDevices(Promise promise) {
        // Lists the devices the SDK reaches now; rejects like getPairedDevices.
        if (mConnectIQ != null) {
            try {
                // Only connected devices are listed, not every known one; an empty list resolves
                // an empty array.
                promise.resolve(toDeviceArray(mConnectIQ.getConnectedDevices()));
            } catch (InvalidStateException | ServiceUnavailableException e) {
                promise.reject("DISCOVER_DEVICES_ERROR", e.getMessage());
            }
        } else {
            promise.reject("SDK_NOT_INITIALIZED", "The Connect IQ SDK is not initialized.");
        }
    }

    @ReactMethod
    public void OpenApp(Promise promise) {
        if (mConnectIQ == null) {
            promise.reject("SDK_NOT_INITIALIZED", "The Connect IQ SDK is not initialized.");
            return;
        }
        try {
            List<IQDevice> devices = mConnectIQ.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
                // Only the first connected device is targeted, so with several watches the others
                // are ignored.
                IQDevice currentDevice = mConnectIQ.getConnectedDevices().get(0);
                IQApp app = new IQApp(GARMIN_APP_ID);
                mConnectIQ.openApplication(currentDevice, app, new ConnectIQ.IQOpenApplicationListener() {
                    @Override
                    public void onOpenApplicationResponse(IQDevice iqDevice, IQApp iqApp,
                                                          ConnectIQ.IQOpenApplicationStatus iqOpenApplicationStatus) {
                        // Resolves from the SDK callback with the status name, so the promise
                        // stays pending until the SDK answers.
                        promise.resolve(iqOpenApplicationStatus.toString());
                    }
                });

            } else {
                // Having no connected device rejects here, while register, unregister and
                // getApplicationInfo resolve with DEVICE_NULL instead.
                promise.reject("openApp_ERROR", "NO_DEVICE");
            }
        } catch (InvalidStateException | ServiceUnavailableException e) {
            promise.reject("openApp_ERROR", e.toString());
        }
    }

    @ReactMethod
    public void initializeSDK(Promise promise) {
        // Repeat calls after the SDK is ready resolve immediately without creating a new listener
        // or instance.
        if (sdkReady) {
            promise.resolve(true);
            return;
        }

        // Each callback settles the promise of the initializeSDK call that created this listener
        // and updates sdkReady.
        ConnectIQ.ConnectIQListener listener = new ConnectIQ.ConnectIQListener() {
            @Override
            public void onSdkReady() {
                sdkReady = true;
                promise.resolve(true);
            }

            @Override
            public void onInitializeError(ConnectIQ.IQSdkErrorStatus iqSdkErrorStatus) {
                sdkReady = false;
                promise.reject("SDK_INITIALIZATION_ERROR", iqSdkErrorStatus.toString());
            }

            @Override
            public void onSdkShutDown() {
                sdkReady = false;
                promise.reject("SDK_INITIALIZATION_ERROR", "SDK_SHUTDOWN");
                // Besides rejecting, this tells JavaScript through an event, so it also learns of
                // a shutdown that occurs after this promise has already settled.
                sendEventToReactNative("GarminSdkConnection", "ShutDown");
            }
        };

        ReactApplicationContext reactContext = getReactApplicationContext();
        Context context = reactContext.getApplicationContext();

        if (context == null) {
            promise.reject("SDK_INITIALIZATION_ERROR", "APP_CONTEXT_NULL");
            return;
        }

        // Initialize the ConnectIQ SDK.
        mConnectIQ = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS);
        // Initialization is asynchronous: this method returns, and the listener above settles the
        // promise later.
        mConnectIQ.initialize(context, false, listener);
    }

    @ReactMethod
    public void unregisterForAppEvents(Promise promise) {
        if (mConnectIQ == null) {
            promise.reject("SDK_NOT_INITIALIZED", "The Connect IQ SDK is not initialized.");
            return;
        }
        try {
            List<IQDevice> devices = mConnectIQ.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
                IQDevice currentDevice = mConnectIQ.getConnectedDevices().get(0);
                IQApp app = new IQApp(GARMIN_APP_ID);
                // Resolves true right after the call, because no callback is given here.
                mConnectIQ.unregisterForApplicationEvents(currentDevice, app);
                promise.resolve(true);
            } else {
                // Having no device is not treated as an error: the promise resolves with
                // DEVICE_NULL.
                promise.resolve("DEVICE_NULL");
            }
        } catch (InvalidStateException | ServiceUnavailableException e) {
            promise.reject("register_error", e.toString());
        }
    }

    @ReactMethod
    public void registerForAppEvents(Promise promise) {
        if (mConnectIQ == null) {
            promise.reject("SDK_NOT_INITIALIZED", "The Connect IQ SDK is not initialized.");
            return;
        }
        try {
            List<IQDevice> devices = mConnectIQ.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
                IQDevice currentDevice = mConnectIQ.getConnectedDevices().get(0);
                IQApp app = new IQApp(GARMIN_APP_ID);
                promise.resolve(true);

                mConnectIQ.registerForAppEvents(currentDevice, app, new ConnectIQ.IQApplicationEventListener() {
                    @Override
                    public void onMessageReceived(IQDevice device, IQApp app, List<Object> message, ConnectIQ.IQMessageStatus status) {
                        // Messages with any other status are dropped without an event.
                        if (status == ConnectIQ.IQMessageStatus.SUCCESS) {
                            // Safely convert List<Object> to JSONArray
                            try {
                                // Each element of the received list becomes one array entry, and
                                // the event carries the array as text, so JavaScript must parse
                                // the payload.
                                JSONArray jsonArray = new JSONArray(message);
                                sendEventToReactNative("GarminOnMessageReceived", jsonArray.toString());
                            } catch (Exception e) {
                                // Failed to convert, send an empty array
                                sendEventToReactNative("GarminOnMessageReceived", "[]");
                            }
                        }
                    }
                });
            } else {
                promise.resolve("DEVICE_NULL");
            }
        } catch (InvalidStateException | ServiceUnavailableException e) {
            promise.reject("register_error", e.toString());
        }
    }

    @ReactMethod
    public void getApplicationInfo(Promise promise) {
        if (mConnectIQ == null) {
            promise.reject("SDK_NOT_INITIALIZED", "The Connect IQ SDK is not initialized.");
            return;
        }
        try {
            List<IQDevice> devices = mConnectIQ.getConnectedDevices();
            if (devices != null && !devices.isEmpty()) {
                IQDevice currentDevice = mConnectIQ.getConnectedDevices().get(0);
                mConnectIQ.getApplicationInfo(GARMIN_APP_ID, currentDevice, new ConnectIQ.IQApplicationInfoListener() {
                    @Override
                    public void onApplicationInfoReceived(IQApp iqApp) {
                        if (iqApp != null) {
                            // Resolves with the status name the SDK reports for the installed app.
                            promise.resolve(iqApp.getStatus().toString());
                        } else {
                            promise.resolve("APP_NULL");
                        }
                    }

                    @Override
                    public void onApplicationNotInstalled(String applicationId) {
                        // An app missing from the watch resolves rather than rejects, so callers
                        // branch on the returned string.
                        promise.resolve("NOT_INSTALLED");
                    }
                });
            } else {
                promise.resolve("DEVICE_NULL");
            }
        } catch (InvalidStateException | ServiceUnavailableException e) {
            promise.reject("register_error", e.toString());
        }
    }

    @ReactMethod
    public void getPairedDevices(Promise promise) {
        if (mConnectIQ != null) {
            try {
                // The method to get all previously paired (known) devices
                List<IQDevice> devices = mConnectIQ.getKnownDevices();

                // Known devices include paired watches that are not connected now.
                promise.resolve(toDeviceArray(devices));

            } catch (InvalidStateException | ServiceUnavailableException e) {
                promise.reject("GET_PAIRED_DEVICES_ERROR", e.getMessage());
            }
        } else {
            promise.reject("SDK_NOT_INITIALIZED", "The Connect IQ SDK is not initialized.");
        }
    }

    /**
     * Maps each device to an object with deviceId and friendlyName. The id is sent as a decimal
     * string so JavaScript receives every digit of the identifier rather than a rounded number.
     */
    private static WritableArray toDeviceArray(List<IQDevice> devices) {
        WritableArray deviceArray = Arguments.createArray();

        for (IQDevice device : devices) {
            WritableMap deviceMap = Arguments.createMap();
            deviceMap.putString("deviceId", String.valueOf(device.getDeviceIdentifier()));
            deviceMap.putString("friendlyName", device.getFriendlyName());
            deviceArray.pushMap(deviceMap);
        }
        return deviceArray;
    }
    /**
     * Returns null for a null or empty string and for malformed JSON, logging to stderr, so
     * callers must check for null. Gson fills WorkoutPlan fields by matching JSON key names.
     */
    public static WorkoutPlan parseWorkoutPlan(String jsonString) {
        Gson gson = new Gson();

        // 检查输入字符串是否有效
        if (jsonString == null || jsonString.isEmpty()) {
            System.err.println("错误：输入的JSON字符串为空。");
            return null;
        }

        try {
            // Gson 会自动将 JSON 文本映射到 WorkoutPlan 对象中
            return gson.fromJson(jsonString, WorkoutPlan.class);
        } catch (JsonSyntaxException e) {
            // 若JSON格式不正确，捕获异常
            System.err.println("JSON 解析失败！请检查JSON格式。");
            e.printStackTrace(); // 打印详细的错误信息
            return null;
        }
    }

    // 功能：发送消息到手表
    @ReactMethod
    public void sendMessage(final String message, final Promise promise) {
        if (mConnectIQ != null) {
            try {
                List<IQDevice> devices = mConnectIQ.getConnectedDevices();
                if (devices != null && devices.size() > 0) {
                    IQDevice currentDevice = mConnectIQ.getConnectedDevices().get(0);
                    IQApp app = new IQApp(GARMIN_APP_ID);
                    Gson gson = new Gson();
                    Type typeOfMap = new TypeToken<Map<String, Object>>() {}.getType();
                    // Gson turns the JSON text into a map whose numbers become Double, so
                    // {"reps":5} reaches the watch as 5.0. Malformed text throws
                    // JsonSyntaxException, which the catch below turns into a rejection.
                    Map<String, Object> msgToSend = gson.fromJson(message, typeOfMap);
                    mConnectIQ.sendMessage(currentDevice, app, msgToSend, new ConnectIQ.IQSendMessageListener() {
                        @Override
                        public void onMessageStatus(IQDevice iqDevice, IQApp iqApp, ConnectIQ.IQMessageStatus iqMessageStatus) {
                            // Resolves with the delivery status name, failure statuses included,
                            // so callers must inspect the string rather than rely on rejection.
                            promise.resolve(iqMessageStatus.toString());
                        }
                    });
                } else {
                    promise.reject("openApp_ERROR", "NO_DEVICE");
                }
            } catch (InvalidStateException | ServiceUnavailableException | JsonSyntaxException e) {
                promise.reject("SEND_MESSAGE_ERROR", e.getMessage());
            }
        } else {
            promise.reject("SDK_NOT_INITIALIZED", "The Connect IQ SDK is not initialized.");
        }
    }
    @Override
    public String getName() {
        // The name JavaScript uses to look up this module.
        return "GarminModule";
    }
}
