/*
 * Drives RNXiaomiConnect and RNXIAOMIWatchModule through Session, with host.XiaomiWatch playing
 * the watch "node-1" behind a bound service. WearableApiClient.instance is the shared client. Its
 * connection field is the ServiceConnection Android calls, and its binding field marks a bind in
 * progress. Tests call these directly to make the service die, make a pending bind die, or hand
 * the client a binder from another process. Script calls run in order, so an event line shows up
 * between the answers of the calls around it.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralveza.rn.start.Session;
import com.xiaomi.xms.wearable.WearableApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.XiaomiWatch;

import java.util.List;

/**
 * The Xiaomi watch jobs through RNXiaomiConnect / RNXIAOMIWatchModule, the wearable client and
 * the companion app stand-in (host.XiaomiWatch, one watch "node-1").
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiConnectTest {
    /**
     * Prefix for script calls to RNXiaomiConnect.
     */
    private static final String M = "RNXiaomiConnect.";
    private Session s;

    @Before
    public void boot() {
        // The client is a process-wide singleton; each boot binds a new companion app.
        WearableApiClient.instance = null;
        // Because instance was cleared just above, this boot creates a new client and a new
        // binding.
        s = Session.boot();
    }

    @Test
    public void nodesInstallAndLaunch() {
        // Both modules list the same node. RNXiaomiConnect gives a JSON array; RNXIAOMIWatchModule
        // gives the node list's toString as one string.
        List<String> out = s.run(M + "getConnectedNodes()", "RNXIAOMIWatchModule.getConnectedNodes()",
                M + "isWearAppInstalled(\"node-1\")", M + "LaunchApp(\"node-1\")");
        assertThat(out).containsExactly(
                "resolve RNXiaomiConnect.getConnectedNodes [{\"id\":\"node-1\",\"name\":\"Watch\"}]",
                "resolve RNXIAOMIWatchModule.getConnectedNodes \"[Node{id=node-1, name=Watch}]\"",
                "resolve RNXiaomiConnect.isWearAppInstalled true",
                "resolve RNXiaomiConnect.LaunchApp null");
        // LaunchApp answers null, and the watch records the page it was told to open.
        assertThat(s.run("host.XiaomiWatch.received()")).containsExactly("host XiaomiWatch.received \"launch pages/detail\"");
    }

    @Test
    public void permissionsAreGrantedByRequest() {
        // These three checks share one session. Before any request, checkPermission is false.
        // requestPermission returns the names it granted, after which checkPermissions gives one
        // true per permission.
        assertThat(s.run(M + "checkPermission(\"node-1\")")).containsExactly("resolve RNXiaomiConnect.checkPermission {\"authorized\":false}");
        assertThat(s.run(M + "requestPermission(\"node-1\")"))
                .containsExactly("resolve RNXiaomiConnect.requestPermission [\"device_manager\",\"notify\"]");
        assertThat(s.run(M + "checkPermissions(\"node-1\")")).containsExactly("resolve RNXiaomiConnect.checkPermissions [true,true]");
    }

    @Test
    public void messagesBothWays() {
        assertThat(s.run(M + "listenToDeviceMessages(\"node-1\")")).containsExactly("resolve RNXiaomiConnect.listenToDeviceMessages null");
        // The watch's message comes out as an event only because a listener was registered on the
        // line before.
        assertThat(s.run("host.XiaomiWatch.sendMessage(\"hello\")", M + "sendMessageToDevice(\"node-1\", \"hi\")")).containsExactly(
                "event XiaoMiDeviceMessageReceived {\"nodeId\":\"node-1\",\"message\":\"hello\"}",
                "resolve RNXiaomiConnect.sendMessageToDevice null");
        assertThat(s.run("host.XiaomiWatch.received()")).containsExactly("host XiaomiWatch.received \"hi\"");
        // A second listener on the same node is rejected, not added.
        assertThat(s.run(M + "listenToDeviceMessages(\"node-1\")"))
                .containsExactly("reject RNXiaomiConnect.listenToDeviceMessages EUNSPECIFIED you have registered");
        assertThat(s.run(M + "removeDeviceMessageListener(\"node-1\")"))
                .containsExactly("resolve RNXiaomiConnect.removeDeviceMessageListener null");
        // With the listener removed, a message from the watch produces no line at all.
        assertThat(s.run("host.XiaomiWatch.sendMessage(\"again\")")).isEmpty();
    }

    @Test
    public void serviceConnectionEvents() {
        // Listening answers with a connection status event rather than a resolve line.
        assertThat(s.run(M + "listenToServiceConnectionStatus()"))
                .containsExactly("event XiaoMiServiceConnectionStatus {\"connected\":true}");
        // Registering answers only with ServiceConnected 1, sent on the device message event name.
        assertThat(s.run(M + "unregisterServiceStatusListener()", M + "registerServiceStatusListener()")).containsExactly(
                "resolve RNXiaomiConnect.unregisterServiceStatusListener \"Listener unregistered\"",
                "event XiaoMiDeviceMessageReceived {\"ServiceConnected\":1}");
    }

    @Test
    public void companionAppRestartQueuesCallsUntilRebound() {
        s.run(M + "registerServiceStatusListener()");
        // The companion app's process dies: Android tells the client through its connection.
        WearableApiClient.instance.connection.onServiceDisconnected(null);
        List<String> lines = s.lines();
        assertThat(lines.get(lines.size() - 1)).isEqualTo("event XiaoMiDeviceMessageReceived {\"ServiceConnected\":0}");
        // The first call after the drop rejects with "not bond". The rebind then finishes, shown
        // by ServiceConnected 1, and the next call resolves.
        assertThat(s.run(M + "checkPermission(\"node-1\")", M + "getConnectedNodes()")).containsExactly(
                "reject RNXiaomiConnect.checkPermission CHECK_PERMISSION_ERROR java.lang.IllegalStateException: not bond",
                "event XiaoMiDeviceMessageReceived {\"ServiceConnected\":1}",
                "resolve RNXiaomiConnect.getConnectedNodes [{\"id\":\"node-1\",\"name\":\"Watch\"}]");
    }

    @Test
    public void callsFailWhenTheCompanionAppIsGone() {
        // The companion app is uninstalled: its service goes and no bind can start again.
        shadowOf(s.app()).declareActionUnbindable("com.xiaomi.wearable.XMS_WEARABLE_SERVICE");
        WearableApiClient.instance.connection.onServiceDisconnected(null);
        // With no bind able to succeed, the call rejects with "not bond" rather than waiting.
        assertThat(s.run(3, M + "getConnectedNodes()")).containsExactly(
                "reject RNXiaomiConnect.getConnectedNodes GET_CONNECTED_NODES_ERROR java.lang.IllegalStateException: not bond");
    }

    @Test
    public void bindingThatDiesWhilePendingIsBoundAgain() {
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(s.app()).setUnbindServiceCallsOnServiceDisconnected(false);
        WearableApiClient client = WearableApiClient.instance;
        client.connection.onServiceDisconnected(null);
        // A bind is pending (bindService returned true) when Android reports its binding dead.
        client.binding = true;
        // Even with a bind pending, a dead binding makes the client bind again, so the next call
        // resolves.
        client.connection.onBindingDied(null);
        assertThat(s.run(3, M + "getConnectedNodes()"))
                .containsExactly("resolve RNXiaomiConnect.getConnectedNodes [{\"id\":\"node-1\",\"name\":\"Watch\"}]");
    }

    @Test
    public void companionAppInAnotherProcess() {
        // A binder without the local interface: the client marshals every call through
        // IWearableInterface.Stub.Proxy, and the service unmarshals it in Stub.onTransact.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return XiaomiWatch.service.transact(code, data, reply, flags);
            }
        };
        // Hands the client this binder as if Android had connected it; every call after this goes
        // through the parcels.
        WearableApiClient.instance.connection.onServiceConnected(null, remote);
        assertThat(s.run(M + "getConnectedNodes()", M + "requestPermission(\"node-1\")", M + "checkPermissions(\"node-1\")",
                M + "ConnectionManager(\"node-1\")", M + "sendMessageToDevice(\"node-1\", \"hi\")")).containsExactly(
                "resolve RNXiaomiConnect.getConnectedNodes [{\"id\":\"node-1\",\"name\":\"Watch\"}]",
                "resolve RNXiaomiConnect.requestPermission [\"device_manager\",\"notify\"]",
                "resolve RNXiaomiConnect.checkPermissions [true,true]",
                "resolve RNXiaomiConnect.ConnectionManager 1",
                "resolve RNXiaomiConnect.sendMessageToDevice null");
        assertThat(s.run("host.XiaomiWatch.received()")).containsExactly("host XiaomiWatch.received \"hi\"");
    }

    @Test
    public void watchAppStatus() {
        // ConnectionManager answers with the watch app's status, 1 after boot.
        assertThat(s.run(M + "ConnectionManager(\"node-1\")")).containsExactly("resolve RNXiaomiConnect.ConnectionManager 1");
        // setAppStatus gives no line, so the only line is the new status, 2.
        assertThat(s.run("host.XiaomiWatch.setAppStatus(2)", M + "ConnectionManager(\"node-1\")"))
                .containsExactly("resolve RNXiaomiConnect.ConnectionManager 2");
    }

    @Test
    public void deviceStatusAndNotification() {
        // subscribeToDeviceStatus gives no line of its own, and wait(300) gives no line either.
        assertThat(s.run(M + "sendNotificationToDevice(\"node-1\", \"Goal\", \"Done\")", M + "subscribeToDeviceStatus()", "wait(300)"))
                .containsExactly("resolve RNXiaomiConnect.sendNotificationToDevice null");
        // The subscriber's event for status 0 comes before the query's answer, which reports the
        // same 0.
        assertThat(s.run("host.XiaomiWatch.setConnected(false)", M + "queryDeviceStatus(\"node-1\", \"connection\")")).containsExactly(
                "event XiaoMiDeviceMessageReceived {\"nodeId\":\"node-1\",\"status\":0}",
                "resolve RNXiaomiConnect.queryDeviceStatus {\"nodeId\":\"node-1\",\"status\":0}");
        // Calls run in order, so the query's answer means the unsubscribe is done.
        s.run(M + "unsubscribeToDeviceStatus(\"node-1\", \"connection\")", M + "queryDeviceStatus(\"node-1\", \"connection\")");
        // After unsubscribing, a change of connection produces no event.
        assertThat(s.run("host.XiaomiWatch.setConnected(true)")).isEmpty();
        // The watch records the notification as "notification <title>: <text>".
        assertThat(s.run("host.XiaomiWatch.received()")).containsExactly("host XiaomiWatch.received \"notification Goal: Done\"");
    }

    @Test
    public void unknownNodeRejects() {
        // Each call rejects for an unknown node with its own code. Most carry "node not connected:
        // nope (code 404)". LaunchApp gives a fixed message, and removeDeviceMessageListener
        // reports that no listener was registered.
        assertThat(s.run(M + "isWearAppInstalled(\"nope\")", M + "checkPermission(\"nope\")", M + "ConnectionManager(\"nope\")",
                M + "sendMessageToDevice(\"nope\", \"x\")", M + "LaunchApp(\"nope\")", M + "removeDeviceMessageListener(\"nope\")"))
                .containsExactly(
                        "reject RNXiaomiConnect.isWearAppInstalled Is_Wear_App_Installed node not connected: nope (code 404)",
                        "reject RNXiaomiConnect.checkPermission CHECK_PERMISSION_ERROR node not connected: nope (code 404)",
                        "reject RNXiaomiConnect.ConnectionManager SEND_MESSAGE_ERROR node not connected: nope (code 404)",
                        "reject RNXiaomiConnect.sendMessageToDevice SEND_MESSAGE_ERROR node not connected: nope (code 404)",
                        "reject RNXiaomiConnect.LaunchApp LAUNCH_APP_ERROR Failed to launch app",
                        "reject RNXiaomiConnect.removeDeviceMessageListener EUNSPECIFIED you have not registered");
    }
}
