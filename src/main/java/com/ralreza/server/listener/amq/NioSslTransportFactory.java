/*
 * Plugs TLS setup into ActiveMQ's NIO SSL transport. Each createTransport call reads the SSL
 * initiation policy name from the broker URI and resolves it through SslUtils. It builds an
 * initialized context into the inherited context field and then lets the parent create the
 * transport. compositeConfigure strips the policy parameter from the URL options before the parent
 * applies them.
 */
package com.ralreza.server.listener.amq;

import com.ralreza.server.security.SslUtils;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.nio.NIOSSLTransportFactory;
import org.apache.activemq.wireformat.WireFormat;

/**
 * Registered for the "nio+ssl" scheme, so the TLS context of an NIO connection comes from the
 * SSL initiation policy named in the broker URL.
 */
public class NioSslTransportFactory extends NIOSSLTransportFactory
{
    /**
     * Creates the transport with a TLS context made from the policy of the URL.
     *
     * @param location URI of the transport
     * @param wf wire format
     * @return the transport
     * @throws UnknownHostException if the host is unknown
     * @throws IOException if the policy of the URL cannot be read or the socket fails
     */
    @Override
    protected synchronized Transport createTransport(final URI location, final WireFormat wf)
        throws UnknownHostException, IOException
    {
        // The factory is shared by the whole JVM; the context field is set and used under its lock.
        context = SslUtils.createInitializedSslContext(
            SslUtils.resolveInitiationPolicy(ActiveMqUtils.getSslPolicyName(location)), false);
        // If resolving the policy or building the context throws, the parent is never called and
        // no transport is created.
        return super.createTransport(location, wf);
    }

    /**
     * Removes the policy option, which ActiveMQ's option handling would refuse, then configures.
     */
    @Override
    public Transport compositeConfigure(final Transport transport, final WireFormat format, final Map options)
    {
        // The options map is changed in place, so the caller's map no longer holds the policy
        // entry afterwards.
        options.remove(ActiveMqUtils.SSL_INIT_POLICY_PARAM);
        return super.compositeConfigure(transport, format, options);
    }
}
