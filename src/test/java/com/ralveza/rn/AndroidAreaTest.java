/*
 * Robolectric tests that boot a Session and check its output lines, window texts and widget views:
 * the countdown overlay's argument and permission checks, its time display and phases, tap and
 * drag, edge-to-edge, crash-report setup, and the two challenge widgets before and after shared
 * storage is filled.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.ralveza.rn.start.Session;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** Countdown overlay, edge-to-edge, Bugly and the two home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidAreaTest {

  private static String screen(List<String> out, int index) {
    // Takes the index-th "screen" line and strips "screen PATH ", leaving the JSON list of texts.
    return out.stream().filter(l -> l.startsWith("screen ")).skip(index).findFirst().get().replaceFirst("screen \\S+ ", "");
  }

  private static String png() throws Exception {
    // A throwaway file that only gives screen a place to write.
    File file = File.createTempFile("screen", ".png");
    file.deleteOnExit();
    return file.getPath();
  }

  @Test
  public void countdownNeedsThePermissionThenCountsDownOnScreen() throws Exception {
    Session s = Session.boot();
    // The missing-seconds call gets the invalid-arguments reject even though the permission is
    // still missing, so arguments are checked before permission.
    assertThat(s.run("CountdownOverlayModule.showCountdown({\"seconds\":5})", "CountdownOverlayModule.showCountdown({})"))
        .containsExactly("reject CountdownOverlayModule.showCountdown E_OVERLAY_PERMISSION_MISSING 当前没有悬浮窗权限",
            "reject CountdownOverlayModule.showCountdown E_OVERLAY_INVALID_ARGUMENTS 缺少 seconds 参数");
    List<String> out = s.run("host.SystemUi.grantOverlay()",
        "CountdownOverlayModule.showCountdown({\"seconds\":90,\"title\":\"Rest\",\"style\":\"card\"})",
        "screen(" + png() + ")", "wait(2000)", "screen(" + png() + ")");
    assertThat(out).contains("resolve CountdownOverlayModule.showCountdown true");
    // The first screen shows 90 seconds as 01:29; after wait(2000) it shows 01:27, two seconds
    // less on the app's clock.
    assertThat(screen(out, 0)).contains("\"Rest\",\"01:29\"");
    assertThat(screen(out, 1)).contains("\"Rest\",\"01:27\"");
  }

  @Test
  public void cardioStageTurnsIntoRestAndTheOverlayHidesAtTheEnd() throws Exception {
    Session s = Session.boot();
    List<String> out = s.run("host.SystemUi.grantOverlay()",
        "CountdownOverlayModule.showCountdown({\"seconds\":5,\"phase\":\"cardio\",\"cardioRemainingSeconds\":3,\"restRemainingSeconds\":2})",
        "screen(" + png() + ")", "wait(3500)", "screen(" + png() + ")", "wait(2000)", "screen(" + png() + ")");
    // Three seconds of cardio come first, then two seconds of rest, five in all.
    assertThat(screen(out, 0)).contains("组间有氧");
    assertThat(screen(out, 1)).contains("休息中");
    // At 5.5 seconds the overlay is gone, leaving only the activity's text.
    assertThat(screen(out, 2)).isEqualTo("[\"Ralveza\"]");
  }

  @Test
  public void overlayTapOpensTheAppAndDragSavesThePosition() {
    Session s = Session.boot();
    s.run("host.SystemUi.grantOverlay()", "CountdownOverlayModule.showCountdown({\"seconds\":60})");
    View overlay = null;
    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
      // The overlay is the window of overlay type; the activity's window has another type.
      if (((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        overlay = root;
      }
    }
    // Down and up at the same point count as a tap, which starts MainActivity.
    touch(overlay, 20, 20, 20, 20);
    Intent started = shadowOf(s.app()).getNextStartedActivity();
    assertThat(started.getComponent().getClassName()).isEqualTo(MainActivity.class.getName());

    // Moving from (20,20) to (600,900) counts as a drag and saves the new card position.
    touch(overlay, 20, 20, 600, 900);
    SharedPreferences prefs = s.app().getSharedPreferences("countdown_overlay_prefs", Context.MODE_PRIVATE);
    assertThat(prefs.getInt("overlay_card_y", -1)).isGreaterThan(0);
    assertThat(s.run("CountdownOverlayModule.resetPosition()")).containsExactly("resolve CountdownOverlayModule.resetPosition true");
    // resetPosition removes the stored position, not just its value.
    assertThat(prefs.contains("overlay_card_y")).isFalse();
  }

  private static void touch(View view, float x, float y, float toX, float toY) {
    // Down, move and up at event times 0, 10 and 20 ms, all dispatched on the calling thread.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
  }

  @Test
  public void edgeToEdgeOpensAndCloses() {
    List<String> out = Session.boot().run("AndroidEdgeToEdge.open()", "host.SystemUi.window()",
        "AndroidEdgeToEdge.close()", "host.SystemUi.window()");
    // The four steps print one line each, so the indexes match the steps.
    assertThat(out.get(0)).isEqualTo("resolve AndroidEdgeToEdge.open true");
    assertThat(out.get(1)).contains("\"decorFitsSystemWindows\":false");
    assertThat(out.get(2)).isEqualTo("resolve AndroidEdgeToEdge.close true");
    assertThat(out.get(3)).contains("\"decorFitsSystemWindows\":true");
  }

  @Test
  public void bugLogInitStartsBuglyCrashReporting() {
    // The crash reporter installs its own default handler; restoring it in finally keeps later
    // tests unaffected.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    try {
      Session.boot().run("BugLog.BugLogInit()");
      assertThat(CrashReport.getAppID()).isEqualTo("YOUR_BUGLY_APP_ID");
      assertThat(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()).startsWith("com.tencent.bugly");
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test
  public void widgetsShowTheStoredChallengesOrTheirEmptyState() {
    Session s = Session.boot();
    // With nothing stored, both widgets show only their empty text.
    assertThat(s.run("widget(ChallengeWidget)", "widget(ChallengeMediumWidget)")).containsExactly(
        "widget ChallengeWidget {\"widget_empty_text\":\"暂无进行中的挑战\"}",
        "widget ChallengeMediumWidget {\"widget_empty_text\":\"暂无进行中的挑战\"}");
    // Storing the challenge JSON must refresh the placed widgets, which the assertions below read
    // directly.
    s.run("SharedStorage.set(\"{\\\"name\\\":\\\"Squat\\\",\\\"currentValue\\\":420.7,\\\"targetValue\\\":1000,\\\"progress\\\":42,"
        + "\\\"daysLeft\\\":5,\\\"challenges\\\":[{\\\"name\\\":\\\"Squat\\\",\\\"currentValue\\\":420,\\\"targetValue\\\":1000,"
        + "\\\"progress\\\":42,\\\"daysLeft\\\":5,\\\"metricType\\\":\\\"total_volume\\\"},{\\\"name\\\":\\\"Run\\\",\\\"currentValue\\\":12,"
        + "\\\"targetValue\\\":50,\\\"progress\\\":24,\\\"metricType\\\":\\\"distance\\\"}]}\")");
    AppWidgetManager manager = AppWidgetManager.getInstance(s.app());
    View small = shadowOf(manager).getViewFor(manager.getAppWidgetIds(new ComponentName(s.app(), ChallengeWidget.class))[0]);
    assertThat(text(small, R.id.widget_name) + text(small, R.id.widget_current_value) + text(small, R.id.widget_target_value)
        + text(small, R.id.widget_percent) + text(small, R.id.widget_days_left)).isEqualTo("Squat420/ 100042%剩余5天");
    assertThat(small.findViewById(R.id.widget_empty_text).getVisibility()).isEqualTo(View.GONE);
    small.findViewById(R.id.widget_container).performClick();
    assertThat(shadowOf(s.app()).getNextStartedActivity().getComponent().getClassName()).isEqualTo(MainActivity.class.getName());
    View medium = shadowOf(manager).getViewFor(manager.getAppWidgetIds(new ComponentName(s.app(), ChallengeMediumWidget.class))[0]);
    // The second challenge has no daysLeft and shows the same-day text; distance gets "km".
    assertThat(text(medium, id(s, "item2_value")) + text(medium, id(s, "item2_days"))).isEqualTo("12 / 50 km今天结束");
    // Only two challenges are stored, so the third row is hidden.
    assertThat(medium.findViewById(id(s, "item3_container")).getVisibility()).isEqualTo(View.GONE);
  }

  private static String text(View root, int id) {
    return String.valueOf(((TextView) root.findViewById(id)).getText());
  }

  private static int id(Session s, String name) {
    // Looks up ids that R does not name directly, by their string name.
    return s.app().getResources().getIdentifier(name, "id", s.app().getPackageName());
  }
}
