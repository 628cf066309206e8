/*
 * Writes entries through LoggingManager into files under the server's base directory and reads
 * them back through LogFileReader, the reader the log viewer uses. openLogs sets a temporary base
 * directory only when none is set yet, lowers the level to FINE and reopens the logs there, and
 * the tests then read today's files by name. They cover level filtering from the configuration,
 * resetting the system log with an audit entry, archiving an earlier day's file at startup,
 * deleting old archives by retention, the byte offsets LogScanner records, and a content preview
 * of accented text. Each entry is found by a marker string of its own, because all tests share the
 * same files.
 */
package com.ralreza.server.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralreza.server.XmlServer;

/**
 * The log files under the base directory, as -logToFile=true opens them, read back through the
 * reader the log viewer uses.
 */
public class LogFilesTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static String base;

  @BeforeClass
  public static void openLogs() throws Exception {
    // A base directory already set in this JVM is kept and used as it is.
    if (XmlServer.getBaseDirectory().isEmpty()) {
      XmlServer.setBaseDirectory(folder.newFolder("gw").getAbsolutePath());
    }
    base = XmlServer.getBaseDirectory();
    LoggingManager manager = LoggingManager.getInstance();
    manager.setLogLevel(Level.FINE);
    // Reopened after the level change, in the chosen base directory.
    manager.reopenLogs(base);
  }

  private static List<LogRecordBean> read(LogType type, String search) throws Exception {
    LogFileName name = new LogFileName(LoggingManager.getCurrentLogFileName(type));
    // (?si) makes the match case-insensitive and lets '.' cross newlines; search is inserted as a
    // regular expression, so any special characters in it take effect.
    String pattern = "(?si)(.*" + search + ".*)";
    // The count is taken first and used as the read limit, so every matching record is read; the
    // assertion then checks the two calls agree.
    int count = LogFileReader.countFilteredRecords(name, pattern, Level.FINEST, "", 100, null, null);
    List<LogRecordBean> records = LogFileReader.readFilteredRecords(name, new LogQuery.LogQueryBuilder()
        .setSource(pattern).setLevel(Level.FINEST).setMessage("").setStartIndex(0).setMaxRecords(count).build());
    assertEquals(count, records.size());
    return records;
  }

  @Test
  public void systemEntryIsWrittenToTodaysFileAndReadBack() throws Exception {
    LoggingManager.getInstance().getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "loud-7431");

    File file = new File(base, "logs/system/" + LoggingManager.getCurrentLogFileName(LogType.SYSTEM));
    List<LogRecordBean> records = read(LogType.SYSTEM, "loud-7431");
    assertTrue(file.length() > 0);
    assertEquals(1, records.size());
    assertTrue(records.get(0).getMessage(), records.get(0).getMessage().contains("loud-7431"));
  }

  @Test
  public void resetEmptiesTheSystemLogAndIsAudited() throws Exception {
    LoggingManager manager = LoggingManager.getInstance();
    manager.getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "before-reset-5519");
    assertEquals(1, read(LogType.SYSTEM, "before-reset-5519").size());

    // After the reset, the marker is no longer found and the audit log holds a reset entry.
    manager.resetSystemLog();

    assertEquals(0, read(LogType.SYSTEM, "before-reset-5519").size());
    assertFalse(read(LogType.AUDIT, "Lm log reset: system").isEmpty());
  }

  @Test
  public void systemLevelFromTheConfigurationKeepsLowerEntriesOut() throws Exception {
    LoggingManager manager = LoggingManager.getInstance();
    LoggingConfiguration before = manager.getLoggingConfiguration();
    // The clone is changed so the original can be restored in finally.
    LoggingConfiguration config = before.clone();
    config.setSystemLogLevel(Level.SEVERE.getName());
    manager.applyConfiguration(config);
    try {
      manager.getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "quiet-2207");
      manager.getSystemLogger().severe("XS_ERROR_READING_LOG_LEVEL", "severe-2207");
      // WARNING is below SEVERE, so only the severe entry is written.
      assertEquals(0, read(LogType.SYSTEM, "quiet-2207").size());
      assertEquals(1, read(LogType.SYSTEM, "severe-2207").size());
    } finally {
      // Restored so that later tests' warning entries are still written.
      manager.applyConfiguration(before);
    }
  }

  @Test
  public void earlierDaysLogIsArchivedAndStaysReadable() throws Exception {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, -2);
    // A file name for two days ago, so startup must treat it as an earlier day's log.
    String name = LoggingManager.getLogFileName(LogType.SYSTEM, cal.getTime());
    File old = new File(LogType.SYSTEM.getLoggingDir(base), name);
    Files.write(old.toPath(), ("<r><d>10:00:00.000</d><s>000001</s><se>X0000000</se><l>W</l><mc>FFFFF</mc>"
        + "<m>left from the day before yesterday</m></r>").getBytes(StandardCharsets.UTF_8));

    // The startup task moves the earlier day's file away; it must then be readable at the archive
    // name getLogFile gives for that date.
    new StartupTask().run();

    assertFalse(old.exists());
    LogFileName archived = LoggingManager.getLogFile(LogType.SYSTEM, cal.getTime());
    assertTrue(archived.getName(), archived.exists());
    List<LogRecordBean> records = LogFileReader.readRecords(archived, "");
    assertEquals(1, records.size());
    assertEquals("left from the day before yesterday", records.get(0).getMessage());
  }

  @Test
  public void retentionDeletesArchivesOlderThanTheConfiguredDays() throws Exception {
    File dir = new File(LogType.SYSTEM.getLoggingDir(base));
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, -1);
    // An archive named for yesterday must be kept and one named for Date(0) must be deleted.
    File recent = new File(dir, LoggingManager.getLogFileName(LogType.SYSTEM, cal.getTime()) + ".gz");
    File stale = new File(dir, LoggingManager.getLogFileName(LogType.SYSTEM, new Date(0)) + ".gz");
    assertTrue(recent.createNewFile() && stale.createNewFile());

    new LogRetentionTask().run();

    assertTrue(recent.exists());
    assertFalse(stale.exists());
  }

  @Test
  public void recordWhoseTagStartsOnTheLastByteOfAReadIsFoundAtItsOffset() throws Exception {
    // the first record is 2047 bytes long, so the second one's '<' is the last byte of the first 2 KB read
    String first = "<r><m>" + "x".repeat(2047 - 14) + "</m></r>";
    List<Long> offsets = new ArrayList<>();
    LogScanner scanner = new LogScanner.LogScannerBuilder()
        .setStream(new ByteArrayInputStream((first + "<r><m>second</m></r>").getBytes(StandardCharsets.US_ASCII)))
        .setTagName(LogFileReader.RECORD_TAG).setLevel(Level.FINEST).setInterval(1).setLogType(LogType.SYSTEM)
        .build();
    // Set before scan so the scanner fills this list with the byte offset of each record's start.
    scanner.setOffsets(offsets);
    scanner.scan();
    assertEquals(Arrays.asList(0L, 2047L), offsets);
  }

  @Test
  public void contentPreviewOfTextWithAccentsIsTheWholeText() {
    // Two-byte UTF-8 characters must not cut the preview short: the whole decoded text comes back.
    assertEquals("caf\u00e9 cr\u00e8me", LogUtils.describeContent("text/plain", "caf\u00e9 cr\u00e8me".getBytes(StandardCharsets.UTF_8)));
  }
}
