package com.ralreza.server.logging.syslog;

import com.ralreza.server.logging.LogType;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * RFC3164 implementation of a SyslogFormatter. RFC3164 has a standard header, but no standard body. <br>
 * The format is as follows: <br>
 * - &lt;PRI&gt;TIMESTAMP HOSTNAME TAG: MESSAGE <br>
 * - TIMESTAMP is the local time (MMM d HH:mm:ss). Single-digit days are padded with an extra space <br>
 * - TAG must not contain spaces or be larger than 32 characters <br>
 * The whole message, including the terminating newline, is truncated to {@link #MAX_MESSAGE_LENGTH} characters.
 */
public class Rfc3164Formatter extends SyslogFormatter
{
  private static final String NEWLINE = "\n";
  private SimpleDateFormat paddedDateFormat;
  private SimpleDateFormat dateFormat;
  /**
   * Date format for Timestamps with a single-digit day
   */
  public static final String DATE_FORMAT_PADDED = "MMM  d HH:mm:ss";
  /**
   * Date format for Timestamps
   */
  public static final String DATE_FORMAT = "MMM d HH:mm:ss";
  private static final int MAX_TAG_LENGTH = 32;
  /**
   * Max size of message section
   */
  public static final int MAX_MESSAGE_LENGTH = (int) BinaryDataUnit.KILOBYTES.toBytes(1);

  /**
   * Constructs Rfc3164Formatter
   */
  public Rfc3164Formatter()
  {
    // The limit covers header, body and newline together, counted in characters, not encoded
    // bytes.
    super(MAX_MESSAGE_LENGTH);
  }

  protected Rfc3164Formatter(HostNameSource hnp)
  {
    super(hnp, MAX_MESSAGE_LENGTH);
  }

  @Override
  public String format(final int priorityCode, final Level level, LogType logType, final String messageCode,
                       final String session, final long sequenceNum, final String message)
      throws IllegalArgumentException
  {

    // Checked before anything is built, so an empty, spaced or over-32-character log name yields
    // an exception and no message.
    validateLogName(logType.getLogName());

    final StringBuilder sb = new StringBuilder();
    // Only priority, timestamp, host name and log name are written; level, message code, session
    // and sequence number are ignored in this format.
    sb.append(createHeader(priorityCode, logType.getLogName()));

    // The header length is passed so that header plus body stay within MAX_MESSAGE_LENGTH.
    sb.append(appendTerminator(message, sb.length(), NEWLINE));
    return sb.toString();
  }

  /**
   * Checks that the name of the log is not empty, has no spaces and is not too long
   *
   * @param name
   * @throws IllegalArgumentException
   */
  public void validateLogName(final String name) throws IllegalArgumentException
  {

    if (StringUtils.isEmpty(name) || name.contains(" ") || (name.length() > MAX_TAG_LENGTH))
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * {@link SyslogFormatter} this is used mainly to construct the header portion of an RFC3164 compliant syslog message.
   * The {@code HOSTNAME} is appended to the timestamp. Padding is done in {@code formatTimestamp}
   * <ol>
   * <li>{@code createHeader(1, "failover")}
   * <li>{@code createHeader(22, "user")}
   * </ol>
   *
   * @param priorityCode integer representing priority value
   * @param logType      string describing the log type i.e. "failover, user"
   * @return full header string representing the header properly constructed
   */
  protected String createHeader(final int priorityCode, final String logType)
  {

    final StringBuilder sb = new StringBuilder();

    // Example: priority 22 and log type "user" give "<22>TIMESTAMP host user: ".
    sb.append('<').append(priorityCode).append('>');

    // timestamp is padded by the formatTimestamp method
    sb.append(this.formatTimestamp(Calendar.getInstance()));

    // append first space
    sb.append(' ');

    // hostname
    sb.append(getHostName());

    sb.append(' ');

    // append logType
    sb.append(logType);

    // append ':' then a space
    sb.append(':').append(' ');
    return sb.toString();
  }

  @Override
  public void initFormats()
  {

    // Called from the SyslogFormatter constructor before this class's initializers run, so these
    // fields must keep no initializers or they would overwrite what is set here.
    paddedDateFormat = new SimpleDateFormat(DATE_FORMAT_PADDED, ResourceBundleWrapper.LOGGING.getLocale());
    // Timestamps use the JVM default time zone, as RFC3164 carries no zone.
    paddedDateFormat.setTimeZone(TimeZone.getDefault());
    dateFormat = new SimpleDateFormat(DATE_FORMAT, ResourceBundleWrapper.LOGGING.getLocale());
    dateFormat.setTimeZone(TimeZone.getDefault());
  }

  @Override
  public void reinitFormats()
  {

    SimpleDateFormat tmp = new SimpleDateFormat(DATE_FORMAT_PADDED, ResourceBundleWrapper.LOGGING.getLocale());
    tmp.setTimeZone(TimeZone.getDefault());
    synchronized (paddedDateFormat)
    {
      paddedDateFormat = tmp;
    }

    tmp = new SimpleDateFormat(DATE_FORMAT, ResourceBundleWrapper.LOGGING.getLocale());
    tmp.setTimeZone(TimeZone.getDefault());
    synchronized (dateFormat)
    {
      dateFormat = tmp;
    }
  }

  @Override
  public String formatTimestamp(final Calendar cal)
  {

    final Date d = cal.getTime();
    // Days 1–9 get a second space, keeping the day field two characters wide.
    if (cal.get(Calendar.DAY_OF_MONTH) < 10)
    {
      // SimpleDateFormat is not thread-safe, so each format call holds the format's lock.
      synchronized (paddedDateFormat)
      {
        return paddedDateFormat.format(d);
      }
    }
    synchronized (dateFormat)
    {
      return dateFormat.format(d);
    }
  }

  @Override
  public String get()
  {

    // Fallback order: resolved host name, then primary IP, then management address; null if all
    // three are null.
    final HostNameSource hp = getHostNameProvider();
    String hname = hp.resolvedHostName();
    if (hname == null)
    {
      hname = hp.primaryIpAddress();
      if (hname == null)
      {
        hname = hp.managementAddress();
      }
    }
    return hname;
  }

}
