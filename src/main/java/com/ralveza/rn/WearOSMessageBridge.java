/*
 * Carries messages received from the watch to JavaScript in two ways. Each message is saved into a
 * SharedPreferences buffer and, when a React context with an active instance is attached, also
 * emitted as a device event. The public methods are synchronized on the class, so their
 * read-modify-write cycles over the buffer do not interleave. The buffer is a JSON array of {path,
 * sourceNodeId, data} objects, newest first.
 */
package com.ralveza.rn;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WearOSMessageBridge {
    private static final String PREFS_NAME = "wear_os_connectivity";
    private static final String PREF_BUFFER_KEY = "buffered_messages";
    private static final String EVENT_NAME = "WearOSMessageReceived";
    /**
     * Cap on buffered entries; when a 41st message arrives, the oldest entry is dropped.
     */
    private static final int MAX_BUFFER_SIZE = 40;

    /**
     * Set by the module constructor and cleared on module teardown. It is null whenever no JS side
     * can receive events.
     */
    private static ReactApplicationContext reactContext;

    private WearOSMessageBridge() {
    }

    public static synchronized void attachReactContext(ReactApplicationContext context) {
        reactContext = context;
    }

    public static synchronized void detachReactContext() {
        reactContext = null;
    }

    public static synchronized void dispatchMessage(
            Context context,
            String path,
            String sourceNodeId,
            String data
    ) {
        WritableMap payload = Arguments.createMap();
        payload.putString("path", path);
        payload.putString("sourceNodeId", sourceNodeId);
        payload.putString("data", data);

        // The message is buffered before it is emitted, so even a delivered event stays in the
        // buffer until it is consumed or cleared.
        bufferMessage(context, payload);
        emitToJsIfPossible(payload);
    }

    public static synchronized WritableArray getBufferedMessages(Context context) {
        WritableArray result = Arguments.createArray();
        for (WritableMap item : readBufferedMessages(context)) {
            result.pushMap(item);
        }
        return result;
    }

    public static synchronized WritableArray consumeBufferedMessages(Context context, String path) {
        WritableArray result = Arguments.createArray();
        List<WritableMap> remaining = new ArrayList<>();

        for (WritableMap item : readBufferedMessages(context)) {
            String itemPath = item.getString("path");
            // An empty or null filter matches every entry. A stored path is never null, because
            // missing paths are read back as "".
            boolean matches = path == null || path.isEmpty() || path.equals(itemPath);
            if (matches) {
                result.pushMap(item);
            } else {
                remaining.add(item);
            }
        }

        // Rewrites the buffer with only the unmatched entries, keeping their newest-first order.
        writeBufferedMessages(context, remaining);
        return result;
    }

    public static synchronized void clearBufferedMessages(Context context) {
        writeBufferedMessages(context, new ArrayList<>());
    }

    private static void emitToJsIfPossible(WritableMap payload) {
        ReactApplicationContext context = reactContext;
        // Without an active instance the event is skipped, and the message is available only from
        // the buffer.
        if (context == null || !context.hasActiveCatalystInstance()) {
            return;
        }

        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_NAME, payload);
    }

    private static void bufferMessage(Context context, WritableMap payload) {
        try {
            List<WritableMap> buffered = readBufferedMessages(context);
            // Inserting at index 0 keeps the newest first, so truncating to the first 40 drops the
            // oldest entries.
            buffered.add(0, payload);
            if (buffered.size() > MAX_BUFFER_SIZE) {
                buffered = new ArrayList<>(buffered.subList(0, MAX_BUFFER_SIZE));
            }
            writeBufferedMessages(context, buffered);
        } catch (Exception ignored) {
        }
    }

    private static List<WritableMap> readBufferedMessages(Context context) {
        List<WritableMap> result = new ArrayList<>();
        try {
            SharedPreferences prefs = getPrefs(context);
            // An absent key parses as an empty array. Unparseable JSON throws, is swallowed, and
            // yields an empty list.
            String raw = prefs.getString(PREF_BUFFER_KEY, "[]");
            JSONArray array = new JSONArray(raw);
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                WritableMap map = Arguments.createMap();
                // Missing fields come back as "", and non-object array entries are skipped above.
                map.putString("path", item.optString("path", ""));
                map.putString("sourceNodeId", item.optString("sourceNodeId", ""));
                map.putString("data", item.optString("data", ""));
                result.add(map);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static void writeBufferedMessages(Context context, List<WritableMap> buffered) {
        try {
            JSONArray array = new JSONArray();
            for (WritableMap item : buffered) {
                JSONObject json = new JSONObject();
                json.put("path", item.getString("path"));
                json.put("sourceNodeId", item.getString("sourceNodeId"));
                json.put("data", item.getString("data"));
                array.put(json);
            }

            // apply() updates the in-memory preferences immediately and writes to disk in the
            // background, so the next read already sees this buffer.
            getPrefs(context).edit().putString(PREF_BUFFER_KEY, array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        // Using the application context gives every caller the same preferences file, whether the
        // caller is the listener service or the React context.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
