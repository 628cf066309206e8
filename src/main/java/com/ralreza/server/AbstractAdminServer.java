package com.ralreza.server;

import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.SSLSocketListener;
import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.mortbay.http.SocketListener;

/**
 * Defines basic requirements for an admin server.
 */
public abstract class AbstractAdminServer
    extends ManagerBase
{
    protected static final String LOOPBACK_ADDRESS = "127.0.0.1";

    /**
     * When this system property is set, the admin listener is created without an SSL termination policy.
     */
    public static final String SSL_PROPERTY = "com.ralreza.ssl";

    /**
     * 2 hours, that is 7200 seconds.
     */
    public static final int RESET_INTERVAL_SECONDS = (int)TimeUnit.HOURS.toSeconds(2);

    public static final int MAX_RESET_ATTEMPTS = 2;

    public static final int SHUTDOWN_TIMEOUT = 15;

    /**
     * A simple reset handler that rebinds the {@link WebAdminServer} and {@link GdmAdminServer} listeners.
     */
    public static class AdminResetThread
        extends Thread
    {
        public AdminResetThread()
        {
            super("Admin Server Reset Thread");
            // Daemon, so a pending reset does not keep the JVM alive.
            setDaemon(true);
        }


        @Override
        public void run()
        {
            try
            {
                XmlServer h = XmlServer.getInstance();
                // The level changer is stopped while both listeners rebind and is started again
                // only after both restarts return.
                h.stopLevelChanger();
                systemLog.info("AS_REBINDING_WEB_ADMIN_LISTENER");
                WebAdminServer.getInstance().restart();
                systemLog.info("AS_REBINDING_GDM_LISTENER");
                GdmAdminServer.getInstance().restart();
                h.startLevelChanger();
            }
            catch (ServerNotInitializedException e)
            {
                // Nothing
            }
            catch (ListenerException e)
            {
                systemLog.error("AS_REBIND_FAILED", e);
            }
        }
    }


    protected AbstractAdminServer(String name, int threadPriority)
    {
        super(name, threadPriority);
    }


    /**
     * Typically implemented to assist with {@link #restart()}.
     */
    protected abstract void startListeners();


    /**
     * Binds the defined listeners to the relevant address and port.
     */
    protected abstract void bindListeners()
        throws ListenerException;


    /**
     * Calls {@link #bindListeners()} on successful creation of a new listener.
     * Constructed listeners are made available through
     * {@link #getHttpListener()}.
     *
     * @throws  ListenerException
     */
    protected void configureListener(HttpAdapter.Builder builder)
        throws ListenerException
    {
        builder.setHost(getBindAddress())
               .setName(getLabel());

        final SslTerminationPolicy policy;
        // No SSL policy when explicitly requested, or when the key store is protected,
        // the hardware is not ready and the listener is bound to the loopback address.
        if (Boolean.getBoolean(SSL_PROPERTY) ||
            (SecurityWorldManager.isDefaultKeyStoreProtected() &&
             !SecurityWorldManager.isHardwareReady() &&
             getBindAddress().trim().equals(LOOPBACK_ADDRESS)))
        {
            policy = null;
        }
        else
        {
            policy = resolveSslTerminationPolicy();
            builder.setSslTerminationPolicy(policy)
                   .setTrustedKeyPair(SslUtils.resolveKeyPair(policy));
        }

        // The same policy chooses HTTP or HTTPS here and drives the SSL settings above. A null
        // policy means a plain listener with no trusted key pair.
        builder.setListener(createSocketListener(policy));

        try
        {
            // Assigned before bindListeners so that bindListeners can reach it through
            // getHttpListener. On an unknown host the previous listener stays in place.
            this.httpListener = builder.build();
        }
        catch (UnknownHostException e)
        {
            throw new ListenerException(
                ResourceBundleWrapper.LOGGING.getString("AS_UNKNOWN_HOST"), e);
        }

        bindListeners();
    }


    /**
     * Creates either an HTTP or HTTPS socket listener.
     *
     * @param  policy  Required to support HTTPS.
     *
     * @return  Underlying socket listener for establishing a new {@link
     * HttpAdapter}.
     */
    protected SocketListener createSocketListener(
        final SslTerminationPolicy policy)
        throws ListenerException
    {
        SocketListener listener;

        if (policy == null)
        {
            listener = new SocketListener();
        }
        else
        {
            SSLSocketListener tmp =
                new SSLSocketListener(policy, false);
            // Debug logging is turned off for the SSL listener.
            tmp.setDisableDebugLog(true);
            listener = tmp;
        }

        return listener;
    }


    /**
     * Returns the HTTP listener associated with this server.
     */
    public HttpAdapter getHttpListener()
    {
        return this.httpListener;
    }


    protected boolean isListening()
    {
        return this.httpListener != null &&
            this.httpListener.isStarted();
    }


    /**
     * Returns the address on which administrative services will be served,
     * or {@link #LOOPBACK_ADDRESS} when there is no management address.
     */
    public static String getBindAddress()
    {
        // Without a management address, admin services bind to the loopback address only.
        return SystemUtil.hasMgmtAddress() ? resolveBindAddress() : LOOPBACK_ADDRESS;
    }


    private static String resolveBindAddress()
    {
        NetworkInterfacePolicy policy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        // Appliances use the IP chosen for management listeners, while other systems use the
        // management IP address.
        return SystemUtil.isAppliance() ? policy.getIpForMgmtListeners() : policy.getMgmtIpAddress();
    }


    /**
     * @return The SSL termination policy named by the system policy, or the factory
     * SSL termination policy when none is named or the named one cannot be found.
     *
     * @throws ListenerException If no usable SSL termination policy can be retrieved.
     */
    public static SslTerminationPolicy resolveSslTerminationPolicy()
        throws ListenerException
    {
        SecurityPolicyManager spMgr = SecurityPolicyManager.getInstance();
        NetworkInterfacePolicy nicPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        String sslPolName = SystemManager.getInstance().getSystemPolicy().getSslTerminationPolicy();

        SslTerminationPolicy out;

        // The factory policy is used directly when there is no network interface policy, no
        // configured name, or the factory policy is named explicitly.
        if (nicPolicy == null ||
            sslPolName == null ||
            "factory_ssl_termination_policy".equals(sslPolName))
        {
            out = spMgr.getFactorySslTerminationPolicy();
            if (out == null)
            {
                throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("AS_COULD_NOT_RETRIEVE_FACTORY_SSL_POLICY"));
            }
        }
        else
        {
            try
            {
                out = spMgr.getSslTerminationPolicy(sslPolName);

                if (out == null)
                {
                    // A named policy that cannot be found is not fatal: a warning is logged and
                    // the factory policy is used instead.
                    systemLog.warning("AS_COULD_NOT_RETRIEVE_SSL_POLICY_USE_DEFAULT", sslPolName);
                    out = spMgr.getFactorySslTerminationPolicy();

                    if (out == null)
                    {
                        throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("AS_COULD_NOT_RETRIEVE_FACTORY_SSL_POLICY"));
                    }
                }
            }
            catch (ListenerException e)
            {
                // Rethrown as is so the generic catch below does not wrap it a second time.
                throw e;
            }
            catch (Exception e)
            {
                // Any other failure is wrapped together with the policy name.
                throw new ListenerException(
                    ResourceBundleWrapper.LOGGING.getString(
                        "AS_COULD_NOT_RETRIEVE_SSL_POLICY",
                        sslPolName),
                    e);
            }
        }

        return out;
    }


    /**
     * Re-executes the server if it has finished, then starts the listeners again.
     */
    public synchronized void restart()
        throws ListenerException
    {
        // Execute runs only when the server has finished, since execute also stops the current
        // listener. Then the listeners start and advance runs, and any failure from advance is
        // wrapped as a ListenerException.
        boolean restart = isFinished();

        if (restart)
        {
            execute();
        }

        startListeners();

        try
        {
            advance();
        }
        catch (Exception e)
        {
            throw new ListenerException(e);
        }
    }


    protected synchronized void restartListener()
        throws ListenerException
    {
        // Requires the listener built by configureListener.
        this.httpListener.startListening();
    }


    @Override
    protected void onDirectoryLoading(String directory)
    {
    }


    @Override
    protected void onObjectsLoaded(String directory, ManagedObject[] objects)
    {
    }


    @Override
    protected String[] getDirectoryNames()
    {
        return new String[0];
    }


    @Override
    protected void onReset()
    {
    }


    /**
     * Stops the listener if it is started, then runs the base implementation.
     */
    @Override
    public synchronized void execute()
        throws ListenerException
    {
        if (this.httpListener != null && this.httpListener.isStarted())
        {
            this.httpListener.stopListening();
        }
        try
        {
            // Failures in the base execute are only printed, so restart still goes on to
            // startListeners.
            super.execute();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * Resets the admin servers on a separate thread.
     */
    public static void resetAdminServer()
    {
        new AdminResetThread().start();
    }


    /**
     * Represents the underlying listener.
     */
    private HttpAdapter httpListener;

    static
    {
        // Registered once at class load. A reset starts, each time on a new thread, only when the
        // management listener IP has changed.
        NetworkInterfacePolicy.addNetworkChangeListener((src) ->
        {
            NetworkInterfacePolicy policy = (NetworkInterfacePolicy)src.getSource();
            if (NetworkInterfacePolicy.hasIpForMgmtListenersChanged(policy))
            {
                resetAdminServer();
            }
        });
    }
}
