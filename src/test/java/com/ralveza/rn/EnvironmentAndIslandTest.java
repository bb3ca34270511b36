/*
 * Checks two device-specific modules through Session script calls. One is ZhuoYiTongEnvironment,
 * whose JSON report changes once a given store package is installed in the shadow package manager.
 * The other is XiaomiIsland, which posts notifications and follows a system property. Resolve
 * lines put a fixed prefix before the JSON payload, so the tests strip it by its length before
 * parsing.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;

import com.ralveza.rn.start.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentAndIslandTest {

  @Test
  public void environmentReportOnAPlainDeviceAndWithTheStorePackage() throws Exception {
    Session s = Session.boot();
    String line = s.run("ZhuoYiTongEnvironment.getEnvironment()").get(0);
    // Cutting off the exact prefix leaves the report object; on a bare Robolectric device nothing
    // matches, so confidence is 0.
    JSONObject report = new JSONObject(line.substring("resolve ZhuoYiTongEnvironment.getEnvironment ".length()));
    assertThat(report.getBoolean("isZhuoYiTong")).isFalse();
    assertThat(report.getInt("confidence")).isEqualTo(0);
    assertThat(report.getJSONObject("build").getString("MANUFACTURER")).isEqualTo("robolectric");

    PackageInfo store = new PackageInfo();
    store.packageName = "com.zhuoyi.appstore.lite";
    // Installing only the store package raises confidence from 0 to 45 but leaves isZhuoYiTong
    // false, so the package alone does not decide the answer.
    shadowOf(s.app().getPackageManager()).installPackage(store);
    line = s.run("ZhuoYiTongEnvironment.getEnvironment()").get(0);
    report = new JSONObject(line.substring("resolve ZhuoYiTongEnvironment.getEnvironment ".length()));
    assertThat(report.getBoolean("zhuoYiTongPackageInstalled")).isTrue();
    assertThat(report.getInt("confidence")).isEqualTo(45);
    assertThat(report.getBoolean("isZhuoYiTong")).isFalse();
    assertThat(s.run("ZhuoYiTongEnvironment.isZhuoYiTong()")).containsExactly("resolve ZhuoYiTongEnvironment.isZhuoYiTong false");
  }

  @Test
  public void islandNotificationCarriesTheFocusParam() {
    Session s = Session.boot();
    assertThat(s.run("XiaomiIsland.sendIslandNotification(\"c1\",\"Chan\",\"Title\",\"Body\",\"{\\\"a\\\":1}\")"))
        .containsExactly("resolve XiaomiIsland.sendIslandNotification true");
    NotificationManager manager = s.app().getSystemService(NotificationManager.class);
    // The posted notification is found under id 10086, and the focus JSON passed as the last
    // argument travels in its extras under miui.focus.param.
    Notification posted = shadowOf(manager).getNotification(10086);
    assertThat(posted.extras.getString("miui.focus.param")).isEqualTo("{\"a\":1}");
    assertThat(posted.getChannelId()).isEqualTo("c1");

    // A null channel id makes the send fail, and the failure comes back as a rejection with the
    // ERROR_SENDING_NOTIFICATION code rather than an exception.
    assertThat(s.run("XiaomiIsland.sendIslandNotification(null,\"Chan\",\"Title\",\"Body\",\"{}\")").get(0))
        .startsWith("reject XiaomiIsland.sendIslandNotification ERROR_SENDING_NOTIFICATION");
  }

  @Test
  public void islandSupportFollowsTheSystemProperty() {
    Session s = Session.boot();
    assertThat(s.run("XiaomiIsland.isSupported()")).containsExactly("resolve XiaomiIsland.isSupported false");
    // Overriding the property flips isSupported from false to true, yet the live-update test
    // notification is still rejected with ANDROID_VERSION_UNSUPPORTED under this run's SDK level.
    ShadowSystemProperties.override("persist.sys.feature.island", "true");
    assertThat(s.run("XiaomiIsland.isSupported()")).containsExactly("resolve XiaomiIsland.isSupported true");
    assertThat(s.run("XiaomiIsland.sendAndroidLiveUpdateTestNotification()").get(0))
        .startsWith("reject XiaomiIsland.sendAndroidLiveUpdateTestNotification ANDROID_VERSION_UNSUPPORTED");
  }
}
