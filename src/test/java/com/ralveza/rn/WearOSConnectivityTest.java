/*
 * Runs the WearOSConnectivity module through Session.boot().run. Each call is a script line, and
 * run returns output lines that start with "resolve", "reject", "event" or "host". The
 * host.WearOSWatch calls script the one paired watch: they send messages into the phone, report
 * what the watch received, and switch its connection or Google Play services off. The tests cover
 * node and capability queries, opening pages and sending messages, the buffer of incoming
 * messages, finding watch plugin packages by prefix, and calls that reject when something fails.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;

import android.content.pm.PackageInfo;

import com.ralveza.rn.start.Session;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WearOSConnectivityTest {
  /**
   * The JSON of the one paired node, as the module writes it. Both getConnectedNodesDetail and
   * getWearAppCapabilityNodes must give exactly this, field order included.
   */
  private static final String WATCH = "{\"id\":\"5b8d2e96\",\"displayName\":\"Pixel Watch 3\",\"nearby\":true}";

  @Test
  public void nodesAndCapabilityOfThePairedWatch() {
    // getConnectedNodes answers with a single string of "name (id), " entries, so even one node
    // ends with a comma and a space.
    List<String> out = Session.boot().run("WearOSConnectivity.getConnectedNodes()",
        "WearOSConnectivity.getConnectedNodesDetail()", "WearOSConnectivity.getLocalNode()",
        "WearOSConnectivity.isConnected()", "WearOSConnectivity.getWearAppCapabilityNodes()",
        "WearOSConnectivity.isWearAppInstalled()");
    // containsExactly without inOrder checks that each call gave one line and that no event or
    // host line appeared, but not their order.
    assertThat(out).containsExactly(
        "resolve WearOSConnectivity.getConnectedNodes \"Pixel Watch 3 (5b8d2e96), \"",
        "resolve WearOSConnectivity.getConnectedNodesDetail [" + WATCH + "]",
        "resolve WearOSConnectivity.getLocalNode \"robolectric (a1c4e7f0)\"",
        "resolve WearOSConnectivity.isConnected true",
        "resolve WearOSConnectivity.getWearAppCapabilityNodes [" + WATCH + "]",
        "resolve WearOSConnectivity.isWearAppInstalled true");
  }

  @Test
  public void opensPagesAndSendsMessagesToTheWatch() {
    // openWearTrainingPage has no answer checked, and containsAtLeast lets its line and the
    // received() host line through.
    List<String> out = Session.boot().run("WearOSConnectivity.openWearApp()",
        "WearOSConnectivity.openWearTrainingPage()", "WearOSConnectivity.sendMessage(\"5b8d2e96\",\"/a\",\"1\")",
        "WearOSConnectivity.sendMessageToWearApp(\"/b\",\"2\")", "WearOSConnectivity.sendMessageToFirstNode(\"/c\",\"3\")",
        "host.WearOSWatch.received()");
    // Request ids count the sends in call order: sendMessage gets 1, sendMessageToWearApp gets 2
    // and sendMessageToFirstNode gets 3.
    assertThat(out).containsAtLeast(
        "resolve WearOSConnectivity.openWearApp {\"nodeId\":\"5b8d2e96\",\"displayName\":\"Pixel Watch 3\",\"uri\":\"ralveza://wear-home/\"}",
        "resolve WearOSConnectivity.sendMessage 1",
        "resolve WearOSConnectivity.sendMessageToWearApp {\"nodeId\":\"5b8d2e96\",\"displayName\":\"Pixel Watch 3\",\"requestId\":2}",
        "resolve WearOSConnectivity.sendMessageToFirstNode {\"nodeId\":\"5b8d2e96\",\"displayName\":\"Pixel Watch 3\",\"requestId\":3}");
    // received() runs last, so its host line is the last one. It lists every page the watch opened
    // and every message as "message <requestId> <path> <data>", for example "message 2 /b 2".
    String received = out.get(out.size() - 1);
    for (String item : new String[] {"open ralveza://wear-home/", "open ralveza://wear/training",
        "message 1 /a 1", "message 2 /b 2", "message 3 /c 3"}) {
      assertThat(received).contains("\"" + item + "\"");
    }
  }

  @Test
  public void watchMessageStartsTheServiceAndIsBuffered() {
    // Each watch send gives an event line and then a host line that acknowledges it with 1.
    List<String> out = Session.boot().run("host.WearOSWatch.send(\"/ping\",\"hello\")", "host.WearOSWatch.send(\"/hr\",\"72\")",
        "WearOSConnectivity.consumeBufferedMessages(\"/ping\")", "WearOSConnectivity.getBufferedMessages()",
        "WearOSConnectivity.clearBufferedMessages()", "WearOSConnectivity.getBufferedMessages()");
    String ping = "{\"path\":\"/ping\",\"sourceNodeId\":\"5b8d2e96\",\"data\":\"hello\"}";
    String hr = "{\"path\":\"/hr\",\"sourceNodeId\":\"5b8d2e96\",\"data\":\"72\"}";
    // consumeBufferedMessages("/ping") returns only the messages on that path and removes them, so
    // the next getBufferedMessages holds only /hr. After clearBufferedMessages answers true, the
    // buffer is empty.
    assertThat(out).containsExactly("event WearOSMessageReceived " + ping, "host WearOSWatch.send 1",
        "event WearOSMessageReceived " + hr, "host WearOSWatch.send 1",
        "resolve WearOSConnectivity.consumeBufferedMessages [" + ping + "]",
        "resolve WearOSConnectivity.getBufferedMessages [" + hr + "]",
        "resolve WearOSConnectivity.clearBufferedMessages true",
        "resolve WearOSConnectivity.getBufferedMessages []").inOrder();
  }

  @Test
  public void bufferKeepsTheNewest40() {
    Session s = Session.boot();
    // This dispatches straight through WearOSMessageBridge instead of the scripted watch, with
    // source "w" and data "1" to "41".
    for (int i = 1; i <= 41; i++) WearOSMessageBridge.dispatchMessage(s.app(), "/n", "w", String.valueOf(i));
    String kept = s.run("WearOSConnectivity.getBufferedMessages()").get(0);
    // Splitting on "{" gives one piece more than there are braces. Each message object has exactly
    // one brace, so 41 pieces means 40 messages.
    assertThat(kept.split("\\{").length - 1).isEqualTo(40);
    // The newest message comes first. With 41 dispatched, "41" leads, "2" ends the list and "1"
    // has been dropped.
    assertThat(kept).startsWith("resolve WearOSConnectivity.getBufferedMessages [{\"path\":\"/n\",\"sourceNodeId\":\"w\",\"data\":\"41\"}");
    assertThat(kept).endsWith("\"data\":\"2\"}]");
  }

  @Test
  public void phoneEnvironmentFindsWatchPluginsByPrefix() {
    Session s = Session.boot();
    PackageInfo plugin = new PackageInfo();
    plugin.packageName = "com.samsung.android.waterplugin";
    // Installing on the Robolectric shadow package manager makes this package show up in package
    // queries from the app.
    Shadows.shadowOf(s.app().getPackageManager()).installPackage(plugin);
    // A booted session reports Google Play services as installed. The status lists each installed
    // package whose name matched the prefix.
    String status = s.run("WearOSConnectivity.getPhoneEnvironmentStatus()").get(0);
    assertThat(status).contains("\"googlePlayServicesInstalled\":true");
    assertThat(status).contains("\"galaxyWatchPluginInstalled\":true");
    assertThat(status).contains("\"matchedPackages\":[\"com.samsung.android.waterplugin\"]");
  }

  @Test
  public void failuresRejectInsteadOfHanging() {
    // In order, these calls send with null data, send to a node id that is not connected, then
    // disconnect the watch and try the first node, then remove Play services and query.
    List<String> out = Session.boot().run("WearOSConnectivity.sendMessageToWearApp(\"/p\",null)",
        "WearOSConnectivity.sendMessage(\"gone\",\"/p\",\"x\")", "host.WearOSWatch.connect(false)",
        "WearOSConnectivity.isDisconnected()", "WearOSConnectivity.sendMessageToFirstNode(\"/p\",\"x\")",
        "host.WearOSWatch.playServices(false)", "WearOSConnectivity.getConnectedNodes()",
        "WearOSConnectivity.openWearApp()");
    // 4000 is the code the module puts after SEND_MSG_ERROR for an unknown target node.
    assertThat(out).contains("reject WearOSConnectivity.sendMessage SEND_MSG_ERROR 4000: TARGET_NODE_NOT_CONNECTED");
    assertThat(out).containsAtLeast("resolve WearOSConnectivity.isDisconnected true",
        "reject WearOSConnectivity.sendMessageToFirstNode NO_CONNECTED_WEAR_NODE No connected Wear OS nodes were found.",
        "reject WearOSConnectivity.getConnectedNodes WEAR_CONNECT_ERROR Google Play services is not installed on this device.",
        "reject WearOSConnectivity.openWearApp OPEN_WEAR_APP_ERROR Google Play services is not installed on this device.");
    // The null-data send is the first call, so it gives the first line. Only its code is pinned,
    // not the message that follows.
    assertThat(out.get(0)).startsWith("reject WearOSConnectivity.sendMessageToWearApp SEND_FIRST_NODE_ERROR");
  }
}
