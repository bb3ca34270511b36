// Host stand-in for the HeyTap Health phone app (com.heytap.health): its wear-engine service
// (action com.oplus.ocs.wearengine.phone.SERVICE) with one watch, built on the SDK's own Binder
// Stubs, and its health data store (com.heytap.databaseengine.HealthDataStore).
// Requests that the real app answers later (acks, versions) are answered from a background thread
// shortly after the call returns; a permission request once its consent screen has been started.
package host;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.heytap.databaseengine.HealthDataStore;
import com.heytap.databaseengine.apiv3.data.DataPoint;
import com.heytap.databaseengine.apiv3.data.DataSet;
import com.heytap.databaseengine.apiv3.data.DataType;
import com.heytap.databaseengine.apiv3.data.Element;
import com.oplus.ocs.wearengine.aidl.ICapabilityListener;
import com.oplus.ocs.wearengine.aidl.ICapabilityManager;
import com.oplus.ocs.wearengine.aidl.IFileTransferListener;
import com.oplus.ocs.wearengine.aidl.IMessageListener;
import com.oplus.ocs.wearengine.aidl.INodeListener;
import com.oplus.ocs.wearengine.aidl.INodeManager;
import com.oplus.ocs.wearengine.aidl.IP2pManager;
import com.oplus.ocs.wearengine.aidl.IPermissionListener;
import com.oplus.ocs.wearengine.aidl.IPermissionManager;
import com.oplus.ocs.wearengine.aidl.IWearEngineService;
import com.oplus.ocs.wearengine.bean.BatteryInfoParcelable;
import com.oplus.ocs.wearengine.bean.BinderParcelable;
import com.oplus.ocs.wearengine.bean.DeviceListParcelable;
import com.oplus.ocs.wearengine.bean.DeviceModuleParcelable;
import com.oplus.ocs.wearengine.bean.FileTransferPackageNameParcelable;
import com.oplus.ocs.wearengine.bean.MessageEventParcelable;
import com.oplus.ocs.wearengine.bean.NodeParcelable;
import com.oplus.ocs.wearengine.bean.PackageInfoParcelable;
import com.oplus.ocs.wearengine.bean.PermissionResultParcelable;
import com.oplus.ocs.wearengine.bean.SendFileInfoParcelable;
import com.oplus.ocs.wearengine.bean.ServiceVersionParcelable;
import com.oplus.ocs.wearengine.common.Status;
import com.oplus.ocs.wearengine.permissionclient.PermissionInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simulates the Health app's side of the wear-engine binder protocol, keeping all state in static
 * fields; install resets them and stores the Application that sendFile reads. The bound Service
 * hands out the capability, node, p2p and permission managers by type number, and they share the
 * connected flag and listener lists. Later answers run one at a time on a single daemon thread
 * after a sleep, and none are queued while muted. A permission request polls every 20 ms, for
 * about ten seconds, until the activity monitor has recorded its request_id, then grants every
 * permission asked.
 */
public final class HeytapHealth {
    public static final String PACKAGE = "com.heytap.health";
    public static final String ACTION = "com.oplus.ocs.wearengine.phone.SERVICE";
    public static final String NODE_ID = "C4:2A:11:7B:90:E5";
    private static final Status NOT_CONNECTED = new Status(6);

    private static final ExecutorService answers = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HeytapHealth-host");
        t.setDaemon(true);
        return t;
    });
    private static final List<INodeListener> nodeListeners = new CopyOnWriteArrayList<>();
    private static final List<IMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private static final List<IFileTransferListener> fileListeners = new CopyOnWriteArrayList<>();
    private static final List<ICapabilityListener> capabilityListeners = new CopyOnWriteArrayList<>();
    private static final List<IPermissionListener> permissionListeners = new CopyOnWriteArrayList<>();
    private static final Set<String> grantedPermissions = new CopyOnWriteArraySet<>();
    private static final List<String> watchInbox = new CopyOnWriteArrayList<>();
    private static final Set<String> consentShown = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger ids = new AtomicInteger();
    private static volatile boolean connected;
    private static volatile boolean muted;
    private static volatile Application app;

    private HeytapHealth() {
    }

    /** Installs the Health app (enabled) and its wear-engine service for bindService; the watch is connected. */
    public static void install(Application application) {
        app = application;
        connected = true;
        muted = false;
        for (List<?> list : List.of(nodeListeners, messageListeners, fileListeners, capabilityListeners,
                permissionListeners, watchInbox)) {
            list.clear();
        }
        grantedPermissions.clear();
        consentShown.clear();
        HealthDataStore.clear();
        // The consent screen (healthap://app/path=150?...&request_id=N) is the Health app's own.
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                Uri data = intent.getData();
                if (data != null && "healthap".equals(data.getScheme())) {
                    consentShown.add(String.valueOf(data.getQueryParameter("request_id")));
                }
                return null;
            }
        });
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 3180000;
        info.versionName = "3.18.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        Shadows.shadowOf(application.getPackageManager()).installPackage(info);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".wearengine.WearEngineService"),
                new Service());
    }

    /** The watch sends a text message to the phone app. */
    public static void message(String text) {
        MessageEventParcelable event = new MessageEventParcelable(ids.incrementAndGet(), "",
                text.getBytes(StandardCharsets.UTF_8), NODE_ID);
        if (connected) {
            for (IMessageListener l : messageListeners) {
                l.onMessageReceived(event);
            }
        }
    }

    /** The watch link drops. */
    public static void disconnect() {
        connected = false;
        for (INodeListener l : nodeListeners) {
            l.onPeerDisconnected(new NodeParcelable(NODE_ID, NOT_CONNECTED));
        }
    }

    /** The watch link comes back. */
    public static void connect() {
        connected = true;
        for (INodeListener l : nodeListeners) {
            l.onPeerConnected(new NodeParcelable(NODE_ID));
        }
    }

    /** From now on the service takes requests but never sends the answers that come later. */
    public static void mute() {
        muted = true;
    }

    /** The texts the watch received from the phone. */
    public static WritableArray inbox() {
        WritableArray out = Arguments.createArray();
        for (String text : watchInbox) {
            out.pushString(text);
        }
        return out;
    }

    /**
     * The watch syncs a workout: record holds "start" and "end" (epoch ms) and sport-metadata
     * element names (course_name, distance, ...) with their values.
     */
    public static void storeSport(ReadableMap record) {
        DataPoint.Builder point = DataPoint.builder(DataType.TYPE_SPORT_METADATA)
                .setStartTimeStamp((long) record.getDouble("start"))
                .setTimeStamp((long) record.getDouble("end"));
        for (Element e : DataType.TYPE_SPORT_METADATA.getElements()) {
            if (!record.hasKey(e.getName())) {
                continue;
            }
            if (record.getType(e.getName()) == ReadableType.String) {
                point.setElement(e, record.getString(e.getName()));
            } else {
                point.setElement(e, (int) record.getDouble(e.getName()));
            }
        }
        HealthDataStore.insert(Collections.singletonList(
                DataSet.builder(DataType.TYPE_SPORT_METADATA).add(point.build()).build()));
    }

    /** Every point in the data store with its type, times and set element values. */
    public static WritableArray points() {
        WritableArray out = Arguments.createArray();
        for (DataSet set : HealthDataStore.all()) {
            for (DataPoint p : set.getDataPoints()) {
                WritableMap m = Arguments.createMap();
                m.putString("type", p.getDataType().getName());
                m.putDouble("startTimeStamp", p.getStartTimeStamp());
                m.putDouble("timeStamp", p.getTimeStamp());
                for (Element e : p.getDataType().getElements()) {
                    if (!p.getValue(e).isSet()) {
                        continue;
                    }
                    if (e.getFormat() == Element.FORMAT_STRING) {
                        m.putString(e.getName(), p.getValue(e).asString());
                    } else {
                        m.putInt(e.getName(), p.getValue(e).asInt());
                    }
                }
                out.pushMap(m);
            }
        }
        return out;
    }

    private static void later(long delayMs, Runnable answer) {
        if (muted) {
            return;
        }
        answers.execute(() -> {
            if (sleep(delayMs)) {
                answer.run();
            }
        });
    }

    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static <T> Status add(List<T> list, T listener) {
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
        return Status.SUCCESS;
    }

    private static Status ackLater(int requestId) {
        if (!connected) {
            return NOT_CONNECTED;
        }
        later(200, () -> {
            for (ICapabilityListener l : capabilityListeners) {
                l.onAck(requestId, Status.SUCCESS);
            }
        });
        return Status.SUCCESS;
    }

    static final class Service extends IWearEngineService.Stub {
        private final Node node = new Node();
        private final P2p p2p = new P2p();
        private final Capability capability = new Capability();
        private final Permission permission = new Permission();

        @Override
        public BinderParcelable getBinder(String packageName, int type) {
            switch (type) {
                case 0: return new BinderParcelable(capability, Status.SUCCESS);
                case 1: return new BinderParcelable(node, Status.SUCCESS);
                case 2: return new BinderParcelable(p2p, Status.SUCCESS);
                case 4: return new BinderParcelable(permission, Status.SUCCESS);
                default: return new BinderParcelable(new Status(1001));
            }
        }

        @Override
        public int getSelfServiceVersion(String packageName) {
            return 1001;
        }

        @Override
        public void setSDKVersion(String packageName, int sdkVersion) {
        }
    }

    static final class Node extends INodeManager.Stub {
        @Override
        public NodeParcelable getNode(String packageName) {
            return connected ? new NodeParcelable(NODE_ID) : new NodeParcelable(NOT_CONNECTED);
        }

        @Override
        public Status addListener(String packageName, INodeListener listener) {
            return add(nodeListeners, listener);
        }

        @Override
        public Status removeListener(String packageName, INodeListener listener) {
            nodeListeners.remove(listener);
            return Status.SUCCESS;
        }
    }

    static final class P2p extends IP2pManager.Stub {
        @Override
        public Status addMessageListener(String packageName, IMessageListener listener) {
            return add(messageListeners, listener);
        }

        @Override
        public Status removeMessageListener(String packageName, IMessageListener listener) {
            messageListeners.remove(listener);
            return Status.SUCCESS;
        }

        @Override
        public Status sendMessage(String packageNames, int requestId, String path, byte[] data, boolean awake) {
            if (!connected) {
                return NOT_CONNECTED;
            }
            later(200, () -> {
                watchInbox.add(new String(data, StandardCharsets.UTF_8));
                for (IMessageListener l : messageListeners) {
                    l.onAck(requestId, Status.SUCCESS);
                }
            });
            return Status.SUCCESS;
        }

        @Override
        public FileTransferPackageNameParcelable getFileTransferPackageName(String packageName) {
            return new FileTransferPackageNameParcelable(PACKAGE);
        }

        @Override
        public Status addFileTransferListener(String packageName, IFileTransferListener listener) {
            return add(fileListeners, listener);
        }

        @Override
        public Status removeFileTransferListener(String packageName, IFileTransferListener listener) {
            fileListeners.remove(listener);
            return Status.SUCCESS;
        }

        /** Reads the file through the granted content URI and reports it sent to the watch. */
        @Override
        public SendFileInfoParcelable sendFile(String packageNames, String fileUri, String fileInfo) {
            if (!connected) {
                return new SendFileInfoParcelable(NOT_CONNECTED);
            }
            String taskId = "task-" + ids.incrementAndGet();
            Uri uri = Uri.parse(fileUri);
            later(200, () -> {
                int result = 202;
                java.io.InputStream in = null;
                try {
                    in = app.getContentResolver().openInputStream(uri);
                    while (in.read() >= 0) {
                        // the watch takes every byte
                    }
                    result = 0;
                } catch (Exception e) {
                    // unreadable: reported as a file error
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                        // Robolectric on Java 17 cannot close a ParcelFileDescriptor stream
                    }
                }
                for (IFileTransferListener l : fileListeners) {
                    l.onProgressChanged(taskId, 100);
                    l.onTransferCompleted(taskId, uri.getLastPathSegment(), result);
                }
            });
            return new SendFileInfoParcelable(taskId, Status.SUCCESS);
        }

        @Override
        public Status receiveFile(String packageName, String taskId, String fileUri) {
            return connected ? Status.SUCCESS : NOT_CONNECTED;
        }

        @Override
        public Status rejectFile(String packageName, String taskId) {
            return Status.SUCCESS;
        }

        @Override
        public Status cancelFile(String packageName, String taskId) {
            return Status.SUCCESS;
        }
    }

    static final class Capability extends ICapabilityManager.Stub {
        @Override
        public Status addListener(String packageName, ICapabilityListener listener) {
            return add(capabilityListeners, listener);
        }

        @Override
        public Status removeListener(String packageName, ICapabilityListener listener) {
            capabilityListeners.remove(listener);
            return Status.SUCCESS;
        }

        @Override
        public Status getServiceVersion(String packageName, int requestId, boolean awake) {
            later(200, () -> {
                for (ICapabilityListener l : capabilityListeners) {
                    l.onGetServiceVersion(requestId, new ServiceVersionParcelable(1001, 0));
                }
            });
            return Status.SUCCESS;
        }

        @Override
        public Status getPackageInfo(String packageNames, int requestId, boolean awake) {
            if (!connected) {
                return NOT_CONNECTED;
            }
            later(200, () -> {
                for (ICapabilityListener l : capabilityListeners) {
                    l.onGetPackageInfo(requestId, new PackageInfoParcelable(1, "1.0"));
                }
            });
            return Status.SUCCESS;
        }

        @Override
        public Status checkInstalled(String packageNames, int requestId, boolean awake) {
            return ackLater(requestId);
        }

        @Override
        public Status tryAwaken(String packageNames, int requestId, String action, int awakenType,
                                String extraName, String extraValue, boolean awake) {
            return ackLater(requestId);
        }

        @Override
        public Status tryOpenUrl(String packageName, int requestId, String url, boolean awake) {
            return ackLater(requestId);
        }

        @Override
        public BatteryInfoParcelable getBatteryInfo(String packageName, int requestId) {
            return new BatteryInfoParcelable(connected ? Status.SUCCESS : NOT_CONNECTED);
        }

        @Override
        public DeviceListParcelable getBindDeviceList(String packageName, int requestId) {
            return new DeviceListParcelable(Status.SUCCESS);
        }

        @Override
        public DeviceModuleParcelable getDeviceModule(String packageName, int requestId) {
            return new DeviceModuleParcelable(connected ? Status.SUCCESS : NOT_CONNECTED);
        }
    }

    static final class Permission extends IPermissionManager.Stub {
        @Override
        public Status addListener(String packageName, IPermissionListener listener) {
            return add(permissionListeners, listener);
        }

        @Override
        public PermissionResultParcelable checkPermission(String packageName, String[] perms) {
            ArrayList<PermissionInfo> infos = new ArrayList<>();
            for (String p : perms) {
                infos.add(new PermissionInfo(p, grantedPermissions.contains(p)));
            }
            return new PermissionResultParcelable(infos);
        }

        /** Once the SDK has started the consent screen, the user agrees to every permission. */
        @Override
        public Status requestPermission(String packageName, int requestId, String[] perms, String tip) {
            later(0, () -> {
                for (int waited = 0; !consentShown.contains(String.valueOf(requestId)); waited += 20) {
                    if (waited > 10000 || !sleep(20)) {
                        return;
                    }
                }
                sleep(300);
                ArrayList<PermissionInfo> infos = new ArrayList<>();
                for (String p : perms) {
                    grantedPermissions.add(p);
                    infos.add(new PermissionInfo(p, true));
                }
                for (IPermissionListener l : permissionListeners) {
                    l.onRequestPermission(requestId, new PermissionResultParcelable(infos));
                }
            });
            return Status.SUCCESS;
        }
    }
}
