// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.rpc;

import com.cloudera.hadoop.hdfs.nfs.security.SecurityHandlerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Listens for RPC connections on an address and port. The stand-in does not serve the NFSv4
 * protocol: it takes each connection, logs the client and closes the connection.
 *
 * @param <REQUEST> the call type of the program
 * @param <RESPONSE> the answer type of the program
 */
public class RPCServer<REQUEST, RESPONSE> extends Thread {

    private static final Logger LOGGER = Logger.getLogger(RPCServer.class);

    private final RPCHandler<REQUEST, RESPONSE> handler;
    private final Configuration configuration;
    private final SecurityHandlerFactory securityHandlerFactory;
    private final ServerSocket serverSocket;

    /**
     * Binds the address and port.
     *
     * @throws IOException when they cannot be bound
     */
    public RPCServer(final RPCHandler<REQUEST, RESPONSE> handler, final Configuration configuration,
            final SecurityHandlerFactory securityHandlerFactory, final InetAddress address, final int port) throws IOException {
        super("RPCServer-" + port);
        this.handler = handler;
        this.configuration = configuration;
        this.securityHandlerFactory = securityHandlerFactory;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            // Each accepted socket is closed by the try-with-resources block before any byte is
            // read. The handler, configuration and security factory are never used, whereas the
            // real server decodes RPC calls from the connection and passes them to the handler.
            try (Socket socket = serverSocket.accept()) {
                LOGGER.warn("NFS connection from " + socket.getInetAddress()
                        + " closed: the NFSv4 protocol is not served by the stand-in");
            } catch (final IOException e) {
                if (!serverSocket.isClosed()) {
                    LOGGER.warn("NFS connection failed", e);
                }
            }
        }
    }

    /**
     * Stops listening.
     */
    public void shutdown() {
        try {
            serverSocket.close();
        } catch (final IOException e) {
            LOGGER.warn("Closing the NFS server socket failed", e);
        }
    }
}
