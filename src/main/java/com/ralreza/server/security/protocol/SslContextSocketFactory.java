/*
 * Wraps the client factory built from one SSL initiation policy and registers itself in a
 * thread-local slot when constructed, so a static getDefault lookup on the same thread finds it.
 * Every socket and cipher suite call goes straight to that factory, which is built once in the
 * constructor and never rebuilt. The registration lasts until close, which suits
 * try-with-resources around the code that opens the connection.
 */
package com.ralreza.server.security.protocol;

import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * A client SSL socket factory for one SSL initiation policy, for code that names a socket factory
 * class instead of taking an instance (JNDI LDAP). While an instance is open, {@link #getDefault()}
 * on the same thread returns it; closing it ends that.
 */
public final class SslContextSocketFactory extends SSLSocketFactory implements AutoCloseable {

    /**
     * One slot per thread, so factories opened on different threads do not see each other.
     */
    private static final ThreadLocal<SslContextSocketFactory> CURRENT = new ThreadLocal<>();

    private final SSLSocketFactory delegate;

    /**
     * Makes the factory of the policy the current one of this thread.
     */
    public SslContextSocketFactory(final SslInitiationPolicy policy) {
        delegate = SslUtils.createClientSocketFactory(policy);
        // Registering replaces any factory already open on this thread, and the earlier one is not
        // restored when this one closes.
        CURRENT.set(this);
    }

    /**
     * @return the factory open on this thread, or the server's default factory
     */
    public static SocketFactory getDefault() {
        final SslContextSocketFactory current = CURRENT.get();
        // With nothing open on this thread, the lookup falls through to
        // DefaultSocketFactoryProvider, so it never returns null.
        return current != null ? current : DefaultSocketFactoryProvider.getDefault();
    }

    @Override
    public void close() {
        // Only the registered instance clears the slot, so closing a factory that a later one
        // replaced leaves the later one in place.
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
