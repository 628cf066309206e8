package com.ralreza.server.logging.syslog;

import com.ralreza.server.events.NetworkChangeEvent;
import com.ralreza.server.events.NetworkChangeException;
import com.ralreza.server.events.NetworkChangeListener;
import com.ralreza.server.logging.LogType;
import com.ralreza.util.PeriodicValue;
import com.ralreza.util.ValueHolder;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * A base formatter class for making Syslog compliant formatter
 */
public abstract class SyslogFormatter implements ValueHolder<String>, NetworkChangeListener
{
  /**
   * Flush the cache every 5 minutes
   */
  public static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(5L);

  /**
   * Constant Space to be used in header
   */
  public static final char SPACE = 32;

  private final HostNameSource hostNameProvider;
  /**
   * Cached hostname because of the expense in retrieving it
   */
  private final PeriodicValue<String> cache;
  private final int maxLength;

  /**
   * Creates a {@link SyslogFormatter} out of all needed parts
   */
  protected SyslogFormatter(int maxLength)
  {
    // initFormats runs before any field here is assigned, and before subclass initializers;
    // overrides must not depend on either.
    initFormats();
    hostNameProvider = new HostNameProvider();
    // The cache uses this formatter's get() as its value source, refreshed on FLUSH_INTERVAL.
    cache = new PeriodicValue<String>(this, FLUSH_INTERVAL);
    this.maxLength = maxLength;
  }

  protected SyslogFormatter(HostNameSource valueHolder, int maxLength)
  {
    initFormats();
    this.hostNameProvider = valueHolder;
    cache = new PeriodicValue<String>(this, FLUSH_INTERVAL);
    this.maxLength = maxLength;
  }

  /**
   * @param pri the value to be used as the syslog priority
   * @param messageLevel
   * @param logType key that corresponds to a particular domain in the product.
   * @param msgCode code associated to the log entry
   * @param sess session that originated the log entry or the log entry itself.
   * @param sequenceNum
   * @param message the message to send to the syslog facility
   *
   * @return String Conforming to syslog standards
   */
  public abstract String format(final int pri, final Level messageLevel, final LogType logType, final String msgCode,
                                final String sess, final long sequenceNum, final String message);

  /**
   * Recreates the DateFormats used to convert a timestamp into String
   */
  public abstract void reinitFormats();

  /**
   * Creates a template for the Formatted Date
   */
  public abstract void initFormats();

  /**
   * Turns a {@link Calendar} into a String timestamp
   * @param cal Calendar to be turned into a timestamp
   * @return String of the timestamp
   */
  public abstract String formatTimestamp(final Calendar cal);

  /**
   * @return the source of host names
   */
  public HostNameSource getHostNameProvider()
  {
    return hostNameProvider;
  }

  /**
   * @return the cached host name
   */
  public String getHostName()
  {
    return cache.get();
  }

  /**
   * Cancels the refresh of the hostname cache
   */
  @Override
  public void reset()
  {
    // Only stops the host name refresh; the formats stay usable.
    cache.cancelRefresh();
  }

  /**
   * Append terminator after truncating message size to the maximum message length
   *
   * @param message
   * @param headerLength
   * @param terminator
   *
   * @return the message ending with the terminator, or an empty string if the header leaves no room
   */
  public String appendTerminator(String message, int headerLength, String terminator)
  {
    int messageLength = message.length();
    // The message must be non-empty; an empty string throws StringIndexOutOfBoundsException here.
    char lastChar = message.charAt(messageLength - 1);

    int maxMessageLength = maxLength - headerLength;
    // Example: limit 1024 and header 40 leave 984 characters for the body. A header at or over the
    // limit yields "" with no terminator.
    if (maxMessageLength > 0)
    {
      boolean messageTooBig = (messageLength > maxMessageLength);

      // has space already been reserved for terminator?
      if (!messageTooBig && (lastChar == '\n'))
      {
        // A fitting message that already ends in a newline is returned unchanged; any other
        // message gets the terminator appended.
        return message;
      }
      else
      {
        return truncate(message, maxMessageLength, terminator);
      }
    }
    return "";
  }

  private String truncate(String message, int maxMessageLength, String terminator)
  {
    // Cut so body plus terminator equals the room left. Example: room 984, terminator "\n",
    // 1000-character message gives its first 983 characters plus "\n". A cut message loses its own
    // trailing newline.
    String result = (message.length() <= (maxMessageLength - terminator.length()))
        ? message : message.substring(0, maxMessageLength - terminator.length());
    StringBuilder sb = new StringBuilder(result);
    sb.append(terminator);
    return sb.toString();
  }

  @Override
  public void onNetworkChange(NetworkChangeEvent changeEvent) throws NetworkChangeException
  {
    // A network change forces a new host name lookup, so headers pick up a changed address.
    cache.refresh();
  }
}
