/* Stand-in for the home-screen launcher (a host program): it opens the app from one of its shortcuts. */
package host;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.ralveza.rn.start.Session;

public class Launcher {
  /** Taps the dynamic shortcut with this id: its intent reaches the running MainActivity. */
  public static void tapShortcut(String id) {
    Session session = Session.current();
    for (ShortcutInfo shortcut : session.app().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
      if (shortcut.getId().equals(id)) {
        session.activityController().newIntent(shortcut.getIntent());
        return;
      }
    }
    throw new IllegalArgumentException("no shortcut " + id);
  }
}
