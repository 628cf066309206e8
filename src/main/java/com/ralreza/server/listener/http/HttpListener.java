/*
 * Runs one HTTP or HTTPS listener for a policy: startListener registers the policy with the
 * CommunicationManager and, on the first start, configure builds an HttpAdapter from the policy,
 * the license limit and the listener defaults and starts it listening; stopListener stops and
 * destroys the adapter and always unregisters the policy. The adapter is stored as server, which
 * setHandler and the three-argument configure add servlets to and remove them from, and as
 * delegate, which the statistics getters read; both stay null until the first start.
 */
package com.ralreza.server.listener.http;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.FsSocketListener;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ListenerLifecycle;
import com.ralreza.server.listener.ListenerStats;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.SSLSocketListener;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.mortbay.http.SocketListener;

public class HttpListener implements ListenerConfigurable, ListenerStats {

    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    /**
     * Every context is served by this one receiver servlet class; only the name, path and init
     * parameters differ.
     */
    private static final String RECEIVER_CLASS_NAME = HttpProxyReceiver.class.getName();
    private static final int THREAD_POOL_SIZE = 16;
    private static final int MIN_SOCKET_THREADS = 2;

    private ListenerStats delegate;
    /**
     * Raised by each stop() call and never lowered in this class; getPort and getMaxConnections
     * subtract it from the adapter's figures.
     */
    private int pendingCount;
    private final HttpListenerPolicy policy;
    private HttpAdapter server;
    /**
     * Set only after a successful start and cleared by stopListener; while it is true,
     * startListener repeats the registration but not configure.
     */
    private boolean started;

    public HttpListener(final HttpListenerPolicy policy) {
        this.policy = policy;
    }

    /**
     * Fails first when no network interface policy exists; then builds the adapter without
     * starting it and stores it in server and delegate, turning an UnknownHostException from the
     * host lookup into a ListenerException.
     */
    private void configure() throws ListenerException {
        final NetworkInterfacePolicy nip = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        if (nip == null) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("HTTPL_NO_NIP"));
        }

        try {
            final boolean sslEnabled = policy.isListenerSSLEnabled();

            final HttpAdapter.Builder builder = new HttpAdapter.Builder();

            // a positive licensed thread limit overrides the default
            final int maxThreads = LicenseManagerFactory.getLicenseManagerInstance().getConnectionLimit();
            // Example: a license limit of 0 or below takes the maximum from ListenerDefaults, and
            // computeThreads then keeps the minimum at 2.
            final int currentMaxThreads = maxThreads > 0 ? maxThreads : ListenerDefaults.getMaxThreads();

            builder.setHost(resolveListenerHost())
                    .setPort(policy.getListenerPort())
                    .setSslTerminationPolicy(resolveSslPolicy(sslEnabled))
                    .setTrustedKeyPair(SslUtils.resolveKeyPair(resolveSslPolicy(sslEnabled)))
                    .setName("AbstractListenerPolicy")
                    .setMinThreads(computeThreads(maxThreads, currentMaxThreads))
                    .setMaxThreads(currentMaxThreads)
                    .setMaxIdleTimeMs(ListenerDefaults.getIdleTimeout())
                    .setLowResources(THREAD_POOL_SIZE).setListener(createSocketListener(sslEnabled))
                    .setSessionsEnabled(true);

            final HttpAdapter adapter = builder.build();
            adapter.installErrorHandler(policy);

            server = adapter;
            delegate = adapter;

        } catch (UnknownHostException e) {
            String msg = ResourceBundleWrapper.LOGGING.getString("HTTPL_UNKNOWN_HOST");
            throw new ListenerException(msg, e);
        }
    }

    private SocketListener createSocketListener(boolean sslEnabled) throws ListenerException {
        SocketListener listener;

        if (sslEnabled) {
            listener = new SSLSocketListener(policy);
        } else {
            listener = new FsSocketListener(policy);
        }
        listener.setAcceptQueueSize(ListenerDefaults.getAcceptQueueSize());

        return listener;
    }

    private SslTerminationPolicy resolveSslPolicy(boolean sslEnabled) {
        SslTerminationPolicy sslPolicy = null;
        if (sslEnabled) {
            sslPolicy = SecurityPolicyManager.getInstance().getSslTerminationPolicy(policy.getListenerSSLPolicyName());
        }
        return sslPolicy;
    }

    // keeps the minimum below the maximum when a small licensed limit applies
    private int computeThreads(int maxThreads, int currentMaxThreads) {
        int minThreads = MIN_SOCKET_THREADS;
        // Example: a license limit of 1 gives a maximum of 1, so the minimum becomes 0; without a
        // license limit the minimum stays 2 whatever the default maximum is.
        if (maxThreads > 0 && currentMaxThreads < MIN_SOCKET_THREADS) {
            minThreads = currentMaxThreads - 1;
        }
        return minThreads;
    }

    /**
     * The host-or-address test runs on the raw policy value, before its variables are resolved;
     * the resolved name is then looked up and returned as a numeric address, and any other value
     * falls back to the policy's normalized IP.
     */
    private String resolveListenerHost() throws UnknownHostException {
        final String listenerPolicyHost = policy.getListenerHost();
        String listenerHost;
        if (AddressValidator.isHostOrAddress(listenerPolicyHost)) {
            listenerHost = InetAddress.getByName(GlobalVariables.resolveVariables(listenerPolicyHost)).getHostAddress();
        } else {
            listenerHost = policy.getNormalizedListenerIp();
        }
        return listenerHost;
    }

    private void shutdownServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Override
    public void startListener() throws ListenerException {
        // FIPS mode allows only TLS listeners; this check runs before registration, so nothing has
        // to be undone.
        if (FipsManager.getInstance().isFipsMode() && !policy.isListenerSSLEnabled()) {
            throw new HttpListenerException(ResourceBundleWrapper.LOGGING.getString("HTTPL_FIPS_RESTRICTED"));
        }

        final CommunicationManager commMgr = CommunicationManager.getInstance();
        try {
            // The finally block below removes this registration again whenever started is still
            // false, that is when configure or startListening threw.
            commMgr.addToServer(policy);
        } catch (IOException e) {
            throw new ListenerException(e);
        }

        try {
            if (!started) {
                configure();
                if (server != null) {
                    server.startListening();
                }
            }
            started = true;

            if (log.isFinestEnabled()) {
                final String ref = policy.getReferenceName();
                log.finest("Successfully started Listener: " + ref);
            }

        } catch (ListenerException e) {
            // The adapter is destroyed before the exception goes on; started stays false, so the
            // finally block also unregisters the policy.
            shutdownServer();
            throw e;
        } finally {
            if (!started) {
                try {
                    commMgr.removeFromServer(policy);
                } catch (IOException e) {
                    log.finest("Failed to remove alias", e);
                }
            }
        }
    }

    @Override
    public void stopListener() throws ListenerException {
        // May run without a prior start; the policy is unregistered in every case, and a failed
        // removal surfaces as a ListenerException even after a clean stop.
        try {
            if (server != null) {
                server.stopListening();
                shutdownServer();
            }
            started = false;
        } finally {
            try {
                CommunicationManager.getInstance().removeFromServer(policy);
            } catch (IOException e) {
                throw new ListenerException(e);
            }
        }
    }

    @Override
    public void setHandler(final ContextDefinition context) {
        final Map<String, String> policyParams = HttpAuthHelper.buildPolicyParameters(context, policy);

        // The reference name is the policy's reference name followed by the context path, with the
        // context key between them when the context is prefixed by name: reference r, key k and
        // path /a give rk/a.
        String path = context.getContextName();
        try {
            String name = context.getContextKey();
            boolean caseSensitive = context.isCaseSensitive();
            boolean allowWildCards = context.isAllowWildCards();
            String referenceName;
            if (context.isPrefixedByName()) {
                referenceName = policy.getReferenceName() + name + path;
            } else {
                referenceName = policy.getReferenceName() + path;
            }

            // Any failure here, also a null server before the first start, is only logged as a
            // warning, so the caller never sees it.
            server.addServlet(referenceName, name, caseSensitive, allowWildCards, toPathSpec(path), RECEIVER_CLASS_NAME, null, policyParams);
        } catch (Exception e) {
            log.warning("HTTPL_ADD_CONTEXT_FAILED", e);
        }
    }

    @Override
    public void configure(final String refName, final boolean allowWildCards, final String path) {
        // Removes, rather than adds, the servlet registered under refName for the path spec of
        // path; unlike setHandler, a failure reaches the caller.
        server.removeServlet(refName, allowWildCards, toPathSpec(path));
    }

    /**
     * The servlet path spec of a context path: the directory itself and every path below it.
     */
    private static String toPathSpec(final String path) {
        return path.endsWith("*") ? path : (path.endsWith("/") ? path : path + "/") + "*";
    }

    @Override
    public ListenerLifecycle getListener() {
        return this;
    }

    @Override
    public AbstractNetworkPolicy getNetworkPolicy() {
        return policy;
    }

    @Override
    public String start() {
        // Returns the policy's reference name and starts nothing.
        return policy.getReferenceName();
    }

    @Override
    public void reset() {
        if (server != null) {
            server.reset();
        }
    }

    @Override
    public void stop() {
        // Only counts the call; stopListener is what stops the adapter.
        pendingCount++;
    }

    // the delegate's value less the pending count, never below zero
    @Override
    public int getPort() {
        // Example: a delegate value of 5 gives 3 after two stop() calls and 0 after seven.
        return Math.max(delegate.getPort() - pendingCount, 0);
    }

    @Override
    public int getMaxConnections() {
        // Capped by the adjusted getPort value, so a delegate maximum of 10 and an adjusted value
        // of 3 give 3.
        return Math.min(delegate.getMaxConnections(), getPort());
    }

    @Override
    public int getThreadCount() {
        // This and the getters below forward unchanged to the adapter and throw
        // NullPointerException before the first configure, as delegate is still null.
        return delegate.getThreadCount();
    }

    @Override
    public int getSessionCount() {
        return delegate.getSessionCount();
    }

    @Override
    public int getErrorCount() {
        return delegate.getErrorCount();
    }

    @Override
    public int getReadTimeoutMillis() {
        return delegate.getReadTimeoutMillis();
    }

    @Override
    public long getStartTimeMillis() {
        return delegate.getStartTimeMillis();
    }

    @Override
    public long getLastActivityMillis() {
        return delegate.getLastActivityMillis();
    }

    @Override
    public int getBufferSize() {
        return delegate.getBufferSize();
    }

    @Override
    public int getBacklog() {
        return delegate.getBacklog();
    }

    @Override
    public int getRetryCount() {
        return delegate.getRetryCount();
    }

}
