package com.ralreza.server.security.protocol;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class is used to create SSL client sockets for outgoing connections.
 * It is a simple delegate that supports filtering the protocols and cipher
 * suites before they are used to configure the new sockets.
 *
 */
public final class FSSocketFactory extends SSLSocketFactory {

  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  private final SSLSocketFactory delegate;

  /**
   * Whether to wrap sockets in a LoggingSSLSocket.
   *
   * @see LoggingSSLSocket
   */
  private final boolean wrapSockets;

  /**
   * Whether to forward listener registration to the
   * underlying socket implementations.
   *
   * @see LoggingSSLSocket
   */
  private final boolean forwardListeners;

  /** Protocols that are filtered and enabled on new sockets. */
  private String[] enabledProtocols;

  /** Cipher suites that are filtered and enabled on new sockets. */
  private String[] enabledCipherSuites;

  /**
   * Creates a new instance of this socket factory using the provided
   * {@link SSLSocketFactory} as a delegate.
   *
   * @param delegate
   *          The {@link SSLSocketFactory} to use as a delegate.
   * @param wrapSockets
   *          Whether new SSL sockets are wrapped in a {@link LoggingSSLSocket}.
   * @param forwardListeners
   *          Whether wrapped sockets pass handshake listeners on to the
   *          underlying sockets.
   */
  public FSSocketFactory(final SSLSocketFactory delegate, final boolean wrapSockets, final boolean forwardListeners)
  {
    this.delegate = delegate;
    this.wrapSockets = wrapSockets;
    this.forwardListeners = forwardListeners;

    // Always initialize protocols and cipher suites to sane defaults.
    FipsManager manager = FipsManager.getInstance();
    // Defaults are chosen once, at construction. On most VMs computeSupportedProtocols() opens a
    // probe socket here, and an IOException there becomes IllegalStateException.
    if (manager.isFipsMode()) {
      applyFipsDefaults();
    } else {
      applyDefaults();
    }

    if (LOG.isFinerEnabled()) {
      LOG.finer("FSSocketFactory()");
      LOG.finer("FSSocketFactory.getEnabledProtocols(): " + StringUtils.join(getEnabledProtocols()));
      LOG.finer("FSSocketFactory.getEnabledCipherSuites(): " + StringUtils.join(getEnabledCipherSuites()));
    }
  }

  /**
   * Returns the default cipher suites that are also supported by this factory.
   * 
   * @return an array of cipher suite names.
   */
  @Override
  public final String[] getDefaultCipherSuites()
  {
    final String[] cipherSuites = getSupportedCipherSuites();
    return ProtocolDefaults.intersectCipherSuites(ProtocolDefaults.DEFAULT_CIPHER_SUITES, cipherSuites);
  }

  /**
   * Returns the names of the cipher suites supported by both this factory and
   * the associated JVM SSLSocketFactory.
   * 
   * @return An array of cipher names.
   */
  @Override
  public final String[] getSupportedCipherSuites()
  {
    final SSLSocketFactory delegate = this.delegate;
    // Recomputed on each call from the current FIPS mode, so it can differ from the enabled list
    // fixed at construction.
    final String[] preferredCiphers = FipsManager.getInstance().isFipsMode()
        ? ProtocolDefaults.FIPS_CIPHER_SUITES : ProtocolDefaults.getAvailableCipherSuites();
    final String[] supportedCiphers = delegate.getSupportedCipherSuites();
    return ProtocolDefaults.intersectCipherSuites(preferredCiphers, supportedCiphers);
  }

  @Override
  public final Socket createSocket(final Socket s,
                                   final String host,
                                   final int port,
                                   final boolean autoClose)
          throws IOException
  {
    // Layered sockets created through this method never start the handshake here.
    return createLayeredSocket(s, host, port, autoClose, false);
  }

  /**
   * Creates a layered socket that optionally initiates the SSL handshake.
   *
   * @param socket
   *          The socket over which the SSL socket is layered.
   * @param host
   *          The host to which the layered socket will be connected.
   * @param port
   *          The port to which the layered socket will be connected.
   * @param autoClose
   *          Whether the underlying socket should be closed when closing this
   *          socket.
   * @param startHandshake
   *          Whether the SSL handshake should be initiated immediately.
   * @return The new layered socket.
   * @throws IOException
   *           If an error occurred trying to create a new layered socket.
   */
  public final Socket createLayeredSocket(final Socket socket,
                                          final String host,
                                          final int port,
                                          final boolean autoClose,
                                          final boolean startHandshake)
          throws IOException
  {
    // autoClose decides whether closing the SSL socket also closes the socket underneath it.
    final Socket s = delegate.createSocket(socket, host, port,
                                           autoClose);
    return wrapSocket(s, startHandshake);
  }

  @Override
  public final Socket createSocket(final String host, final int port)
          throws IOException
  {
    // Connected sockets go through prepareSocket(), which starts the handshake when wrapping is
    // on.
    return prepareSocket(delegate.createSocket(host, port));
  }

  @Override
  public final Socket createSocket(final String address,
                                   final int port,
                                   final InetAddress localAddress,
                                   final int localPort)
          throws IOException
  {
    return prepareSocket(delegate.createSocket(address, port, localAddress,
                                               localPort));
  }

  @Override
  public final Socket createSocket(final InetAddress host, final int port)
          throws IOException
  {
    return prepareSocket(delegate.createSocket(host, port));
  }

  @Override
  public final Socket createSocket(final InetAddress address,
                                   final int port,
                                   final InetAddress localAddress,
                                   final int localPort)
          throws IOException
  {
    return prepareSocket(delegate.createSocket(address, port, localAddress,
                                               localPort));
  }

  @Override
  public final Socket createSocket() throws IOException
  {
    // The socket is unconnected, so no handshake is attempted.
    final Socket s = delegate.createSocket();
    return wrapSocket(s, false);
  }

  /**
   * Returns the list of available protocols that are enabled by default,
   * filtered by the list of protocols supported by the underlying JVM. 
   *
   * @return The default enabled protocols that are supported.
   */
  public final String[] computeSupportedProtocols()
  {
    // On this VM the protocol lists are taken from the defaults instead of probing a socket.
    final FipsManager manager = FipsManager.getInstance();
    // No probe socket is opened on this VM; the result comes from fixed lists only.
    if (SystemUtil.isIbmVm() ) {
      return ProtocolDefaults.intersectProtocols(
          ProtocolDefaults.IBM_VM_PROTOCOLS,
          manager.isFipsMode() ? ProtocolDefaults.FIPS_PROTOCOLS: ProtocolDefaults.IBM_VM_PROTOCOLS);
    } else {
      try {
        // The probe socket is unconnected and is closed even if reading its protocols fails.
        // Unlike the server factory, no class lock is taken.
        final SSLSocket socket = (SSLSocket) delegate.createSocket();
        String[] supportedProtocols;
        try {
          supportedProtocols = socket.getSupportedProtocols();
        } finally {
          closeQuietly(socket);
        }
        // In FIPS mode the client protocol list is used here, not the server one.
        return ProtocolDefaults.intersectProtocols(
            manager.isFipsMode() ? ProtocolDefaults.FIPS_CLIENT_PROTOCOLS : ProtocolDefaults.PROTO_SUPPORTED,
            supportedProtocols);
      } catch (IOException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
  }
  
  /**
   * Closes the given socket, logging any failure instead of throwing it.
   * 
   * @param socket The socket to close.
   *
   */
  public void closeQuietly(final SSLSocket socket)
  {
    try
    {
      socket.close();
    } catch(final Exception e)
    {
      LOG.finer(e.getMessage(), e);
    }
  }
  
  /**
   * Filters the provided array of protocols, returning the intersection of 
   * the provided protocol names and the list of supported, enabled protocols.
   *
   * @param original   The unfiltered array of protocols.
   * @return The array of protocol names obtained by filtering the provided 
   *         array of protocols using the list of supported, enabled protocols.
   */
  public final String[] filterProtocols(String[] original)
  {    
    return ProtocolDefaults.intersectProtocols(original, computeSupportedProtocols());
  }
  
  /**
   * Filters the provided array of cipher suites returning the intersection of 
   * the provided array of cipher suites and the list of supported, enabled 
   * cipher suites. 
   *
   * @param original   The unfiltered array of cipher suites.
   * @return The array of cipher suites obtained by filtering the provided 
   *         array of cipher suites using the list of supported, enabled cipher suites.
   */
  public final String[] filterCipherSuites(String[] original)
  {
    return ProtocolDefaults.intersectCipherSuites(original, getSupportedCipherSuites());
  }
  
  /**
   * Explicitly sets provided cipher suites on this socket factory. These 
   * cipher suites will be enabled on all new sockets.
   *
   * @param cipherSuites The array of cipher suite names.
   */
  public final synchronized void setEnabledCipherSuites(String[] cipherSuites) {
    
    // Unsupported names are dropped without error. The result is exactly what new sockets get.
    enabledCipherSuites = ProtocolDefaults.intersectCipherSuites(cipherSuites, getSupportedCipherSuites());
  }
  
  /**
   * Returns the names of the cipher suites enabled on this socket factory such that new 
   * sockets will use the returned cipher suites.
   *
   * @return The names of the cipher suites enabled on this socket factory such that
   *         new sockets will use the returned cipher suites.
   */
  public final synchronized String[] getEnabledCipherSuites() {
    return  enabledCipherSuites;
  }
  
  /**
   * Explicitly sets provided protocols on this socket factory. These 
   * protocols will be enabled on all new sockets.
   *
   * @param protocols The array of protocol names.
   */
  public final synchronized void setEnabledProtocols(String[] protocols) {

    // Each call runs computeSupportedProtocols(), which probes a socket on most VMs.
    enabledProtocols = ProtocolDefaults.intersectProtocols(protocols, computeSupportedProtocols());
  }
  

  /**
   * Returns the enabled protocols filtered by the 
   * list of protocols supported by this JVM.
   * @see #computeSupportedProtocols()
   * @return The array of protocol names.
   */
  public final synchronized String[] getEnabledProtocols()
  {
    return enabledProtocols;
  }
  
  /**
   * Applies the FIPS set of cipher suites and protocols to this socket factory.
   */
  public final synchronized void applyFipsDefaults() {
    setEnabledProtocols(ProtocolDefaults.FIPS_CLIENT_PROTOCOLS);
    setEnabledCipherSuites(ProtocolDefaults.FIPS_CIPHER_SUITES);
  }
  
  /**
   * Applies the default set of cipher suites and protocols to this socket factory.
   */
  public final synchronized void applyDefaults() {
    setEnabledProtocols(ProtocolDefaults.DEFAULT_PROTOCOLS);
    setEnabledCipherSuites(ProtocolDefaults.DEFAULT_CIPHER_SUITES);
  }
  
  /**
   * Configures an SSL socket, optionally wraps it in a LoggingSSLSocket
   * and optionally starts the handshake.
   * 
   * @param socket
   *          The new socket that needs to be configured.
   * @param startHandshake
   *          Whether the SSL handshake should be initiated immediately.
   */
  private final Socket wrapSocket(final Socket socket, final boolean startHandshake)
          throws IOException
  {
    if(socket instanceof SSLSocket) {
      final SSLSocket sslSocket;
      // Settings below pass through the wrapper to the wrapped socket, so wrapping first does not
      // change what gets enabled.
      if(wrapSockets) {
        sslSocket = new LoggingSSLSocket(
                (SSLSocket)socket,
                this.forwardListeners);
      } else {
        sslSocket = (SSLSocket)socket;
      }

      // Locked so that both lists are read together while setters may run. A null list leaves the
      // delegate's defaults in place.
      synchronized(this) {
        if(enabledProtocols != null) {
          sslSocket.setEnabledProtocols(enabledProtocols);
        }

        if(enabledCipherSuites != null) {
          sslSocket.setEnabledCipherSuites(enabledCipherSuites);
        }
      }

      // Protocols and suites are set first because they only affect a handshake that has not yet
      // run. Without wrapping, no handshake is started here even from prepareSocket(); JSSE then
      // starts it on the first read or write.
      if(wrapSockets && startHandshake) {
        try {
          sslSocket.startHandshake();
        } catch (final IOException e) {
          closeQuietly(sslSocket);
          throw e;
        }
      }
      return sslSocket;
    } else {
      // Non-SSL sockets from the delegate are returned unconfigured.
      return socket;
    }
  }
  
  /**
   * Applies the configuration settings for this socket factory to the provided 
   * socket and starts the handshake.
   *
   * @param socket
   *          The new socket to configure.
   */
  private final Socket prepareSocket(final Socket socket) throws IOException
  {
    return wrapSocket(socket, true);
  }
}
