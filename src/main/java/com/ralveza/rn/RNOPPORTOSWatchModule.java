/*
 * Connects a React Native JavaScript app to a watch through the Glyphix interconnect library,
 * exposing promise-based methods and pushing events back through the device event emitter.
 * connectToService records the service package in currentServicePackage on success. Every later
 * call (device info, app checks, launching, messaging, files, subscription) finds its connection
 * from that field through getCurrentConnection, and rejects with NO_CONNECTION when there is none.
 * Library callbacks settle the JS promise, while link status, incoming messages and file progress
 * are emitted as string events. The isMessageSubscribed flag stops a second subscription and is
 * cleared on connect and disconnect.
 */
package com.ralveza.rn;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.glyphix.interconnect.GlyphixInterconnect;
import com.glyphix.interconnect.inter.ConnectionCallback;
import com.glyphix.interconnect.inter.GxConnection;
import com.glyphix.interconnect.inter.GxDeviceLinkStatusListener;
import com.glyphix.interconnect.inter.GxInterConnectListener;
import com.glyphix.interconnect.inter.GxInterConnectMessageListener;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class RNOPPORTOSWatchModule extends ReactContextBaseJavaModule {
  private static final String TAG = "RNOPPORTOSWatchModule";
  private static ReactApplicationContext reactContext;

  public RNOPPORTOSWatchModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RNOPPORTOSWatchModule";
  }

  /**
   * Every event carries a single string, so JSON payloads such as errors or progress reach
   * JavaScript as text the listener must parse itself.
   */
  private void sendEvent(ReactContext reactContext, String eventName, String params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  @ReactMethod
  public void echoTest(Promise promise) {
    promise.resolve(true);
  }

  @ReactMethod
  public void queryGlyphixServices(Promise promise) {
    try {
      // Each returned package name is copied into a JS array in order; any exception from the
      // lookup or the loop rejects with QUERY_ERROR.
      List<String> services = GlyphixInterconnect.getInstance().queryGlyphixServicePackage(this.getReactApplicationContext());
      WritableArray jsArray = Arguments.createArray();
      for (String service : services) {
        jsArray.pushString(service);
      }
      Log.i(TAG, "Found " + services.size() + " Glyphix services");
      promise.resolve(jsArray);
    } catch (Exception e) {
      Log.e(TAG, "Error querying Glyphix services", e);
      promise.reject("QUERY_ERROR", e.getMessage());
    }
  }

  /**
   * Null until a connection succeeds and again after a successful disconnect; getCurrentConnection
   * and isConnected depend on it.
   */
  private String currentServicePackage;
  private boolean isMessageSubscribed = false;
  /**
   * Shared by every successful connection, it turns the boolean link state into a "connected" or
   * "disconnected" string event and forwards failures as JSON text.
   */
  private GxDeviceLinkStatusListener deviceLinkStatusListener = new GxDeviceLinkStatusListener() {
    @Override
    public void onStatusChange(boolean isConnected) {
      sendEvent(RNOPPORTOSWatchModule.this.getReactApplicationContext(), "OPPODeviceLinkStatus", isConnected ? "connected" : "disconnected");
    }

    @Override
    public void onFailure(JSONObject json) {
      sendEvent(RNOPPORTOSWatchModule.this.getReactApplicationContext(), "OPPODeviceLinkError", json.toString());
    }
  };

  @ReactMethod
  public void connectToService(String servicePackage, String token, String sessionKey, Promise promise) {
    try {
      // Only an existing connection for the same package is closed here; a connection to a
      // different current package is left as it is.
      GxConnection conn = GlyphixInterconnect.getInstance().getConnection(servicePackage);
      if (conn != null) {
        conn.disconnect();
      }

      
      // Reset subscription status when connecting to a new service
      isMessageSubscribed = false;
      
      // The promise is settled inside the callback, not when this method returns, so the JS side
      // waits for the library's answer.
      GxConnection connection = GlyphixInterconnect.getInstance().createConnect(this.getReactApplicationContext(), servicePackage);

      connection.connect(token, sessionKey, new ConnectionCallback() {
        @Override
        public void onSuccess() {
          // currentServicePackage changes only on success, so a failed attempt keeps the previous
          // value.
          currentServicePackage = servicePackage;
          Log.i(TAG, "Connected to service: " + servicePackage);
          // The link-status listener is attached only after the connect succeeds, so no status
          // events arrive for a failed attempt.
          connection.subscribeDeviceLinkStatus(deviceLinkStatusListener);
          promise.resolve(true);
        }

        @Override
        public void onFail(String errorMessage) {
          Log.e(TAG, "Failed to connect to service: " + errorMessage);
          promise.reject("CONNECTION_ERROR", errorMessage);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error connecting to service", e);
      promise.reject("CONNECTION_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void disconnect(Promise promise) {
    try {
      // When there is no current package, or the library has no connection for it, the promise
      // resolves false and the stored package is left unchanged.
      if (currentServicePackage != null) {
        GxConnection connection = GlyphixInterconnect.getInstance().getConnection(currentServicePackage);
        if (connection != null) {
          connection.disconnect();
          currentServicePackage = null;
          isMessageSubscribed = false; // Reset subscription status on disconnect
          Log.i(TAG, "Disconnected from service");
          promise.resolve(true);
          return;
        }
      }
      promise.resolve(false);
    } catch (Exception e) {
      Log.e(TAG, "Error disconnecting", e);
      promise.reject("DISCONNECT_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void getDeviceInfo(Promise promise) {
    try {
      GxConnection connection = getCurrentConnection();
      if (connection == null) {
        promise.reject("NO_CONNECTION", "Not connected to any service");
        return;
      }

      connection.getDeviceInfo(new GxInterConnectListener() {
        @Override
        public void onSuccess(JSONObject json) {
          Log.i(TAG, "Device info retrieved: " + json.toString());
          WritableMap map = Arguments.createMap();
          try {
            // try to expose some fields if available
            map.putString("raw", json.toString());
            if (json.has("deviceId")) map.putString("deviceId", json.getString("deviceId"));
            if (json.has("deviceName")) map.putString("deviceName", json.getString("deviceName"));
            // If batteryLevel is not an int, getInt throws and the catch below keeps the fields
            // already written, so "raw" is always present.
            if (json.has("batteryLevel")) map.putInt("batteryLevel", json.getInt("batteryLevel"));
          } catch (Exception e) {
            Log.w(TAG, "Error parsing device info JSON", e);
          }
          // Resolves even after a parse error, with whatever fields were copied before it.
          promise.resolve(map);
        }

        @Override
        public void onFailure(JSONObject json) {
          Log.e(TAG, "Failed to get device info: " + json.toString());
          promise.reject("DEVICE_INFO_ERROR", json.toString());
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error getting device info", e);
      promise.reject("DEVICE_INFO_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void isWearAppInstalled(String fingerprint, Promise promise) {
    try {
      GxConnection connection = getCurrentConnection();
      if (connection == null) {
        promise.reject("NO_CONNECTION", "Not connected to any service");
        return;
      }

      connection.isWearAppInstalled(fingerprint, new GxInterConnectListener() {
        @Override
        public void onSuccess(JSONObject json) {
          Log.i(TAG, "App installation status: " + json.toString());
          // The installation status is passed through as the JSON text unchanged, not as a
          // boolean.
          promise.resolve(json.toString());
        }

        @Override
        public void onFailure(JSONObject json) {
          Log.e(TAG, "Failed to check app installation: " + json.toString());
          promise.reject("APP_CHECK_ERROR", json.toString());
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error checking app installation", e);
      promise.reject("APP_CHECK_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void launchWearApp(String appName, Promise promise) {
    try {
      GxConnection connection = getCurrentConnection();
      if (connection == null) {
        promise.reject("NO_CONNECTION", "Not connected to any service");
        return;
      }

      connection.launchApp(appName, new GxInterConnectListener() {
        @Override
        public void onSuccess(JSONObject json) {
          Log.i(TAG, "App launched successfully: " + json.toString());
          promise.resolve(true);
        }

        @Override
        public void onFailure(JSONObject json) {
          Log.e(TAG, "Failed to launch app: " + json.toString());
          promise.reject("APP_LAUNCH_ERROR", json.toString());
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error launching app", e);
      promise.reject("APP_LAUNCH_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void sendMessage(String text, Promise promise) {
    try {
      GxConnection connection = getCurrentConnection();
      if (connection == null) {
        promise.reject("NO_CONNECTION", "Not connected to any service");
        return;
      }

      connection.sendMessage(text, new GxInterConnectListener() {
        @Override
        public void onSuccess(JSONObject json) {
          Log.i(TAG, "Message sent successfully: " + json.toString());
          promise.resolve(true);
        }

        @Override
        public void onFailure(JSONObject json) {
          Log.e(TAG, "Failed to send message: " + json.toString());
          promise.reject("SEND_MESSAGE_ERROR", json.toString());
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error sending message", e);
      promise.reject("SEND_MESSAGE_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void sendRandomMessage(Promise promise) {
    // The text is "test_" plus 20 characters from the pool, giving a 25-character message sent
    // through the same path and promise as sendMessage.
    sendMessage("test_" + new RandomStringGenerator().randomString(20), promise);
  }

  @ReactMethod
  public void subscribeMessages(Promise promise) {
    try {
      // Check if already subscribed
      if (isMessageSubscribed) {
        Log.i(TAG, "Messages already subscribed, skipping");
        promise.resolve(true);
        return;
      }

      GxConnection connection = getCurrentConnection();
      if (connection == null) {
        promise.reject("NO_CONNECTION", "Not connected to any service");
        return;
      }

      // Inside the callbacks the flag changes only when the library reports a result, so two calls
      // made before the first result both reach this subscription.
      connection.subscribeMessage(new GxInterConnectMessageListener() {
        @Override
        public void onSuccess() {
          Log.i(TAG, "Message subscription successful");
          isMessageSubscribed = true; // Mark as subscribed on success
          promise.resolve(true);
        }

        @Override
        public void onFailure(String errorMessage) {
          Log.e(TAG, "Message subscription failed: " + errorMessage);
          isMessageSubscribed = false; // Reset on failure
          promise.reject("SUBSCRIBE_ERROR", errorMessage);
        }

        @Override
        public void onReceiver(String message) {
          Log.i(TAG, "Message received: " + message);
          sendEvent(RNOPPORTOSWatchModule.this.getReactApplicationContext(),
                  "OPPOMessageReceived",
                  message);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error subscribing to messages", e);
      promise.reject("SUBSCRIBE_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void sendFile(String filePath, Promise promise) {
    try {
      GxConnection connection = getCurrentConnection();
      if (connection == null) {
        promise.reject("NO_CONNECTION", "Not connected to any service");
        return;
      }

      // Check if file exists
      File file = new File(filePath);
      // Only existence is checked here; other problems with the path are reported by the library
      // through onFailure or the catch block.
      if (!file.exists()) {
        promise.reject("FILE_NOT_FOUND", "File does not exist: " + filePath);
        return;
      }

      connection.sendFile(filePath, new GxInterConnectListener() {
        // Progress may fire many times before the promise settles, each time as a separate event
        // carrying the JSON text.
        @Override
        public void onProgress(JSONObject progress) {
          Log.i(TAG, "File sending progress: " + progress.toString());
          sendEvent(RNOPPORTOSWatchModule.this.getReactApplicationContext(),
                  "OPPOFileSendingProgress",
                  progress.toString());
        }

        @Override
        public void onSuccess(JSONObject json) {
          Log.i(TAG, "File sent successfully: " + json.toString());
          promise.resolve(true);
        }

        @Override
        public void onFailure(JSONObject json) {
          Log.e(TAG, "Failed to send file: " + json.toString());
          promise.reject("SEND_FILE_ERROR", json.toString());
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error sending file", e);
      promise.reject("SEND_FILE_ERROR", e.getMessage());
    }
  }

  

  /**
   * Returns null either when no service is recorded or when the library no longer holds a
   * connection for the recorded package.
   */
  private GxConnection getCurrentConnection() {
    if (currentServicePackage == null) {
      return null;
    }
    return GlyphixInterconnect.getInstance().getConnection(currentServicePackage);
  }

  @ReactMethod
  public void getCurrentServicePackage(Promise promise) {
    promise.resolve(currentServicePackage);
  }

  @ReactMethod
  public void isConnected(Promise promise) {
    // Reports true only when a package is recorded and the library still returns a connection for
    // it; it says nothing about the device link status events.
    promise.resolve(getCurrentConnection() != null);
  }

  /**
   * Builds alphanumeric strings; each call of randomString is independent and uses the instance's
   * own Random.
   */
  public class RandomStringGenerator {

    private final String CHAR_POOL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final Random RANDOM = new Random();

    // 生成随机字符串
    public String randomString(int length) {
      StringBuilder sb = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
        // nextInt(62) yields 0 to 61, so every character comes from the pool; a length of 0
        // returns an empty string, and a negative length makes the StringBuilder constructor
        // throw.
        sb.append(CHAR_POOL.charAt(RANDOM.nextInt(CHAR_POOL.length())));
      }
      return sb.toString();
    }
  }
}
