/*
 * Drives the AppShortcuts module through a booted Session and checks two things: the output lines
 * the script calls produce, and the dynamic shortcuts that ShortcutManager holds afterwards.
 * Session.run takes calls in order and returns one line per resolved promise or emitted event.
 * host.Launcher calls act as the user tapping a shortcut.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;

import android.content.pm.ShortcutManager;

import com.ralveza.rn.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutsTest {

  @Test
  public void shortcutsAreSetTappedAndCleared() {
    Session s = Session.boot();
    // The initial item is null until a tap. After "lift" is tapped, that item comes back
    // unchanged, data string included, both as an event and from getInitialShortcutItem.
    assertThat(s.run("AppShortcuts.setShortcutItems([{\"id\":\"run\",\"title\":\"Run\"},"
            + "{\"id\":\"lift\",\"title\":\"Lift\",\"data\":\"{\\\"k\\\":1}\"}])",
        "AppShortcuts.getInitialShortcutItem()",
        "host.Launcher.tapShortcut(\"lift\")",
        "AppShortcuts.getInitialShortcutItem()"))
        .containsExactly(
            "resolve AppShortcuts.setShortcutItems true",
            "resolve AppShortcuts.getInitialShortcutItem null",
            "event AppShortcutItemSelected {\"id\":\"lift\",\"title\":\"Lift\",\"data\":\"{\\\"k\\\":1}\"}",
            "resolve AppShortcuts.getInitialShortcutItem {\"id\":\"lift\",\"title\":\"Lift\",\"data\":\"{\\\"k\\\":1}\"}")
        .inOrder();
    assertThat(s.app().getSystemService(ShortcutManager.class).getDynamicShortcuts()).hasSize(2);

    assertThat(s.run("AppShortcuts.clearShortcutItems()")).containsExactly("resolve AppShortcuts.clearShortcutItems true");
    assertThat(s.app().getSystemService(ShortcutManager.class).getDynamicShortcuts()).isEmpty();
  }

  @Test
  public void itemsWithoutIdOrTitleAreSkipped() {
    Session s = Session.boot();
    // Only the third entry has both an id and a title, so one shortcut is registered even though
    // the promise still resolves true.
    assertThat(s.run("AppShortcuts.setShortcutItems([{\"id\":\"run\"},{\"title\":\"Run\"},{\"id\":\"lift\",\"title\":\"Lift\"}])"))
        .containsExactly("resolve AppShortcuts.setShortcutItems true");
    assertThat(s.app().getSystemService(ShortcutManager.class).getDynamicShortcuts()).hasSize(1);
  }
}
