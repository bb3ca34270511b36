/*
 * Tests MessageModule's watch-link and health-data calls against host.HeytapHealth, which each
 * Session installs. Some tests also drive the wear-engine client classes directly. That client
 * keeps static proxies, a request manager and listener managers, so the @Before step clears them
 * by reflection before booting each Session. Script lines such as wait(n) and host.HeytapHealth.*
 * are mixed with module calls. runFor, settle and idleFor on the main looper advance time so that
 * acks, timeouts and listener callbacks can arrive. Two shadows, each applied to a single test,
 * change how the provider query and receiver registration behave.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;


import com.oplus.ocs.wearengine.WESdk;
import com.oplus.ocs.wearengine.WearableUnit;
import com.oplus.ocs.wearengine.common.Status;
import com.oplus.ocs.wearengine.core.RequestManager;
import com.oplus.ocs.wearengine.core.WearEngineManagerProxy;
import com.oplus.ocs.wearengine.core.WearableRequest;
import com.oplus.ocs.wearengine.nodeclient.Node;
import com.oplus.ocs.wearengine.nodeclient.NodeClient;
import com.oplus.ocs.wearengine.p2pclient.P2pClient;
import com.ralveza.rn.start.Session;

import host.HeytapHealth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The OPPO watch jobs of MessageModule through the wear-engine client and the HeyTap health-data
 * SDK, against the Health app stand-in (host.HeytapHealth: one connected watch).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageModuleTest {
    /**
     * M prefixes module calls, and WE is the client's package root, which the reset joins with
     * class names. INIT must run before the other module calls, as callsBeforeInitFail shows.
     */
    private static final String M = "MessageModule.";
    private static final String WE = "com.oplus.ocs.wearengine.";
    private static final String INIT = M + "OPPOSdkInit()";
    private Session s;

    @Before
    public void boot() throws Exception {
        // The client's singletons outlive a test; each boot installs a new Health app.
        WearEngineManagerProxy.ServiceResolver.setInstance(null);
        // Clears the static instance field of each proxy class; because the fields are static, the
        // target passed to set is null.
        for (String name : new String[] {"internal.nodeclient.NodeManagerProxy", "internal.p2pclient.P2pManagerProxy",
                "internal.capabilityclient.CapabilityManagerProxy", "internal.permissionclient.PermissionManagerProxy"}) {
            set(Class.forName(WE + name), "instance", null, null);
        }
        set(Class.forName(WE + "core.RequestManager"), "INSTANCE", null, null);
        // The two handlers themselves are kept, but the listeners list and latestValue field they
        // inherit from AnyListenerManager are reset, so nothing registered or seen in an earlier
        // test carries over.
        for (String name : new String[] {"internal.p2pclient.MessageEventHandler", "internal.nodeclient.NodeListenerManager"}) {
            Object manager = Class.forName(WE + name).getField("INSTANCE").get(null);
            Class<?> base = Class.forName(WE + "core.AnyListenerManager");
            ((List<?>) get(base, "listeners", manager)).clear();
            set(base, "latestValue", manager, null);
        }
        // Booting comes only after the reset, so the module starts with empty client state.
        s = Session.boot();
    }

    @Test
    public void messagesBothWays() {
        // The resolved text is "Message sent: " followed by the message and the send result, so
        // hitrue means "hi" went through.
        assertThat(s.run(INIT, M + "sendMessage(\"hi\")")).containsExactly("resolve MessageModule.sendMessage \"Message sent: hitrue\"");
        // A message from the watch side arrives as an onMessageReceived event tagged with the node
        // id, and the inbox shows that the earlier "hi" reached it.
        assertThat(s.run("host.HeytapHealth.message(\"yo\")", "host.HeytapHealth.inbox()")).containsExactly(
                "event onMessageReceived {\"message\":\"yo\",\"nodeId\":\"C4:2A:11:7B:90:E5\"}",
                "host HeytapHealth.inbox [\"hi\"]");
    }

    @Test
    public void installCheckAndAwakenFollowTheWatchLink() {
        // wait(500) gives the node connection time to come up after init; without it, the install
        // and awaken checks may see no watch.
        assertThat(s.run(INIT, "wait(500)", M + "CheckInstall()", M + "TryAwaken()")).containsExactly(
                "resolve MessageModule.CheckInstall true", "resolve MessageModule.TryAwaken true");
        // After a disconnect, both the install check and sending report false; TryAwaken succeeds
        // again once the watch reconnects.
        assertThat(s.run("host.HeytapHealth.disconnect()", M + "CheckInstall()", M + "sendMessage(\"hi\")")).containsExactly(
                "resolve MessageModule.CheckInstall false", "resolve MessageModule.sendMessage \"Message sent: hifalse\"");
        assertThat(s.run("host.HeytapHealth.connect()", M + "TryAwaken()")).containsExactly("resolve MessageModule.TryAwaken true");
    }

    @Test
    public void permissionsAreRequestedOnceAndThenGranted() {
        String success = "{\"message\":\"success\"}";
        // The first request starts one activity whose data URI lists both permissions,
        // comma-separated, in the permission_array query parameter.
        assertThat(s.run(INIT, M + "ChatPermission()")).containsExactly("resolve MessageModule.ChatPermission " + success);
        assertThat(shadowOf(s.app()).getNextStartedActivity().getData().getQueryParameter("permission_array"))
                .isEqualTo("oplus.ocs.wearengine.permission.P2P_DATA_EXCHANGE,oplus.ocs.wearengine.permission.P2P_DEVICE_INFO");
        // No second activity is started, and later ChatPermission and AskPermission calls succeed
        // without opening the request page again.
        assertThat(shadowOf(s.app()).getNextStartedActivity()).isNull();
        assertThat(s.run(M + "ChatPermission()")).containsExactly("resolve MessageModule.ChatPermission " + success);
        assertThat(shadowOf(s.app()).getNextStartedActivity()).isNull();
        assertThat(s.run(M + "AskPermission()")).containsExactly("resolve MessageModule.AskPermission " + success);
    }

    @Test
    public void workoutIsAuthorisedAndStored() {
        // The granted list is empty before DataAuthority and names both read and write after it.
        assertThat(s.run(INIT, M + "CheckAuthority()", M + "DataAuthority()", M + "CheckAuthority()")).containsExactly(
                "resolve MessageModule.CheckAuthority []", "resolve MessageModule.DataAuthority true",
                "resolve MessageModule.CheckAuthority [\"READ_HEALTH_DATA\",\"WRITE_HEALTH_DATA\"]");
        // The workout mixes numbers given as strings and as numbers, a non-numeric setType, a drop
        // set, an unfinished set and a single-side exercise, so the expected points show how each
        // case is mapped.
        String workout = "{\"title\":\"Push day\",\"start\":\"1700000000123\",\"end\":\"1700003600456\",\"client\":\"ralveza\","
                + "\"totalVolume\":5200,\"cal\":350,\"rate\":\"128\",\"maxRate\":150,"
                + "\"allrate\":[{\"time\":\"1700000600000\",\"rate\":140},{\"time\":\"1700001200000\",\"rate\":162}],"
                + "\"movement\":[{\"label\":\"Bench\",\"sets\":[{\"reps\":\"8\",\"weight\":60,\"setType\":\"热\",\"done\":true},"
                + "{\"reps\":\"10\",\"weight\":\"62.5\",\"done\":true,\"dropset\":[{\"reps\":\"6\",\"weight\":40}]},"
                + "{\"reps\":\"5\",\"weight\":70,\"done\":false}]},"
                + "{\"name\":\"Curl\",\"singleSide\":true,\"sets\":[{\"reps\":\"12\",\"weight\":12,\"left_weight\":10,\"done\":true}]}]}";
        // Times are truncated to whole seconds: start 1700000000123 ms becomes 1700000000 s
        // (startTimeStamp 1700000000000) and end 1700003600456 becomes 1700003600 s, so duration
        // is 3600. cal 350 is stored as 350000. max_heart_rate is 162, the highest sample, not
        // maxRate 150. For rounds, the first set keeps its setType, the second gets "2" with 62.5
        // stored as 62, and its drop set becomes d1. The undone set is left out, and Curl's
        // left_weight becomes action_counterweight_1.
        assertThat(s.run(M + "DataInsertOPPO(" + workout + ")", "host.HeytapHealth.points()")).containsExactly(
                "callback MessageModule.DataInsertOPPO [\"插入成功1700000000000\"]",
                "host HeytapHealth.points [{\"type\":\"gym_strength_training\",\"startTimeStamp\":1700000000000,\"timeStamp\":0,"
                        + "\"training_title\":\"Push day\",\"training_capacity\":5200,\"duration\":3600,\"calorie\":350000,"
                        + "\"start_timestamp\":1700000000,\"end_timestamp\":1700003600,\"sport_mode\":290,\"data_client\":\"ralveza\","
                        + "\"max_heart_rate\":162,\"avg_heart_rate\":128},"
                        + heartRate(1700000600000L, 140) + "," + heartRate(1700001200000L, 162) + ","
                        + action("Bench", "热", "", 60, 8) + "," + action("Bench", "2", "", 62, 10) + ","
                        + action("Bench", "d1", "", 40, 6) + "," + action("Curl", "1", "\"action_counterweight_1\":10,", 12, 12) + "]");
    }

    @Test
    public void sportRecordsAreReadByRange() {
        // The start is rounded down to whole seconds, kept in milliseconds, so that it matches the
        // timestamps the read returns.
        long start = System.currentTimeMillis() / 1000 * 1000;
        s.run(INIT, "host.HeytapHealth.storeSport({\"start\":" + start + ",\"end\":" + (start + 1800000)
                + ",\"course_name\":\"Outdoor run\",\"distance\":5000,\"step\":6200,\"avg_pace\":360,\"duration\":1800,\"sport_mode\":1})");
        // The plain read finds the record just stored; the ranged read with arguments 1 and 2
        // comes back empty.
        List<String> out = s.run(M + "getSportMetadata()", M + "getSportMetadataInRange(1, 2)");
        // Only the prefix is compared: each rawValues entry gives a field's name, format and
        // isSet, and an unset field carries an empty value.
        assertThat(out.get(0)).startsWith("resolve MessageModule.getSportMetadata {\"dataSetsSize\":1,\"dataPointsSize\":1,"
                + "\"workoutsSize\":1,\"workouts\":[{\"startTimeStamp\":" + start + ",\"timeStamp\":" + (start + 1800000)
                + ",\"dataTypeName\":\"sport_metadata\",\"courseName\":\"Outdoor run\",\"step\":6200,\"avgPace\":360,"
                + "\"distance\":5000,\"duration\":1800,\"sportMode\":1,\"rawValues\":[{\"name\":\"course_name\",\"format\":2,"
                + "\"isSet\":true,\"value\":\"Outdoor run\",\"stringValue\":\"Outdoor run\"},{\"name\":\"device_category\","
                + "\"format\":2,\"isSet\":false,\"value\":\"\"},");
        assertThat(out.get(1)).isEqualTo("resolve MessageModule.getSportMetadataInRange "
                + "{\"dataSetsSize\":0,\"dataPointsSize\":0,\"workoutsSize\":0,\"workouts\":[]}");
    }

    @Test
    public void callsBeforeInitFail() {
        // Before INIT the p2p client is null, so sendMessage rejects under SEND_ERROR with the
        // NullPointerException text, while CheckInstall just resolves false.
        assertThat(s.run(M + "sendMessage(\"hi\")", M + "CheckInstall()")).containsExactly(
                "reject MessageModule.sendMessage SEND_ERROR Cannot invoke \"com.oplus.ocs.wearengine.p2pclient.P2pClient"
                        + ".sendMessage(String, byte[], boolean, String)\" because \"this.p2pClient\" is null",
                "resolve MessageModule.CheckInstall false");
    }

    @Test
    public void missingHealthAppFailsEveryCall() {
        // Without the health package, sending and the install check report false, and the
        // authority check rejects with code 100007.
        shadowOf(s.app().getPackageManager()).removePackage("com.heytap.health");
        assertThat(s.run(INIT, M + "sendMessage(\"hi\")", M + "CheckInstall()", M + "CheckAuthority()")).containsExactly(
                "resolve MessageModule.sendMessage \"Message sent: hifalse\"", "resolve MessageModule.CheckInstall false",
                "reject MessageModule.CheckAuthority EUNSPECIFIED 100007");
    }

    @Test
    public void unansweredMessageTimesOut() {
        // mute stops the watch side from answering, so the send below can only end through its
        // timeout.
        s.run("host.HeytapHealth.mute()", INIT, "wait(500)");
        s.step(M + "sendMessage(\"hi\")");
        // 500 ms is not enough to end the send; after 15 s of main-looper time the request gives
        // up and resolves false.
        s.runFor(500);
        assertThat(s.lines()).doesNotContain("resolve MessageModule.sendMessage \"Message sent: hifalse\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        s.settle(20);
        assertThat(s.lines()).contains("resolve MessageModule.sendMessage \"Message sent: hifalse\"");
    }

    @Test
    @Config(shadows = FullReceiverTableShadow.class)
    public void healthAppInstalledLaterIsReached() {
        shadowOf(s.app().getPackageManager()).removePackage("com.heytap.health");
        assertThat(s.run(INIT, M + "sendMessage(\"hi\")")).containsExactly("resolve MessageModule.sendMessage \"Message sent: hifalse\"");
        HeytapHealth.install(s.app());
        assertThat(s.run(M + "sendMessage(\"hi\")")).containsExactly("resolve MessageModule.sendMessage \"Message sent: hitrue\"");
    }

    @Test
    public void ackAnsweredBeforeTheCallReturnsCompletesTheRequest() {
        s.run(INIT, "wait(500)");
        RequestManager requests = RequestManager.Companion.getInstance(s.app());
        List<Object> got = new CopyOnWriteArrayList<>();
        // The service acks the request while the call that sent it has not returned yet.
        WearableRequest<Status> request = new WearableRequest<>((context, id) -> {
            requests.notifyStatus(id, new Status(0));
            return new Status(0, "sent");
        }, (id, status) -> status, true, 15000L);
        requests.enqueue(request, null).addOnSuccessListener(got::add);
        // Polls in 100 ms steps, at most 20 times, and stops once a result has arrived.
        for (int i = 0; i < 20 && got.isEmpty(); i++) {
            s.runFor(100);
        }
        assertThat(got).containsExactly(new Status(0, "sent"));
    }

    @Test
    public void removingOneNodeListenerKeepsTheOther() {
        s.run(INIT, "wait(500)");
        List<String> got = new CopyOnWriteArrayList<>();
        NodeClient nodes = WearableUnit.getNodeClient();
        // Each listener change is followed by 500 ms so the registration work completes; the later
        // disconnect must reach only the second listener.
        NodeClient.OnNodeChangedListener first = nodeListener("first", got);
        nodes.addListener(first);
        nodes.addListener(nodeListener("second", got));
        s.runFor(500);
        nodes.removeListener(first);
        s.runFor(500);
        // Drops any connected events delivered while the listeners were being added.
        got.clear();
        s.run("host.HeytapHealth.disconnect()", "wait(100)");
        assertThat(got).containsExactly("second disconnected");
    }

    @Test
    @Config(shadows = ProviderQueryShadow.class)
    public void removingOneFileListenerKeepsTheOther() throws Exception {
        // WESdk.init is called directly instead of through INIT; ProviderQueryShadow lets the
        // client find the app's providers.
        WESdk.init(s.app());
        File file = new File(s.app().getFilesDir(), "wearengine/plan.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"sets\":3}".getBytes());
        List<String> got = new CopyOnWriteArrayList<>();
        P2pClient p2p = WearableUnit.getP2pClient();
        P2pClient.OnFileTransferListener first = fileListener("first", got);
        p2p.addFileTransferListener(first);
        p2p.addFileTransferListener(fileListener("second", got));
        s.runFor(500);
        p2p.removeFileTransferListener(first);
        s.runFor(500);
        p2p.sendFile(file.getPath(), "", "");
        // Polls for up to 3 s; only the listener still registered may report the completed
        // transfer, with error code 0.
        for (int i = 0; i < 30 && got.isEmpty(); i++) {
            s.runFor(100);
        }
        assertThat(got).containsExactly("second plan.json 0");
    }

    private static P2pClient.OnFileTransferListener fileListener(String name, List<String> got) {
        return new P2pClient.OnFileTransferListener() {
            @Override
            public void onTransferRequested(String taskId, long fileSize, String fileName, String fileInfo) {
            }

            @Override
            public void onProgressChanged(String taskId, int progress) {
            }

            @Override
            public void onTransferCompleted(String taskId, String fileName, int errorCode) {
                got.add(name + " " + fileName + " " + errorCode);
            }
        };
    }

    /**
     * Records connect and disconnect events, each prefixed with the listener's name.
     */
    private static NodeClient.OnNodeChangedListener nodeListener(String name, List<String> got) {
        return new NodeClient.OnNodeChangedListener() {
            @Override
            public void onPeerConnected(Node node) {
                got.add(name + " connected");
            }

            @Override
            public void onPeerDisconnected(Node node) {
                got.add(name + " disconnected");
            }
        };
    }

    @Test
    public void downloadOpensTheMarketPage() {
        s.run(M + "DownloadHeyTap()");
        assertThat(shadowOf(s.activity()).getNextStartedActivity().getDataString())
                .isEqualTo("market://details?id=com.heytap.health");
    }

    @Test
    @Config(shadows = ProviderQueryShadow.class)
    public void clientsAnswerFromTheHost() throws Exception {
        WESdk.init(s.app());
        File file = new File(s.app().getFilesDir(), "wearengine/plan.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"sets\":3}".getBytes());
        List<Object> got = new CopyOnWriteArrayList<>();
        P2pClient p2p = WearableUnit.getP2pClient();
        p2p.addFileTransferListener(new P2pClient.OnFileTransferListener() {
            @Override
            public void onTransferRequested(String taskId, long fileSize, String fileName, String fileInfo) {
            }

            @Override
            public void onProgressChanged(String taskId, int progress) {
            }

            @Override
            public void onTransferCompleted(String taskId, String fileName, int errorCode) {
                got.add(fileName + " " + errorCode);
            }
        });
        // Four results are expected, in any order: the send's success flag, the node id, the
        // package version name and the completed transfer.
        p2p.sendFile(file.getPath(), "", "").addOnSuccessListener(r -> got.add(r.getStatus().isSuccess()));
        WearableUnit.getNodeClient().getNode().addOnSuccessListener(r -> got.add(r.getNode().getNodeId()));
        WearableUnit.getCapabilityClient().getPackageInfo(true, "").addOnSuccessListener(r -> got.add(r.getVersionName()));
        // Polls for up to 15 s until all four results are in.
        for (int i = 0; i < 150 && got.size() < 4; i++) {
            s.runFor(100);
        }
        assertThat(got).containsExactly(true, "C4:2A:11:7B:90:E5", "1.0", "plan.json 0");
    }

    /** Robolectric answers queryContentProviders with null; a device lists the app's providers. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ProviderQueryShadow extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            try {
                return Arrays.asList(RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageInfo(processName, PackageManager.GET_PROVIDERS).providers);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /** The system refuses the package-change receiver (a process may register only so many). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class FullReceiverTableShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            // Only filters with the package data scheme are refused; every other registration is
            // passed on to the normal shadow behaviour.
            if (filter.hasDataScheme("package")) {
                throw new IllegalStateException("Too many receivers, total of 1000, registered for pid");
            }
            return super.registerReceiver(receiver, filter);
        }
    }

    /**
     * Expected heart_rate point: startTimeStamp is always the workout's start, and timeStamp is
     * the sample time.
     */
    private static String heartRate(long time, int rate) {
        return "{\"type\":\"heart_rate\",\"startTimeStamp\":1700000000000,\"timeStamp\":" + time + ",\"heart_rate\":" + rate + "}";
    }

    /**
     * Expected training_action point; left is inserted verbatim, either empty or a whole field
     * with its trailing comma, just before action_counterweight_2.
     */
    private static String action(String name, String round, String left, int kg, int reps) {
        return "{\"type\":\"training_action\",\"startTimeStamp\":1700000000000,\"timeStamp\":0,\"training_action\":\"" + name
                + "\",\"action_rounds\":\"" + round + "\"," + left + "\"action_counterweight_2\":" + kg + ",\"times\":" + reps
                + ",\"action_completion_status\":1}";
    }

    /**
     * Reads a declared field, private or not, by reflection; pass a null target for a static
     * field.
     */
    private static Object get(Class<?> owner, String name, Object target) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Writes a declared field the same way; the reset step uses it to null out static singletons.
     */
    private static void set(Class<?> owner, String name, Object target, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
