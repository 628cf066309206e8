/*
 * Implements the SocketFactory methods by calling the matching java.net.Socket constructor, with
 * no extra layer.
 */
package com.ralreza.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Makes plain (unencrypted) TCP sockets, where a socket factory is needed and no SSL is used.
 */
public class PlainSocketFactory extends SocketFactory
{
  @Override
  public Socket createSocket()
  {
    // The socket is left unconnected, so the caller can set options or a timeout before
    // connecting.
    return new Socket();
  }

  @Override
  public Socket createSocket(final String host, final int port) throws IOException
  {
    // These constructors resolve and connect at once, and throw IOException when that fails.
    return new Socket(host, port);
  }

  @Override
  public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
    throws IOException
  {
    return new Socket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(final InetAddress host, final int port) throws IOException
  {
    return new Socket(host, port);
  }

  @Override
  public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
    throws IOException
  {
    return new Socket(address, port, localAddress, localPort);
  }
}
