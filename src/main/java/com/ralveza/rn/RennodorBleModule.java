/*
 * Bridges the partner BLE SDK singleton CRSPartnerBLESDK.INSTANCE to React Native: JS calls
 * initialize first, then authorize, handleOpenURL, listAuthorizedDevices or startHeartBroadcast,
 * each settled through its Promise, while SDK callbacks are also emitted as device events for
 * connection, authorization, heart-rate and error updates. The initialized flag and the three
 * stored init values let a repeated initialize with the same arguments return without touching the
 * SDK. A token object plus the held HeartBroadcastResult, both guarded by the module's monitor,
 * keep starts, stops and releases from leaving a broadcast running. Every teardown path (release,
 * host destroy, catalyst destroy) goes through releaseInternal.
 */
package com.ralveza.rn;

import com.rennodor.partner.ble.sdk.api.CRSPartnerBLESDK;
import com.rennodor.partner.ble.sdk.api.callback.OnDeviceConnectionStateChangeCallback;
import com.rennodor.partner.ble.sdk.api.callback.OnHeartRateChangeCallback;
import com.rennodor.partner.ble.sdk.api.callback.SdkResultCallback;
import com.rennodor.partner.ble.sdk.api.enums.DeviceConnectionState;
import com.rennodor.partner.ble.sdk.api.enums.Environment;
import com.rennodor.partner.ble.sdk.api.enums.Scope;
import com.rennodor.partner.ble.sdk.api.model.AuthorizationRequest;
import com.rennodor.partner.ble.sdk.api.model.AuthorizationResult;
import com.rennodor.partner.ble.sdk.api.model.AuthorizedDevice;
import com.rennodor.partner.ble.sdk.api.model.AuthorizedDeviceWithConnection;
import com.rennodor.partner.ble.sdk.api.model.HeartBroadcastResult;
import com.rennodor.partner.ble.sdk.api.model.HrSample;
import com.rennodor.partner.ble.sdk.api.model.LogConfig;
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException;
import com.rennodor.partner.ble.sdk.api.model.SdkInitConfig;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.List;

/**
 * @category React Native 模块
 * @description Rennodor BLE SDK Android 桥接模块，负责授权、设备管理与心率广播的原生接线。
 */
public class RennodorBleModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Name JS uses to look up this module in NativeModules.
     */
    private static final String MODULE_NAME = "RennodorBle";
    /**
     * Event names JS subscribes to through NativeEventEmitter; the error event carries a "source"
     * field only from authorize and handleOpenURL.
     */
    private static final String EVENT_HEART_RATE = "RennodorHeartRateChanged";
    private static final String EVENT_CONNECTION = "RennodorDeviceConnectionChanged";
    private static final String EVENT_AUTH = "RennodorAuthorizationChanged";
    private static final String EVENT_ERROR = "RennodorBleError";

    private final ReactApplicationContext reactContext;
    private boolean initialized = false;
    /**
     * Arguments of the last successful initialize, compared on the next call to decide whether the
     * SDK must be released and set up again.
     */
    private String initializedClientId = "";
    private String initializedPartnerUserId = "";
    private Environment initializedEnvironment = Environment.PRODUCTION;
    /**
     * Handle of the running broadcast, set only by a start whose token is still current; read and
     * written under the module's monitor.
     */
    private HeartBroadcastResult heartBroadcastResult;
    /** The start whose handle may still be kept; stop, release and a later start clear it. */
    private Object heartBroadcastStart;

    /**
     * One instance is registered on initialize and removed on re-initialize and release, so
     * removal matches the same object that was added.
     */
    private final OnDeviceConnectionStateChangeCallback connectionCallback =
        new OnDeviceConnectionStateChangeCallback() {
            @Override
            public void onChange(String deviceName, String deviceModel, DeviceConnectionState connectionState) {
                WritableMap payload = Arguments.createMap();
                payload.putString("deviceName", deviceName);
                payload.putString("deviceModel", deviceModel);
                payload.putString("connectionState", connectionState.name());
                sendEvent(EVENT_CONNECTION, payload);
            }
        };

    /**
     * Registering as a lifecycle listener is what lets onHostDestroy release the SDK.
     */
    RennodorBleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required by RN NativeEventEmitter.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Required by RN NativeEventEmitter.
    }

    /**
     * Resolves with the success flag and the environment name, or rejects with a code string that
     * JS can match on.
     */
    @ReactMethod
    public void initialize(ReadableMap options, Promise promise) {
        try {
            String clientId = getString(options, "clientId", "");
            String partnerUserId = getString(options, "partnerUserId", "");
            // Only "TEST", in any letter case, selects the test environment; any other string,
            // including a typo, selects production.
            Environment environment = parseEnvironment(getString(options, "environment", "PRODUCTION"));

            // A missing or null clientId reaches here as "" through getString, so absence and an
            // empty string are rejected alike.
            if (clientId.length() == 0) {
                promise.reject("RENNODOR_CLIENT_ID_REQUIRED", "缺少 RENNODOR BLE clientId");
                return;
            }
            if (partnerUserId.length() == 0) {
                promise.reject("RENNODOR_PARTNER_USER_REQUIRED", "缺少 RENNODOR partnerUserId");
                return;
            }

            // Same clientId, user and environment: the SDK and any running broadcast are left as
            // they are.
            if (
                initialized &&
                clientId.equals(initializedClientId) &&
                partnerUserId.equals(initializedPartnerUserId) &&
                environment == initializedEnvironment
            ) {
                promise.resolve(buildInitializedPayload());
                return;
            }

            // The broadcast belongs to the old session, so it is stopped before the SDK is
            // released; initialized drops to false first so a failure in the new initialize leaves
            // the module reporting not-initialized.
            stopHeartBroadcastInternal();
            if (initialized) {
                CRSPartnerBLESDK.INSTANCE.removeDeviceConnectionStateCallback(connectionCallback);
                CRSPartnerBLESDK.INSTANCE.release();
                initialized = false;
            }

            boolean enableConsoleLog = getBoolean(options, "enableConsoleLog", false);
            boolean enableFileLog = getBoolean(options, "enableFileLog", true);
            // Log files go under the app cache directory.
            File logDirectory = new File(reactContext.getCacheDir(), "crs_partner_ble_sdk/logs");
            LogConfig logConfig = new LogConfig(enableConsoleLog, enableFileLog, logDirectory);
            SdkInitConfig config = new SdkInitConfig(clientId, partnerUserId, environment, logConfig);

            CRSPartnerBLESDK.INSTANCE.initialize(reactContext.getApplicationContext(), config);
            CRSPartnerBLESDK.INSTANCE.addDeviceConnectionStateCallback(connectionCallback);

            // Reached only after SDK initialize and callback registration both returned without
            // throwing.
            initialized = true;
            initializedClientId = clientId;
            initializedPartnerUserId = partnerUserId;
            initializedEnvironment = environment;

            promise.resolve(buildInitializedPayload());
        } catch (Exception error) {
            // getMessage may be null here, in which case the rejection carries no message text.
            promise.reject("RENNODOR_INITIALIZE_FAILED", error.getMessage(), error);
        }
    }

    @ReactMethod
    public void authorize(ReadableMap options, Promise promise) {
        if (!ensureInitialized(promise)) {
            return;
        }

        // Authorization always requests the heart-broadcast scope; the SDK reports back through
        // the callback.
        CRSPartnerBLESDK.INSTANCE.authorize(
            new AuthorizationRequest(Scope.BLE_HEART_BROADCAST),
            new SdkResultCallback<AuthorizationResult>() {
                @Override
                public void onSuccess(AuthorizationResult result) {
                    // Two separate maps are built because a map handed across the bridge is
                    // consumed and cannot be sent a second time.
                    sendEvent(EVENT_AUTH, mapAuthorizationResult(result, true, "authorize"));
                    promise.resolve(mapAuthorizationResult(result, true, "authorize"));
                }

                @Override
                public void onFailure(PartnerBleSdkException exception) {
                    // The error event tells listeners which call failed through "source"; the
                    // promise is rejected with the formatted message, falling back to the code
                    // name.
                    WritableMap payload = mapException(exception);
                    payload.putBoolean("success", false);
                    payload.putString("source", "authorize");
                    sendEvent(EVENT_ERROR, payload);
                    promise.reject("RENNODOR_AUTHORIZE_FAILED", formatException(exception), exception);
                }
            }
        );
    }

    /**
     * Completes an authorization flow from a URL handed to the app; results are mapped like
     * authorize with "source" set to "handleOpenURL".
     */
    @ReactMethod
    public void handleOpenURL(String url, Promise promise) {
        if (!ensureInitialized(promise)) {
            return;
        }

        CRSPartnerBLESDK.INSTANCE.handleOpenURL(
            url,
            new SdkResultCallback<AuthorizationResult>() {
                @Override
                public void onSuccess(AuthorizationResult result) {
                    sendEvent(EVENT_AUTH, mapAuthorizationResult(result, true, "handleOpenURL"));
                    promise.resolve(mapAuthorizationResult(result, true, "handleOpenURL"));
                }

                @Override
                public void onFailure(PartnerBleSdkException exception) {
                    WritableMap payload = mapException(exception);
                    payload.putBoolean("success", false);
                    payload.putString("source", "handleOpenURL");
                    sendEvent(EVENT_ERROR, payload);
                    promise.reject("RENNODOR_HANDLE_URL_FAILED", formatException(exception), exception);
                }
            }
        );
    }

    @ReactMethod
    public void listAuthorizedDevices(Promise promise) {
        if (!ensureInitialized(promise)) {
            return;
        }

        // Unlike authorization, the device list is delivered only through the promise, with no
        // event.
        CRSPartnerBLESDK.INSTANCE.listAuthorizedDevices(
            new SdkResultCallback<List<AuthorizedDeviceWithConnection>>() {
                @Override
                public void onSuccess(List<AuthorizedDeviceWithConnection> devices) {
                    WritableMap payload = Arguments.createMap();
                    payload.putArray("devices", mapDevicesWithConnection(devices));
                    promise.resolve(payload);
                }

                @Override
                public void onFailure(PartnerBleSdkException exception) {
                    promise.reject("RENNODOR_LIST_DEVICES_FAILED", formatException(exception), exception);
                }
            }
        );
    }

    @ReactMethod
    public void startHeartBroadcast(ReadableMap options, Promise promise) {
        if (!ensureInitialized(promise)) {
            return;
        }

        // JS numbers arrive as doubles and are rounded by getLong; without the option the current
        // wall-clock time in whole seconds is used.
        long sportStartTimeInSec = getLong(options, "sportStartTimeInSec", System.currentTimeMillis() / 1000L);
        // Any earlier broadcast is stopped and its token replaced, so the previous start's
        // callbacks no longer match and cannot store or stop anything.
        stopHeartBroadcastInternal();
        final Object start = heartBroadcastStart = new Object();

        CRSPartnerBLESDK.INSTANCE.startHeartBroadcast(
            sportStartTimeInSec,
            new OnHeartRateChangeCallback() {
                @Override
                public void onChange(HrSample sample) {
                    WritableMap payload = Arguments.createMap();
                    // RN maps have no long type, so second timestamps are sent as doubles.
                    payload.putDouble("sportStartTimeInSec", sample.getSportStartTimeInSec());
                    payload.putDouble("timestampInSec", sample.getTimestampInSec());
                    payload.putInt("heartRate", sample.getHeartRate());
                    sendEvent(EVENT_HEART_RATE, payload);
                }

                // A streaming failure stops this start's broadcast and emits an error without a
                // "source" field. It does not touch the promise.
                @Override
                public void onFailure(PartnerBleSdkException exception) {
                    // Only the start that is still current stops the held broadcast; a failure
                    // from a stale start leaves a newer broadcast running.
                    synchronized (RennodorBleModule.this) {
                        if (heartBroadcastStart == start) {
                            stopHeartBroadcastInternal();
                        }
                    }
                    WritableMap payload = mapException(exception);
                    payload.putBoolean("success", false);
                    sendEvent(EVENT_ERROR, payload);
                }
            },
            new SdkResultCallback<HeartBroadcastResult>() {
                @Override
                public void onSuccess(HeartBroadcastResult result) {
                    // The handle is kept so that stop and release can end the broadcast later;
                    // if one of them, or another start, ran while this start was pending, the
                    // broadcast is stopped at once.
                    synchronized (RennodorBleModule.this) {
                        // The promise is resolved in both branches, so a JS caller whose start was
                        // superseded still sees success with a handle that was already stopped.
                        if (heartBroadcastStart == start) {
                            heartBroadcastResult = result;
                        } else {
                            result.stop();
                        }
                    }
                    WritableMap payload = Arguments.createMap();
                    payload.putBoolean("success", true);
                    // protocolRet is passed through as the SDK reports it.
                    payload.putInt("protocolRet", result.getProtocolRet());
                    promise.resolve(payload);
                }

                @Override
                public void onFailure(PartnerBleSdkException exception) {
                    synchronized (RennodorBleModule.this) {
                        // The token stays set, so a later failure from this same start can still
                        // match and run the stop path.
                        if (heartBroadcastStart == start) {
                            heartBroadcastResult = null;
                        }
                    }
                    WritableMap payload = mapException(exception);
                    payload.putBoolean("success", false);
                    sendEvent(EVENT_ERROR, payload);
                    promise.reject("RENNODOR_START_HR_FAILED", formatException(exception), exception);
                }
            }
        );
    }

    @ReactMethod
    public void stopHeartBroadcast(Promise promise) {
        // Needs no initialize and resolves success even when nothing was running.
        stopHeartBroadcastInternal();
        WritableMap payload = Arguments.createMap();
        payload.putBoolean("success", true);
        promise.resolve(payload);
    }

    @ReactMethod
    public void release(Promise promise) {
        // Resolves success whether or not the SDK was initialized.
        releaseInternal();
        WritableMap payload = Arguments.createMap();
        payload.putBoolean("success", true);
        promise.resolve(payload);
    }

    @Override
    public void onHostResume() {
        // No-op.
    }

    @Override
    public void onHostPause() {
        // No-op.
    }

    @Override
    public void onHostDestroy() {
        // After host destroy every SDK-backed method is rejected as not initialized until JS calls
        // initialize again.
        releaseInternal();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The SDK is released before the listener is removed and the base teardown runs.
        releaseInternal();
        reactContext.removeLifecycleEventListener(this);
        super.onCatalystInstanceDestroy();
    }

    private boolean ensureInitialized(Promise promise) {
        // Every SDK-backed method calls this first and returns when it gives false, so the promise
        // is settled exactly once.
        if (!initialized) {
            promise.reject("RENNODOR_NOT_INITIALIZED", "高驰 BLE SDK 尚未初始化");
            return false;
        }
        return true;
    }

    /**
     * Stops the held broadcast, if any, and ends any pending start's claim to the handle. The
     * handle is cleared so stop is not called twice.
     */
    private synchronized void stopHeartBroadcastInternal() {
        // The synchronized method uses the same monitor as the callbacks' synchronized blocks;
        // clearing the token makes a pending start's onSuccess stop its own result.
        heartBroadcastStart = null;
        if (heartBroadcastResult != null) {
            heartBroadcastResult.stop();
            heartBroadcastResult = null;
        }
    }

    /**
     * Callable repeatedly: the SDK calls happen only while initialized, and the stored values go
     * back to defaults.
     */
    private void releaseInternal() {
        stopHeartBroadcastInternal();
        if (initialized) {
            CRSPartnerBLESDK.INSTANCE.removeDeviceConnectionStateCallback(connectionCallback);
            CRSPartnerBLESDK.INSTANCE.release();
        }
        initialized = false;
        initializedClientId = "";
        initializedPartnerUserId = "";
        initializedEnvironment = Environment.PRODUCTION;
    }

    private WritableMap buildInitializedPayload() {
        WritableMap payload = Arguments.createMap();
        payload.putBoolean("success", true);
        payload.putString("environment", initializedEnvironment.name());
        return payload;
    }

    private Environment parseEnvironment(String value) {
        if ("TEST".equalsIgnoreCase(value)) {
            return Environment.TEST;
        }
        return Environment.PRODUCTION;
    }

    private String getString(ReadableMap map, String key, String defaultValue) {
        // A null map, a missing key and an explicit JS null all yield the default.
        if (map == null || !map.hasKey(key) || map.isNull(key)) {
            return defaultValue;
        }
        return map.getString(key);
    }

    private boolean getBoolean(ReadableMap map, String key, boolean defaultValue) {
        if (map == null || !map.hasKey(key) || map.isNull(key)) {
            return defaultValue;
        }
        return map.getBoolean(key);
    }

    private long getLong(ReadableMap map, String key, long defaultValue) {
        if (map == null || !map.hasKey(key) || map.isNull(key)) {
            return defaultValue;
        }
        // Rounds to the nearest whole number: 12.6 gives 13, 12.4 gives 12.
        return Math.round(map.getDouble(key));
    }

    private WritableMap mapAuthorizationResult(AuthorizationResult result) {
        WritableMap payload = Arguments.createMap();
        // A null result yields an empty devices array rather than a missing key.
        payload.putArray("devices", mapAuthorizedDevices(result == null ? null : result.getDevices()));
        return payload;
    }

    private WritableMap mapAuthorizationResult(
        AuthorizationResult result,
        boolean success,
        String source
    ) {
        WritableMap payload = mapAuthorizationResult(result);
        payload.putBoolean("success", success);
        payload.putString("source", source);
        return payload;
    }

    private WritableArray mapAuthorizedDevices(List<AuthorizedDevice> devices) {
        WritableArray payload = Arguments.createArray();
        // A null list maps to an empty array, so JS always receives an array.
        if (devices == null) {
            return payload;
        }

        for (AuthorizedDevice device : devices) {
            WritableMap item = Arguments.createMap();
            item.putString("deviceName", device.getDeviceName());
            item.putString("deviceModel", device.getDeviceModel());
            payload.pushMap(item);
        }
        return payload;
    }

    private WritableArray mapDevicesWithConnection(List<AuthorizedDeviceWithConnection> devices) {
        WritableArray payload = Arguments.createArray();
        if (devices == null) {
            return payload;
        }

        for (AuthorizedDeviceWithConnection device : devices) {
            WritableMap item = Arguments.createMap();
            item.putString("deviceName", device.getDeviceName());
            item.putString("deviceModel", device.getDeviceModel());
            // The connection state is sent as its enum constant name.
            item.putString("connectionState", device.getConnectionState().name());
            payload.pushMap(item);
        }
        return payload;
    }

    private WritableMap mapException(PartnerBleSdkException exception) {
        WritableMap payload = Arguments.createMap();
        payload.putString("code", exception.getCode().name());
        payload.putString("message", formatException(exception));
        // serverCode and traceId are added only when present, so JS sees the key absent rather
        // than null.
        if (exception.getServerCode() != null) {
            payload.putString("serverCode", exception.getServerCode());
        }
        if (exception.getTraceId() != null) {
            payload.putString("traceId", exception.getTraceId());
        }
        return payload;
    }

    private String formatException(PartnerBleSdkException exception) {
        String message = exception.getMessage();
        // A null or empty message falls back to the error code's enum name, so JS always gets
        // non-empty text.
        if (message == null || message.length() == 0) {
            return exception.getCode().name();
        }
        return message;
    }

    private void sendEvent(String eventName, WritableMap payload) {
        // Without an active catalyst instance the event is dropped, so SDK callbacks that arrive
        // after teardown reach no listener.
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, payload);
    }
}
