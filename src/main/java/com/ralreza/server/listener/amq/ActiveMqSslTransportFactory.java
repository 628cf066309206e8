package com.ralreza.server.listener.amq;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.activemq.transport.Transport;
import org.apache.activemq.wireformat.WireFormat;

/**
 * Registered for the "ssl" scheme, so TLS sockets come from the SSL initiation policy named in the
 * broker URL.
 */
public class ActiveMqSslTransportFactory extends org.apache.activemq.transport.tcp.SslTransportFactory
{
    /**
     * Creates transport.
     *
     * @param    location URI of the transport
     * @param    wf wire format
     *
     * @return   transport created
     *
     * @throws   UnknownHostException if the host is unknown
     * @throws   IOException if there is socket communication problem
     */
    @Override
    @SuppressWarnings("PMD.AvoidFinalLocalVariable")
    public final Transport createTransport(final URI location, final WireFormat wf) throws UnknownHostException, IOException
    {
        return ActiveMqUtils.createSslTransport(location, wf);
    }

    /**
     * Configures transport
     *
     * @param    transport transport
     * @param    format wire format
     * @param    options options
     *
     * @return   configured transport
     *
     * @throws   Exception if the transport cannot be configured
     */
    @Override
    @SuppressWarnings({"PMD.AvoidFinalLocalVariable", "PMD.GuardLogStatement"})
    public final Transport configure(final Transport transport, final WireFormat format, final Map options) throws Exception
    {
        // remove the custom option
        options.remove(ActiveMqUtils.SSL_INIT_POLICY_PARAM);

        // The policy name was already read from the URL in createTransport. Left in the map, it
        // would reach ActiveMQ's option handling, which applies options to the transport and
        // rejects names it does not know.
        return super.configure(transport, format, options);
    }
}
