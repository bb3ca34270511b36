// Stand-in for Garmin's Connect IQ Mobile SDK (no registry serves it), only the members the app calls.
// It is the phone-side client of Garmin Connect Mobile; that app and the watch paired in it are played
// by host.Garmin. As with the SDK, every answer reaches its listener on the main thread.
package com.garmin.android.connectiq;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Garmin;

public class ConnectIQ {
    public enum IQConnectType { TETHERED, WIRELESS }

    public enum IQSdkErrorStatus { GCM_NOT_INSTALLED, GCM_UPGRADE_NEEDED, SERVICE_ERROR }

    public enum IQOpenApplicationStatus {
        PROMPT_SHOWN_ON_DEVICE, PROMPT_NOT_SHOWN_ON_DEVICE, APP_IS_NOT_INSTALLED, APP_IS_ALREADY_RUNNING, UNKNOWN_FAILURE
    }

    public enum IQMessageStatus {
        SUCCESS, FAILURE_UNKNOWN, FAILURE_INVALID_FORMAT, FAILURE_MESSAGE_TOO_LARGE, FAILURE_UNSUPPORTED_TYPE,
        FAILURE_DURING_TRANSFER, FAILURE_INVALID_DEVICE, FAILURE_DEVICE_NOT_CONNECTED
    }

    public interface ConnectIQListener {
        void onSdkReady();

        void onInitializeError(IQSdkErrorStatus status);

        void onSdkShutDown();
    }

    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> message, IQMessageStatus status);
    }

    public interface IQApplicationInfoListener {
        void onApplicationInfoReceived(IQApp app);

        void onApplicationNotInstalled(String applicationId);
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }

    private static ConnectIQ instance;
    private Context context;
    private ConnectIQListener listener;
    private boolean ready;

    public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null) {
            instance = new ConnectIQ();
        }
        return instance;
    }

    /** On the main looper of this run, async as binder replies are, so no frame holds it back. */
    private static void post(Runnable r) {
        Handler.createAsync(Looper.getMainLooper()).post(r);
    }

    /**
     * autoUI is ignored in this stub. In the SDK, true lets it show its own prompt when Garmin
     * Connect Mobile is missing.
     */
    public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        this.context = context;
        this.listener = listener;
        post(() -> {
            ready = companionInstalled();
            if (ready) {
                listener.onSdkReady();
            } else {
                listener.onInitializeError(IQSdkErrorStatus.GCM_NOT_INSTALLED);
            }
        });
    }

    public void shutdown(Context context) {
        ready = false;
        if (listener != null) {
            post(listener::onSdkShutDown);
        }
    }

    private boolean companionInstalled() {
        try {
            context.getPackageManager().getPackageInfo(Garmin.COMPANION, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void check() throws InvalidStateException, ServiceUnavailableException {
        if (!ready) {
            throw new InvalidStateException("SDK not initialized");
        }
        if (!companionInstalled()) {
            throw new ServiceUnavailableException("Garmin Connect Mobile is not available");
        }
    }

    /**
     * The stub always answers with the single watch from host.Garmin, rather than the devices
     * paired in Garmin Connect Mobile.
     */
    public List<IQDevice> getKnownDevices() throws InvalidStateException, ServiceUnavailableException {
        check();
        List<IQDevice> devices = new ArrayList<>();
        devices.add(Garmin.WATCH);
        return devices;
    }

    public List<IQDevice> getConnectedDevices() throws InvalidStateException, ServiceUnavailableException {
        check();
        List<IQDevice> devices = new ArrayList<>();
        if (Garmin.connected) {
            devices.add(Garmin.WATCH);
        }
        return devices;
    }

    public void getApplicationInfo(String applicationId, IQDevice device, IQApplicationInfoListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        check();
        boolean installed = device == Garmin.WATCH && Garmin.apps.contains(applicationId);
        post(() -> {
            if (installed) {
                listener.onApplicationInfoReceived(new IQApp(applicationId, IQApp.IQAppStatus.INSTALLED));
            } else {
                listener.onApplicationNotInstalled(applicationId);
            }
        });
    }

    public void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        check();
        IQOpenApplicationStatus status = Garmin.open(device, app.getApplicationId());
        post(() -> listener.onOpenApplicationResponse(device, app, status));
    }

    public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        check();
        // Every message from the watch side reaches the listener with status SUCCESS. A later
        // registration for the same application id replaces the earlier one, since host.Garmin
        // keys listeners by id.
        Garmin.listeners.put(app.getApplicationId(),
                message -> post(() -> listener.onMessageReceived(device, app, message, IQMessageStatus.SUCCESS)));
    }

    public void unregisterForApplicationEvents(IQDevice device, IQApp app)
            throws InvalidStateException, ServiceUnavailableException {
        check();
        Garmin.listeners.remove(app.getApplicationId());
    }

    public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        check();
        // The status is fixed before the post, so the host.Garmin side has taken the message
        // before the listener hears of it.
        IQMessageStatus status = !supported(message) ? IQMessageStatus.FAILURE_UNSUPPORTED_TYPE
                : Garmin.receive(device, app.getApplicationId(), message);
        post(() -> listener.onMessageStatus(device, app, status));
    }

    /** Monkey C takes null, strings, numbers, booleans, and arrays and dictionaries of them. */
    private static boolean supported(Object value) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (!supported(item)) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!supported(entry.getKey()) || !supported(entry.getValue())) {
                    return false;
                }
            }
            return true;
        }
        return value == null || value instanceof String || value instanceof Number || value instanceof Boolean;
    }
}
