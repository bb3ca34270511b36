// Host stand-in: Android's side of the app's process and the user at its screen. On a phone
// Process.killProcess of the app's own pid does not return (the process ends there); under the start it
// prints "host restart requested" and unwinds the caller instead, so a System.exit after it is never
// reached and the JVM of the run or test goes on. Registered as Robolectric's shadow of android.os.Process
// (robolectric.properties); other pids are only recorded, as Robolectric does.
// Steps: host.AppProcess.confirmAlert() taps the positive button of the alert dialog on screen and
// returns its title and message (null when none shows).
package host;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralveza.rn.start.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(android.os.Process.class)
public class AppProcess extends ShadowProcess {

  @Implementation
  protected static void killProcess(int pid) {
    ShadowProcess.killProcess(pid);
    if (pid == android.os.Process.myPid()) {
      if (Session.current() != null) {
        Session.current().print("host restart requested");
      }
      throw new IllegalStateException("host: the app's process was killed");
    }
  }

  public static Map<String, String> confirmAlert() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog == null || !dialog.isShowing()) {
      return null;
    }
    Map<String, String> shown = new LinkedHashMap<>();
    shown.put("title", String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle()));
    shown.put("message", String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return shown;
  }
}
