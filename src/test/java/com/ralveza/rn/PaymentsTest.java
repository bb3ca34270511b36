/*
 * Drives the app through script strings: Session.boot() starts it, and run(...) plays calls and
 * returns the text lines they produce (resolve, reject, event, host, pending). The tests check
 * AirwallexModule.pay outcomes and VIPAuthModule.verifyAndGetUserInfo answers from VipAuthServer.
 * refused() covers the path where a verify call shows an alert, the alert is confirmed, and a
 * restart is requested while the promise stays pending.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;

import android.os.Process;

import com.airwallex.android.core.Airwallex;
import com.ralveza.rn.start.Session;

import host.VipAuthServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
  /**
   * A complete pay call with intent id, client secret, currency, country and amount, shared by
   * both pay tests.
   */
  private static final String PAY = "AirwallexModule.pay({\"paymentIntentId\":\"int_1\",\"clientSecret\":\"s\",\"currency\":\"CNY\",\"countryCode\":\"CN\",\"amount\":12.5})";

  @Test
  public void payEndsUnpaid() {
    Session s = Session.boot();
    // With the SDK initialized, the payment still ends without being paid, so the only line is a
    // PAYMENT_CANCELLED reject.
    assertThat(s.run("AirwallexModule.initialize(\"DEMO\")", PAY))
        .containsExactly("reject AirwallexModule.pay PAYMENT_CANCELLED User cancelled the payment");
  }

  @Test
  public void payErrors() {
    Session s = Session.boot();
    // After this call the SDK counts as uninitialized, so the full PAY rejects PAYMENT_FAILED. The
    // second call omits clientSecret and rejects PAY_FAILED with the missing key as its message.
    Airwallex.Companion.initialize(null);
    assertThat(s.run(PAY, "AirwallexModule.pay({\"paymentIntentId\":\"int_1\",\"currency\":\"CNY\",\"countryCode\":\"CN\",\"amount\":1})"))
        .containsExactly("reject AirwallexModule.pay PAYMENT_FAILED Airwallex is not initialized",
            "reject AirwallexModule.pay PAY_FAILED clientSecret");
    // Driving the activity through pause, stop and destroy leaves the module with no activity, so
    // the next pay rejects ACTIVITY_NOT_FOUND.
    s.activityController().pause().stop().destroy();
    assertThat(s.run(PAY)).containsExactly("reject AirwallexModule.pay ACTIVITY_NOT_FOUND Activity is null");
  }

  private static String verify(String userId, String path, String jwt) {
    return "VIPAuthModule.verifyAndGetUserInfo(\"" + userId + "\",\"http://127.0.0.1:" + VipAuthServer.port() + path + "\",\"" + jwt + "\")";
  }

  @Test
  public void serverErrorsReject() throws Exception {
    Session s = Session.boot();
    String jwt = VipAuthServer.token("u1");
    // Each assertion changes one input: a wrong path gives a 404, an empty token a 401, and a
    // token for u1 sent as u2 a SERVER_ERROR checksum reject.
    assertThat(s.run(verify("u1", "/v0", jwt))).containsExactly("reject VIPAuthModule.verifyAndGetUserInfo NETWORK_ERROR 网络请求失败: 404");
    assertThat(s.run(verify("u1", "", ""))).containsExactly("reject VIPAuthModule.verifyAndGetUserInfo NETWORK_ERROR 网络请求失败: 401");
    assertThat(s.run(verify("u2", "", jwt))).containsExactly("reject VIPAuthModule.verifyAndGetUserInfo SERVER_ERROR checksum-error");
    // The server clock is set with 600 before the call, and the same valid token then rejects
    // MAC_CODE_EXPIRED.
    assertThat(s.run("host.VipAuthServer.clock(600)", verify("u1", "", jwt)))
        .containsExactly("reject VIPAuthModule.verifyAndGetUserInfo MAC_CODE_EXPIRED MAC码已过期");
  }

  /** Plays the call, waits for its alert, taps it and waits for the restart; returns every line since. */
  private static List<String> refused(Session s, String call) {
    // Lines already logged are skipped, so the result holds only what this call and its alert
    // produced.
    int from = s.lines().size();
    s.step(call);
    // Polls in up to 200 rounds of runFor(100) and stops early once the latest alert dialog exists
    // and is showing. The alert has to be up before it can be confirmed.
    for (int i = 0; i < 200 && !(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
      s.runFor(100);
    }
    s.step("host.AppProcess.confirmAlert()");
    // A second bounded poll waits until "host restart requested" appears among the new lines.
    for (int i = 0; i < 200 && !s.lines().subList(from, s.lines().size()).contains("host restart requested"); i++) {
      s.runFor(100);
    }
    s.settle(0);
    List<String> out = s.lines();
    return out.subList(from, out.size());
  }

  @Test
  public void signedAnswerAndBadTokenAreRefusedWithARestart() throws Exception {
    Session s = Session.boot();
    // A correctly signed answer for u1 is still refused. The alert is confirmed, a restart is
    // requested, the process is killed, and the verify promise stays pending.
    assertThat(refused(s, verify("u1", "", VipAuthServer.token("u1")))).containsExactly(
        "host AppProcess.confirmAlert {\"title\":\"安全警告\",\"message\":\"检测到数据被篡改，应用将重新启动\"}",
        "host restart requested", "pending VIPAuthModule.verifyAndGetUserInfo").inOrder();
    assertThat(ShadowProcess.wasKilled(Process.myPid())).isTrue();
    // A token built with -1 leads to a different alert title and message, followed by the same
    // restart and pending promise.
    assertThat(refused(s, verify("u1", "", VipAuthServer.token("u1", -1)))).containsExactly(
        "host AppProcess.confirmAlert {\"title\":\"登录过期\",\"message\":\"登录信息已过期，应用将重新启动\"}",
        "host restart requested", "pending VIPAuthModule.verifyAndGetUserInfo").inOrder();
  }
}
