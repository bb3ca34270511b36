/*
 * Tests the RennodorBle module and the CRSPartnerBLESDK singleton behind it. They initialize,
 * authorize through a deep link built from the partner server's auth info, feed callback URLs back
 * through handleOpenURL, and then use the stored grant. host.partnerAuth.server issues deep links
 * and signed callbacks, while approve and decline answer the pending authorization. Several tests
 * also build or forge callback URLs to hit each validation check. Device calls end at the
 * companion bridge, which refuses on signature, installation or availability. The tests assert
 * that the flow reaches that refusal with the right reason. The bridge protobuf messages are
 * checked for text printing and for a round trip through TextFormat.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.ralveza.rn.start.Session;
import com.rennodor.partner.ble.sdk.api.CRSPartnerBLESDK;
import com.rennodor.partner.ble.sdk.api.callback.SdkResultCallback;
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException;
import cybenex.CybeNexPayload;
import cybenex.CybeNexProto;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** RennodorBle and the partner BLE SDK behind it, against the partner API and companion stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RennodorBleTest {
  /**
   * Complete options: clientId, partnerUserId, TEST environment and console logging.
   */
  private static final String INIT =
      "RennodorBle.initialize({\"clientId\":\"c1\",\"partnerUserId\":\"u1\",\"environment\":\"TEST\",\"enableConsoleLog\":true})";

  @After
  public void releaseSdk() {
    // Releases the singleton after each test so the next one starts uninitialized, without a grant
    // or pending authorization carried over.
    CRSPartnerBLESDK.INSTANCE.release();
  }

  private static String bridgeLog() {
    // Joins the captured log messages for the bridge tag, one per line, so tests can search for
    // the bridge's refusal reason.
    StringBuilder out = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BleBridgeRemoteDataSource")) {
      out.append(item.msg).append('\n');
    }
    return out.toString();
  }

  /** Authorizes and returns the authorization request the opened deep link carries. */
  private static JSONObject authorize(Session s) throws Exception {
    // Authorize resolves with the device list and also opens a VIEW intent to the partner auth
    // host.
    assertThat(s.run("RennodorBle.authorize({})")).contains(
        "resolve RennodorBle.authorize {\"devices\":[{\"deviceName\":\"RW-01\",\"deviceModel\":\"RW1\"}],\"success\":true,\"source\":\"authorize\"}");
    Intent page = shadowOf(s.app()).getNextStartedActivity();
    assertThat(page.getAction()).isEqualTo(Intent.ACTION_VIEW);
    assertThat(page.getData().getHost()).isEqualTo("pagetest.partner-auth.example");
    // The request travels as URL-safe Base64 JSON in the payload query parameter; decoding it
    // gives the state and redirectUri used to build callbacks.
    String payload = page.getData().getQueryParameter("payload");
    return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
  }

  private static List<String> open(Session s, String url) {
    // JSONObject.quote turns the URL into a quoted, escaped string literal for the script.
    return s.run("RennodorBle.handleOpenURL(" + JSONObject.quote(url) + ")");
  }

  @Test
  public void authorizeApproveThenListIsRefusedByCompanionSignature() {
    Session s = Session.boot();
    // After approval, the authorization is reported twice, tagged with source "authorize" and
    // "handleOpenURL", as both an event and a resolve. Listing devices then fails at the bridge,
    // whose log names the rejected companion signature.
    List<String> out = s.run(INIT, "RennodorBle.authorize({})", "host.partnerAuth.approve()", "RennodorBle.listAuthorizedDevices()");
    String device = "{\"devices\":[{\"deviceName\":\"RW-01\",\"deviceModel\":\"RW1\"}],\"success\":true,\"source\":";
    assertThat(out).containsAtLeast(
        "resolve RennodorBle.initialize {\"success\":true,\"environment\":\"TEST\"}",
        "event RennodorAuthorizationChanged " + device + "\"authorize\"}",
        "resolve RennodorBle.authorize " + device + "\"authorize\"}",
        "event RennodorAuthorizationChanged " + device + "\"handleOpenURL\"}",
        "resolve RennodorBle.handleOpenURL " + device + "\"handleOpenURL\"}",
        "reject RennodorBle.listAuthorizedDevices RENNODOR_LIST_DEVICES_FAILED RENNODOR ble bridge service unavailable").inOrder();
    assertThat(bridgeLog()).contains("RENNODOR app signature is invalid:com.yf.smart.rennodor.dist");
    // the grant is stored encrypted
    assertThat(s.app().getSharedPreferences("crs_partner_sdk_auth", 0).getString("callbackPayload", "")).startsWith("v1:");
  }

  @Test
  public void callsBeforeInitializeAndIncompleteOptionsReject() {
    Session s = Session.boot();
    // Authorize before initialize rejects RENNODOR_NOT_INITIALIZED. Initialize without clientId
    // and without partnerUserId each reject with their own code.
    assertThat(s.run("RennodorBle.authorize({})", "RennodorBle.initialize({\"partnerUserId\":\"u1\"})",
        "RennodorBle.initialize({\"clientId\":\"c1\"})")).containsExactly(
        "reject RennodorBle.authorize RENNODOR_NOT_INITIALIZED 高驰 BLE SDK 尚未初始化",
        "reject RennodorBle.initialize RENNODOR_CLIENT_ID_REQUIRED 缺少 RENNODOR BLE clientId",
        "reject RennodorBle.initialize RENNODOR_PARTNER_USER_REQUIRED 缺少 RENNODOR partnerUserId");
  }

  @Test
  public void declinedAuthorizationRejectsWithServerError() {
    Session s = Session.boot();
    // Declining produces an error event carrying server code 5036 and a handleOpenURL reject.
    // Since no grant was stored, listing then reports no cached grant.
    List<String> out = s.run(INIT, "RennodorBle.authorize({})", "host.partnerAuth.decline()", "RennodorBle.listAuthorizedDevices()");
    assertThat(out).containsAtLeast(
        "event RennodorBleError {\"code\":\"SDK_ERROR_CODE_NOT_AUTHORIZED\",\"message\":\"user denied authorization\","
            + "\"serverCode\":\"5036\",\"success\":false,\"source\":\"handleOpenURL\"}",
        "reject RennodorBle.handleOpenURL RENNODOR_HANDLE_URL_FAILED user denied authorization",
        "reject RennodorBle.listAuthorizedDevices RENNODOR_LIST_DEVICES_FAILED authorization has no cached grant").inOrder();
  }

  @Test
  public void callbackChecksSignatureStateEnvironmentAndExpiry() throws Exception {
    Session s = Session.boot();
    s.run(INIT);
    // tampered payload, signature kept
    JSONObject request = authorize(s);
    // decide with true returns the approved callback URL for the pending state, and its
    // callbackPayload is decoded to JSON.
    String url = host.partnerAuth.server.decide(request.getString("state"), true);
    Uri uri = Uri.parse(url);
    JSONObject granted = new JSONObject(new String(Base64.getUrlDecoder().decode(uri.getQueryParameter("callbackPayload")), StandardCharsets.UTF_8));
    // Changes userId and re-encodes the payload without padding while leaving the signature as
    // issued, so the URL fails the signature check.
    String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
        granted.put("userId", "someone-else").toString().getBytes(StandardCharsets.UTF_8));
    assertThat(open(s, url.replace(uri.getQueryParameter("callbackPayload"), forged)))
        .contains("reject RennodorBle.handleOpenURL RENNODOR_HANDLE_URL_FAILED authorization callback signature invalid");
    // a callback is accepted once: the pending authorization is gone
    assertThat(open(s, url)).contains(
        "reject RennodorBle.handleOpenURL RENNODOR_HANDLE_URL_FAILED authorization callback has no pending session");

    // Each case changes one payload field: serverEnvironment "0", a different payload state, or an
    // expiry one second in the past. Each maps to its own rejection message.
    String[][] cases = {
        {"serverEnvironment", "0", "authorization callback environment mismatch"},
        {"state", "other-state", "authorization callback payload state mismatch"},
        {"expireAtSec", String.valueOf(System.currentTimeMillis() / 1000 - 1), "authorization callback payload time invalid"},
    };
    for (String[] c : cases) {
      // A fresh authorization per case, because each rejected callback uses up the pending one.
      request = authorize(s);
      // Copies the granted payload so the cases do not share edits. The state is aligned with the
      // new request before the one field is overridden.
      JSONObject payload = new JSONObject(granted.toString()).put("state", request.getString("state")).put(c[0], c[1]);
      // callbackUrl signs the edited payload, so the signature passes. The URL's state parameter
      // is then set to the pending state, leaving only the overridden field to fail.
      String signed = host.partnerAuth.server.callbackUrl(request.getString("redirectUri"), payload)
          .replaceFirst("state=[^&]*", "state=" + request.getString("state"));
      assertThat(open(s, signed)).contains("reject RennodorBle.handleOpenURL RENNODOR_HANDLE_URL_FAILED " + c[2]);
    }
    // the URL state must match the pending authorization
    authorize(s);
    // A new authorization is pending, but the first URL still carries the old state, so it fails
    // the URL-level state check.
    assertThat(open(s, url)).contains("reject RennodorBle.handleOpenURL RENNODOR_HANDLE_URL_FAILED authorization callback state mismatch");
  }

  @Test
  public void deeplinkMustEchoThisAppAndStayShortLived() throws Exception {
    Session s = Session.boot();
    s.run(INIT);
    // Overrides change fields of the auth info the server returns. A foreign bundleId makes
    // authorize reject before anything opens.
    host.partnerAuth.server.deeplinkOverrides.put("bundleId", "com.other.app");
    assertThat(s.run("RennodorBle.authorize({})")).contains(
        "reject RennodorBle.authorize RENNODOR_AUTHORIZE_FAILED get auth info deeplink payload bundleId mismatch");
    host.partnerAuth.server.deeplinkOverrides.remove("bundleId");
    // An expiry one hour ahead makes the deep link's validity window too large, and authorize
    // rejects again.
    host.partnerAuth.server.deeplinkOverrides.put("expireAtSec", System.currentTimeMillis() / 1000 + 3600);
    assertThat(s.run("RennodorBle.authorize({})")).contains(
        "reject RennodorBle.authorize RENNODOR_AUTHORIZE_FAILED get auth info deeplink payload expire window too large");
    // nothing was opened and nothing is pending
    assertThat(shadowOf(s.app()).getNextStartedActivity()).isNull();
  }

  @Test
  public void expiredGrantIsRefreshedThenRefusedOnceRefreshWindowPassed() throws Exception {
    Session s = Session.boot();
    // Grants last 2 and the test sleeps 3.1 s, so the grant is expired. Listing still reaches the
    // bridge because the SDK called the refresh endpoint first.
    host.partnerAuth.server.grantSeconds = 2;
    s.run(INIT, "RennodorBle.authorize({})", "host.partnerAuth.approve()");
    Thread.sleep(3_100);
    assertThat(s.run("RennodorBle.listAuthorizedDevices()")).contains(
        "reject RennodorBle.listAuthorizedDevices RENNODOR_LIST_DEVICES_FAILED RENNODOR ble bridge service unavailable");
    assertThat(host.partnerAuth.server.calls).contains("/v1/sdk/auth/refresh");

    // With refreshSeconds also 2, the sleep passes the refresh window too, and listing rejects
    // with an expired grant without reaching the bridge.
    host.partnerAuth.server.refreshSeconds = 2;
    s.run("RennodorBle.authorize({})", "host.partnerAuth.approve()");
    Thread.sleep(3_100);
    assertThat(s.run("RennodorBle.listAuthorizedDevices()")).contains(
        "reject RennodorBle.listAuthorizedDevices RENNODOR_LIST_DEVICES_FAILED authorization grant is expired");
  }

  @Test
  public void serverErrorsReachJsWithCodeAndTrace() {
    Session s = Session.boot();
    s.run(INIT);
    // Server code 5002 on getPublicKeys maps to SDK_ERROR_CODE_SERVER_INVALID_CLIENT, and the
    // event carries the server code and a 36-character trace id.
    host.partnerAuth.fail("getPublicKeys", "5002");
    List<String> out = s.run("RennodorBle.authorize({})");
    assertThat(String.join("\n", out)).containsMatch(
        "event RennodorBleError \\{\"code\":\"SDK_ERROR_CODE_SERVER_INVALID_CLIENT\",\"message\":\"getPublicKeys refused by the stand-in server\","
            + "\"serverCode\":\"5002\",\"traceId\":\"[-0-9a-f]{36}\",\"success\":false,\"source\":\"authorize\"}");
    // An unmapped code such as 4321 on getAuthInfo falls back to SDK_ERROR_CODE_SERVER_ERROR.
    host.partnerAuth.fail("getAuthInfo", "4321");
    assertThat(String.join("\n", s.run("RennodorBle.authorize({})"))).contains("\"code\":\"SDK_ERROR_CODE_SERVER_ERROR\"");
    // With the server stopped, authorize rejects with a network failure that names the endpoint.
    host.partnerAuth.server.stop();
    assertThat(s.run("RennodorBle.authorize({})")).contains(
        "reject RennodorBle.authorize RENNODOR_AUTHORIZE_FAILED /v1/sdk/auth/getAuthInfo network failed");
  }

  @Test
  public void revokeEndsTheGrantOnServerAndDevice() throws Exception {
    Session s = Session.boot();
    s.run(INIT, "RennodorBle.authorize({})", "host.partnerAuth.approve()");
    List<String> result = new ArrayList<>();
    // revoke is called on the SDK directly. The callback records either "revoked" or the exception
    // text, and runFor(1_000) gives the call time to finish.
    CRSPartnerBLESDK.INSTANCE.revoke(new SdkResultCallback<Unit>() {
      @Override public void onSuccess(Unit unit) { result.add("revoked"); }
      @Override public void onFailure(PartnerBleSdkException e) { result.add(e.toString()); }
    });
    s.runFor(1_000);
    assertThat(result).containsExactly("revoked");
    assertThat(host.partnerAuth.server.calls).contains("/v1/sdk/auth/revoke");
    // After revocation, the server saw the revoke call and the local grant is gone.
    assertThat(s.run("RennodorBle.listAuthorizedDevices()")).contains(
        "reject RennodorBle.listAuthorizedDevices RENNODOR_LIST_DEVICES_FAILED authorization has no cached grant");
  }

  @Test
  public void heartBroadcastSettlesThroughTheBridgeRefusalAndReleaseResolves() {
    Session s = Session.boot();
    s.run(INIT, "RennodorBle.authorize({})", "host.partnerAuth.approve()");
    // containsAtLeast without inOrder, because stop resolves independently of start. start fails
    // at the bridge with a REBIND_REQUIRED error event and a reject.
    assertThat(s.run("RennodorBle.startHeartBroadcast({\"sportStartTimeInSec\":1700000000})", "RennodorBle.stopHeartBroadcast()"))
        .containsAtLeast(
            "resolve RennodorBle.stopHeartBroadcast {\"success\":true}",
            "event RennodorBleError {\"code\":\"SDK_ERROR_CODE_REBIND_REQUIRED\",\"message\":\"RENNODOR ble bridge service unavailable\",\"success\":false}",
            "reject RennodorBle.startHeartBroadcast RENNODOR_START_HR_FAILED RENNODOR ble bridge service unavailable");
    // With the companion uninstalled, the bridge log names that reason instead of the signature.
    s.run("host.rennodorCompanion.uninstall()", "RennodorBle.listAuthorizedDevices()");
    assertThat(bridgeLog()).contains("RENNODOR app is not installed:com.yf.smart.rennodor.dist");
    // release resolves, and later calls behave as before initialize.
    assertThat(s.run("RennodorBle.release()", "RennodorBle.listAuthorizedDevices()")).containsExactly(
        "resolve RennodorBle.release {\"success\":true}",
        "reject RennodorBle.listAuthorizedDevices RENNODOR_NOT_INITIALIZED 高驰 BLE SDK 尚未初始化");
  }

  @Test
  public void bridgeMessagesPrintAndRebuildByReflection() throws Exception {
    // Builds a broadcast switch payload and embeds its bytes as extra_data of a command 205 inside
    // a MasterSend.
    CybeNexPayload.HrmBroadcastSwitch onoff =
        CybeNexPayload.HrmBroadcastSwitch.getDefaultInstance().toBuilder().setOnoff(1).setSportStartUtc(1700000000).build();
    CybeNexProto.MasterSend send = CybeNexProto.MasterSend.DEFAULT_INSTANCE.toBuilder()
        .addSendList(CybeNexProto.MasterSendCmd.DEFAULT_INSTANCE.toBuilder()
            .setCmd(205).setExtraData(ByteString.copyFrom(onoff.toByteArray())).build())
        .build();
    // The text form prints snake_case field names, one per line.
    assertThat(onoff.toString()).isEqualTo("onoff: 1\nsport_start_utc: 1700000000\n");
    // The raw bytes must parse to exactly the three fields shown in the expected text.
    assertThat(CybeNexPayload.HrSample.parseFrom(new byte[] {8, 1, 16, 2, 24, 120}).toString())
        .isEqualTo("sport_start_utc: 1\ntimestamp_s: 2\nheart_rate: 120\n");
    assertThat(send.toString()).startsWith("send_list {\n  cmd: 205\n  extra_data: ");
    // MasterSend bytes parse as a SlaveNotify, whose list keeps command 205, so both messages put
    // their command list on the same field number.
    assertThat(CybeNexProto.SlaveNotify.parseFrom(send.toByteArray()).toString()).startsWith("notify_list {\n  cmd: 205\n");
    CybeNexProto.SlaveAck ack = CybeNexProto.SlaveAck.parseFrom(new byte[] {10, 5, 8, (byte) 0xCD, 1, 16, 7});
    assertThat(ack.toString()).isEqualTo("ack_list {\n  cmd: 205\n  protocol_ret: 7\n}\n");
    // the text form builds the same messages back through the reflective setters
    CybeNexProto.MasterSend.MasterSendBuilder sendCopy = CybeNexProto.MasterSend.DEFAULT_INSTANCE.toBuilder();
    // Merging the printed text back into an empty builder must rebuild a message equal to the
    // original.
    TextFormat.merge(send.toString(), sendCopy);
    assertThat(sendCopy.build()).isEqualTo(send);
    CybeNexProto.SlaveAck.SlaveAckBuilder ackCopy = CybeNexProto.SlaveAck.DEFAULT_INSTANCE.toBuilder();
    TextFormat.merge(ack.toString(), ackCopy);
    assertThat(ackCopy.build()).isEqualTo(ack);
  }
}
