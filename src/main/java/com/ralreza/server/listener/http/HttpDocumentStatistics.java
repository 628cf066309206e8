/*
 * Feeds document-level performance counters: the constructor looks up six named counters from the
 * statistics manager once, and the record methods push a document size, a proxy event or an error
 * into them through StatisticsRecorder, passing the session state along. Any counter may stay
 * null, and each record method skips a null counter rather than failing.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;

public class HttpDocumentStatistics
{
  private static final TypedLogger log =
      LoggingManager.getInstance().getSystemLogger();

  // Performance statistics counters
  private StatisticsCounter docChars;
  private StatisticsCounter docSizeAverage;
  private StatisticsCounter docSizeMax;
  private StatisticsCounter docSizeMin;
  private StatisticsCounter docProxies;
  private StatisticsCounter docTotalErrors;

  /**
   * Build object
   */
  public HttpDocumentStatistics()
  {
    StatisticsManager smgr = StatisticsManager.getInstance();
    // With no statistics manager, every counter stays null and all record calls do nothing.
    if (smgr != null)
    {
      // Lookups run in order inside one try, so a failure leaves that counter and every later one
      // null while earlier ones stay set; a failure on docSizeMax, for example, still leaves
      // docChars and docSizeAverage usable.
      try
      {
        docChars =
            smgr.getCounter("fsgsDocChars");
        docSizeAverage =
            smgr.getCounter("fsgsDocSizeAverage");
        docSizeMax =
            smgr.getCounter("fsgsDocSizeMax");
        docSizeMin =
            smgr.getCounter("fsgsDocSizeMin");
        docProxies =
            smgr.getCounter("fsgsDocProxies");
        docTotalErrors =
            smgr.getCounter("fsgsDocTotalErrors");
      }
      catch (StatisticsCounterException stex)
      {
        log.warning("FSRV_GET_STATISTICS_COUNTER_FAILED", stex);
      }
    }
  }

  /**
   * Record the size of a document.
   *
   * @param docSize the document size
   * @param state   the ProcessState for the current session
   */
  public void recordDocumentSize(long docSize, ProcessState state)
  {
    // The same size feeds four counters: a running total of characters, an average, a maximum and
    // a minimum, each checked separately.
    if (docChars != null)
    {
      StatisticsRecorder.add(docChars, docSize, state);
    }
    if (docSizeAverage != null)
    {
      StatisticsRecorder.updateAverage(docSizeAverage, docSize, state);
    }
    if (docSizeMax != null)
    {
      StatisticsRecorder.updateMaximum(docSizeMax, docSize, state);
    }
    if (docSizeMin != null)
    {
      StatisticsRecorder.updateMinimum(docSizeMin, docSize, state);
    }
  }

  /**
   * Record a proxy operation.
   *
   * @param state the ProcessState for the current session
   */
  public void recordProxy(ProcessState state)
  {
    // Each proxy operation adds exactly one to the proxy count.
    if (docProxies != null)
    {
      StatisticsRecorder.increment(docProxies, state);
    }
  }

  /**
   * Record an error.
   *
   * @param state the ProcessState for the current session
   */
  public void recordError(ProcessState state)
  {
    // Each error adds one, independent of the size counters.
    if (docTotalErrors != null)
    {
      StatisticsRecorder.increment(docTotalErrors, state);
    }
  }
}
