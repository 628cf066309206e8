package com.ralreza.server.security.protocol;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * This class is used to create SSL server sockets. It is a simple delegate that supports
 * filtering the protocols and cipher suites before they are used to configure the new sockets.
 * 
 */
public final class FSServerSocketFactory extends SSLServerSocketFactory {

  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
  private final SSLServerSocketFactory delegate;

  /** Protocols that are filtered and enabled on new sockets. */
  private String[] enabledProtocols;

  /** Cipher suites that are filtered and enabled on new sockets. */
  private String[] enabledCipherSuites;

  /** Whether the client has to authenticate when connecting to this socket. */
  private boolean clientAuthRequested;

  /**
   * Creates a new instance of this server socket factory using the provided 
   * SSLServerSocketFactory as a delegate.
   * 
   * @param delegate The SSLServerSocketFactory to use as a delegate.
   */

  public FSServerSocketFactory(SSLServerSocketFactory delegate) {
    this.delegate = delegate;

    /*
     * Set default to the best choice available.
     */
    FipsManager manager = FipsManager.getInstance();
    // The choice is made once, here. Switching FIPS mode later changes the supported suites
    // reported, but not the enabled lists, until applyFipsDefaults() or applyDefaults() is called.
    // On most VMs this probes a server socket, and an IOException surfaces as
    // IllegalStateException.
    if (manager.isFipsMode()) {
      applyFipsDefaults();
    } else {
      applyDefaults();
    }

    if (LOG.isFinerEnabled()) {
      LOG.finer("Server Socket Factory enabled protocols:"+ StringUtils.join(getEnabledProtocols()));
      LOG.finer("Server Socket Factory enabled cipher suites:"+ StringUtils.join(getEnabledCipherSuites()));
    }
  }

  /**
   * {@inheritDoc}. For this implementation this method returns the default
   * cipher suites that are also in {@link #getSupportedCipherSuites()}.
   */

  @Override
  public final synchronized String[] getDefaultCipherSuites() {
    final String[] cipherSuites = getSupportedCipherSuites();
    return ProtocolDefaults.intersectCipherSuites(ProtocolDefaults.DEFAULT_CIPHER_SUITES, cipherSuites);
  }

  /**
   * {@inheritDoc}. For this implementation this method returns the
   * preferred cipher suites that are also supported by the
   * underlying SSL server socket factory that was specified when
   * this server socket factory was created.
   */

  @Override
  public final synchronized String[] getSupportedCipherSuites() {
    final SSLServerSocketFactory delegate = this.delegate;
    // FIPS mode is read on every call. In FIPS mode only the FIPS list is offered, otherwise the
    // available list, each cut down to what the delegate supports.
    final String[] preferredSuites = FipsManager.getInstance().isFipsMode()
        ? ProtocolDefaults.FIPS_CIPHER_SUITES : ProtocolDefaults.getAvailableCipherSuites();
    final String[] supportedSuites = delegate.getSupportedCipherSuites();
    return ProtocolDefaults.intersectCipherSuites(preferredSuites, supportedSuites);
  }

  @Override
  public final ServerSocket createServerSocket() throws IOException {
    return applyConfig(delegate.createServerSocket());
  }

  @Override
  public final ServerSocket createServerSocket(int port) throws IOException {
    return applyConfig(delegate.createServerSocket(port));
  }

  @Override
  public final ServerSocket createServerSocket(int port, int backlog) throws IOException {
    return applyConfig(delegate.createServerSocket(port, backlog));
  }

  @Override
  public final ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
    return applyConfig(delegate.createServerSocket(port, backlog, ifAddress));
  }

  /**
   * Returns the list of available protocols that are enabled by default, filtered by the list 
   * of protocols supported by the underlying JVM. 
   *
   * @return An array of the default enabled protocols that are supported.
   */
  public final synchronized String[] computeSupportedProtocols() {
    // On this VM the protocol lists are taken from the defaults instead of probing a socket.
    final FipsManager manager = FipsManager.getInstance();
    
    // No probe socket is opened on this VM; the result comes from fixed lists only.
    if (SystemUtil.isIbmVm() ) {
      return ProtocolDefaults.intersectProtocols(
          ProtocolDefaults.IBM_VM_PROTOCOLS,
          manager.isFipsMode() ? ProtocolDefaults.FIPS_PROTOCOLS: ProtocolDefaults.IBM_VM_PROTOCOLS);
    } else {
      try {
        // The probe is serialized on the FSSocketFactory class lock, shared by all instances, not
        // on this factory.
        synchronized (FSSocketFactory.class) {
          SSLServerSocketFactory factory = delegate;
          // A throwaway unbound socket. It is closed in finally even if reading its protocols
          // fails.
          SSLServerSocket socket = (SSLServerSocket) factory.createServerSocket();
          String[] supportedProtocols;
          try {
            supportedProtocols = socket.getSupportedProtocols();
          } finally {
            closeQuietly(socket);
          }
          // In FIPS mode the server side uses FIPS_PROTOCOLS, while the client factory uses
          // FIPS_CLIENT_PROTOCOLS.
          return ProtocolDefaults.intersectProtocols(
              manager.isFipsMode() ? ProtocolDefaults.FIPS_PROTOCOLS: ProtocolDefaults.PROTO_SUPPORTED,
              supportedProtocols);
        }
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
  public void closeQuietly(final SSLServerSocket socket)
  {
    try
    {
      // A close failure is logged at FINER and swallowed, so it cannot hide the probe result.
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
   * @return An array of protocol names obtained by filtering the provided array of protocols 
   * using the list of supported, enabled protocols.
   */
  public final synchronized String[] filterProtocols(String[] original)
  {
    return ProtocolDefaults.intersectProtocols(original, computeSupportedProtocols());
  }
  
  /**
   * Filters the provided array of cipher suites returning the intersection of 
   * the provided array of cipher suites and the list of supported, enabled 
   * cipher suites. 
   *
   * @param original   The unfiltered array of cipher suites.
   * @return An array of cipher suites obtained by filtering the provided 
   *         array of cipher suites using the list of supported, enabled cipher suites.
   */
  public final synchronized String[] filterCipherSuites(String[] original)
  {
    return ProtocolDefaults.intersectCipherSuites(original, getSupportedCipherSuites());
  }
  
  /**
   * Explicitly sets provided cipher suites on this server socket factory. These 
   * cipher suites will be enabled on all new sockets.
   *
   * @param cipherSuites An array of cipher suite names.
   */
  public final synchronized void setEnabledCipherSuites(String[] cipherSuites) {
    
    // Names that the delegate or the current mode can't support are dropped without error.
    enabledCipherSuites = ProtocolDefaults.intersectCipherSuites(cipherSuites, getSupportedCipherSuites());
  }
  
  /**
   * Returns an array of cipher suite names enabled on this server socket factory such that new 
   * sockets will use the returned cipher suites.
   *
   * @return An array of cipher suites names enabled on this server socket factory such that
   *         new sockets will use the returned cipher suites.
   */
  public final synchronized String[] getEnabledCipherSuites() {
    return  enabledCipherSuites;
  }
  
  /**
   * Explicitly sets provided protocols on this server socket factory. These 
   * protocols will be enabled on all new sockets.
   *
   * @param protocols An array of protocol names.
   */
  public final synchronized void setEnabledProtocols(String[] protocols) {
    // Each call runs computeSupportedProtocols(), which on most VMs opens and closes a probe
    // socket.
    enabledProtocols = ProtocolDefaults.intersectProtocols(protocols, computeSupportedProtocols());
  }
  
  /**
   * Returns the protocols enabled on new sockets, filtered by the 
   * list of protocols supported by this JVM.
   * @see #computeSupportedProtocols()
   * @return An array of protocol names.
   */
  public final synchronized String[] getEnabledProtocols()
  {
    return enabledProtocols;
  }
  
  /**
   * Sets whether new sockets prefer their own cipher suite order over the client's.
   *
   * @param isRequested Indicates whether the server's cipher suite order is used.
   */
  public void setUseCipherSuitesOrder(boolean isRequested) {
    // Read only by applyConfig(), so it affects only sockets created after it is set.
    clientAuthRequested = isRequested; 
  }
  
  /**
   * Applies the FIPS set of cipher suites and protocols to this server socket factory.
   */
  public final synchronized void applyFipsDefaults() {
    setEnabledProtocols(ProtocolDefaults.FIPS_PROTOCOLS);
    setEnabledCipherSuites(ProtocolDefaults.FIPS_CIPHER_SUITES);
  }
  
  /**
   * Applies the default set of cipher suites and protocols to this server socket factory.
   */
  public final synchronized void applyDefaults() {
    setEnabledProtocols(ProtocolDefaults.DEFAULT_PROTOCOLS);
    setEnabledCipherSuites(ProtocolDefaults.DEFAULT_CIPHER_SUITES);
  }
  
  /**
   * Applies the configuration settings for this server socket factory to the provided 
   * ServerSocket.
   *
   * @param socket   The ServerSocket to which the configuration setting should be added.
   */
  private final synchronized ServerSocket applyConfig(final ServerSocket socket)
  {
    // A null list leaves the delegate's own defaults on the socket. The cast assumes the delegate
    // builds SSLServerSocket instances.
    if (enabledProtocols != null) {
      ((SSLServerSocket) socket).setEnabledProtocols(enabledProtocols);
    }
    if (enabledCipherSuites != null) {
      ((SSLServerSocket) socket).setEnabledCipherSuites(enabledCipherSuites);
      // Runs only when cipher suites were set.
      SslUtils.setPreferLocalCipherSuites(((SSLServerSocket) socket), clientAuthRequested);
    }
    
    return socket;
  }
}
