/*
 * One shared SSLSocketFactory that forwards every call to a lazily built delegate. On first use it
 * reads the SSL initiation policy name from the system policy, looks the policy up and builds a
 * client factory from it, or else takes the default SSLContext's factory. The delegate stays
 * cached until refresh clears it, so a policy change takes effect on the first call after refresh.
 */
package com.ralreza.server.security.protocol;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The server's default client SSL socket factory: it makes sockets with the SSL initiation policy
 * named in the system policy, or with the JSSE defaults when none is named. Named as a socket
 * factory class (for example for LDAP), it is found through {@link #getDefault()}.
 */
public final class DefaultSocketFactoryProvider extends SSLSocketFactory {

    private static final DefaultSocketFactoryProvider INSTANCE = new DefaultSocketFactoryProvider();

    /**
     * Null means the delegate has not been built yet or was cleared by refresh. The field is
     * volatile so that a delegate built on one thread, or a clear, is seen by the other threads.
     */
    private volatile SSLSocketFactory delegate;

    private DefaultSocketFactoryProvider() {
    }

    /**
     * @return the one provider
     */
    public static SocketFactory getDefault() {
        return INSTANCE;
    }

    /**
     * Builds the delegate again from the current system policy, after the policy or its SSL
     * initiation policy changed.
     */
    public void refresh() {
        delegate = null;
    }

    /**
     * The field is read once into a local, so a concurrent refresh cannot make this call return
     * null. Two threads may both build a delegate; each uses its own, and the later write stays
     * cached.
     */
    private SSLSocketFactory delegate() throws IOException {
        SSLSocketFactory current = delegate;
        if (current == null) {
            final SystemPolicy system = SystemManager.getInstance().getSystemPolicy();
            final String name = system == null ? null : system.getSslInitiationPolicy();
            // A missing system policy, a null or empty name, or a name that finds no policy all
            // fall back to the JSSE default factory, and that fallback is cached too.
            final SslInitiationPolicy policy = name == null || name.isEmpty()
                    ? null : SecurityPolicyManager.getInstance().getSslInitiationPolicy(name);
            if (policy == null) {
                try {
                    current = SSLContext.getDefault().getSocketFactory();
                } catch (NoSuchAlgorithmException e) {
                    // Wrapped because the socket methods may only throw IOException.
                    throw new IOException(e);
                }
            } else {
                current = SslUtils.createClientSocketFactory(policy);
            }
            delegate = current;
        }
        return current;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        try {
            return delegate().getDefaultCipherSuites();
        } catch (IOException e) {
            // These methods cannot throw IOException, so a failure to build the delegate yields an
            // empty suite list instead.
            return new String[0];
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        try {
            return delegate().getSupportedCipherSuites();
        } catch (IOException e) {
            return new String[0];
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate().createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate().createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return delegate().createSocket(address, port, localAddress, localPort);
    }
}
