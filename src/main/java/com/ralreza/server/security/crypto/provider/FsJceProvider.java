/*
 * Registers a JCE provider whose only service is the "Default" SSLContext, so code that asks for
 * the platform's default TLS context gets settings chosen per thread. Each request for a socket,
 * engine, session context or cipher list calls currentContext. That method reads
 * SslContextHolder.current() at that moment and builds a fresh SunJSSE context from it, or uses
 * SunJSSE's own default when the bound settings are disabled. The bound SSL parameters are then
 * set on each new client socket or engine. The thread binding is the only shared state; the SPI
 * and the factory hold no settings, so the thread that creates a socket decides its configuration.
 */
package com.ralreza.server.security.crypto.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The server's own JCE provider. It serves the default {@link SSLContext}: client sockets made
 * through it use the SSL settings that a {@link SslContextHolder} bound to the current thread,
 * and the JSSE defaults when none is bound.
 */
public final class FsJceProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** The name the provider is registered under. */
    public static final String NAME = "FsJceProvider";

    /** The one instance, registered by the crypto manager. */
    public static final FsJceProvider INSTANCE = new FsJceProvider();

    /**
     * Private, so INSTANCE stays the only one. The anonymous Service overrides newInstance to
     * build the SPI directly and ignore the constructor parameter, instead of having the class
     * loaded by name.
     */
    private FsJceProvider() {
        super(NAME, "1.0", "Thread-bound SSL settings for the default SSLContext");
        putService(new Service(this, "SSLContext", "Default", DefaultSslContextSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new DefaultSslContextSpi();
            }
        });
    }

    /**
     * Returns the JSSE context for the settings bound to the current thread, or the JSSE default.
     */
    static SSLContext currentContext() throws GeneralSecurityException {
        // Read on every call, so the context always reflects the settings the calling thread holds
        // at that moment.
        final SslContextHolder.SslContext bound = SslContextHolder.current();
        if (!bound.isEnabled()) {
            // Naming SunJSSE makes the JSSE implementation serve the request even when this
            // provider ranks first for "Default".
            return SSLContext.getInstance("Default", "SunJSSE");
        }
        // A new context is built and initialized on every call, so changed key or trust managers
        // take effect at once. Each call also gets its own session contexts.
        final SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(bound.getKeyManagers(), bound.getTrustManagers(), bound.getRandom());
        return context;
    }

    /**
     * The default SSLContext: settings are taken when a socket or engine is made.
     */
    public static final class DefaultSslContextSpi extends SSLContextSpi {

        /**
         * One factory per SPI. It holds no settings, because each createSocket call resolves the
         * thread's context itself.
         */
        private final SSLSocketFactory socketFactory = new ThreadBoundSocketFactory();

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            // Rejects init, as JSSE's own Default context does, so settings only ever come from
            // the thread binding.
            throw new KeyManagementException("Default SSLContext is initialized automatically");
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return socketFactory;
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            // Server sockets come straight from the thread's context; no bound SSL parameters are
            // set on them here.
            return jsse().getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return applyParameters(jsse().createSSLEngine());
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return applyParameters(jsse().createSSLEngine(host, port));
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            // When settings are bound, each call builds a new context, so the session context
            // returned differs from call to call.
            return jsse().getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return jsse().getClientSessionContext();
        }

        /**
         * Wraps the checked failure in IllegalStateException, because the SPI methods it serves
         * cannot throw checked exceptions.
         */
        private static SSLContext jsse() {
            try {
                return currentContext();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Reads the binding again after the engine is made. Bound parameters replace the context's
         * defaults only when the binding is enabled and carries some; otherwise the engine keeps
         * those defaults.
         */
        private static SSLEngine applyParameters(SSLEngine engine) {
            final SslContextHolder.SslContext bound = SslContextHolder.current();
            if (bound.isEnabled() && bound.getParameters() != null) {
                engine.setSSLParameters(bound.getParameters());
            }
            return engine;
        }
    }

    /**
     * Client socket factory that builds each socket from the thread's current settings.
     */
    static final class ThreadBoundSocketFactory extends SSLSocketFactory {

        /**
         * Wraps the checked failure in IOException, which every createSocket variant may throw.
         */
        private static SSLSocketFactory delegate() throws IOException {
            try {
                return currentContext().getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        /**
         * The instanceof check is needed because createSocket is declared to return a plain
         * Socket, and only SSLSocket takes SSL parameters.
         */
        private static Socket applyParameters(Socket socket) {
            final SslContextHolder.SslContext bound = SslContextHolder.current();
            if (bound.isEnabled() && bound.getParameters() != null && socket instanceof SSLSocket) {
                ((SSLSocket) socket).setSSLParameters(bound.getParameters());
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher lists also follow the calling thread's context, so two threads may get
            // different lists. A failure surfaces as IllegalStateException, because these getters
            // cannot throw IOException.
            return DefaultSslContextSpi.jsse().getDefaultSSLParameters().getCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return DefaultSslContextSpi.jsse().getSupportedSSLParameters().getCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            // Each socket gets a fresh delegate, so the settings in force are those of the thread
            // creating the socket, not of the thread that obtained this factory.
            return applyParameters(delegate().createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // The layered form wraps the already connected socket s in SSL, using the same
            // per-thread delegate and parameters.
            return applyParameters(delegate().createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return applyParameters(delegate().createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return applyParameters(delegate().createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return applyParameters(delegate().createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return applyParameters(delegate().createSocket(address, port, localAddress, localPort));
        }
    }
}
