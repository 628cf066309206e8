package com.ralreza.server.listener.smtp;

import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.SocketUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.james.smtpserver.SMTPHandler;
import org.apache.james.smtpserver.SMTPHandlerConfigurationData;
import org.apache.james.util.watchdog.Watchdog;
import org.mortbay.util.InetAddrPort;
import org.mortbay.util.ThreadedServer;

/**
 * Threaded server used to handle SMTP connections. Each accepted connection is passed to a James SMTP handler,
 * optionally over an SSL server socket.
 */
public class SmtpThreadedServer extends ThreadedServer {

    /**
     * Used for serialization
     */
    private static final long serialVersionUID = 1L;
    /**
     * Data to be used in configuring James
     */
    private final SMTPHandlerConfigurationData _jamesConfigData;
    /**
     * Flag for ssl tunnel
     */
    private boolean _isSslEnabled;
    /**
     * The SSL Termination policy name set to this class.
     */
    private String _sslTerminationPolicy;

    /**
     * An empty watchdog
     */
    private final Watchdog _dummyWatchdog = new Watchdog() {

        // One no-op watchdog is shared by every handler, so start, reset and stop never schedule
        // or enforce a timeout.
        @Override
        public void 	start()
        {
        }

        @Override
        public void 	reset()
        {
        }

        @Override
        public void 	stop()
        {
        }
    };

    /**
     * Instantiates a new smtp thread server
     * 
     * @param jamesConfigData
     *            the data used to configure James
     * @param sslEnabled
     *            flag for ssl tunnel
     * @param sslTerminationPolicy
     *            the SSL Termination Policy name
     */
    public SmtpThreadedServer(SMTPHandlerConfigurationData jamesConfigData, boolean sslEnabled, String sslTerminationPolicy)
    {
        // The James configuration is shared by every handler this server creates.
        _jamesConfigData = jamesConfigData;
        _isSslEnabled = sslEnabled;
        _sslTerminationPolicy = sslTerminationPolicy;
    }

    /**
     * @return the Ssl tunnel enabled flag.
     */
    public boolean isSslEnabled()
    {
        return _isSslEnabled;
    }

    /**
     * Sets the Ssl tunnel enabled flag.
     * 
     * @param sslEnabled
     *            flag for ssl tunnel
     */
    public void setSslEnabled(boolean sslEnabled)
    {
        this._isSslEnabled = sslEnabled;
    }

    /**
     * @return sslTerminationPolicy
     */
    public String getSslTerminationPolicy()
    {
        return _sslTerminationPolicy;
    }

    /**
     * The SSL Termination Policy name set to this class.
     * 
     * @param sslTerminationPolicy
     *            the SSL Termination Policy name
     */
    public void setSslTerminationPolicy(String sslTerminationPolicy)
    {
        this._sslTerminationPolicy = sslTerminationPolicy;
    }

    @Override
    protected void handleConnection(Socket connection) throws IOException
    {
        // Connections for which consumeCachedPort returns true are not passed to James. Every
        // other connection gets its own new SMTPHandler, with the shared configuration and no-op
        // watchdog.
        if (!(SocketUtil.consumeCachedPort(connection))) {
            SMTPHandler handler = new SMTPHandler();
            handler.setConfigurationData(_jamesConfigData);
            handler.setWatchdog(_dummyWatchdog);
            handler.handleConnection(connection);
        }
    }

    @Override
    public ServerSocket newServerSocket(InetAddrPort listenPort, int listenBacklog) throws IOException
    {
        // The termination policy is looked up by name each time a server socket is created. The
        // SSL flag and policy name therefore only take effect for sockets opened after they are
        // set. Both branches bind to the port, backlog and address given in listenPort.
        if (_isSslEnabled) {
            return SslUtils.createServerSocketFactory(SecurityPolicyManager.getInstance()
                    .getSslTerminationPolicy(_sslTerminationPolicy))
                    .createServerSocket(listenPort.getPort(), listenBacklog, listenPort.getInetAddress());
        } else {
            return super.newServerSocket(listenPort, listenBacklog);
        }
    }

}
