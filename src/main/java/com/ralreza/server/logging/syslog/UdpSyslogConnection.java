/*
 * Resolves the policy's host and port once at construction and opens a DatagramSocket bound to any
 * free local port. send then wraps each message in one packet addressed to that host and port.
 * Every setup failure becomes a SyslogException, so callers handle a single exception type.
 */
package com.ralreza.server.logging.syslog;

import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Implementation of {@link SyslogTransport} that sends each message as one UDP datagram.
 */
public class UdpSyslogConnection implements SyslogTransport
{
  private final DatagramSocket socket;
  private final InetAddress address;
  private final int port;

  /**
   * @param policy of the associated Syslog
   * @throws SyslogException if the policy's host or port is not valid or no socket can be opened
   */
  public UdpSyslogConnection(SyslogPolicy policy) throws SyslogException
  {
    String host = policy.getHostName();
    try
    {
      // The port is parsed first, so a non-numeric port fails before any name lookup or socket is
      // made.
      this.port = Integer.parseInt(policy.getPort());
      this.address = InetAddress.getByName(host);
      this.socket = new DatagramSocket();
    }
    catch (NumberFormatException e)
    {
      throw new SyslogException(e.getMessage());
    }
    catch (UnknownHostException e)
    {
      throw new SyslogException(
          ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_OPEN_FAILED_UNKNOWN_HOST", host), e);
    }
    catch (SocketException e)
    {
      throw new SyslogException(e.getMessage(), e);
    }
  }

  @Override
  public void send(byte[] msg) throws IOException
  {
    // UDP gives no delivery report; send throws only when the packet cannot be handed to the
    // network.
    socket.send(new DatagramPacket(msg, msg.length, address, port));
  }

  @Override
  public void close()
  {
    socket.close();
  }
}
