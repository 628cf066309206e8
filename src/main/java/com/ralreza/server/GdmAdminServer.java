package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.gdm.servlet.GdmRealm;
import com.ralreza.server.gdm.servlet.GdmServlet;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.util.Stage;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The GDM administration server.
 */
@ManagedOperation(enabled=false)
public final class GdmAdminServer extends AbstractAdminServer {
    private static final String servletClassName = GdmServlet.class.getName();
    protected static final String serverDisplayName = "Acme GDM";
    protected static final int minThreads = 1;
    protected static final int maxThreads = 5;
    /** The singleton instance. */
    private static GdmAdminServer instance;

    /**
     * Creates the GDM admin server.
     */
    private GdmAdminServer()
    {
        super("PSC_GDM_SERVER_NAME", 4);
        ConfigurationManager.getInstance().addFinishListener(this);
    }

    /**
     * Gets the singleton GdmAdminServer instance.
     *
     * @return GdmAdminServer instance object
     */
    @ManagedOperation
    public static synchronized GdmAdminServer getInstance() {
        if (instance == null) {
            instance = new GdmAdminServer();
        }
        return instance;
    }

    /**
     * Start the administration listeners.
     */
    @Override
    public void startListeners() {
        // The port is read from the system policy on each start, so a changed GDM port takes
        // effect the next time listeners start.
        final int port = SystemManager.getInstance().getSystemPolicy().getGdmPort();
        try {
            // The idle timeout is RESET_INTERVAL_SECONDS converted to milliseconds and narrowed to
            // int, e.g. 60 s gives 60000.
            configureListener(new HttpAdapter.Builder()
                .setPort(port)
                .setMinThreads(minThreads)
                .setMaxThreads(maxThreads)
                .setMaxIdleTimeMs((int)TimeUnit.SECONDS.toMillis(RESET_INTERVAL_SECONDS)));
        }
        catch (final ListenerException e) {
            // A configuration failure is logged, not thrown, so advance still goes on to
            // restartListener.
            systemLog.error("GAS_START_FAILED", new Object[]{getBindAddress(), Integer.toString(port)}, e);
        }
    }

    /**
     * Bind the listeners.  This adds a servlet to the GDM port.
     *
     * @throws ListenerException on error
     */
    @Override
    protected void bindListeners() throws ListenerException {
        try {
            // Mapped at "/", so every request on the GDM port passes through the secured servlet
            // and its realm.
            getHttpListener().addSecuredServlet("gdm", "/", servletClassName, null, null, true, new GdmRealm(serverDisplayName));
        }
        catch(final Exception e) {
            // Any failure, unchecked ones included, is wrapped as ListenerException with the cause
            // kept.
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("GAS_SERVLET_ERROR"), e);
        }
    }

    /**
     * This service has no dependencies on external services or configuration.
     */
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        //This manager is self-contained.
        return new LinkedHashSet<>();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFinished() {
        // It is complete when we are listening
        return isListening();
    }

    /**
     * Runs the superclass step and logs that the server is shutting down.
     */
    @Override
    public synchronized void execute() throws ListenerException {
        // The shutdown message is logged only after the superclass step returns without throwing.
        super.execute();

        systemLog.info( "GAS_SHUTTING_DOWN");
    }

    @Override
    public Stage advance() throws Exception
    {
        // When already listening, advance does nothing and returns the same instance.
        if (!isFinished())
        {
            startListeners();

            int adminPort = SystemManager.getInstance().getSystemPolicy().getGdmPort();
            final Object[] bindAddrParams = {getBindAddress(), Integer.toString(adminPort)};
            try
            {
                // instance is this object; the constructor is private and only getInstance creates
                // one.
                instance.restartListener();
                systemLog.info("GAS_BIND_ADDRESS", bindAddrParams);
                super.advance();
            }
            catch (final Exception e)
            {
                // The failure is logged and then rethrown, so the caller still sees it.
                systemLog.error("GAS_START_FAILED", bindAddrParams);
                throw e;
            }
        }
        return instance;
    }

    /**
     * Notify the component that a configuration import has completed.
     *
     * @param event ImportEvent
     */
    @Override
    public void configurationImported(final ImportEvent event) {
        super.configurationImported(event);
        // If the system GDM port is different from the listen port, restart the listener
        restartListenerIfPortChanged();
    }

    /**
     * Restart the GDM listener if the system GDM port is different
     */
    private static final void restartListenerIfPortChanged()
    {
        final SystemPolicy systemPolicy = SystemManager.getInstance().getSystemPolicy();
        final HttpAdapter httpListener = getInstance().getHttpListener();
        // No restart without a policy or a listener. Equal ports leave the running listener alone.
        if ((systemPolicy != null) && (httpListener != null)
            && httpListener.getListenPort() != systemPolicy.getGdmPort())
        {
            SystemManager.restartAdminListener(2);
        }
    }
}
