/*
 * Lists the event log files in EventLogs.logDir one page at a time, ordered by
 * EventLogs.compareByCreationTime and, when search is set, limited to files whose text contains
 * it. Action handlers only move the persisted currentPage and return the page; onSetupRender then
 * reloads the events, count, totalPages and page links for that page. On a form submit, checked
 * rows collect file names in selected, which the delete handler removes from disk. Downloads open
 * a named file only after confirming it resolves inside the log directory.
 */
package com.ralreza.web.tapestry.pages.log;

import com.ralreza.server.listener.EventLogs;
import com.ralreza.server.listener.sftp.InputStreamWrapper;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.internal.BinaryStreamResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.ValueEncoder;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.Messages;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays event logs
 *
 */
public class Events {
  /**
   * Number of events shown per page; addJavaScript also wires exactly this many row toggles.
   */
  public static final int PAGE_SIZE = 10;
  public static final int GROUP_SIZE = 8;
  @Property
  private final List<ResourceMessage> messages = new ArrayList<ResourceMessage>();
  @Property
  private final List<String> selected = new ArrayList<String>();
  /**
   * Width of the page-link window built by generatePages and the furthest jump
   * onActionFromChangePage accepts.
   */
  private static final int MAX_LINK = GROUP_SIZE;

  /**
   * The rows rendered last time, kept between requests so the row encoder can find submitted rows
   * again.
   */
  @Property
  @Persist
  private List<JSONObject> events;
  @Property
  private JSONObject event;
  @Property
  private int index;

  @Property
  private long count;

  /**
   * Zero only before the first render or after pageReset, which onSetupRender treats as page 1.
   */
  @Property
  @Persist
  private long currentPage;
  @Property
  @Persist
  private long totalPages;

  @Property
  private long pageIndex;

  @Environmental
  private ValidationTracker _tracker;
  @Environmental
  private JavaScriptSupport javaScriptSupport;
  @Inject
  private Messages tapestryMessages;

  @Property
  private long page;
  /**
   * The page numbers shown as direct links, at most MAX_LINK of them.
   */
  @Property
  @Persist
  private List<Long> pages;

  @Property
  @Persist
  private String search;

  @Inject
  private ComponentResources componentResources;

  /**
   * Reloads on every render, so a page change or delete made by an action handler shows up without
   * further work.
   */
  @SetupRender
  void onSetupRender() {
    // Setup default
    changeCurrentPage(currentPage == 0 ? 1 : currentPage);
  }

  /**
   * Fields are assigned only after both the read and the count succeed; on an IOException the
   * previous listing stays and an error message is added instead.
   */
  private void changeCurrentPage(long currentPage) {
    try {
      this.events = getEventLogs(currentPage);

      this.count = countEventLogs();
      this.currentPage = currentPage;
      this.totalPages = computedPageCount(count, PAGE_SIZE);
      this.pages = generatePages();

    } catch (IOException e) {
      WebUtils.log(e);
      messages.add(new ResourceMessage("events.error.list", e.getMessage()));
    }
  }

  private List<JSONObject> getEventLogs(long page) throws IOException {
    // Page numbers start at 1, so page 3 skips 20 files and reads up to the next 10.
    long skip = (page - 1) * PAGE_SIZE;
    try (Stream<Path> stream = Files.list(EventLogs.logDir.toPath())) {
      Stream<Path> s = stream.sorted((path1, path2) -> {
        return EventLogs.compareByCreationTime(path1, path2, false);
      });
      // Filtering comes after sorting and before skipping, so the page offset counts only matching
      // files.
      if (!StringUtils.isEmpty(search)) {
        s = s.filter(this::matches);
      }
      return s.skip(skip).limit(PAGE_SIZE).map(EventLogs::readEventLog).collect(Collectors.toList());
    }
  }

  /**
   * Applies the same search filter as getEventLogs so count and totalPages agree with the rows
   * that are listed.
   */
  private long countEventLogs() throws IOException {
    try (Stream<Path> stream = Files.list(EventLogs.logDir.toPath())) {
      Stream<Path> s = stream;
      if (!StringUtils.isEmpty(search)) {
        s = s.filter(this::matches);
      }
      return s.count();
    }
  }

  /**
   * Reads the whole file and checks for the search text as a plain substring; a file that cannot
   * be read counts as not matching.
   */
  private boolean matches(Path path) {
    try {
      String s = FileUtils2.readText(path.toFile());
      return s.contains(search);
    } catch (IOException e) {
      // ignore
      return false;
    }
  }

  /**
   * Returns an empty string when the type id is unknown, no project node matches, or either JSON
   * key is absent.
   */
  public String getContentPolicyType() {
    try {
      NodeType type = NodeType.getById(event.getInt("contentPolicyType"));
      if (type == null) {
        return "";
      }
      Node node = NamespaceManager.getInstance().findProjectNode(event.getString("contentPolicy"), type);
      if (node == null) {
        return "";
      }
      return node.getDisplayType();
    } catch (JSONException ex) {
      return "";
    }

  }

  public ValueEncoder<JSONObject> getEventEncoder() {
    // A submitted row is found again by its file name among the events the form was rendered with.
    return new ValueEncoder<JSONObject>() {
      @Override
      public String toClient(JSONObject value) {
        return value.optString("name");
      }

      @Override
      public JSONObject toValue(String name) {
        // Returns null when the name is no longer among the persisted events.
        return events.stream().filter(e -> name.equals(e.optString("name"))).findFirst().orElse(null);
      }
    };
  }

  public boolean getChecked() {
    return selected.contains(event.optString("name"));
  }

  /**
   * The name is added only if absent, so re-checking a row never duplicates it in selected.
   */
  public void setChecked(boolean checked) {
    String name = event.optString("name");
    if (checked) {
      if (!selected.contains(name)) {
        selected.add(name);
      }
    } else {
      selected.remove(name);
    }
  }

  @OnEvent(value = "selected", component = "delete")
  void onSelectedFromDelete() {
    // A file that cannot be deleted adds its own error message; the remaining selected files are
    // still attempted.
    selected.forEach(item -> {
      try {
        Files.delete(new File(EventLogs.logDir, item).toPath());
      } catch (IOException e) {
        WebUtils.log(e);
        messages.add(new ResourceMessage("events.error.list", e.getMessage()));
      }
    });
    selected.clear();
  }

  @OnEvent(value = "selected", component = "deleteAll")
  void onSelectedFromDeleteAll() {
    try (Stream<Path> stream = Files.list(EventLogs.logDir.toPath())) {
      stream.forEach(path -> {
        path.toFile().delete();
      });
    } catch (IOException e) {
      WebUtils.log(e);
      messages.add(new ResourceMessage("events.error.list", e.getMessage()));
    }
  }

  /**
   * Sends a new search back to the first page, since the previous page number may exceed the new
   * number of matches.
   */
  @OnEvent(value = "selected", component = "search")
  void onSelectedFromSearch() {
    this.currentPage = 1L;
  }

  @AfterRender
  void addJavaScript() {
    // Ids toggle_0 to toggle_9 are registered whether or not that many rows are shown.
    javaScriptSupport.require("fs/master").with("master", "selected");
    for (int i = 0; i < PAGE_SIZE; i++) {
      javaScriptSupport.require("fs/toggleExpand").with("toggle_" + i, "details_" + i);
    }
  }

  /**
   * Returns an empty object rather than null when the key is missing or not an object.
   */
  public JSONObject getJSONObject(String key) {
    JSONObject jo = event.optJSONObject(key);
    if (jo == null) {
      jo = new JSONObject();
    }
    return jo;
  }

  /**
   * Builds the system log name for the date the event file was created, plus the session id, in
   * the same order as Viewer's activation arguments.
   */
  public Object[] getLogViewerContext() throws IOException {
    long creationTime = FileUtils2.getCreationTime(new File(EventLogs.logDir, event.optString("name")).toPath()).toMillis();
    return new Object[]{LoggingManager.getLogFileName(LogType.SYSTEM, new Date(creationTime)), event.optString("sessionId")};
  }

  @OnEvent(component = "downloadEventLog")
  Object onActionFromDownloadEventLog(String name) throws IOException {
    File logFile = resolveEventLogFile(name);
    InputStream is = Files.newInputStream(logFile.toPath());
    return new BinaryStreamResponse(new InputStreamWrapper(is), "application/json", name);
  }

  /**
   * Normalizing both paths removes ".." steps, so a name such as "../x" ends outside base and is
   * rejected, and an empty name resolving to base itself is rejected too.
   */
  private static File resolveEventLogFile(String name) throws IOException {
    Path base = EventLogs.logDir.toPath().toAbsolutePath().normalize();
    Path file = base.resolve(name).normalize();
    if (!file.startsWith(base) || file.equals(base)) {
      throw new IOException("Invalid event log name: " + name);
    }
    return file.toFile();
  }

  public boolean isShowPager() {
    return count > PAGE_SIZE;
  }

  public String getItemsFoundMessage() {
    return tapestryMessages.format("events.itemsFound", count, 1, PAGE_SIZE);
  }

  public boolean isFirstPage() {
    return currentPage == 1L;
  }

  /**
   * With 25 events totalPages is 3, so page 3 is the last.
   */
  public boolean isLastPage() {
    return currentPage == totalPages;
  }

  public boolean isCurrent() {
    return this.currentPage == this.page;
  }

  /**
   * True for every link except the last one, whose number is the list's final entry.
   */
  public boolean isNeedComma() {
    return this.page < this.pages.get(this.pages.size() - 1);
  }

  @OnEvent(component = "firstPage")
  public Object onActionFromFirstPage() {
    this.currentPage = 1L;
    return this;
  }

  @OnEvent(component = "previousPage")
  public Object onActionFromPreviousPage() {
    if (this.currentPage != 1L) {
      --this.currentPage;
    }
    return this;
  }

  @OnEvent(component = "nextPage")
  public Object onActionFromNextPage() {
    // Stops at totalPages rather than moving past the final page.
    if (this.currentPage != this.totalPages) {
      ++this.currentPage;
    }
    return this;
  }

  @OnEvent(component = "lastPage")
  public Object onActionFromLastPage() {
    this.currentPage = this.totalPages;
    return this;
  }

  @OnEvent(component = "changePage")
  public Object onActionFromChangePage(long page) {
    // Only an upper bound is checked: with currentPage 3 and totalPages 20, pages up to 11 are
    // accepted.
    if (page <= Math.min(this.currentPage + MAX_LINK, this.totalPages)) {
      this.currentPage = page;
    }
    return this;
  }

  @PageReset
  void pageReset() {
    // Clears persisted paging and search state so a fresh visit starts at page 1 with no filter.
    this.componentResources.discardPersistentFieldChanges();
  }

  /**
   * Rounds up: 25 events at 10 per page gives 2 remainder 5, hence 3 pages; 20 gives 2; 0 gives 0.
   */
  public long computedPageCount(long count, int pageSize) {
    long calcPages = count / pageSize;
    if (count % pageSize == 0)
      return calcPages;
    else
      return calcPages + 1;
  }

  public List<Long> generatePages() {
    List<Long> pages = new ArrayList<Long>();

    // MAX_LINK >> 1 is 4, so the window tries to start four pages before the current one.
    long leftVal = (this.currentPage - (MAX_LINK >> 1));
    // Clamps the start so a full window fits before totalPages and never falls below 1: current 10
    // of 20 starts at 6; current 2 of 3 gives min(-2, -4) and so starts at 1.
    long startPage = Math.max(Math.min(leftVal, this.totalPages - MAX_LINK + 1), 1);

    // Continuing the examples, 6 gives links 6 to 13, and 1 with 3 pages gives 1 to 3; with no
    // pages the end is 0 and the list is empty.
    long endPage = Math.min(startPage + MAX_LINK - 1, this.totalPages);
    for (long page = startPage; page <= endPage; ++page) {
      pages.add(page);
    }
    return pages;
  }

}
