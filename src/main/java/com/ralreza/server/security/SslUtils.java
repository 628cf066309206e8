package com.ralreza.server.security;

import com.ralreza.server.SystemManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.protocol.DefaultSocketFactoryProvider;
import com.ralreza.server.security.protocol.FSServerSocketFactory;
import com.ralreza.server.security.protocol.FSSocketFactory;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.JavaSecurityConfig;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Utility class for SSL Protocol processing.
 *
 */
public final class SslUtils {
    /**
     * Shared by every connection whose policy ignores hostname verification. It holds no state, so
     * one instance serves all of them.
     */
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
    private static final HostnameVerifier ALLOW_ANY_HOSTNAME = new HostnameVerifier() {
        @Override
        public boolean verify(final String hostname, final SSLSession sslSession) {
            return true;
        }
    };

    private static final Certificate[] NO_CERTIFICATES = new Certificate[0];
    /**
     * The factory cache is keyed by policy reference name (see applySslSettings). An entry that
     * expires or is evicted is simply rebuilt on the next miss.
     */
    private static final long CACHE_TIMEOUT = 1; // Cache timeout
    private static final int CACHE_CAPACITY = 100; // Cache capacity in items

    /** Cache of SocketFactory instances */
    private static final TimedCache<String, FSSocketFactory> socketFactoryCache = new ExpiringCache<String, FSSocketFactory>("FSSocketFactory", CACHE_CAPACITY, CACHE_TIMEOUT);
    /**
     * Per-thread override of the key pair that server-mode SingleKeyManagers present. Null means
     * they use the pair they were built with.
     */
    private static final ThreadLocal<FSTrustedKeyPair> threadKeyPair = new ThreadLocal<FSTrustedKeyPair>();

    
    /** HostnameVerifier that rejects every host and records that it was consulted. */
    public static final class FlaggingHostnameVerifier implements HostnameVerifier {
        /**
         * Written by verify and read afterwards, so each connection needs its own instance.
         */
        private boolean hostnameRejected = false;

        public final boolean wasHostnameRejected() {
            return hostnameRejected;
        }

        @Override
        public final boolean verify(String host, SSLSession sslSession) {
            // HttpsURLConnection consults its verifier only after its own hostname match fails.
            // Returning false keeps that failure, and the flag records that it happened.
            hostnameRejected = true;
            return false;
        }
    }
    

    /**
     * Simple KeyManager implementation that always returns a single provided key/cert keypair.
     */
    public static final class SingleKeyManager extends X509ExtendedKeyManager {
        /**
         * The one alias every choose and get method hands out. getPrivateKey and
         * getCertificateChain answer null for any other alias.
         */
        private static final String SINGLE_KEY_ALIAS = "singleKeyAlias";
        private static final String[] SINGLE_KEY_ALIASES = new String[] {SINGLE_KEY_ALIAS};

        private final PrivateKey privateKey;
        private final X509Certificate[] certificates;
        /**
         * Client mode always presents the constructor's key and chain. Server mode lets a thread
         * key pair replace both.
         */
        private final boolean clientMode;
        private final boolean suppressLogging;

        public SingleKeyManager(boolean clientMode, PrivateKey privateKey, X509Certificate[] certificates, boolean suppressLogging) {
            this.clientMode = clientMode;
            this.privateKey = privateKey;
            this.certificates = certificates;
            this.suppressLogging = suppressLogging;
        }

        @Override
        public final String[] getClientAliases(String keyType, Principal[] issuers) {
            if (!aliasMatches(keyType)) { 
                return null;
            }
            return SINGLE_KEY_ALIASES;
        }

        @Override
        public final String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            // Null means none of the offered key types fits this key, so no client certificate is
            // chosen.
            if (noAliasMatches(keyTypes)) {
                return null;
            }
            return SINGLE_KEY_ALIAS;
        }

        @Override
        public final String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            if (noAliasMatches(keyTypes)) {
                return null;
            }
            return SINGLE_KEY_ALIAS;
        }

        @Override
        public final String[] getServerAliases(String keyType, Principal[] issuers) {
            if (!aliasMatches(keyType)) { 
                return null;
            }
            return SINGLE_KEY_ALIASES;
        }

        @Override
        public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            // Null means this key cannot serve the requested key type.
            if (!aliasMatches(keyType)) { 
                return null;
            }
            return SINGLE_KEY_ALIAS;
        }

        @Override
        public final String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            if (!aliasMatches(keyType)) { 
                return null;
            }
            return SINGLE_KEY_ALIAS;
        }

        @Override
        public final X509Certificate[] getCertificateChain(String alias) {
            X509Certificate[] retval = null;
            if (SINGLE_KEY_ALIAS.equals(alias)) {
                retval = loadCertificates();
                if (log.isFineEnabled() && !suppressLogging) {
                    // The first argument is 0 in client mode and 1 in server mode, so the message
                    // can tell the two apart.
                    log.fine("SSL_PRESENTING_CERTIFICATE", new Object[] {Integer.valueOf(clientMode ? 0 : 1), CertificateUtils.getCertificateDn(retval[0])});
                }
            }
            return retval;
        }

        /**
         * Returns the chain that matches getPrivateKey: in server mode, the thread key pair's
         * chain when one is set.
         */
        private final X509Certificate[] loadCertificates() {
            X509Certificate[] certs = certificates;
            if (!clientMode) {
                FSTrustedKeyPair keyPair = getThreadKeyPair();
                if (keyPair != null) {
                    Certificate[] certificateChain = keyPair.getCertificateChain();
                    // A null chain on the thread pair keeps the constructor's certificates.
                    if (certificateChain != null) {
                        certs = new X509Certificate[certificateChain.length];
                        for (int i = 0; i < certificateChain.length; i++) {
                            // Each entry is cast, so a non-X.509 certificate in the thread pair's
                            // chain throws ClassCastException.
                            certs[i] = (X509Certificate) certificateChain[i];
                        }
                    }
                }
            }
            return certs;
        }

        @Override
        public final PrivateKey getPrivateKey(String alias) {
            PrivateKey key = null;
            if (SINGLE_KEY_ALIAS.equals(alias)) {
                key = privateKey;
                // Server mode only: a thread key pair set through setThreadKeyPair takes
                // precedence over the constructor key.
                if (!clientMode) {
                    FSTrustedKeyPair keyPair = getThreadKeyPair();
                    if (keyPair != null) {
                        key = keyPair.getPrivateKey();
                    }
                }
            }
            return key;
        }

        /**
         * Decides whether the single key fits a JSSE key type, which is the key algorithm,
         * optionally followed by "_" and the signature algorithm of the certificate.
         */
        private boolean aliasMatches(String keyType) {
            if (keyType != null) {
                // For example, "EC_RSA" gives ["EC", "RSA"]. It matches when the key algorithm is
                // "EC" and the leaf's signature algorithm name contains "withRSA", as
                // "SHA256withRSA" does. A bare "RSA" only needs the key algorithm to match.
                String[] tokens = keyType.split("_");
                // Goes through getPrivateKey and loadCertificates, so a server-mode thread key
                // pair is what gets matched, not the constructor's key.
                final PrivateKey privateKey = getPrivateKey(SINGLE_KEY_ALIAS);
                final X509Certificate[] certChain = loadCertificates();

                if (tokens[0].equals(privateKey.getAlgorithm())) {
                    if (tokens.length == 1) {
                        return true;
                    }
                    return certChain[0].getSigAlgName().contains("with" + tokens[1]);
                }
            }
            return false;
        }

        /**
         * True when keyTypes is null or empty, or when no entry matches.
         */
        private boolean noAliasMatches(String[] keyTypes) {
            if (keyTypes != null) {
                for (String keyType : keyTypes) {
                    if (aliasMatches(keyType)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Factory method that will wrap X509TrustManagers with a HostnameCheckingTrustManager as designated by the provided
     * SslInitiationPolicy.
     * 
     * @return An array of X509TrustManagers wrapped in HostnameCheckingTrustManagers according to the policy argument
     */
    public static final X509TrustManager[] createTrustManagers(final SslInitiationPolicy sslInitiationPolicy,
                    final String expectedHostName) {
        // The result has one entry per trust manager, in the same order.
        final X509TrustManager[] trustManagers = CertificateUtils.getTrustManagers(sslInitiationPolicy);
        final List<X509TrustManager> trustManagersToUse = new ArrayList<X509TrustManager>(trustManagers.length);

        for (final X509TrustManager trustManager : trustManagers) {
            final X509TrustManager trustManagerToUse;
            if (sslInitiationPolicy.isIgnoreHostnameVerification()) {
                trustManagerToUse = trustManager;
            } else {
                // Each wrapper gets a fresh verifier; none is shared between them.
                final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
                trustManagerToUse = new HostnameCheckingTrustManager(trustManager, expectedHostName, hostnameVerifier);
            }
            trustManagersToUse.add(trustManagerToUse);
        }
        return trustManagersToUse.toArray(new X509TrustManager[0]);
    }

    /**
     * Adds a check of the expected host name to server-certificate validation and passes
     * everything else straight to the delegate.
     */
    private static class HostnameCheckingTrustManager implements X509TrustManager {
        private final X509TrustManager delegate;
        private final String expectedHost;
        private final DefaultHostnameVerifier hostnameVerifier;

        public HostnameCheckingTrustManager(final X509TrustManager delegate, final String expectedHost,
                        final DefaultHostnameVerifier hostnameVerifier) {
            this.delegate = delegate;
            this.expectedHost = expectedHost;
            this.hostnameVerifier = hostnameVerifier;
        }

        @Override
        public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            // A null expected host skips the name check and leaves only chain validation.
            if (expectedHost != null) {
                try {
                    // chain[0] is the peer's own certificate. Its name is checked before the
                    // delegate validates the chain.
                    hostnameVerifier.verify(expectedHost, chain[0]);
                } catch (final SSLException e) {
                    // checkServerTrusted may only throw CertificateException, so the verifier's
                    // SSLException is wrapped to fail the handshake in the same way.
                    throw new CertificateException(e.getMessage(), e);
                }
            }
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    private SslUtils() {
    }

    /**
     * Call this after a policy changes, so the next applySslSettings builds a factory from the new
     * settings instead of reusing the cached one.
     */
    public static final void evictSocketFactory(String referenceName) {
        socketFactoryCache.remove(referenceName);
    }

    /**
     * Unlike applySslSettings, this builds a new SSLContext on every call that has a policy;
     * nothing is cached.
     */
    public static final SSLSocketFactory getClientSocketFactory(final String referenceName) {
        if (StringUtils.isEmpty((CharSequence) referenceName)) {
            // Use default whenever there is no policy reference name
            return (SSLSocketFactory) DefaultSocketFactoryProvider.getDefault();
        }

        final SslInitiationPolicy policy =
            SecurityPolicyManager.getInstance().getSslInitiationPolicy(referenceName);
        if (policy == null) {
            // Use default whenever no policy exists with that reference name
            return (SSLSocketFactory) DefaultSocketFactoryProvider.getDefault();
        } else {
            return createClientSocketFactory(policy);
        }
    }

    public static final FSSocketFactory createClientSocketFactory(SslInitiationPolicy sslInitiationPolicy) {
        return buildClientSocketFactory(sslInitiationPolicy, false);
    }

    public static final FSSocketFactory buildClientSocketFactory(SslInitiationPolicy sslInitiationPolicy, boolean suppressLogging) {
        // Construct the SSLContext for the provided SslInitiationPolicy.
        SSLContext context = createSslContext(sslInitiationPolicy);
        return buildClientSocketFactoryFromContext(sslInitiationPolicy, suppressLogging, context);
    }

    /**
     * Construct an FSSocketFactory configured according to the provided sslInitiationPolicy, using the pre-constructed
     * SSLContext.
     */
    public static final FSSocketFactory buildClientSocketFactoryFromContext(SslInitiationPolicy sslInitiationPolicy,
            boolean suppressLogging, SSLContext context) {
        FSSocketFactory socketFactory = new FSSocketFactory(context.getSocketFactory(), true, suppressLogging);
        socketFactory.setEnabledProtocols(sslInitiationPolicy.getEnabledProtocols());
        socketFactory.setEnabledCipherSuites(sslInitiationPolicy.getEnabledCipherSuites());
        return socketFactory;
    }

    public static final FSServerSocketFactory createServerSocketFactory(SslTerminationPolicy sslTerminationPolicy) {
        return buildServerSocketFactory(sslTerminationPolicy, false);
    }

    public static final FSServerSocketFactory buildServerSocketFactory(SslTerminationPolicy sslTerminationPolicy, boolean suppressLogging) {
        // Construct the SSLContext for the provided SslTerminationPolicy.
        SSLContext context = createInitializedSslContext(sslTerminationPolicy, suppressLogging);
        return buildServerSocketFactoryFromContext(sslTerminationPolicy, context);
    }

    /**
     * Construct an FSServerSocketFactory configured according to the provided sslTerminationPolicy, using the pre-constructed
     * SSLContext.
     */
    public static final FSServerSocketFactory buildServerSocketFactoryFromContext(SslTerminationPolicy sslTerminationPolicy, SSLContext context) {
        FSServerSocketFactory socketFactory = new FSServerSocketFactory(context.getServerSocketFactory());
        return configureServerSocketFactory(sslTerminationPolicy, socketFactory);
    }

    /**
     * Configure the provided FSServerSocketFactory according to the provided sslTerminationPolicy.
     */
    public static final FSServerSocketFactory configureServerSocketFactory(SslTerminationPolicy sslTerminationPolicy,
            FSServerSocketFactory socketFactory) {
        socketFactory.setEnabledProtocols(sslTerminationPolicy.getEnabledProtocols());
        socketFactory.setEnabledCipherSuites(sslTerminationPolicy.getEnabledCipherSuites());
        // Only the server side applies the policy's cipher-suite order. The client factories leave
        // it unset.
        socketFactory.setUseCipherSuitesOrder(sslTerminationPolicy.isUseCipherSuitesOrder());
        return socketFactory;
    }

    public static final SSLContext createSslContext(AbstractSslPolicy sslPolicy) {
        return createInitializedSslContext(sslPolicy, false);
    }

    /**
     * Each call makes a new, initialized context. Callers that want one context per policy must
     * keep it themselves.
     */
    public static final SSLContext createInitializedSslContext(AbstractSslPolicy sslPolicy, boolean suppressLogging) {
        SSLContext context = newTlsContext();
        initSslContext(context, sslPolicy, suppressLogging);
        return context;
    }

    public static final void initSslContext(SSLContext context, AbstractSslPolicy sslPolicy, boolean suppressLogging) {
        List<KeyManager> keyManagers = buildKeyManagers(sslPolicy, suppressLogging);
        final X509TrustManager[] trustManagers = CertificateUtils.getTrustManagers(sslPolicy);

        // Create secure random for the SSLContext.
        final SecureRandom secureRandom = CryptoManager.getSecureRandom();
        try {
            // An empty list becomes null, which lets the provider fall back to its own default key
            // managers instead of receiving an empty array.
            context.init(keyManagers.isEmpty() ? null : keyManagers.toArray(new KeyManager[0]), trustManagers, secureRandom);
        } catch (final KeyManagementException e) {
            // Rethrown unchecked, so callers of the factory methods see an IllegalStateException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static final SSLContext newTlsContext() {
        try {
            // A new, uninitialized context on every call. It must go through init before it is
            // used.
            return SSLContext.getInstance("TLS");
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static final List<KeyManager> getKeyManagers(AbstractSslPolicy sslPolicy) {
        return buildKeyManagers(sslPolicy, false);
    }

    public static final List<KeyManager> buildKeyManagers(AbstractSslPolicy sslPolicy, boolean suppressLogging) {
        // A policy that presents no credentials gets no key manager, and initSslContext then
        // passes null.
        if (!sslPolicy.presentAuthentication()) {
            return Collections.emptyList();
        }

        final FSTrustedKeyPair activeKeyCertPair = PKIManager.getInstance().getActiveFSTrustedKeyPair(sslPolicy.getKeyPair());
        // A policy that presents credentials without an active key pair is a configuration error,
        // not a silent fallback.
        if (activeKeyCertPair == null) {
            final String message = ResourceBundleWrapper.LOGGING.getString("SSL_UTILS_NULL_CERTS", new Object[] {sslPolicy.getDisplayType(), sslPolicy.getReferenceName()});
            throw new IllegalStateException(message);
        }

        final X509Certificate[] serverCerts;
        final Certificate[] certChain = activeKeyCertPair.getCertificateChain();
        // A null chain becomes an empty array, never null.
        if (certChain == null) {
            serverCerts = new X509Certificate[] {};
        } else {
            serverCerts = new X509Certificate[certChain.length];
            for (int i = 0; i < certChain.length; i++) {
                // Each entry is cast, so every certificate in the chain must be X.509.
                serverCerts[i] = (X509Certificate) certChain[i];
            }
        }

        final boolean clientProtocol = sslPolicy.isClientMode();

        final PrivateKey privateKey = activeKeyCertPair.getPrivateKey();
        // The returned list is immutable.
        return Collections.singletonList((KeyManager) new SingleKeyManager(clientProtocol, privateKey, serverCerts, suppressLogging));
    }

    /**
     * Does not consult presentAuthentication. Returns null when the policy names no key pair or
     * when that pair has no active entry.
     */
    public static final PrivateKey getPrivateKey(final AbstractSslPolicy sslPolicy) {
        PrivateKey retval;
        final String keyPairName = sslPolicy.getKeyPair();
        if (keyPairName == null) {
            retval = null;
        } else {
            final FSTrustedKeyPair activeKeyCertPair = PKIManager.getInstance().getActiveFSTrustedKeyPair(keyPairName);
            if (activeKeyCertPair == null) {
                retval = null;
            } else {
                retval = activeKeyCertPair.getPrivateKey();
            }
        }
        return retval;
    }

    /**
     * Returns the shared NO_CERTIFICATES when there is no pair name or no active pair. Otherwise
     * it returns the pair's own chain, without a null check.
     */
    public static final Certificate[] getCertificateChain(final AbstractSslPolicy sslPolicy) {
        Certificate[] retval;
        final String keyPairName = sslPolicy.getKeyPair();
        if (keyPairName == null) {
            retval = NO_CERTIFICATES;
        } else {
            final FSTrustedKeyPair activeKeyCertPair = PKIManager.getInstance().getActiveFSTrustedKeyPair(keyPairName);
            if (activeKeyCertPair == null) {
                retval = NO_CERTIFICATES;
            } else {
                retval = activeKeyCertPair.getCertificateChain();
            }
        }
        return retval;
    }

    /**
     * Apply SslInitiationPolicy to an HttpsURLConnection
     * 
     * @param conn The HttpsURLConnection
     * @param sslInitiationPolicy The SslInitiationPolicy
     */
    public static final void applySslSettings(final HttpsURLConnection conn, final SslInitiationPolicy sslInitiationPolicy) {
        // Construct compatible SSLSocketFactory according to SslInitiationPolicy.
        final String policyReferenceName = sslInitiationPolicy.getReferenceName();
        // Factories are cached by policy reference name. A changed policy with the same name keeps
        // the old factory until evictSocketFactory is called or the entry expires.
        FSSocketFactory socketFactory = socketFactoryCache.get(policyReferenceName);

        // HostnameVerifier is created per connection
        final HostnameVerifier hostnameVerifier = getHostnameVerifier(sslInitiationPolicy);
        // The verifier is not cached, because FlaggingHostnameVerifier carries per-connection
        // state.
        conn.setHostnameVerifier(hostnameVerifier);

        // Two threads that miss at the same time both build a factory and both put it; either
        // result is usable. If caching fails, the new factory still serves this connection.
        if (socketFactory == null) {
            // Create SSL socket factory for the provided SslInitiationPolicy.
            socketFactory = createClientSocketFactory(sslInitiationPolicy);
            try {
                socketFactoryCache.put(policyReferenceName, socketFactory);
            } catch (LowMemoryException e) {
                // Simply disregard caching this entry and don't break the flow
            }
        }
        conn.setSSLSocketFactory(socketFactory);
    }

    /**
     * Construct an instance of HostnameVerifier according to the provided SslInitiationPolicy.
     * 
     * @param sslInitiationPolicy The SslInitiationPolicy to construct the HostnameVerifier for
     * @return The configured HostnameVerifier corresponding to the provided SslInitiationPolicy
     */
    public static HostnameVerifier getHostnameVerifier(SslInitiationPolicy sslInitiationPolicy) {
        // Determine whether to always accept hostnames during verification according to the SslInitiationPolicy.
        final HostnameVerifier hostnameVerifier;
        // Only the flagging verifier has state, so it is created per call while the accept-all
        // verifier is shared.
        if (sslInitiationPolicy.isIgnoreHostnameVerification()) {
            hostnameVerifier = ALLOW_ANY_HOSTNAME;
        } else {
            hostnameVerifier = new SslUtils.FlaggingHostnameVerifier();
        }
        return hostnameVerifier;
    }

    /**
     * Wrap a plaintext Socket with an SSL layer appropriate to the given tier. If the wrap fails, returns null.
     */
    public static final SSLSocket wrapClientSocket(Socket socket, SslInitiationPolicy policy) {
        // Stays null when anything below throws, including a failed handshake. Callers must check
        // for null.
        SSLSocket sslSocket = null;
        try {
            final FSSocketFactory clientProtocolFactory = createClientSocketFactory(policy);
            // InetAddress.getHostName may trigger a reverse DNS lookup when the socket was opened
            // by address.
            sslSocket = (SSLSocket) clientProtocolFactory.createLayeredSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true, false);
            sslSocket.setUseClientMode(true);
            // Handshaking here makes certificate or protocol failures surface in this method
            // instead of on the first read or write.
            sslSocket.startHandshake();
        } catch (Exception e) {
            log.warning("SSL_PLAIN_SOCK_ERROR", e);
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (IOException closeFailure) {
                    // the socket is given up either way
                }
                sslSocket = null;
            }
        }

        return sslSocket;
    }

    /**
     * Wrap a plaintext Socket with an SSL layer appropriate to the given tier.
     */
    public static final SSLSocket wrapServerSocket(final Socket socket, final SslTerminationPolicy xlsTier) {
        return wrapServerSocketOptionally(socket, xlsTier, true);
    }

    /**
     * Wrap a plaintext Socket with an SSL layer appropriate to the given tier. SSL handshaking is optionally done (or not) depending on doHandshake.
     */
    public static final SSLSocket wrapServerSocketOptionally(final Socket socket, final SslTerminationPolicy xlsTier, final boolean doHandshake) {
        SSLSocket sslSocket = null;
        try {
            // A new SSLContext and factory are built on every call; nothing here is cached.
            final FSSocketFactory protocolFactory = createServerProtocolFactory(xlsTier);
            sslSocket = (SSLSocket) protocolFactory.createLayeredSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true, false);
            sslSocket.setUseClientMode(false);
            // Set before the handshake, which is when the server asks for the client certificate.
            sslSocket.setNeedClientAuth(xlsTier.isAuthenticateClient());
            // With doHandshake false, the handshake runs on first I/O or on an explicit
            // startHandshake by the caller. Its failures then show up there rather than as a null
            // return.
            if (doHandshake)
                sslSocket.startHandshake();
        } catch (Exception e) {
            log.warning("SSL_PLAIN_SOCK_ERROR", e);
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (IOException closeFailure) {
                    // the socket is given up either way
                }
                sslSocket = null;
            }
        }

        return sslSocket;
    }

    /**
     * Create a socket factory configured according to the given termination policy.
     */
    private static final FSSocketFactory createServerProtocolFactory(SslTerminationPolicy xlsTier) {
        final SSLContext sslContext = createSslContext(xlsTier);
        // A client-style SSLSocketFactory is used because it layers over an already accepted
        // socket. The server role comes from setUseClientMode(false) in the caller. Cipher-suite
        // order is not applied on this path.
        final FSSocketFactory socketFactory = new FSSocketFactory(sslContext.getSocketFactory(), false, false);
        socketFactory.setEnabledProtocols(xlsTier.getEnabledProtocols());
        socketFactory.setEnabledCipherSuites(xlsTier.getEnabledCipherSuites());
        return socketFactory;
    }

    /**
     * Get the SSLParameters for a client protocol matching the given policy.
     */
    public static final SSLParameters getClientSslParameters(final SslInitiationPolicy sslInitiationPolicy) {
        final SSLParameters parameters = createSslParameters(sslInitiationPolicy);
        // setNeedClientAuth(false) also clears wantClientAuth, so the result neither needs nor
        // wants client authentication.
        parameters.setNeedClientAuth(false);
        return parameters;
    }

    /**
     * Construct an SSLParameters in accordance with the provided AbstractSslPolicy
     */
    private static SSLParameters createSslParameters(AbstractSslPolicy sslPolicy) {
        final SSLParameters parameters = new SSLParameters();
        final String[] enabledCipherSuites = sslPolicy.getEnabledCipherSuites();
        final String[] enabledProtocols = sslPolicy.getEnabledProtocols();
        parameters.setCipherSuites(enabledCipherSuites);
        parameters.setProtocols(enabledProtocols);
        return parameters;
    }

    /**
     * Apply SSL settings to the URLConnection according to the policy reference name. If no policyReferenceName is
     * provided then the system default ssl initiation policy will be used to apply SSL settings.
     * 
     * @param urlConnection To apply SSl settings to
     * @param policyReferenceName to use for configuring SSL check, if empty then default ssl initiation policy used
     */
    public static void applySslSettingsToUrl(URLConnection urlConnection, String policyReferenceName) {
        // Connections that are not HTTPS are left untouched.
        if (urlConnection instanceof HttpsURLConnection) {
            final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;

            // Apply the SSL initiation policy to the URLConnection
            SslInitiationPolicy sslInitiationPolicy = resolveInitiationPolicy(policyReferenceName);
            SslUtils.applySslSettings(httpsURLConnection, sslInitiationPolicy);
        }
    }

    /**
     * Resolve the SSL Initiation Policy from policy name.
     * 
     * @param policyReferenceName to look up SSL initiation policy
     * @return Resolved SSL Initiation Policy
     */
    public static SslInitiationPolicy resolveInitiationPolicy(String policyReferenceName) {
        // Resolve the policy to use, defaulting to the System default policy if no policy reference name provided
        String policyToResolve = StringUtils.isEmpty((CharSequence) policyReferenceName)
            ? SystemManager.getInstance().getSystemPolicy().getSslInitiationPolicy()
            : policyReferenceName;
        // An empty name is replaced by the reference name the system policy points to, which is
        // then looked up like any other name.
        return SecurityPolicyManager.getInstance().getSslInitiationPolicy(policyToResolve);
    }

    /**
     * Determine the keypair to use based on the stored pointer in a termination policy.
     */
    public static final FSTrustedKeyPair resolveKeyPair(final SslTerminationPolicy xlsTier) {
        // Looks the pair up through getFSTrustedKeyPair rather than the active variant used
        // elsewhere in this class. A null tier or an empty alias gives null.
        final FSTrustedKeyPair retval;
        if (xlsTier == null) {
            retval = null;
        } else {
            final String keyPairAlias = xlsTier.getKeyPair();
            if (StringUtils.isEmpty((CharSequence) keyPairAlias)) {
                retval = null;
            } else {
                retval = PKIManager.getInstance().getFSTrustedKeyPair(keyPairAlias);
            }
        }
        return retval;
    }

    /**
     * Set the FSTrustedKeyPair to use for the current thread. If set, it replaces the keypair presented by server-mode key managers.
     */
    public static void setThreadKeyPair(final FSTrustedKeyPair keyPair) {
        // Lasts until it is reset on this thread. Pass null when done, because a pooled thread
        // would otherwise present this pair in later server-mode handshakes.
        threadKeyPair.set(keyPair);
    }

    public static FSTrustedKeyPair getThreadKeyPair() {
        return threadKeyPair.get();
    }

    /**
     * Return the cipher suites which are supported by the server socket factory and match the private key type used for the specified keypair
     * name.
     * 
     * @param keypairName null means don't filter based on the private key
     */
    public static final synchronized String[] filterCipherSuites(final String keypairName) {
        // Supported suites come from a server factory built from the factory termination policy,
        // on every call.
        final SslTerminationPolicy tlsTier = SecurityPolicyManager.getInstance().getFactorySslTerminationPolicy();
        final FSServerSocketFactory sslServerSocketFactory = createServerSocketFactory(tlsTier);
        String[] supportedCipherSuites = sslServerSocketFactory.getSupportedCipherSuites();
        final List<String> newCipherList = new ArrayList<String>(Arrays.asList(supportedCipherSuites));

        if (keypairName != null) {
            FSTrustedKeyPair activeKey = PKIManager.getInstance().getActiveFSTrustedKeyPair(keypairName);
            if (activeKey == null) {
                // A named pair with no active entry filters everything out, unlike a null name,
                // which filters nothing.
                return new String[0];
            }
            String privateKeyAlg = activeKey.getPrivateKey().getAlgorithm();
            boolean isKeyEC = privateKeyAlg.equals("EC");
            boolean isKeyRSA = privateKeyAlg.equals("RSA");

            for (final Iterator<String> csIter = newCipherList.iterator(); csIter.hasNext();) {
                String ciphersuite = csIter.next();
                // For example, "TLS_ECDHE_ECDSA_..." and "TLS_ECDH_RSA_..." count as EC.
                // "TLS_ECDHE_RSA_..." contains neither "_ECDH_" nor "_ECDSA_", so it counts as
                // RSA.
                boolean isCipherEC = ciphersuite.contains("_ECDH_") || ciphersuite.contains("_ECDSA_");
                boolean isCipherRSA = !isCipherEC && ciphersuite.contains("RSA");
                // A suite is kept only when both flags agree. A key that is neither EC nor RSA
                // keeps only suites that are neither.
                if ((isKeyEC != isCipherEC) || (isKeyRSA != isCipherRSA)) {
                    csIter.remove();
                }
            }
        }

        final String[] retval = new String[newCipherList.size()];
        newCipherList.toArray(retval);

        return retval;
    }

    /**
     * Build a new parameters object from an existing one by applying protocol/ciphersuite restrictions
     * 
     * @param base the base SSLParameters
     * @param acceptableProtocols the protocols to impose, using the intersection of these and the contents of base
     * @param acceptableCipherSuites the cipher suites to impose, using the intersection of these and the contents of base
     * @return a new SSLParameters intersecting base with the given protocols and ciphersuites
     */
    public static final SSLParameters restrictParameters(final SSLParameters base, final String[] acceptableProtocols, final String[] acceptableCipherSuites) {
        final SSLParameters restriction = new SSLParameters();
        // Order follows base, not the restrictions.
        final String[] restrictedProtocols = intersectArrays(base.getProtocols(), acceptableProtocols);
        final String[] restrictedCipherSuites = intersectArrays(base.getCipherSuites(), acceptableCipherSuites);
        restriction.setProtocols(restrictedProtocols);
        restriction.setCipherSuites(restrictedCipherSuites);
        return restriction;
    }

    /**
     * Intersect the contents of base and restrictions.
     * 
     * @param base base array of Strings
     * @param restrictions array of Strings to keep from the base array
     * @return a String array that contains only those elements of base that are also in restrictions
     */
    public static final String[] intersectArrays(final String[] base, final String[] restrictions) {
        // retainAll keeps base order and duplicates. For example, base {"TLSv1.3", "TLSv1.2"} with
        // restrictions {"TLSv1.2", "TLSv1.1"} gives {"TLSv1.2"}.
        final List<String> cipherList = new ArrayList<String>(Arrays.asList(base));
        final List<String> cipherRestrictionList = Arrays.asList(restrictions);
        cipherList.retainAll(cipherRestrictionList);
        return (String[]) cipherList.toArray(new String[0]);
    }

    /**
     * Intersect the contents of base and extension, keeping the need/want client auth settings of base.
     * 
     * @param base base restriction via intersection with extension
     * @param extension base restriction via intersection with extension
     * @return an SSLParameters that intersects base and extension and has need/want client auth taken from base
     */
    public static final SSLParameters intersectParameters(final SSLParameters base, final SSLParameters extension) {
        final String[] protocols = extension.getProtocols();
        final String[] cipherSuites = extension.getCipherSuites();
        final SSLParameters retval = restrictParameters(base, protocols, cipherSuites);
        // Any call to setWantClientAuth clears needClientAuth, so it is called only when base
        // wants. A base that needs client auth has want false and keeps its need.
        retval.setNeedClientAuth(base.getNeedClientAuth());
        if (base.getWantClientAuth()) {
            retval.setWantClientAuth(true);
        }
        return retval;
    }

    /** Set the preferLocalCipherSuites field of the SSLServerSocket's parameters. */
    public static void setPreferLocalCipherSuites(SSLServerSocket sock, boolean preferLocalCipherSuites) {
        SSLParameters sslParams = sock.getSSLParameters();
        // Older runtimes skip this entirely, leaving the socket's parameters unchanged.
        if (sslParams != null && JavaSecurityConfig.isAtLeastJava8()) {
            try {
                // The field is written by reflection. If the runtime refuses access, a warning is
                // logged and the unchanged parameters are still written back.
                final Field preferLocalField = SSLParameters.class.getDeclaredField("preferLocalCipherSuites");
                preferLocalField.setAccessible(true);
                preferLocalField.set(sslParams, Boolean.valueOf(preferLocalCipherSuites));
            } catch (final Exception e) {
                log.warning("SSL_HONOR_CIPHER_SUITE_ERROR", e);
            }
            // getSSLParameters returns a copy, so the change only takes effect once it is written
            // back.
            sock.setSSLParameters(sslParams);
        }
    }
}
