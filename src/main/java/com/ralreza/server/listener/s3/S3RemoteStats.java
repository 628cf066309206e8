/*
 * Accumulates per-URL request counters for S3 remote policies in a lazily created singleton,
 * grouped by reference name, with a running total per reference and a server-wide total. Static
 * entry points delegate to the instance. record sorts each request or response by HTTP method into
 * read, write, multipart and metadata counts, and updates the URL entry, its reference total and
 * the server total together. Removing a URL subtracts its counts from both totals, so the totals
 * keep matching the remaining entries. The reference map and each URL map are guarded by their own
 * monitors, and the counters by their RequestStats instance.
 */
package com.ralreza.server.listener.s3;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains statistics for S3 Remote Policy usage. This includes read, write,
 * multipart, and metadata statistics. Overall totals are maintained for the
 * server, as well as for each Reference.
 */
public final class S3RemoteStats {
  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  /**
   * Created on the first getInstance call under the class lock; every static method goes through
   * it.
   */
  private static S3RemoteStats instance;
  private final Map<String, PolicyStats> policyStats = new HashMap<>();
  private final RequestStats totals = new RequestStats();

  private S3RemoteStats() {
  }

  public static synchronized S3RemoteStats getInstance() {
    if (instance == null) {
      instance = new S3RemoteStats();
    }

    return instance;
  }

  public static RequestStats getTotals() {
    // Returns the live server-wide counters, not a copy, so later reads see later updates.
    return getInstance().totals;
  }

  public static List<RequestStats> getAllStats() {
    return getInstance().snapshotAll();
  }

  public static List<RequestStats> getStats(final String[] names) {
    return getInstance().collectStats(names);
  }

  public static void recordRequest(final S3RemotePolicy policy, final ProcessState state, final DataFunnel funnel) {
    getInstance().recordRequestFor(policy.getReferenceName(), state, funnel);
  }

  public static void recordResponse(final S3RemotePolicy policy, final ProcessState state, final DataFunnel funnel) {
    getInstance().recordResponseFor(policy.getReferenceName(), state, funnel);
  }

  public static void removeStats(final String policyName, final String url) {
    getInstance().removeStatsFor(policyName, url);
  }

  public static void reset() {
    getInstance().clearAll();
  }

  private List<RequestStats> snapshotAll() {
    final List<String> names;
    synchronized (policyStats) {
      names = new ArrayList<>(policyStats.keySet());
    }
    // Names are copied under the lock and stats are collected afterwards, so references added in
    // between are left out of this result.
    return collectStats(names.toArray(new String[0]));
  }

  /**
   * Returns only per-URL entries, not per-reference totals; an unknown name gets an empty
   * PolicyStats created for it and contributes nothing.
   */
  public List<RequestStats> collectStats(final String[] names) {
    final List<RequestStats> stats = new ArrayList<>();

    for (final String policyName : names) {
      stats.addAll(policyStatsFor(policyName).getStats());
    }

    return stats;
  }

  /**
   * Lazy-loaded generator of the stats for the policy with the provided reference name.
   */
  private PolicyStats policyStatsFor(final String referenceName) {
    synchronized (policyStats) {
      PolicyStats stats = policyStats.get(referenceName);
      // Get-or-create runs under the map lock, so concurrent first uses of one name share a single
      // PolicyStats.
      if (stats == null) {
        stats = new PolicyStats(referenceName);
        policyStats.put(referenceName, stats);
      }

      return stats;
    }
  }

  private void recordRequestFor(final String name, final ProcessState state, final DataFunnel funnel) {
    policyStatsFor(name).recordRequest(state, funnel);
  }

  private void recordResponseFor(final String name, final ProcessState state, final DataFunnel funnel) {
    policyStatsFor(name).recordResponse(state, funnel);
  }

  private void clearAll() {
    // The per-reference totals need no reset because they are dropped along with their
    // PolicyStats.
    totals.reset();

    synchronized (policyStats) {
      policyStats.clear();
    }
  }

  private void removeStatsFor(final String referenceName, final String url) {
    // Goes through policyStatsFor, so removing from an unknown reference first creates an empty
    // entry for it.
    policyStatsFor(referenceName).remove(url);
  }

  private static String getRemoteUrl(final ProcessState state) {
    S3RemotePolicy remotePolicy = (S3RemotePolicy) state.getRemotePolicy();
    String rawPath = state.getRequestUri();
    String url = rawPath;
    try {
      // The URL key is the policy's remote URL with its query dropped; if that URL is malformed,
      // the raw request URI, query included, is used instead.
      url = stripQuery(remotePolicy.getRemoteURL(rawPath, state).toString());
    } catch (MalformedURLException ex) {
    }

    return url;
  }

  private static String stripQuery(final String url) {
    String cleaned = url;
    int index = url.indexOf('?');
    if (index >= 0) {
      cleaned = url.substring(0, index);
    }

    return cleaned;
  }

  private static final long parseLongHeader(final MultiMap headers, String header) {
    String valStr = headers.get(header);
    long val = 0;

    // A missing or empty header gives 0, as does an unparsable value, which is logged at fine
    // level; "-5" parses to -5.
    if (!StringUtils.isEmpty(valStr)) {
      try {
        val = Long.valueOf(valStr);
      } catch (NumberFormatException ex) {
        LOG.fine("S3RP_STATISTICS_ERROR", ex);
      }
    }

    return val;
  }

  /**
   * Provides a set of {@link RequestStats} for remote URLs used by
   * a given Reference / {@link S3RemotePolicy}.
   */
  private final class PolicyStats {
    private final String referenceName;
    /**
     * Per-URL entries for this reference, guarded by their own monitor.
     */
    private final Map<String, RequestStats> statsByUrl = new HashMap<>();
    /**
     * Sum of this reference's URL counts, changed in step with the server-wide totals.
     */
    private final RequestStats total = new RequestStats();

    public PolicyStats(final String name) {
      referenceName = name;
    }

    public List<RequestStats> getStats() {
      synchronized (statsByUrl) {
        return new ArrayList<>(statsByUrl.values());
      }
    }

    public void recordRequest(final ProcessState state, final DataFunnel funnel) {
      record(state, funnel, false);
    }

    public void recordResponse(final ProcessState state, final DataFunnel funnel) {
      record(state, funnel, true);
    }

    public void record(final ProcessState state, final DataFunnel funnel, final boolean isResponse) {
      String url = getRemoteUrl(state);
      String method = state.getHttpMethod();

      boolean isRead = false;
      boolean isWrite = false;
      boolean isDelete = false;
      boolean isMetadata = false;
      long contentLen = 0;

      // A GET counts as a read; its size comes from the response Content-Length header when
      // present, otherwise from the funnel, and stays 0 if the funnel fails.
      if ("GET".equals(method)) {
        isRead = true;
        MultiMap response = state.getResponseHeadersOrCreate();

        String contentLengthHeader = "Content-Length";
        if (response.contains(contentLengthHeader)) {
          contentLen = parseLongHeader(response, contentLengthHeader);
        } else {
          try {
            contentLen = funnel.getSize();
          } catch (DataFunnelExportException ex) {
            LOG.fine("S3RP_STATISTICS_ERROR", ex);
          }
        }
      } else if ("PUT".equals(method)) {
        isWrite = true;
        S3Vendor vendor = S3Vendor.getVendor((S3RemotePolicy) state.getRemotePolicy());
        MultiMap headers = state.getRequestHeadersOrCreate();
        // Multipart uploads use the plain Content-Length header and other PUTs use the vendor's
        // header name; an empty name leaves the length at 0.
        String contentLengthHeader = state.hasState(ProcessStateKey.S3_MULTIPART)
          ? "Content-Length" : vendor.getContentLengthHeader();

        if (!StringUtils.isEmpty(contentLengthHeader)) {
          contentLen = parseLongHeader(headers, contentLengthHeader);
        }
      } else if ("DELETE".equals(method)) {
        isDelete = true;
      } else if ("HEAD".equals(method)) {
        // A HEAD counts only as metadata: on the response, or on the request in the error phase
        // when the state's content length is not 404.
        isMetadata = isResponse || (state.isErrorPhase() && state.getContentLength() != 404);
      } else if ("POST".equals(method)) {
        isMetadata = isResponse || state.isErrorPhase();
      }

      // For read, write and delete this replaces any earlier value, so a GET response counts as
      // both a read and a metadata access, while a GET request without error counts only as a
      // read.
      if (isRead || isWrite || isDelete) {
        // Add additional stats based on the response / error code.
        isMetadata = isResponse || state.isErrorPhase();
      }

      // Other methods, and HEAD or POST requests outside the error phase, set none of the flags
      // and change no counters.
      if (isRead || isWrite || isDelete || isMetadata) {
        String path = PathDecoder.decode(state.getRequestUri());
        long now = System.currentTimeMillis();

        RequestStats stats = null;
        synchronized (statsByUrl) {
          stats = statsByUrl.get(url);
          if (stats == null) {
            // The first record for a URL creates its entry with the current length and time; the
            // decoded request path is stored as the entry's host.
            stats = new RequestStats(referenceName, path, url, contentLen, now);
            statsByUrl.put(url, stats);
          }
        }

        stats.setLastAccess(now);

        if (isRead) {
          stats.incrementReadCount();
          total.incrementReadCount();
          totals.incrementReadCount();

          // The length is refreshed only on reads that are not also metadata, such as a GET
          // request without error, and not on its response.
          if (!isMetadata) {
            stats.setContentLength(contentLen);
          }
        } else {
          if (isWrite || isDelete) {
            // Multipart parts, whether PUT or DELETE, count as multipart instead of write; any
            // other DELETE counts as a write but never changes the length.
            if ("part".equals(state.getStateValue(ProcessStateKey.S3_MULTIPART))) {
              stats.incrementMultipartCount();
              total.incrementMultipartCount();
              totals.incrementMultipartCount();
            } else {
              stats.incrementWriteCount();
              total.incrementWriteCount();
              totals.incrementWriteCount();
              if (isWrite) {
                stats.setContentLength(contentLen);
              }
            }
          }
        }

        if (isMetadata) {
          stats.incrementMetadataCount();
          total.incrementMetadataCount();
          totals.incrementMetadataCount();
        }
      }
    }

    public void remove(final String url) {
      RequestStats stat = null;

      synchronized (statsByUrl) {
        stat = statsByUrl.remove(url);
      }

      // An unknown URL changes nothing; otherwise the removed counts come off both the reference
      // total and the server total.
      if (stat != null) {
        long read = stat.getReadCount();
        long write = stat.getWriteCount();
        long multipart = stat.getMultipartCount();
        long metadata = stat.getMetadataCount();

        total.subtractReadCount(read);
        total.subtractWriteCount(write);
        total.subtractMultipartCount(multipart);
        total.subtractMetadataCount(metadata);

        totals.subtractReadCount(read);
        totals.subtractWriteCount(write);
        totals.subtractMultipartCount(multipart);
        totals.subtractMetadataCount(metadata);
      }
    }
  }

  /**
   * Provides read only access to statistics for an individual remote URL
   * of an S3 Remote Policy.
   */
  public static final class RequestStats {
    private String referenceName;
    private String host;
    private String url;
    private long contentLength;
    private long readCount;
    private long metadataCount;
    private long writeCount;
    private long multipartCount;
    private long lastAccess;

    /**
     * Used for the total objects, which have no reference, host or URL.
     */
    private RequestStats() {
    }

    private RequestStats(final String referenceName, final String host, final String url, final long contentLength, final long lastAccess) {
      this.referenceName = referenceName;
      this.host = host;
      this.url = url;
      this.contentLength = contentLength;
      this.lastAccess = lastAccess;
    }

    public String getReferenceName() {
      return referenceName;
    }

    public String getHost() {
      return host;
    }

    public String getUrl() {
      return url;
    }

    /**
     * Every accessor and mutator synchronizes on this instance, so concurrent increments and
     * subtractions are not lost.
     */
    public synchronized long getContentLength() {
      return contentLength;
    }

    /**
     * Mutators are private, so only the enclosing class can change values, while callers get
     * read-only getters.
     */
    private synchronized void setContentLength(final long contentLen) {
      this.contentLength = contentLen;
    }

    public synchronized long getReadCount() {
      return readCount;
    }

    public synchronized long getWriteCount() {
      return writeCount;
    }

    public synchronized long getMultipartCount() {
      return multipartCount;
    }

    public synchronized long getMetadataCount() {
      return metadataCount;
    }

    public synchronized long getLastAccess() {
      return lastAccess;
    }

    private synchronized void setLastAccess(final long lastAccess) {
      this.lastAccess = lastAccess;
    }

    private synchronized void incrementReadCount() {
      readCount++;
    }

    private synchronized void incrementWriteCount() {
      writeCount++;
    }

    private synchronized void incrementMultipartCount() {
      multipartCount++;
    }

    private synchronized void incrementMetadataCount() {
      metadataCount++;
    }

    private synchronized void subtractReadCount(final long count) {
      readCount -= count;
    }

    private synchronized void subtractWriteCount(final long count) {
      writeCount -= count;
    }

    private synchronized void subtractMultipartCount(final long count) {
      multipartCount -= count;
    }

    private synchronized void subtractMetadataCount(final long count) {
      metadataCount -= count;
    }

    /**
     * Zeroes only the four counters; content length and last access keep their values.
     */
    private synchronized void reset() {
      readCount = 0;
      writeCount = 0;
      metadataCount = 0;
      multipartCount = 0;
    }
  }
}
