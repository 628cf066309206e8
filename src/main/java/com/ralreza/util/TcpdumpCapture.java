/*
 * Runs at most one tcpdump capture at a time, writing packets into a timestamped .pcap file in the
 * pcaps folder under the server base directory. startCapture stops any capture in progress, then
 * starts a daemon thread that runs the process to completion. The lock guards the process, the
 * error, the capturing flag and the identity of the active thread, which all callers share. A
 * thread records its outcome only while it is still the active one, so a stopped or replaced
 * capture cannot overwrite the state of its successor. Callers poll isCapturing and
 * checkCaptureError for the result.
 */
package com.ralreza.util;

import com.ralreza.server.XmlServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class to manage a TCPDUMP capture process. startCapture will start a
 * tcpdump capturing to a new pcap file; checkCaptureError reports any error
 * that resulted from starting the process. Calling startCapture will also stop
 * a currently running capture if already running.
 *
 */
public final class TcpdumpCapture {

  private static final String                TCPDUMP_PATH           = "/usr/sbin/tcpdump";
  /**
   * Passed to -c, so tcpdump exits by itself after this many packets.
   */
  private static final String                PACKET_LIMIT           = "100000";
  /**
   * Month-day-year, then hour:minute:second; kk counts hours 1 to 24, so the midnight hour appears
   * as 24.
   */
  private static final String                TIMESTAMP_PATTERN      = "MM-dd-yyyy-kk:mm:ss";
  private static final String                PCAP_DIR_NAME          = "pcaps";
  private static final String                PCAP_EXTENSION         = ".pcap";

  private static Process                     captureProcess;
  private static IOException                 captureError;
  private static boolean                     capturing;
  /**
   * Set by startCapture and cleared by stopCapture; a capture thread compares itself against it
   * before touching shared state.
   */
  private static Thread                      activeCaptureThread;
  private static final Object                lock                   = new Object();

  private TcpdumpCapture() {
    // static only
  }

  /**
   * Start a capture to a new pcap file as determined by the current time. The
   * tcpdump process for the new capture will be started in a separate thread
   * and a separate method will allow the caller to check for any error around
   * startup of the capture process. If a capture is already running, will
   * terminate the current capture before the new one starts.
   *
   * @param iface device name/number used for internet connection
   * @param filterExpression TCPDump capture expression
   * @throws IOException
   */
  public static void startCapture(String iface,
                                  String filterExpression)
      throws IOException {
    // The directory and file name are fixed before the lock is taken; mkdirs leaves an existing
    // directory as it is.
    File baseDirectory = new File(XmlServer.getBaseDirectory());
    final File pcapDirectory = new File(baseDirectory, PCAP_DIR_NAME);
    final File pcapFile = new File(pcapDirectory, newCaptureFileName());
    pcapDirectory.mkdirs();
    synchronized (lock) {
      // Stopping under the same lock means the old process is destroyed and its thread disowned
      // before the new thread is registered.
      if (capturing) {
        stopCapture();
      }
      // Each value is its own argument, with no shell in between; -s 0 asks for whole packets and
      // -w writes them raw to the file.
      final String[] command = {TCPDUMP_PATH, "-i", iface, "-c", PACKET_LIMIT, "-s", "0", "-w", pcapFile.getCanonicalPath(),
          filterExpression};
      Thread captureThread = new Thread("TCPDumpThread") {

        @Override
        public void run() {
          try {
            synchronized (lock) {
              // reset error state and set flag
              captureError = null;
              // capturing turns true only once this thread runs, so isCapturing called right after
              // startCapture can still return false, and stopCapture does nothing in that window.
              capturing = true;
            }
            runProcess(command);
            synchronized (lock) {
              // If stopCapture or a newer startCapture has replaced this thread, its finish must
              // leave the newer capture's flag and error alone.
              if (activeCaptureThread == this) {
                capturing = false;
              }
            }
          } catch (IOException ioe) {
            synchronized (lock) {
              if (activeCaptureThread == this) {
                capturing = false;
                captureError = ioe;
              }
            }
          }
        }
      };
      activeCaptureThread = captureThread;
      // As a daemon, the capture thread does not keep the JVM alive.
      captureThread.setDaemon(true);
      captureThread.start();
    }
  }

  private static void runProcess(final String[] command)
      throws IOException {
    Process p = Runtime.getRuntime().exec(command);
    ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
    ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
    // Published under the lock so that stopCapture can destroy the process from another thread.
    synchronized (lock) {
      captureProcess = p;
    }
    int exitCode = 0;
    try {
      // An interrupted wait leaves exitCode at 0, so it is treated as a clean exit.
      ProcessExecutor.pumpStreams(p, stdOut, stdErr);
      exitCode = p.waitFor();
    } catch (InterruptedException e) {
      // ignore
    }
    String err = stdErr.toString();
    // Only a nonzero exit with some stderr text counts as a failure; everything from Usage: onward
    // is dropped, e.g. bad option\nUsage: ... leaves bad option followed by its newline.
    if (exitCode != 0 && !StringUtils.isEmpty(err)) {
      // look for usage information so we don't display that
      int index = err.indexOf("Usage:");
      if (index >= 0) {
        err = err.substring(0, index);
      }
      throw new IOException(err);
    }
  }

  public static void checkCaptureError()
      throws IOException {
    synchronized (lock) {
      if (captureError != null) {
        // Throws the same stored exception on every call until a new capture starts or stopCapture
        // clears it.
        throw captureError;
      }
    }
  }

  /**
   * Check hardcoded path to tcpdump command. Note that this will not tell us if
   * the command is runnable, just that it exists.
   *
   * @return true, if tcpdump is installed
   */
  public static boolean isTcpdumpInstalled() {
    File tcpdump = new File(TCPDUMP_PATH);
    return tcpdump.exists();
  }

  /**
   * Delete a pcap file from the pcaps directory.
   *
   * @param fileName of capture
   * @return true, if the file was deleted
   */
  public static boolean deleteCapture(String fileName) {
    File captureFile = getCaptureFile(fileName);
    // false when the file is absent or cannot be removed.
    return captureFile.delete();
  }

  /**
   * getCaptureFile Return the file with the given name (not full path); does
   * not create any files in this method.
   *
   * @param fileName capture file name with no path
   * @return File with the given name
   */
  public static File getCaptureFile(String fileName) {
    File baseDirectory = new File(XmlServer.getBaseDirectory());
    final File pcapDirectory = new File(baseDirectory, PCAP_DIR_NAME);
    return new File(pcapDirectory, fileName);
  }

  public static boolean isCapturing() {
    synchronized (lock) {
      return capturing;
    }
  }

  /**
   * if there is a capture running, stop it (destroy the process)
   */
  public static void stopCapture() {
    synchronized (lock) {
      // Does nothing when no capture is flagged; otherwise it clears the active thread, so the
      // killed process's nonzero exit is never recorded as an error.
      if (capturing == false)
        return;
      if (captureProcess != null) {
        captureProcess.destroy();
      }
      captureProcess = null;
      activeCaptureThread = null;
      captureError = null;
      capturing = false;
    }
  }

  /**
   * newCaptureFileName
   *
   * @return String using the current time as a format
   */
  private static String newCaptureFileName() {
    SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_PATTERN);
    String now = sdf.format(new Date());
    // Two captures started within the same second get the same name.
    return now + PCAP_EXTENSION;
  }

  /**
   * listCaptureFiles
   *
   * @return File[] of all pcap files in the pcap directory
   */
  public static File[] listCaptureFiles() {
    File baseDirectory = new File(XmlServer.getBaseDirectory());
    File pcapDirectory = new File(baseDirectory, PCAP_DIR_NAME);
    // Only names ending in .pcap are returned; listFiles gives null when the directory is missing
    // or cannot be read.
    return pcapDirectory.listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir,
                            String fileName) {
        return fileName.endsWith(PCAP_EXTENSION);
      }
    });
  }

}
