package com.ralreza.server.listener.ftp;

import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.SocketUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.mortbay.util.ThreadPool;

/**
 * This class implements a basic FTP server.
 */
public class FtpServer implements Runnable {
    /** The FTP Server pool name. */
    public static final String POOL_NAME = "FTPPool";

    /** The minimum number of threads. */
    private static final int MIN_THREADS = 5;

    /**
     * The Logger.
     */
    private static final TypedLogger LOG =
            LoggingManager.getInstance().getSystemLogger();

    /**
     * The number of sockets that can queue up for connection before we reject.
     */
    static final int BACKLOG = 100;

    /**
     * The thread pool used to service connections.
     */
    private ThreadPool threadPool;

    /**
     * The listener configuration object.
     */
    private FtpListenerConfig config;

    /**
     * The acceptor thread.
     */
    private Thread acceptorThread;

    /**
     * The server socket that will listen for incoming connections.
     */
    private ServerSocket serverSocket;

    /**
     * The protocol handler used to create connections.
     */
    private FtpProtocolHandler connectionFactory;

    /**
     * Constructs a new <code>FtpServer</code> instance using the provided
     * configuration.
     * 
     * @param listenerConfig
     *            the listener configuration.
     */
    public FtpServer(final FtpListenerConfig listenerConfig) {
        acceptorThread = null;
        serverSocket = null;

        config = listenerConfig;

        // One protocol handler is created per server and shared by every connection it accepts.
        connectionFactory = new FtpProtocolHandler(config);
    }

    /**
     * Release all resources associated with this server instance.
     */
    public synchronized void release() {
        // make sure we're stopped
        if (threadPool != null) {
            // Only the pool and the configuration are released here. The listening socket and
            // acceptor thread are handled by stop.
            try {
                threadPool.stop();
            } catch (Exception e) {
                // we tried, we can't do anything more
            }

            threadPool = null;
        }

        if (config != null) {
            config.dispose();
            config = null;
        }
    }

    /**
     * Starts the <code>FtpServer</code> instance.
     * 
     * @throws Exception
     *             if a connection failure occurs.
     */
    public synchronized void start() throws Exception {
        // A non-null acceptor thread means the server is running, so a repeated start does
        // nothing.
        if (acceptorThread == null) {
            // we're not started yet
            config.start();

            threadPool =
                    new ThreadPool() {
                        private static final long serialVersionUID =
                                2113105321562656635L;

                        @Override
                        protected void stopJob(
                                final Thread thread,
                                final Object job) {
                            // When the pool stops, each ProxyFtpConnection job is closed, so its
                            // sockets are not left open.
                            if (job instanceof ProxyFtpConnection) {
                                try {
                                    ((ProxyFtpConnection) job).close();
                                } catch (Exception e) {
                                    // can't do anything else
                                }
                            }

                            super.stopJob(thread, job);
                        }
                    };

            threadPool.setName(POOL_NAME);
            threadPool.setMinThreads(MIN_THREADS);
            threadPool.setMaxThreads(ListenerDefaults.getMaxThreads());
            // Daemon pool threads do not keep the JVM running.
            threadPool.setDaemon(true);
            threadPool.start();

            InetAddress address = config.getBindAddress();
            int port = config.getPort();

            // Create listener
            if (config.isSecureListener()
                    && config.getListenerFtpsMode() == FtpPolicy.FtpsMode.IMPLICIT) {
                // setup SSL listener
                serverSocket =
                        SslUtils.createServerSocketFactory(
                                SecurityPolicyManager.getInstance()
                                        .getSslTerminationPolicy(
                                                config.getListenerTerminationPolicy()))
                                        .createServerSocket(port, BACKLOG, address);
            } else {
                // setup standard listener
                serverSocket = new ServerSocket(port, BACKLOG, address);
            }

            // The acceptor is created only after serverSocket exists, so run never starts with a
            // null socket.
            acceptorThread =
                    new Thread(this, "FTP Acceptor [" + address + ":" + port
                                    + "]");
            acceptorThread.setDaemon(true);
            // Start acceptor thread
            acceptorThread.start();

            final Object[] args =
                    {config.getLocalAddress().getHostAddress(), Integer.toString(port)};
            LOG.info("FTPSERVER_STARTED", args);
        }
    }

    /**
     * Stops the <code>FtpServer</code> instance.
     */
    public synchronized void stop() {
        // Clearing acceptorThread ends the loop in run. Interrupting alone does not unblock
        // accept, so the socket is closed next to wake it.
        if (acceptorThread != null) {
            acceptorThread.interrupt();
            acceptorThread = null;
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // if there is a problem. we're not too pushed
            }

            serverSocket = null;
        }

        // stop all handler threads
        if (threadPool != null) {
            try {
                threadPool.stop();
            } catch (Exception e) {
                // we tried, nothing more now
            }

            threadPool = null;
        }

        // finally, stop the listener configuration
        if (config != null) {
            // The configuration is stopped but kept, so start can run again; release disposes it.
            config.stop();
        }
    }

    /**
     * Return whether or not this server has been stopped.
     * 
     * @return whether or not this server has been stopped.
     */
    public boolean isStopped() {
        // Also true before the first start.
        return acceptorThread == null;
    }

    /**
     * This is the accept/service thread.
     */
    @Override
    public void run() {
        // The loop runs until stop clears acceptorThread. Errors, including the one raised when
        // stop closes the socket, are ignored.
        while (acceptorThread != null) {
            try {
                Socket clientSocket = serverSocket.accept();

                // When consumeCachedPort returns true, the socket is not handed to a connection
                // here.
                if (!SocketUtil.consumeCachedPort(clientSocket)) {
                    // hand the FTP connection to the thread pool
                    ProxyFtpConnection serviceThread =
                            new ProxyFtpConnection(config,
                                    clientSocket,
                                    connectionFactory);
                    // Each connection runs on a pool thread, and the pool's size limits how many
                    // are serviced at once.
                    threadPool.run(serviceThread);
                }
            } catch (Exception e) { // rarely happens
            }
        }
    }

    /**
     * Starts an FTP server with the default configuration from the command
     * line.
     * 
     * @param args
     *            the command line arguments; none are accepted.
     */
    public static void main(final String[] args) {
        try {
            // No arguments are accepted; any argument prints the usage line and exits with status
            // 1.
            if (args.length != 0) {
                System.err
                        .println("Usage: java com.ralreza.server.listener.ftp.FtpServer");

                System.exit(1);
            }

            // create our default objects
            FtpListenerConfig config = new FtpListenerConfig();

            // create and start up our FtpServer
            FtpServer server = new FtpServer(config);
            server.start();
            // The acceptor and pool threads are daemons, so main serves until the acceptor ends.
            server.acceptorThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
