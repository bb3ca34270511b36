package com.ralveza.rn.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start behind ./run: boots the app under Robolectric and plays the steps given in the file
 * named by -Drun.steps (NUL-separated), waiting up to -Drun.timeout seconds for calls to settle.
 * Exits 2 when a step cannot be parsed or dispatched, else 0.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunSteps {

  @Test
  public void run() throws Exception {
    String text = new String(Files.readAllBytes(Paths.get(System.getProperty("run.steps"))), StandardCharsets.UTF_8);
    long timeout = Long.parseLong(System.getProperty("run.timeout", "20"));
    Session session = Session.boot().echo(true);
    for (String step : text.split("\0")) {
      if (step.isEmpty()) {
        continue;
      }
      try {
        session.step(step);
      } catch (IllegalArgumentException e) {
        System.out.println("error " + e.getMessage());
        System.setProperty("run.failed", "true");
      }
    }
    session.settle(timeout);
  }

  public static void main(String[] args) {
    Result result = new JUnitCore().run(RunSteps.class);
    for (Failure failure : result.getFailures()) {
      System.out.println("error " + failure.getMessage());
      failure.getException().printStackTrace();
    }
    System.exit(result.wasSuccessful() && !Boolean.getBoolean("run.failed") ? 0 : 2);
  }
}
