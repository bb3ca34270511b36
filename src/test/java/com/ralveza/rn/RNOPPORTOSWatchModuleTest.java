/*
 * Exercises RNOPPORTOSWatchModule through Session scripts against host.GlyphixWatch. It covers
 * finding the service, connecting with credentials, querying the device and its wear apps,
 * messages in both directions, file sending with progress events, and link loss and disconnect.
 * The tests inspect GlyphixWatch.received() and messageListeners to see what reached the watch
 * side.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;

import com.ralveza.rn.start.Session;

import host.GlyphixWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNOPPORTOSWatchModuleTest {
  /**
   * Prefix for every module call in this class.
   */
  private static final String M = "RNOPPORTOSWatchModule.";

  /**
   * Boots a session and connects with a valid package, token and key. It asserts both the resolve
   * and the "connected" link event, then returns the session for tests that need a live
   * connection.
   */
  private static Session connected() {
    Session s = Session.boot();
    assertThat(s.run(M + "connectToService(\"com.glyphix.service\",\"token\",\"key\")"))
        .containsExactly("resolve " + M + "connectToService true", "event OPPODeviceLinkStatus \"connected\"");
    return s;
  }

  @Test
  public void findsServiceConnectsAndAsksTheWatch() {
    Session s = Session.boot();
    assertThat(s.run(M + "echoTest()", M + "queryGlyphixServices()", M + "isConnected()")).containsExactly(
        "resolve " + M + "echoTest true", "resolve " + M + "queryGlyphixServices [\"com.glyphix.service\"]",
        "resolve " + M + "isConnected false").inOrder();
    // connected() boots its own session and its return is dropped. The later calls on s still
    // succeed, so the connection is visible to s as well.
    connected();
    // Installs "app" with fingerprint "fp", so the lookup by "fp" and the launch of "app" succeed
    // while "other" fails.
    GlyphixWatch.installApp("app", "fp");
    List<String> out = s.run(M + "getDeviceInfo()", M + "isWearAppInstalled(\"fp\")", M + "launchWearApp(\"app\")",
        M + "launchWearApp(\"other\")", M + "getCurrentServicePackage()", M + "isConnected()");
    // getDeviceInfo resolves with the raw JSON string plus its deviceId, deviceName and
    // batteryLevel fields copied to the top level.
    assertThat(out).contains("resolve " + M + "getDeviceInfo {\"raw\":\"{\\\"deviceId\\\":\\\"GX-7F3A21\\\",\\\"deviceName\\\":"
        + "\\\"Glyphix Watch\\\",\\\"batteryLevel\\\":76}\",\"deviceId\":\"GX-7F3A21\",\"deviceName\":\"Glyphix Watch\",\"batteryLevel\":76}");
    // isWearAppInstalled resolves a JSON-encoded string, not an object.
    assertThat(out).contains("resolve " + M + "isWearAppInstalled \"{\\\"fingerprint\\\":\\\"fp\\\",\\\"installed\\\":true}\"");
    assertThat(out).contains("resolve " + M + "launchWearApp true");
    assertThat(out).contains("reject " + M + "launchWearApp APP_LAUNCH_ERROR {\"code\":3,\"message\":\"No app other on the watch\"}");
    assertThat(out).containsAtLeast("resolve " + M + "getCurrentServicePackage \"com.glyphix.service\"", "resolve " + M + "isConnected true");
    // Only the successful launch reaches the watch; the failed one leaves no entry.
    assertThat(GlyphixWatch.received()).containsExactly("launch app");
  }

  @Test
  public void connectNeedsAServiceAndCredentials() {
    Session s = Session.boot();
    // A package without the service, an empty token, and sending before any connection each reject
    // before reaching the watch.
    assertThat(s.run(M + "connectToService(\"com.other\",\"token\",\"key\")", M + "connectToService(\"com.glyphix.service\",\"\",\"key\")",
        M + "sendMessage(\"hi\")")).containsExactly(
        "reject " + M + "connectToService CONNECTION_ERROR No glyphix service in com.other",
        "reject " + M + "connectToService CONNECTION_ERROR A token and a session key are needed",
        "reject " + M + "sendMessage NO_CONNECTION Not connected to any service");
  }

  @Test
  public void messagesGoBothWays() {
    Session s = connected();
    assertThat(s.run(M + "subscribeMessages()", M + "subscribeMessages()", M + "sendMessage(\"hi\")", M + "sendRandomMessage()"))
        .containsExactly("resolve " + M + "subscribeMessages true", "resolve " + M + "subscribeMessages true",
            "resolve " + M + "sendMessage true", "resolve " + M + "sendRandomMessage true");
    // Subscribing twice resolves both times but registers one listener.
    assertThat(GlyphixWatch.messageListeners).hasSize(1);
    assertThat(GlyphixWatch.received().get(0)).isEqualTo("message hi");
    // The random message is "test_" followed by 20 letters or digits.
    assertThat(GlyphixWatch.received().get(1)).matches("message test_[A-Za-z0-9]{20}");
    // A message sent from the watch arrives as an OPPOMessageReceived event once 50 is waited.
    assertThat(s.run("host.GlyphixWatch.message(\"hello\")", "wait(50)")).containsExactly("event OPPOMessageReceived \"hello\"");
  }

  @Test
  public void sendFileReportsProgress() throws Exception {
    Session s = connected();
    File file = new File(s.app().getCacheDir(), "plan.json");
    // An 8-byte file gives the progress arithmetic below: 2 of 8 sent is 25, 8 of 8 is 100.
    Files.write(file.toPath(), "12345678".getBytes());
    List<String> out = s.run(M + "sendFile(\"" + file + "\")", M + "sendFile(\"" + file + ".gone\")");
    // The missing file rejects FILE_NOT_FOUND with its full path. The existing file reports
    // progress events in order before its resolve.
    assertThat(out).contains("reject " + M + "sendFile FILE_NOT_FOUND File does not exist: " + file + ".gone");
    assertThat(out).containsAtLeast(
        "event OPPOFileSendingProgress \"{\\\"fileName\\\":\\\"plan.json\\\",\\\"sent\\\":2,\\\"total\\\":8,\\\"progress\\\":25}\"",
        "event OPPOFileSendingProgress \"{\\\"fileName\\\":\\\"plan.json\\\",\\\"sent\\\":8,\\\"total\\\":8,\\\"progress\\\":100}\"",
        "resolve " + M + "sendFile true").inOrder();
    // The watch records the file name and byte count.
    assertThat(GlyphixWatch.received()).containsExactly("file plan.json 8");
  }

  @Test
  public void linkDropAndDisconnect() {
    Session s = connected();
    // After the link drops, a "disconnected" event is emitted, yet sendMessage reaches the watch
    // and fails with code 2 instead of NO_CONNECTION. The service connection is still held.
    assertThat(s.run("host.GlyphixWatch.drop()", "wait(50)", M + "sendMessage(\"hi\")")).containsExactly(
        "event OPPODeviceLinkStatus \"disconnected\"",
        "reject " + M + "sendMessage SEND_MESSAGE_ERROR {\"code\":2,\"message\":\"The watch is not linked\"}");
    // The first disconnect resolves true and the second false. Afterwards, calls reject
    // NO_CONNECTION.
    assertThat(s.run(M + "disconnect()", M + "disconnect()", M + "getDeviceInfo()")).containsExactly(
        "resolve " + M + "disconnect true", "resolve " + M + "disconnect false",
        "reject " + M + "getDeviceInfo NO_CONNECTION Not connected to any service");
    // Relinking the watch after disconnect emits no link event.
    assertThat(s.run("host.GlyphixWatch.link()", "wait(50)")).isEmpty();
  }
}
