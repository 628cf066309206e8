package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.CompoundResponse;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCServer;
import com.cloudera.hadoop.hdfs.nfs.security.AccessPrivilege;
import com.cloudera.hadoop.hdfs.nfs.security.SecurityHandlerFactory;
import com.cloudera.hadoop.hdfs.nfs.security.SessionSecurityHandlerGSSFactory;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.nfs.compound.ReadCompoundRequest;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.hadoop.conf.Configuration;
import org.ietf.jgss.GSSManager;

/**
 * The class responsible to start the new RPC service for the NFS listener.
 */
public final class NfsServer {

    /** The handler of all RPC requests received by this server. */
    private NfsRpcHandler rpcHandler;

    /** The RPC server started by calling {@link #start(InetAddress, int)}. */
    private RPCServer<ReadCompoundRequest, CompoundResponse> rpcServer;

    /** The server configuration. */
    private NfsConfiguration serverConfig;


    /**
     * Creates a new NFS server using the specified configuration.
     *
     * @param configuration The configuration object, for reference.
     */
    public NfsServer(NfsConfiguration configuration) {
        this.serverConfig = configuration;
    }

    /**
     * Returns <CODE>true</CODE> if the underlying RPC server is running.
     *
     * @return <CODE>true</CODE> if the server is running;<br/><CODE>false</CODE> otherwise
     */
    public boolean isRunning() {
        // This may only be called after start; before that the server field is null.
        return rpcServer.isAlive();
    }

    /**
     * Shuts down the underlying RPC server and the RPC handler.
     */
    public void stop() {
        // Interrupt the server, then shut it down.
        rpcServer.interrupt();
        // The server is stopped before the handler it sends requests to is shut down. This method
        // also requires a prior start.
        rpcServer.shutdown();
        rpcHandler.shutdown();
    }

    /**
     * Starts the RPC server for this host, using the specified address and port.
     *
     * @param localAddress The address to listen to.
     * @param port         The port to listen to.
     * @throws IOException in some network configurations
     */
    public void start(InetAddress localAddress, int port) throws IOException {
        // The same factory is given to both the handler and the server. The GSS manager is only
        // fetched when the supplier is called.
        AccessPrivilegeFactory privilegeFactory = new AccessPrivilegeFactory(serverConfig,
                new Supplier<GSSManager>() {
                    @Override
                    public GSSManager get() {
                        return GSSManager.getInstance();
                    }
                }, new SessionSecurityHandlerGSSFactory());

        // Each start creates a new handler and server; the earlier ones are not stopped here.
        rpcHandler = new NfsRpcHandler(serverConfig, privilegeFactory);
        rpcServer = new RPCServer<>(rpcHandler, serverConfig, privilegeFactory, localAddress, port);
        rpcServer.start();
    }

    /**
     * "Security" handler class that overrides the default one. This subclass is used to tune the
     * {@link AccessPrivilege} level for a particular IP adress that connects.
     */
    private final class AccessPrivilegeFactory extends SecurityHandlerFactory {

        /**
         * Creates a new access privilege factory.
         *
         * @param configuration The server configuration.
         * @param gssManagerSupplier The supplier of {@link GSSManager}s to use.
         * @param sessionSecurityHandlerFactory The factory for session-based handlers.
         */
        public AccessPrivilegeFactory(Configuration configuration,
                                      Supplier<GSSManager> gssManagerSupplier,
                                      SessionSecurityHandlerGSSFactory sessionSecurityHandlerFactory) {
            super(configuration, gssManagerSupplier, sessionSecurityHandlerFactory);
        }

        @Override
        public AccessPrivilege getAccessPrivilege(InetAddress ip) {
            NfsListener listener = serverConfig.getListener();
            NfsListenerPolicy policy = ((NfsListenerPolicy) listener.getNetworkPolicy());
            AccessPrivilege accessPrivilege;

            // The IP ACL is checked each time this is called. There is no read-only level: an
            // address gets full read-write access or none. The listener's network policy must be
            // an NfsListenerPolicy.
            if (AclManager.isIpAllowed(ip.getHostAddress(), policy.getIpAclPolicy(), listener.getVirtualDirectory())) {
                accessPrivilege = AccessPrivilege.READ_WRITE;
            } else {
                accessPrivilege = AccessPrivilege.NONE;
            }

            return accessPrivilege;
        }
    }
}
