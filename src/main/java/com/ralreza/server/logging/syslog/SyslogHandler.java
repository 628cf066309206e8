package com.ralreza.server.logging.syslog;

import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.ServerLogHandler;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.ManagedObjectUtil;

import java.nio.BufferOverflowException;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * This is the connector class between the logging API and the actual Syslog client for use with
 * syslog servers and or SIEM/SRM systems
 */
public class SyslogHandler extends ServerLogHandler
{
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  private final String referenceName;
  private final String destinationName;
  private boolean enabled;
  private SyslogClient client;
  private boolean closed;
  private final SyslogRecordFilter filter;

  /**
   * Creates a new instance of the syslogHandler class and uses the supplied syslog policy to configure it
   *
   * @param policy
   */
  public SyslogHandler(SyslogPolicy policy)
  {
    this.referenceName = policy.getReferenceName();
    destinationName = ManagedObjectUtil.getNameOrReference(policy);
    filter = new SyslogRecordFilter(policy);

    this.enabled = policy.getEnabled();
    this.closed = false;
    try
    {
      // If the client cannot be built, the error goes to the error manager as OPEN_FAILURE rather
      // than to the caller, and the client stays null.
      this.client = new SyslogClient(policy);
    }
    catch (Exception e)
    {
      reportError(e.getMessage(), e, ErrorManager.OPEN_FAILURE);
    }
  }

  /**
   * Closes the Handler and liberates all resources
   */
  @Override
  public void close()
  {
    // Marked closed before the client is torn down, so publish calls made afterwards return before
    // touching the client.
    closed = true;
    if (client != null)
    {
      client.close();
      // Nulling the client makes a second close only log again.
      client = null;
    }
    logger.info("SYSHAN_MSG_CLOSE_CALLED", destinationName);
  }

  /**
   * Nothing is buffered, so there is nothing to flush
   */
  @Override
  public void flush()
  {
  }

  /**
   * Sends the record to the syslog destination
   *
   * @param record the message/event currently being logged
   */
  @Override
  public void publish(final LogRecord record)
  {
    // do nothing if closed
    if (closed || !enabled || referenceName == null)
    {
      // A handler without a reference name never publishes, whatever its enabled state.
      return;
    }

    // apply filter, if any
    final Filter f = super.getFilter();
    if (f != null)
    {
      if (!f.isLoggable(record))
      {
        return;
      }
    }
    // convert the supplied record to a string
    final Formatter formatter = getFormatter();
    // Without a formatter the raw message text is sent, with no parameter substitution.
    final String raw = (formatter == null) ? record.getMessage() : formatter.format(record);

    // Multi-line output becomes one line ending in a newline, as one syslog message per record.
    final String msg = flattenMessage(raw);

    try
    {
      // Only FSLogRecord is accepted; any other LogRecord fails this cast and is reported as
      // WRITE_FAILURE.
      FSLogRecord r = (FSLogRecord) record;
      String sess = r.getSession();
      String msgCode = r.getMessageCode();
      long seqNum = r.getSequenceNumber();

      LogType ltype;
      // The order sets precedence: a record flagged both audit and access is sent as AUDIT, then
      // ACCESS, then AI, else SYSTEM.
      if (r.isAudit())
      {
        ltype = LogType.AUDIT;
      }
      else if (r.isAccessLog())
      {
        ltype = LogType.ACCESS;
      }
      else if (r.isAiLog())
      {
        ltype = LogType.AI;
      }
      else
      {
        ltype = LogType.SYSTEM;
      }
      // A BufferOverflowException from here drops the record unreported; every other failure goes
      // to the error manager.
      client.send(record.getLevel(), msg, ltype, sess, msgCode, seqNum);
    }
    catch (BufferOverflowException boe)
    {
      // discard
    }
    catch (Exception ex)
    {
      reportError(ex.getMessage(), ex, ErrorManager.WRITE_FAILURE);
    }
  }

  /**
   * This will 'open' this handler and should start sending messages to the configured destination Applies the
   * formatter, the filter, and the error handler
   */
  @Override
  public void start()
  {
    // install the error manager for this destination
    if (this.referenceName != null)
    {
      // The error manager is installed first, so a failure while registering below is reported
      // through this destination's handler.
      setErrorManager(new SyslogErrorHandler(this.referenceName));
    }
    // This chooses the handler's own body formatter. The client formats the syslog header
    // separately with its own formatter.
    if (client != null && client.getVersion().equals(SyslogClient.SyslogVersion.ARCSIGHTCEF))
    {
      setFormatter(new ArcSightCefBodyFormatter());
    }
    else
    {
      setFormatter(new PlainFormatter());
    }
    setFilter(this.filter);
    try
    {
      LoggingManager.getInstance().addHandler(this);
      // Enabled is set only once registration succeeds; if addHandler throws, the previous value
      // stays.
      this.enabled = true;
    }
    catch (Exception e)
    {
      reportError(e.getMessage(), e, ErrorManager.GENERIC_FAILURE);
    }
  }

  /**
   * Kills the handler
   */
  @Override
  public void dispose()
  {
    // Closed before removal, so any record that still arrives returns early in publish.
    close();
    LoggingManager.getInstance().removeHandler(this);
  }

  /**
   * Sets or revokes access from the handler
   *
   * @param isEnabled
   */
  @Override
  public void setEnabled(final boolean isEnabled)
  {
    // The change is logged only for handlers with a reference name; the flag is updated either
    // way.
    if (this.referenceName != null)
    {
      final Object[] args =
      { destinationName, (isEnabled ? "enabled" : "disabled") };
      logger.info("SYSPOL_ENABLE", args);
    }
    this.enabled = isEnabled;
  }

  /**
   * Returns true if the handler is accepting messages and false otherwise
   *
   * @return whether the handler is enabled
   */
  @Override
  public boolean isEnabled()
  {
    return this.enabled;
  }

  /**
   * Returns the config that this handler is following
   *
   * @return the enabled state followed by the syslog policy
   */
  @Override
  public String toString()
  {
    final DestinationManager dm = DestinationManager.getInstance();
    // Reads the policy currently registered under the reference name, which may differ from the
    // one used at construction. It prints nothing if none is found.
    SyslogPolicy cfg = dm.getSyslogPolicy(this.referenceName);
    final String destString = (cfg == null) ? "" : cfg.toString();
    final StringBuilder sb = new StringBuilder();
    sb.append("              Enabled = \t").append(isEnabled()).append("\n");
    sb.append(destString);
    return sb.toString();
  }

  /**
   * Resets the client, if any
   */
  public void resetClient()
  {
    if (this.client != null)
    {
      this.client.reset();
    }

  }

  /**
   * Cleans out extraneous line breaks and other problematic characters <br>
   * '\r' and '\t' are dropped, spaces directly after a line break are dropped, and a line break followed by further
   * text is replaced with <br>
   * ", ". <br>
   * A newline is always appended.
   *
   * @param input
   * @return the flattened message
   */
  public static final String flattenMessage(final String input)
  {
    // Input must not be null. Example: "a\n  b\r\n" gives "a, b\n", and "a\tb" gives "ab\n".
    final StringBuilder sb = new StringBuilder();
    boolean isCurrentNewLine = false;
    int i = 0;
    final char[] carr = input.toCharArray();
    for (char c : carr)
    {
      switch (c)
      {
      case ('\r'):
      case ('\t'):
      {
        break;
      }
      case (' '):
      {
        // Spaces are dropped only while still directly after a line break; '\r' and '\t' do not
        // end that state.
        if (!isCurrentNewLine)
        {
          sb.append(c);
        }
        break;
      }
      case ('\n'):
      {
        isCurrentNewLine = true;
        break;
      }
      default:
      {
        if (isCurrentNewLine)
        {
          if (i + 1 < carr.length)
          {
            sb.append(", ");
          }
        }
        isCurrentNewLine = false;
        sb.append(c);
        break;
      }
      }
      i++;
    }
    // Added even to empty input, so "" gives "\n".
    sb.append('\n');
    return sb.toString();
  }

}
