/*
 * Wraps an SSLSocket and passes each SSLSocket and Socket method it overrides straight to that
 * socket, adding log output around the handshake and the close. startHandshake caches the
 * negotiated session so that close can still report it. close fetches the session itself when the
 * socket is connected but no session was cached through this wrapper. Handshake listeners reach
 * the wrapped socket only when the constructor flag allows it. After a connect, applyHostname may
 * pass the endpoint's host string to the JDK socket class, and abbreviateSessionId shortens
 * session ids for log messages.
 */
package com.ralreza.server.security.protocol;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.HexUtils;
import com.ralreza.util.JavaSecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import sun.security.ssl.SSLSocketImpl;

/**
 * An SSLSocket wrapper that logs SSL connection information at the WARNING and FINE levels.
 * 
 */
public final class LoggingSSLSocket extends SSLSocket {

  /** The logger for this class. */
  private final static TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  /**
   * Holds all connection state; any Socket method not overridden in this class runs against the
   * wrapper's own inherited base socket instead of this one.
   */
  private final SSLSocket delegate;
  /**
   * When false, addHandshakeCompletedListener and removeHandshakeCompletedListener do nothing, so
   * registered listeners are never called.
   */
  private final boolean forwardListeners;
  /**
   * Set after a successful startHandshake or lazily in close, and cleared in close once the
   * session has become invalid; getSession does not read it.
   */
  private SSLSession session;

  /*
   * Wraps the given socket. Handshake listeners are only passed on to it when
   * forwardListeners is set.
   */
  public LoggingSSLSocket(final SSLSocket delegate,
                             final boolean forwardListeners)
  {
    this.delegate = delegate;
    this.forwardListeners = forwardListeners;
  }

  /*
   * Methods inherited from SSLSocket and java.net.Socket delegate to the wrapped socket.
   */

  @Override
  public final String[] getEnabledCipherSuites() {
    return delegate.getEnabledCipherSuites();
  }

  @Override
  public final String[] getEnabledProtocols() {
    return delegate.getEnabledProtocols();
  }

  @Override
  public final boolean getEnableSessionCreation() {
    return delegate.getEnableSessionCreation();
  }

  @Override
  public final boolean getNeedClientAuth() {
    return delegate.getNeedClientAuth();
  }

  /**
   * Returns the wrapped socket's live session, not the cached field.
   */
  @Override
  public final SSLSession getSession() {
    return delegate.getSession();
  }

  @Override
  public final String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public final String[] getSupportedProtocols() {
    return delegate.getSupportedProtocols();
  }

  @Override
  public final boolean getUseClientMode() {
    return delegate.getUseClientMode();
  }

  @Override
  public final boolean getWantClientAuth() {
    return delegate.getWantClientAuth();
  }

  @Override
  public final void setEnabledCipherSuites(final String suites[]) {
    delegate.setEnabledCipherSuites(suites);
  }

  @Override
  public final void setEnabledProtocols(final String protocols[]) {
    delegate.setEnabledProtocols(protocols);
  }

  @Override
  public final void setEnableSessionCreation(boolean flag) {
    delegate.setEnableSessionCreation(flag);
  }

  @Override
  public final void setNeedClientAuth(final boolean need) {
    delegate.setNeedClientAuth(need);
  }

  @Override
  public final void setUseClientMode(final boolean mode) {
    delegate.setUseClientMode(mode);
  }

  @Override
  public final void setWantClientAuth(final boolean want) {
    delegate.setWantClientAuth(want);
  }

  @Override
  public final SSLParameters getSSLParameters() {
    return delegate.getSSLParameters();
  }

  @Override
  public final void setSSLParameters(final SSLParameters params) {
    delegate.setSSLParameters(params);
  }

  @Override
  public final void startHandshake() throws IOException {
    final SocketAddress localAddress = delegate.getLocalSocketAddress();

    // The start message is skipped when the socket has no remote address yet.
    if (LOG.isFineEnabled()) {
      final SocketAddress remoteAddress = delegate.getRemoteSocketAddress();
      if(remoteAddress != null) {
        LOG.fine("SSL_STARTING_HANDSHAKE", remoteAddress.toString());
      }
    }

    try {
      // A failure here is logged at WARNING with both addresses and the same IOException is
      // rethrown, so a caller that closes the socket on failure still sees the original error.
      delegate.startHandshake();
      // cache the session here in case of close
      session = delegate.getSession();

      if (LOG.isFineEnabled()) {
        // The completion message takes protocol, cipher suite and shortened id from the session
        // cached just above, and the local address read before the handshake.
        LOG.fine("SSL_HANDSHAKE_COMPLETED", new Object[] {
            delegate.getRemoteSocketAddress(),
            localAddress,
            session.getProtocol(),
            session.getCipherSuite(),
            abbreviateSessionId(session) });
      }
    } catch (final IOException e) {
      LOG.warning("SSL_CONNECTION_FAILED", new Object[] {
          delegate.getRemoteSocketAddress(),
          delegate.getLocalSocketAddress()
      }, e);
      throw e;
    }
  }

  @Override
  public final void addHandshakeCompletedListener(final HandshakeCompletedListener listener) {
    // With forwarding off the listener is dropped without any error.
    if (forwardListeners) {
      delegate.addHandshakeCompletedListener(listener);
    }
  }

  @Override
  public final void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    if(forwardListeners) {
      delegate.removeHandshakeCompletedListener(listener);
    }
  }

  @Override
  public final void bind(final SocketAddress bindpoint) throws IOException {
    delegate.bind(bindpoint);
  }

  @Override
  public final synchronized void close() throws IOException {
    // When startHandshake was never called on this wrapper, the session is fetched here; on a JSSE
    // SSLSocket, getSession starts the initial handshake if none has happened yet.
    if(session == null && delegate.isConnected()) {
      session = delegate.getSession();
    }

    // Only a cached, still-valid session leads to the terminated message; otherwise the wrapped
    // socket is closed with no logging.
    if (session != null && session.isValid()) {

      // these operations will not work after delegate.close()
      final SocketAddress localAddress = delegate.getLocalSocketAddress();
      final String sessionId = abbreviateSessionId(session);

      try {
        delegate.close();
      } finally {
        // If the session is still valid after the close, nothing is logged and the cached session
        // is kept; the finally block also runs when close throws.
        if (!session.isValid()) {
          session = null;
          if (LOG.isFineEnabled()) {
            LOG.fine("SSL_SESSION_TERMINATED", new Object[] {
                sessionId,
                localAddress,
                delegate.getRemoteSocketAddress() });
          }
        }
      }
    } else {
      delegate.close();
    }
  }

  @Override
  public final void connect(SocketAddress endpoint) throws IOException {
    delegate.connect(endpoint);
    // Runs only after connect returns; if connect throws, no host string is applied.
    applyHostname(endpoint);
  }

  @Override
  public final void connect(SocketAddress endpoint, int timeout) throws IOException {
    delegate.connect(endpoint, timeout);
    applyHostname(endpoint);
  }

  // Passes the endpoint's host string to the JDK socket implementation when the version check allows it.
  private void applyHostname(SocketAddress endpoint) {
    // Acts only when isAtLeastJava8 is false, the wrapped socket is the JDK SSLSocketImpl, and the
    // endpoint is an InetSocketAddress; getHostString gives the host name or literal address
    // without a reverse lookup.
    if (!JavaSecurityConfig.isAtLeastJava8() && delegate instanceof SSLSocketImpl
        && endpoint instanceof InetSocketAddress) {
      final InetSocketAddress inetSaddr = (InetSocketAddress) endpoint;
      ((SSLSocketImpl) delegate).setHost(inetSaddr.getHostString());
    }
  }

  @Override
  public final SocketChannel getChannel() {
    return delegate.getChannel();
  }

  @Override
  public final InetAddress getInetAddress() {
    return delegate.getInetAddress();
  }

  @Override
  public final InputStream getInputStream() throws IOException {
    return delegate.getInputStream();
  }

  @Override
  public final boolean getKeepAlive() throws SocketException {
    return delegate.getKeepAlive();
  }

  @Override
  public final InetAddress getLocalAddress() {
    return delegate.getLocalAddress();
  }

  @Override
  public final int getLocalPort() {
    return delegate.getLocalPort();
  }

  @Override
  public final SocketAddress getLocalSocketAddress() {
    return delegate.getLocalSocketAddress();
  }

  @Override
  public final boolean getOOBInline() throws SocketException {
    return delegate.getOOBInline();
  }

  @Override
  public final OutputStream getOutputStream() throws IOException {
    return delegate.getOutputStream();
  }

  @Override
  public final int getPort() {
    return delegate.getPort();
  }

  /**
   * The buffer-size and timeout accessors lock this wrapper, not the wrapped socket.
   */
  @Override
  public final synchronized int getReceiveBufferSize() throws SocketException {
    return delegate.getReceiveBufferSize();
  }

  @Override
  public final SocketAddress getRemoteSocketAddress() {
    return delegate.getRemoteSocketAddress();
  }

  @Override
  public final boolean getReuseAddress() throws SocketException {
    return delegate.getReuseAddress();
  }

  @Override
  public final synchronized int getSendBufferSize() throws SocketException {
    return delegate.getSendBufferSize();
  }

  @Override
  public final int getSoLinger() throws SocketException {
    return delegate.getSoLinger();
  }

  @Override
  public final synchronized int getSoTimeout() throws SocketException {
    return delegate.getSoTimeout();
  }

  @Override
  public final boolean getTcpNoDelay() throws SocketException {
    return delegate.getTcpNoDelay();
  }

  @Override
  public final int getTrafficClass() throws SocketException {
    return delegate.getTrafficClass();
  }

  @Override
  public final boolean isBound() {
    return delegate.isBound();
  }

  @Override
  public final boolean isClosed() {
    return delegate.isClosed();
  }

  @Override
  public final boolean isConnected() {
    return delegate.isConnected();
  }

  @Override
  public final boolean isInputShutdown() {
    return delegate.isInputShutdown();
  }

  @Override
  public final boolean isOutputShutdown() {
    return delegate.isOutputShutdown();
  }

  @Override
  public final void sendUrgentData(int data) throws IOException {
    delegate.sendUrgentData(data);
  }

  @Override
  public final void setKeepAlive(boolean on) throws SocketException {
    delegate.setKeepAlive(on);
  }

  @Override
  public final void setOOBInline(boolean on) throws SocketException {
    delegate.setOOBInline(on);
  }

  @Override
  public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
    delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
  }

  @Override
  public final synchronized void setReceiveBufferSize(int size) throws SocketException {
    delegate.setReceiveBufferSize(size);
  }

  @Override
  public final void setReuseAddress(boolean on) throws SocketException {
    delegate.setReuseAddress(on);
  }

  @Override
  public final synchronized void setSendBufferSize(int size) throws SocketException {
    delegate.setSendBufferSize(size);
  }

  @Override
  public final void setSoLinger(boolean on, int linger) throws SocketException {
    delegate.setSoLinger(on, linger);
  }

  @Override
  public final synchronized void setSoTimeout(int timeout) throws SocketException {
    delegate.setSoTimeout(timeout);
  }

  @Override
  public final void setTcpNoDelay(boolean on) throws SocketException {
    delegate.setTcpNoDelay(on);
  }

  @Override
  public final void setTrafficClass(int value) throws SocketException {
    delegate.setTrafficClass(value);
  }

  @Override
  public final void shutdownInput() throws IOException {
    delegate.shutdownInput();
  }

  @Override
  public final void shutdownOutput() throws IOException {
    delegate.shutdownOutput();
  }

  @Override
  public final String toString() {
    // Log output that prints this socket shows the wrapped socket's description.
    return delegate.toString();
  }

  /**
   * Abbreviates the session id. This is used for debugging/logging.
   * @param session The SSL session.
   * @return The abbreviated id.
   */
  public static final String abbreviateSessionId(final SSLSession session) {
    // Needs the hex text to be at least eight characters long; shorter text makes append or
    // substring throw IndexOutOfBoundsException.
    final StringBuilder builder = new StringBuilder();
    final String spacedHex =
        HexUtils.toSpacedHex(session.getId());

    builder.append(spacedHex, 0, 8);
    builder.append("...");
    // Keeps the last eight characters; for a 20-character hex text the result is characters 0-7,
    // then "...", then characters 12-19, 19 characters in all.
    builder.append(spacedHex.substring(spacedHex.length() - 8));
    return builder.toString();
  }

}
