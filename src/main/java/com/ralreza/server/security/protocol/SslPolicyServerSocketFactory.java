/*
 * Creates RMI listening sockets that accept SSL using an SSL termination policy. Each
 * createServerSocket call builds a new SSL server socket factory from the policy. Equality and
 * hash code depend only on the policy, so RMI treats two factories with equal policies as the
 * same.
 */
package com.ralreza.server.security.protocol;

import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.SslUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Objects;

/**
 * An RMI server socket factory whose sockets accept SSL with the settings of an SSL termination
 * policy.
 */
public final class SslPolicyServerSocketFactory implements RMIServerSocketFactory {

    /**
     * Compared with Objects.equals and hashed with Objects.hashCode, so a null policy still gives
     * consistent equality.
     */
    private final SslTerminationPolicy policy;

    public SslPolicyServerSocketFactory(final SslTerminationPolicy policy) {
        this.policy = policy;
    }

    @Override
    public ServerSocket createServerSocket(final int port) throws IOException {
        return SslUtils.createServerSocketFactory(policy).createServerSocket(port);
    }

    /**
     * RMI shares a listening socket between exports whose factories are equal.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof SslPolicyServerSocketFactory
                && Objects.equals(policy, ((SslPolicyServerSocketFactory) other).policy);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(policy);
    }
}
