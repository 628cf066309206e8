/*
 * Runs an in-process proxy server from a third-party SDK, configured from the singleton
 * SpectrumProxy partner policy. When the policy is enabled, start ensures a ProxyServer object
 * exists, stops any running server and sets diagnostic logging. It then rebuilds the SDK's
 * client-side connection list from the policy's destinations and, if that list is non-empty,
 * starts a ListenerThread that runs the server's processing loop. proxyLock guards the server
 * field and listenerLock the thread field. stop shuts down a started server, wakes the SDK
 * selector and drops the thread reference.
 */
package com.ralreza.server.partner;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.PackageLogger;
import com.ralreza.server.process.task.SpectrumSender;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.paymentech.sdk.comm.CommException;
import com.paymentech.sdk.proxy.ConnectionInfo;
import com.paymentech.sdk.proxy.ProxyConfig;
import com.paymentech.sdk.proxy.ProxyServer;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Appender;
import java.util.logging.Level;
import org.junit.BeforeClass;

/**
 * Module for connecting to Paymentech via Spectrum Proxy.
 */
public class SpectrumProxyModule extends AbstractPartnerTask<SpectrumProxyPolicy> {

    public static final String PAYMENTECH_PACKAGE = "com.paymentech";

    public static final int ECHO_INTERVAL_SECS = 120;

    static {
        // A static initializer sets this property before any instance of this class can build a
        // ProxyServer.
        System.setProperty("com.paymentech.sdk.proxy.listener.enable", "true");
    }

    @BeforeClass
    public static void disableProxyLogging() {
        LogUtils.levelLabel(Level.OFF);
    }

    private static final String KEY_NAME = "SpectrumProxy";

    /**
     * Routes log output from the SDK package; start attaches it only while diagnostics are
     * enabled.
     */
    private final Appender proxyAppender;
    private ProxyServer proxyServer;
    private ListenerThread listenerThread;
    private final Object proxyLock;
    private final Object listenerLock;

    /**
     * Constructor.
     */
    public SpectrumProxyModule() {
        System.setProperty("SPECTRUM_HOME", SpectrumSender.SDK_HOME);
        proxyLock = new Object();
        listenerLock = new Object();
        proxyAppender = new PackageLogger(KEY_NAME, "SPECTRUM_PROXY_LOG", PAYMENTECH_PACKAGE);
    }

    @Override
    public final void start()
            throws ManagerException {
        SpectrumProxyPolicy policy = getPolicy();

        if (policy.isEnabled()) {
            boolean needNew;

            synchronized (proxyLock) {
                needNew = proxyServer == null;
            }

            if (needNew) {
                try {
                    // A failure here is logged only at finest level because it occurs when no
                    // destinations are defined; creation is retried after configuration below.
                    proxyServer = new ProxyServer(false);
                } catch (Exception e) {
                    // No destinations
                    logger.finest("This exception is thrown when there are no destinations defined", e);
                }
            }

            // stop shuts down only a server that isStarted, so an object just created above is
            // kept and reused; the listener reference is cleared either way.
            stop(); // Try to shut down if running

            if (policy.isEnableDiagnostics()) {
                LogUtils.addAppender(proxyAppender);
            } else {
                LogUtils.removeAppender(proxyAppender);
            }

            // The retry comes after configuration so that the server is built once the client-side
            // list is populated; a failure now is raised as a ManagerException.
            if (configureClientSideDefs(policy)) {
                synchronized (proxyLock) {

                    if (proxyServer == null) {

                        try {
                            proxyServer = new ProxyServer(false);
                        } catch (Exception e) {
                            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("SPECTRUM_PROXY_RUN_ERROR"), e);
                        }
                    }


                }
                synchronized (listenerLock) {
                    if (listenerThread == null) {
                        listenerThread = new ListenerThread();
                        listenerThread.start();
                    }
                }
            }

        } else {
            auditLogger.info("SPECTRUM_PROXY_SHUTDOWN");
            stop();
            LogUtils.removeAppender(proxyAppender);
        }
    }

    private boolean configureClientSideDefs(SpectrumProxyPolicy policy)
            throws ManagerException {

        // The list returned by the SDK is cleared and refilled on each call, so destinations
        // removed from the policy drop out.
        List<ConnectionInfo> list = ProxyConfig.getClientSideDefs();
        list.clear();

        boolean allOK = false;

        List<Destination> destinations = policy.getDestinationList();
        boolean sslEnabled = policy.isUseSslInitiationPolicy();

        SSLSocketFactory sslSocketFactory = null;
        if (sslEnabled) {
            sslSocketFactory = SslUtils.getClientSocketFactory(policy.getSslInitiationPolicyName());
        }

        // Header parameters are repopulated after each addition, and a CommException aborts
        // configuration as a ManagerException. With no destinations the loop is skipped and false
        // is returned.
        for (Destination destination : destinations) {
            ConnectionInfo connectionInfo = createConnectionInfo(destination, sslEnabled, sslSocketFactory);
            list.add(connectionInfo);
            try {
                ProxyConfig.populateConnectionHeaderParams(list);
            } catch (CommException e) {
                throw new ManagerException(e.getMessage(), e);
            }
            allOK = !list.isEmpty();
        }

        return allOK;
    }

    /**
     * Each connection gets the fixed echo interval and an empty server CN; the socket factory
     * comes from the policy's named SSL initiation profile and is set only when SSL is enabled.
     */
    private ConnectionInfo createConnectionInfo(Destination destination, final boolean sslEnabled, final SSLSocketFactory sslSocketFactory) {
        ConnectionInfo c = new ConnectionInfo();
        c.setHost(destination.getHost());
        c.setPort(destination.getPort());
        c.setEchoIntervalSecs(ECHO_INTERVAL_SECS);
        c.setEncrypt(sslEnabled);
        if (sslEnabled) {
            c.setSocketFactory(sslSocketFactory);
        }
        c.setServerCN("");
        return c;
    }

    private SpectrumProxyPolicy getPolicy() {

        // Returns null until loadPolicy has registered the policy, yet start and isEnabled
        // dereference the result.
        return (SpectrumProxyPolicy) PartnerManager.getInstance().getPartnerPolicy(KEY_NAME);
    }

    @Override
    @ManagedOperation
    public final String getName() {
        return ResourceBundleWrapper.LOGGING.getString("SPECTRUM_PROXY_MODULE");
    }

    @ManagedOperation
    public static String getKeyName() {
        return KEY_NAME;
    }

    @Override
    public final boolean isEnabled() {
        return getPolicy().isEnabled();
    }

    @Override
    public final SpectrumProxyPolicy loadPolicy()
            throws ManagerException {
        SpectrumProxyPolicy policy = getPolicy();

        if (policy == null) {
            policy = new SpectrumProxyPolicy();

            try {
                policy.setDisplayName(KEY_NAME);
                policy.setReferenceName(KEY_NAME);
            } catch (ValidationException e) {
                // Unlike CoreSvService, a naming failure here is surfaced to the caller as a
                // ManagerException.
                throw new ManagerException(e.getMessage());
            }

            PartnerManager.getInstance().addPartnerPolicy(policy);

        }

        return policy;
    }

    @Override
    public final void stop() {
        synchronized (proxyLock) {

            // Only a started server is shut down and cleared, so the next start builds a new one.
            // An unstarted one is kept, and start() reuses it.
            if ((proxyServer != null) && proxyServer.isStarted()) {
                proxyServer.doShutdown();
                proxyServer = null;
                LogUtils.removeAppender(proxyAppender);
            }
        }

        synchronized (listenerLock) {
            if (listenerThread != null) {
                // wakeupSelector is a static SDK call; the thread is not joined before its
                // reference is dropped.
                listenerThread.wakeSelector();
                listenerThread = null;
            }
        }
    }


    /**
     * Threaded class for running the listener.
     */
    private class ListenerThread extends Thread {

        /**
         * Constructor.
         */
        public ListenerThread() {
            super("Spectrum Proxy");
        }

        @Override
        public void run() {
            // The server is kept here because stop() clears the field.
            ProxyServer server = null;
            try {

                synchronized (proxyLock) {
                    server = proxyServer;
                    // startupComm runs under the lock so stop cannot shut the server down in the
                    // middle of it; processLoop runs outside the lock, so stop can still acquire
                    // it while the loop runs.
                    server.startupComm();
                }

                server.processLoop();
            } catch (Exception e) {
                synchronized (proxyLock) {
                    if (server != null) {
                        // Shuts down the captured instance even if stop has since cleared or
                        // replaced the field.
                        server.doShutdown();
                    }
                }

                logger.error("SPECTRUM_PROXY_RUN_ERROR", e);
            }
        }

        public void wakeSelector() {
            ProxyServer.wakeupSelector();
        }
    }
}
