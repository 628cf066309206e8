// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.security;

import com.google.common.base.Supplier;

import java.net.InetAddress;

import org.apache.hadoop.conf.Configuration;
import org.ietf.jgss.GSSManager;

/**
 * Decides the security of client connections: their access privilege and the GSS manager and
 * session handlers used for Kerberos sessions.
 */
public abstract class SecurityHandlerFactory {

    private final Configuration configuration;
    private final Supplier<GSSManager> gssManagerSupplier;
    private final SessionSecurityHandlerGSSFactory sessionSecurityHandlerFactory;

    public SecurityHandlerFactory(final Configuration configuration, final Supplier<GSSManager> gssManagerSupplier,
            final SessionSecurityHandlerGSSFactory sessionSecurityHandlerFactory) {
        this.configuration = configuration;
        this.gssManagerSupplier = gssManagerSupplier;
        this.sessionSecurityHandlerFactory = sessionSecurityHandlerFactory;
    }

    /**
     * @return what the client at the address may do
     */
    public abstract AccessPrivilege getAccessPrivilege(InetAddress address);
}
