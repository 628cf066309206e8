/*
 * Shows the system log records of one session id, taken from the log file and session named in the
 * activation context and kept in persisted fields. setupRender reads the matching records, drops
 * those whose policy key is outside the user's project nodes unless all domains are shown, and
 * splits the rest into request and response lists. If the named file holds no records for the
 * session, adjacent days' files are searched and fileName moves to the first one that does. The
 * next and prev actions step the hex session id, and save returns the same records as a plain-text
 * attachment.
 */
package com.ralreza.web.tapestry.pages.log;

import com.ralreza.server.logging.LogFileName;
import com.ralreza.server.logging.LogFileReader;
import com.ralreza.server.logging.LogRecordBean;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.DateUtils;
import com.ralreza.util.HexUtils;
import com.ralreza.util.LexicographicComparator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.actions.LogAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.services.Response;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.util.TextStreamResponse;

/**
 * Used to view log contents.
 *
 */
public class Viewer {
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
  /**
   * Message codes checked during the split in setupRender.
   */
  private static final Set<String> RESPONSE_STARTS = new HashSet<String>();

  @Property
  private List<LogRecordBean> requestLogs;
  @Property
  private List<LogRecordBean> responseLogs;
  @Property
  @Persist
  private String sessionId;
  @Persist
  private String fileName;
  @Property
  private LogRecordBean log;
  @Property
  private int index;
  /**
   * Display limit from the logging configuration, passed to each formatted message.
   */
  private int maxDisplayLength;
  @Environmental
  private JavaScriptSupport javaScriptSupport;

  static {
    // Message codes from which on records belong to the response
    RESPONSE_STARTS.add("09211");
    RESPONSE_STARTS.add("08408");
    RESPONSE_STARTS.add("0311E");
  }

  @OnEvent(value = EventConstants.ACTIVATE)
  void onActivate(String fileName, String sessionId) {
    this.fileName = fileName;
    this.sessionId = sessionId;
  }

  @SetupRender
  void setupRender() {
    this.maxDisplayLength = LoggingManager.getInstance().getLoggingConfiguration().getDisplayMessageLength();
    Set<String> nodeKeys = new HashSet<String>();
    boolean showAllDomains = AccessSessionUtil.shouldShowAllDomains();
    // Node keys are collected only when access is restricted; otherwise hasAccess never consults
    // them.
    if (!showAllDomains) {
      Collection<FSProjectNode> projectNodes = NamespaceManager.getInstance().getAllProjectNodes();
      for (FSProjectNode nextNode : projectNodes) {
        String info = LogUtils.nodeKey(nextNode);
        nodeKeys.add(info);
      }
    }
    try {
      List<LogRecordBean> records = getLogRecords();
      this.requestLogs = new ArrayList<LogRecordBean>();
      this.responseLogs = new ArrayList<LogRecordBean>();

      // Once a record with a response-start code is seen, isRequest stays false, so that record
      // and every later accessible one go to the response list whatever their codes.
      boolean isRequest = true;

      for (LogRecordBean nextRecord : records) {
        if (!hasAccess(nextRecord, nodeKeys, showAllDomains)) {
          continue;
        }
        if (isRequest) {
          String messageCode = nextRecord.getMessageCode();
          isRequest = !RESPONSE_STARTS.contains(messageCode);
        }
        if (isRequest) {
          requestLogs.add(nextRecord);
        } else {
          responseLogs.add(nextRecord);
        }
      }
    } catch (IOException ioe) {
      // Failures are only logged, so the page renders with the lists as they stand.
      logger.finer("Failed to retrieve log records", ioe);
    }
  }

  private boolean hasAccess(LogRecordBean record, Set<String> nodeKeys, boolean showAllDomains) {
    return showAllDomains || nodeKeys.contains(LogUtils.policyKey(record));
  }

  /**
   * The request and response getters differ only in the prefix passed along with the current row
   * index.
   */
  public String getRequestMessage() {
    String prefix = "req-";

    return LogAction.getFormattedMessage(index, prefix, log, maxDisplayLength);
  }

  public String getResponseMessage() {
    String prefix = "resp-";
    return LogAction.getFormattedMessage(index, prefix, log, maxDisplayLength);
  }

  public String getRowClass() {
    String answer;
    // Alternates by row index and appends a marker for warning or error levels, so index 3 with
    // level "E" yields "odd warning".
    if (index % 2 == 0) {
      answer = "even";
    } else {
      answer = "odd";
    }
    String level = log.getLevel();
    if ("W".equals(level) || "E".equals(level)) {
      answer += " warning";
    }
    return answer;
  }

  @OnEvent(component = "next")
  Object onActionFromNext() {
    sessionId = getHexSessionId(1);
    return this;
  }

  @OnEvent(component = "prev")
  Object onActionFromPrev() {
    sessionId = getHexSessionId(-1);
    return this;
  }

  /**
   * @return a text download of the session's log records
   */
  Object onActionFromSave() {
    // Stays empty when reading fails, so the download still succeeds with no content.
    String contents = "";
    try {
      List<LogRecordBean> records = getLogRecords();
      contents = LoggingManager.formatRecords(records).toString();
    } catch (IOException ioe) {
      logger.finer("Failed to retrieve log records", ioe);
    }
    String fileName = WebUtils.getSuggestedFileName("transaction", "txt", sessionId);
    return new TextStreamResponse("text/plain", contents) {
      @Override
      public void prepareResponse(Response response) {
        // The attachment disposition makes the browser save the text under the suggested name
        // instead of displaying it.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\";");
      }
    };
  }

  @OnEvent(component = "save")
  Object onActionFromSave(String fileName, String sessionId) {
    // Save takes both values from its own event context and stores them before building the
    // response.
    this.fileName = fileName;
    this.sessionId = sessionId;
    return onActionFromSave();
  }

  private List<LogRecordBean> getLogRecords() throws IOException {
    LogFileName logFileName = new LogFileName(fileName);
    // Clears the reader's cache for this file so records written since the last read are included.
    LogFileReader.clearCacheFor(logFileName);
    List<LogRecordBean> list = LogFileReader.readRecords(logFileName, LogUtils.containsPattern(sessionId));
    if (list.isEmpty()) {
      // For today's file only earlier days are searched; for any other date the following days are
      // searched first, then earlier days starting again from the requested file.
      if (DateUtils.isToday(logFileName.getDate())) {
        list = getLogRecords(logFileName, -1);
      } else {
        // Go to next day first
        list = getLogRecords(logFileName, 1);
        if (list.isEmpty()) {
          // Use start date
          list = getLogRecords(new LogFileName(fileName), -1);
        }
      }
    }
    // Records are ordered by their sequence property using lexicographic comparison.
    WebUtils.sortByProperty(list, LogRecordBean.class, "sequence", true, LexicographicComparator.INSTANCE);
    return list;
  }

  /**
   * @return the next session id
   */
  private String getHexSessionId(int offset) {
    long hexValue = 0L;
    try {
      // Drops the first character and parses the rest as hex; an unparseable id counts as 0.
      hexValue = Long.valueOf(sessionId.substring(1), 16);
    } catch (NumberFormatException nfe) {
      // Ignore
    }
    hexValue += offset;
    // A result of 0 is moved to 1, so prev from "X…1" stays on session 1.
    if (hexValue == 0) {
      hexValue++;
    }
    hexValue = hexValue % Long.MAX_VALUE;
    return "X" + HexUtils.toPaddedHex(hexValue);
  }

  /**
   * @return the session's records from the next non-empty file
   */
  private List<LogRecordBean> getLogRecords(LogFileName logFileName, int direction) throws IOException {
    Date date = logFileName.getDate();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    List<LogRecordBean> records = new ArrayList<LogRecordBean>();
    // Steps one day at a time while each visited file exists and stops at the first with records
    // for the session; a missing day's file ends the search with an empty list, and a missing
    // starting file means no search at all.
    while (logFileName.exists()) {
      // Calendar is lenient by default, so stepping past the first or last day of the year rolls
      // into the adjacent year.
      calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + direction);
      date = calendar.getTime();
      logFileName = LoggingManager.getLogFile(LogType.SYSTEM, date);
      if (logFileName.exists()) {
        records = LogFileReader.readRecords(logFileName, sessionId);
        if (!records.isEmpty()) {
          // Changing the persisted fileName makes later renders and saves read the file where the
          // records were found.
          fileName = logFileName.getName();
          break;
        }
      }
    }
    return records;
  }

  @AfterRender
  void addJavaScript() {
    // Loads the shared script library after the page has rendered.
    javaScriptSupport.importJavaScriptLibrary("/includes/fs-utils.js");
  }

}
