/*
 * Runs the packaged jar as a child process twice on one fresh copy of the built base directory.
 * Each run waits for the start to finish, stops the process with SIGTERM and returns its console
 * lines. The first run is checked for its start messages and the absence of failures. The second
 * run, on the same directory, is checked for its start message and for no unclean-shutdown report.
 */
package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the packaged server with the README's command on a fresh base directory laid out by the
 * build, up to level 4, stops it with SIGTERM and starts it again.
 */
public class XmlServerIT {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void reachesLevel4AndStopsCleanlyOnSigtermSoTheNextStartIsClean() throws Exception {
    File base = new File(folder.getRoot(), "gw");
    // A fresh copy per test, so the first run sees a directory it has never started on.
    FileUtils.copyDirectory(new File("target/base"), base);

    List<String> first = run(base);
    assertTrue(String.join("\n", first), contains(first, "Xs info first run"));
    assertTrue(contains(first, "Xs version: 1.0.0"));
    // the web admin and GDM listeners are up, and level 4 is reached
    assertTrue(contains(first, "Was bind address"));
    assertTrue(contains(first, "Gas bind address"));
    assertFalse(String.join("\n", first), contains(first, "Xs change level failed"));
    // the manifest opens what the SSL honour-cipher-order setting and the Kerberos settings reach into
    assertFalse(String.join("\n", first), contains(first, "Ssl honor cipher suite error"));
    assertFalse(String.join("\n", first), contains(first, "Kerb configure settings failed"));

    List<String> second = run(base);
    assertTrue(contains(second, "Xs initialization"));
    assertFalse(String.join("\n", second), contains(second, "Xs info unclean shutdown"));
  }

  /** Runs the server until it has started, then sends SIGTERM and returns its console lines. */
  private static List<String> run(File base) throws Exception {
    Process p = new ProcessBuilder("java", "-jar", System.getProperty("server.jar"), base.getAbsolutePath(),
        "-logToConsole=true").redirectErrorStream(true).start();
    List<String> lines = new ArrayList<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null;) {
          // The reader thread appends here while the test thread scans the list in contains, so
          // both lock it.
          synchronized (lines) {
            lines.add(line);
          }
        }
      } catch (Exception e) {
        // the stream ends with the process
      }
    });
    reader.start();
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
    // Gives up waiting after three minutes without failing; the later assertions then report the
    // missing lines.
    while (!contains(lines, "Xs print date") && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    // The shutdown hook is added right after the start date is printed.
    Thread.sleep(3000);
    // On Unix, destroy sends SIGTERM, and a JVM ended by it exits with 128 + 15 = 143, which the
    // exit code check expects.
    p.destroy();
    assertTrue(p.waitFor(2, TimeUnit.MINUTES));
    // Joined after the process is gone, so every line is in the list before it is returned.
    reader.join();
    assertEquals(143, p.exitValue());
    return lines;
  }

  private static boolean contains(List<String> lines, String text) {
    synchronized (lines) {
      return lines.stream().anyMatch(l -> l.contains(text));
    }
  }
}
