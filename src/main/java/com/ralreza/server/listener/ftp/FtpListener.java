/*
 * Runs an FTP listener for one FtpPolicy by wrapping a single FtpAdapter. startListener checks the
 * FTP_PGP license feature and FIPS mode, registers the policy with the CommunicationManager, then
 * creates and starts the adapter. stopListener stops and resets the adapter and, in a finally
 * block, unregisters the policy. The statistics getters delegate to the adapter, so setHandler,
 * configure and every stats call need startListener to have created it first. getPort subtracts
 * resetOffset, which the no-argument stop() raises by one per call.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ListenerLifecycle;
import com.ralreza.server.listener.ListenerStats;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.UnknownHostException;

public class FtpListener implements ListenerConfigurable,
                                                                  ListenerStats {
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    private FtpPolicy policy;
    private boolean started;
    private ListenerStats adapter;
    private FtpAdapter ftpAdapter;
    /**
     * Number of stop() calls so far; getPort subtracts it from the adapter's port.
     */
    private int resetOffset;

    /**
     * Constructs Ftp Listener.
     *
     * @param policy to construct listener from
     */
    public FtpListener(final FtpPolicy policy) {
        this.policy = policy;
    }

    /**
     * Associates the new adapter with this listener.
     *
     * @throws ListenerException when creation fails
     */
    private void createAdapter() throws ListenerException {
        try {
            // Both fields point at the same new adapter, so lifecycle calls and stats calls reach
            // one object; the constructor's UnknownHostException leaves both fields unchanged.
            final FtpAdapter newAdapter = new FtpAdapter(this.policy);
            this.ftpAdapter = newAdapter;
            adapter = newAdapter;
        } catch (UnknownHostException e) {
            // The message names the normalized listener IP and port that could not be resolved.
            throw new ListenerException (
                    ResourceBundleWrapper.LOGGING.getString("FTPLSNR_CREATE_ADAPTER_EXCEPTION",
                            policy.getNormalizedListenerIp(),
                            Integer.toString(policy.getListenerPort())), e);
        }
    }

    /**
     * Resets the adapter.
     */
    private void destroyAdapter() {
        if (ftpAdapter != null) {
            // Resetting stops and releases the existing adapter's server and keeps the reference;
            // the next start creates a new adapter.
            this.ftpAdapter.restart();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setHandler(final ContextDefinition handler) {
        // The handler's node id is passed to the adapter as its port.
        final Integer port = handler.getNodeId();

        ftpAdapter.setPort(port);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(final String name, final boolean ssl,
                          final String alias) {

        // Only the adapter port is cleared; name, ssl and alias are not used.
        ftpAdapter.setPort(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenerLifecycle getListener() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startListener() throws ListenerException {
        //Verify if the ftp pgp is enabled.

        try {
            //verify license.
            if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.FTP_PGP)) {
                // The license and FIPS checks run before registration, so a refused start never
                // reaches addToServer.
                throw new FtpListenerException(ResourceBundleWrapper.LOGGING.getString("FTPP_FEATURE_NOT_LICENSED"));
            }

            //verify FIPS
            final FipsManager fipsMgr = FipsManager.getInstance();
            if (fipsMgr.isFipsMode()) {
                throw new FtpListenerException(ResourceBundleWrapper.LOGGING.getString("FTPP_FIPS_RESTRICTED"));
            }

            //add to communication manager server
            final CommunicationManager mgr = CommunicationManager
                    .getInstance();
            // An IOException from these steps is rethrown as a ListenerException.
            mgr.addToServer(this.policy);
        } catch (IOException e) {
            throw new ListenerException(e);
        }

        try {
            // The started flag keeps repeated calls from building a second adapter, though the
            // checks and registration above still run on each call.
            if (!this.started) {
                createAdapter();
                if (ftpAdapter != null) {
                    ftpAdapter.startService();
                }
            }
            this.started = true;
            logger.finest("Successfully started Listener: "+this.policy.getReferenceName());
            return;
        } catch (ListenerException exception) {
            // On failure the adapter is reset before the exception is rethrown, and started stays
            // false.
            destroyAdapter();
            throw exception;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopListener() throws ListenerException {
        try {
            if (ftpAdapter != null) {
                // The service is stopped before the adapter is reset.
                ftpAdapter.stopService();
                destroyAdapter();
            }

            this.started = false;
        } finally {
            // Unregistering runs even when stopping throws; a failure here is only logged, so the
            // original exception, if any, still propagates.
            try {
                //remove from communication manager server
                CommunicationManager mgr = CommunicationManager
                        .getInstance();
                mgr.removeFromServer(this.policy);
            } catch (IOException e) {
                logger.warning("FTPLSNR_ERROR_REMOVING_INTERFACE", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractNetworkPolicy getNetworkPolicy() {
        return this.policy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPort() {
        // For example, an adapter port of 2121 after 3 stop() calls gives 2118; if the offset
        // exceeds the port, the result is clamped to 0.
        int result = adapter.getPort() - resetOffset;
        if (result < 0) {
            result = 0;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxConnections() {

        int result = adapter.getMaxConnections();

        int port = getPort();

        // The adapter's limit is capped by the adjusted port, e.g. a limit of 20 with an adjusted
        // port of 0 returns 0.
        if (result > port) {
            result = port;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getThreadCount() {
        return adapter.getThreadCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSessionCount() {
        return adapter.getSessionCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCount() {
        return adapter.getErrorCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBufferSize() {
        return adapter.getBufferSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartTimeMillis() {
        return adapter.getStartTimeMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastActivityMillis() {
        return adapter.getLastActivityMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBacklog() {
        return adapter.getBacklog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReadTimeoutMillis() {
        return adapter.getReadTimeoutMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRetryCount() {
        return adapter.getRetryCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String start() {
        // Returns the policy's reference name and starts nothing.
        return this.policy.getReferenceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // Only raises the port offset; the adapter keeps running.
        ++resetOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // The reset goes to the adapter through the stats reference.
        adapter.reset();
    }
}
