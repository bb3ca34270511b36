/*
 * Runs XJDiagnosticsModule through Session. A session started with a sample interval records
 * samples and named marks into a file, and a separate recorder thread writes that file.
 * stopSession answers with running, sampleCount and path. exportSession answers with a status and
 * a content URI for the file.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;

import com.ralveza.rn.start.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XJDiagnosticsTest {

  /**
   * Asserts that the line is a resolve for this call, so a reject fails here. It then parses the
   * rest of the line as a JSON object.
   */
  private static JSONObject resolved(String line, String call) throws Exception {
    assertThat(line).startsWith("resolve XJDiagnosticsModule." + call + " ");
    return new JSONObject(line.substring(("resolve XJDiagnosticsModule." + call + " ").length()));
  }

  @Test
  public void sessionRecordsSamplesAndMarksAndExportsTheFile() throws Exception {
    Session s = Session.boot();
    // Waiting 1200 ms at a 200 ms interval leaves room for several samples, which is why
    // sampleCount must be above zero.
    s.run("XJDiagnosticsModule.startSession({\"sampleIntervalMs\":200})", "wait(1200)");
    assertThat(resolved(s.run("XJDiagnosticsModule.mark(\"lap\",{\"n\":1})").get(0), "mark").getString("status"))
        .isEqualTo("recorded");
    s.runFor(300); // the mark is written on the recorder's thread; a stop drops what is still queued there
    List<String> out = s.run("XJDiagnosticsModule.stopSession()", "XJDiagnosticsModule.exportSession()");
    JSONObject stopped = resolved(out.get(0), "stopSession");
    assertThat(stopped.getBoolean("running")).isFalse();
    assertThat(stopped.getInt("sampleCount")).isGreaterThan(0);
    File file = new File(stopped.getString("path"));
    String text = "";
    // Polls for up to 50 steps of 100 ms. If "session_stop" never shows up, the contains check on
    // it fails below.
    for (int i = 0; i < 50 && !text.contains("\"session_stop\""); i++) {
      s.runFor(100); // the recorder's thread writes the file
      text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
    assertThat(text).contains("\"session_start\"");
    assertThat(text).contains("\"lap\"");
    assertThat(text).contains("\"session_stop\"");
    JSONObject exported = resolved(out.get(1), "exportSession");
    assertThat(exported.getString("status")).isEqualTo("share_opened");
    // The URI is the app's provider authority, then "diagnostics/", then the session file's name.
    assertThat(exported.getString("uri")).isEqualTo("content://com.ralveza.rn.provider/diagnostics/" + file.getName());
  }

  @Test
  public void markWithoutSessionIsIgnored() throws Exception {
    Session s = Session.boot();
    // A mark made while no session runs answers "ignored" instead of "recorded".
    assertThat(resolved(s.run("XJDiagnosticsModule.mark(\"lap\",null)").get(0), "mark").getString("status"))
        .isEqualTo("ignored");
  }
}
