package com.ralreza.server.logging.syslog;

import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LogType;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.logging.Level;

/**
 * Defines an object capable of sending a syslog messages according to either <i>TCP</i> or <i>UDP</i> protocols. Each
 * {@link SyslogClient} holds a corresponding {@link SyslogFormatter} whose output it sends to its set {@link
 * SyslogTransport}( {@link UdpSyslogConnection} or {@link TcpSyslogConnection} respectively
 */
public class SyslogClient
{
    private static final SyslogFacility DEFAULT_FACILITY = SyslogFacility.USER;
    private final SyslogFormatter formatter;

    /**
   * Key Associated to the SyslogClient
   */
  public static final String CLIENT_KEY =
                                          StringUtils.removeWhitespace(ResourceBundleWrapper.LOGGING
                                                  .getString("SYSCLI_KEY", "@15418"));

  private final SyslogFacility facility;
  private SyslogTransport transport;
  private final SyslogVersion version;

  public enum SyslogVersion
  {
    RFC3164, RFC5424, ARCSIGHTCEF

  }

  /**
   * Creates a fully configured SyslogClient
   *
   * @param policy Syslog policy to configure the client
   *
   * @throws SyslogException If the SyslogClient cannot be configured from the {@link SyslogPolicy}
   */
  public SyslogClient(SyslogPolicy policy) throws SyslogException
  {
    this.facility = policy.getFacility();
    SyslogPolicy.Protocol proto = policy.getProtocol();
    if (SyslogPolicy.Protocol.TCP == proto)
    {
      // Only TCP selects TcpSyslogConnection; any other protocol value, null included, uses UDP.
      this.transport = new TcpSyslogConnection(policy);
    }
    else
    {
      this.transport = new UdpSyslogConnection(policy);

    }
    // The transport is built first; if its constructor throws, no formatter is created or
    // registered as a listener.
    version = policy.getSyslogVersion();
    this.formatter = createFormatter(version);
    // Registered so the formatter refreshes its cached host name when the network changes.
    NetworkInterfacePolicy.addNetworkChangeListener(formatter);

  }

  /**
   * Creates a basic session less SyslogClient without a transport
   *
   * @param version SyslogVersion to generate the client out of
   */
  protected SyslogClient(SyslogVersion version)
  {
    // Leaves the transport null until setTransport is called; a send before then fails with a
    // SyslogException.
    this.facility = DEFAULT_FACILITY;
    this.version = version;
    this.formatter = createFormatter(version);
    NetworkInterfacePolicy.addNetworkChangeListener(formatter);
  }

    /**
     * Sets a SyslogTransport to send the syslog messages over
     *
     * @param transport the connection to send messages over
     */
  public void setTransport(final SyslogTransport transport)
  {
    this.transport = transport;
  }

  /**
   * Returns the transport used by this client to distribute syslog messages
   *
   * @return a Syslog Transport
   */
  public SyslogTransport getTransport()
  {
    return transport;
  }

  /**
   * Creates a syslog formatter corresponding to the supplied {@link SyslogVersion}
   *
   * @param version to search by
   *
   * @return a new {@link SyslogFormatter} instance based on the supplied {@link SyslogVersion}
   */

  public SyslogFormatter createFormatter(SyslogVersion version)
  {
    final SyslogFormatter formatter;

    switch (version)
    {
    case RFC5424:
      formatter = new Rfc5424Formatter();
      break;
    case ARCSIGHTCEF:
      formatter = new ArcSightCefFormatter();
      break;
    // RFC3164 and any version not listed above get the RFC3164 formatter.
    default:
      formatter = new Rfc3164Formatter();
    }
    return formatter;
  }

  /**
   * Returns the version set by this client
   *
   * @return a Syslog version.
   */
  public SyslogVersion getVersion()
  {
    return version;
  }

  /**
   * Sends the message to the syslog destination
   *
   * @param messageLevel level of the message to send
   * @param msg The message
   * @param logType key that corresponds to a particular domain in the product.
   * @param session session that originated the log entry or the log entry itself.
   * @param msgCode code associated to the log entry
   * @param sequenceNum sequence number of the log entry
   *
   * @throws SyslogException if the {@link SyslogTransport} throws an exception
   */
  public void send(final Level messageLevel, final String msg, final LogType logType, final String session,
                   final String msgCode, final long sequenceNum) throws SyslogException
  {
    // A null or unmapped level gives null here; unboxing throws NullPointerException outside the
    // try, so it is not wrapped.
    int sev = SyslogUtil.LEVEL_PRIORITIES.get(messageLevel);
    // The priority is the facility id times 8 plus the severity; out-of-range results throw
    // IllegalArgumentException unwrapped.
    int pri = SyslogUtil.createPriority(this.facility.getId(), sev);
    byte[] sendBytes = StringUtils.getUtf8Bytes(formatter.format(pri, messageLevel, logType, msgCode,
                                                                 session, sequenceNum, msg));
    try
    {

      // Only transport failures are wrapped in SyslogException.
      transport.send(sendBytes);
    }
    catch (Exception e)
    {
      throw new SyslogException(e.getMessage(), e);
    }
  }

  protected void close()
  {
    // Host name refresh is stopped before the transport is closed.
    formatter.reset();
    this.transport.close();
  }

  /**
   * Recreates the formatter's timestamp formats
   */
  public void reset()
  {
    // Only the timestamp formats are rebuilt, picking up the current default time zone and locale;
    // the transport is untouched.
    formatter.reinitFormats();

  }
}
