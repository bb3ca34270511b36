/*
 * Host stand-in: Android's system settings and system UI. The user grants or revokes "display over
 * other apps" (Robolectric's settings shadow), and the system bars report what the app's window asks.
 */
package host;

import android.view.Window;

import com.ralveza.rn.start.Session;

import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemUi {
  public static void grantOverlay() {
    ShadowSettings.setCanDrawOverlays(true);
  }

  public static void revokeOverlay() {
    ShadowSettings.setCanDrawOverlays(false);
  }

  /** MainActivity's window: whether the system bars' insets are fitted for it, and their colours. */
  public static Map<String, Object> window() {
    Window window = Session.current().activity().getWindow();
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("decorFitsSystemWindows", ReflectionHelpers.getField(window, "mDecorFitsSystemWindows"));
    state.put("statusBarColor", String.format("#%08X", window.getStatusBarColor()));
    state.put("navigationBarColor", String.format("#%08X", window.getNavigationBarColor()));
    return state;
  }
}
