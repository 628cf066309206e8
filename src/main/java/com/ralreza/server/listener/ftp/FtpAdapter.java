/*
 * Exposes an FTP listener built from an FtpPolicy as ListenerStats. The constructor derives an
 * FtpListenerConfig and an FtpServer from the policy. The synchronized start and stop methods
 * drive that server, and the statistics getters read the config or its handler. Running state is
 * always read from the server itself rather than kept here.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ListenerStats;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.UnknownHostException;

public class FtpAdapter
implements ListenerStats {
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
    /**
     * Holds the port, bind address, timeouts and the handler whose counters feed the statistics.
     */
    private final FtpListenerConfig settings;
    private final FtpServer server;

    public FtpAdapter(FtpPolicy policy) throws UnknownHostException {
        this.settings = new FtpListenerConfig(policy);
        this.server = new FtpServer(this.settings);
    }

    public boolean isStopped() {
        return !this.isRunning();
    }

    public boolean isRunning() {
        return !this.server.isStopped();
    }

    public int getPort2() {
        return this.settings.getPort();
    }

    public String getHost() {
        return this.settings.getBindAddress().getHostAddress();
    }

    public int getMaxSessions() {
        return this.settings.getConnectTimeout();
    }

    public int getMaxRetries() {
        return this.settings.getDataTimeout();
    }

    public synchronized void stopService() throws ListenerException {
        int port = this.getPort2();
        log.finest("Attempting to shut down FtpAdapter on port: " + port);
        this.server.stop();
        log.finest("Successfully shut down FtpAdapter on port: " + port);
    }

    /**
     * A start failure is wrapped in a ListenerException that names the bind address and port.
     */
    public synchronized void startService() throws ListenerException {
        int port = this.getPort2();
        log.finest("Attempting to start FtpAdapter on port: " + port);
        try {
            this.server.start();
        } catch (Exception e) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("FTPA_COULD_NOT_START", new Object[]{this.settings.getBindAddress(), Integer.toString(this.settings.getPort())}), e);
        }
        log.finest("Successfully started FtpAdapter on port: " + port);
    }

    /**
     * Stops the server and calls release on it; no start is issued here.
     */
    public synchronized void restart() {
        this.server.stop();
        this.server.release();
    }

    @Override
    public void reset() {
        this.settings.getHandler().reset();
    }

    @Override
    public int getPort() {
        return this.settings.getPort();
    }

    @Override
    public int getBacklog() {
        return FtpServer.BACKLOG;
    }

    @Override
    public int getMaxConnections() {
        return this.settings.getMaxConnections();
    }

    @Override
    public long getStartTimeMillis() {
        return this.settings.getHandler().getStartTimeMillis();
    }

    @Override
    public long getLastActivityMillis() {
        return this.settings.getHandler().getLastActivityMillis();
    }

    @Override
    public int getThreadCount() {
        return this.settings.getHandler().getThreadCount();
    }

    @Override
    public int getBufferSize() {
        // Reports the fixed buffer size of ProxyFtpConnection rather than a configured value.
        return ProxyFtpConnection.BUFFER_SIZE;
    }

    @Override
    public int getReadTimeoutMillis() {
        return this.settings.getReadTimeout();
    }

    @Override
    public int getSessionCount() {
        return this.settings.getHandler().getSessionCount();
    }

    @Override
    public int getErrorCount() {
        return this.settings.getHandler().getErrorCount();
    }

    @Override
    public int getRetryCount() {
        // The gateway does not retry FTP sessions.
        return 0;
    }

    /**
     * Stops the server, stores the new port in the settings and starts again; unlike startService,
     * a start failure here is only logged.
     */
    public void setPort(Integer port) {
        this.server.stop();
        this.settings.setValue(port);
        try {
            this.server.start();
        } catch (Exception e) {
            log.warning("FTPA_COULD_NOT_START", new Object[]{this.settings.getBindAddress(), Integer.toString(this.settings.getPort())}, e);
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Returns the configured display name; the server itself is started through startService.
     */
    @Override
    public String start() {
        return this.settings.getDisplayName();
    }
}
