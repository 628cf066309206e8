/*
 * Wraps a proton link while the gateway handles a client message. It reads the termini, the link
 * to answer on, and the client's socket and credentials through the link's session, connection and
 * transport. The termini and the transport are captured once in the constructor, so later changes
 * to the link's termini are not seen. The address, SASL and TLS getters all go through that
 * captured transport. Each getter has a fallback for a missing terminus or transport, so callers
 * get defaults or null rather than an exception.
 */
package com.ralreza.server.listener.amqp10;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.util.EnumSet;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedInteger;
import org.apache.qpid.proton.amqp.messaging.Terminus;
import org.apache.qpid.proton.amqp.messaging.TerminusDurability;
import org.apache.qpid.proton.amqp.messaging.TerminusExpiryPolicy;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.TransportImpl;
import org.apache.qpid.proton.reactor.Selectable;

/**
 * A link of a client of the listener as a message on it is processed: its termini as the gateway
 * sees them, and who the client is. The source is where a message comes from (the source terminus
 * of the link), the target where it goes (the target terminus of the link).
 */
public final class Amqp10Endpoint
{
    /**
     * Passed as both the local and the remote state filter, so getSender only considers links that
     * are open at both ends.
     */
    private static final EnumSet<EndpointState> ACTIVE = EnumSet.of(EndpointState.ACTIVE);

    private final Link link;
    private final Terminus source;
    private final Terminus target;
    private final Transport transport;

    private Amqp10Endpoint(Link link)
    {
        this.link = link;
        // The gateway's own terminus wins, and the client's requested one is used until the
        // gateway has set one. A target that is not a Terminus becomes null, and the getters then
        // fall back to their defaults.
        this.source = terminus(link.getSource() != null ? link.getSource() : link.getRemoteSource());
        this.target = terminus(link.getTarget() != null ? link.getTarget() : link.getRemoteTarget());
        // Held so the address, SASL and TLS lookups need not walk the link again; it can be null
        // when the connection is not bound to a transport.
        this.transport = link.getSession().getConnection().getTransport();
    }

    /**
     * @param link a link of a client
     * @return the endpoint of the link
     */
    public static Amqp10Endpoint fromLink(Link link)
    {
        return new Amqp10Endpoint(link);
    }

    private static Terminus terminus(Object terminus)
    {
        // Null input also yields null, because instanceof is false for null.
        return (terminus instanceof Terminus) ? (Terminus)terminus : null;
    }

    public Link getLink()
    {
        return link;
    }

    /**
     * @return true when the client receives on the link
     */
    public boolean isReceiver()
    {
        // A Sender on the gateway's side means messages flow out to the client.
        return link instanceof Sender;
    }

    /**
     * @return the link the answer goes back on: the link itself when the client receives on it,
     *         else the link of the same session on which the client receives from the address it
     *         sent to (or any such link of the session), or null
     */
    public Sender getSender()
    {
        if (link instanceof Sender) {
            return (Sender)link;
        }
        Sender result = null;
        // Walks every link of the connection that is open at both ends, keeping only senders that
        // belong to this link's session.
        for (Link other = link.getSession().getConnection().linkHead(ACTIVE, ACTIVE); other != null; other = other.next(ACTIVE, ACTIVE)) {
            if ((other instanceof Sender) && (other.getSession() == link.getSession())) {
                Terminus otherSource = terminus(other.getSource());
                // A sender whose source is the address this client sent to is the reply path and
                // is returned at once. For example, a client that sends to "q" and also receives
                // from "q" gets that receiving link.
                if ((otherSource != null) && (otherSource.getAddress() != null) && otherSource.getAddress().equals(getTargetAddress())) {
                    return (Sender)other;
                }
                // Otherwise the first sender of the session seen is kept as the fallback; the
                // result is null when the session has no open sender.
                if (result == null) {
                    result = (Sender)other;
                }
            }
        }
        return result;
    }

    public String getLinkName()
    {
        return link.getName();
    }

    /**
     * @return the address of the gateway's end of the link
     */
    public String getLinkAddress()
    {
        // For a client that receives, the gateway's end is the source terminus; otherwise it is
        // the target.
        return isReceiver() ? getSourceAddress() : getTargetAddress();
    }

    public String getSourceAddress()
    {
        return (source == null) ? null : source.getAddress();
    }

    public String getTargetAddress()
    {
        return (target == null) ? null : target.getAddress();
    }

    public TerminusDurability getSourceDurability()
    {
        // Without a terminus, these getters return NONE, SESSION_END or ZERO instead of null, so
        // callers need no null check.
        return (source == null) ? TerminusDurability.NONE : source.getDurable();
    }

    public TerminusExpiryPolicy getSourceExpiryPolicy()
    {
        return (source == null) ? TerminusExpiryPolicy.SESSION_END : source.getExpiryPolicy();
    }

    /**
     * @return the timeout of the source terminus, in seconds
     */
    public UnsignedInteger getSourceInitialDeliveryCount()
    {
        return (source == null) ? UnsignedInteger.ZERO : source.getTimeout();
    }

    public Symbol[] getSourceCapabilities()
    {
        // Unlike the durability, expiry and timeout getters, this returns null when there is no
        // terminus.
        return (source == null) ? null : source.getCapabilities();
    }

    public TerminusDurability getTargetDurability()
    {
        return (target == null) ? TerminusDurability.NONE : target.getDurable();
    }

    public TerminusExpiryPolicy getTargetExpiryPolicy()
    {
        return (target == null) ? TerminusExpiryPolicy.SESSION_END : target.getExpiryPolicy();
    }

    /**
     * @return the timeout of the target terminus, in seconds
     */
    public UnsignedInteger getTargetInitialDeliveryCount()
    {
        return (target == null) ? UnsignedInteger.ZERO : target.getTimeout();
    }

    public Symbol[] getTargetCapabilities()
    {
        return (target == null) ? null : target.getCapabilities();
    }

    /**
     * @return the capabilities the client desires of the link
     */
    public Symbol[] getDesiredCapabilities()
    {
        // Taken from the remote side, that is, what the client's attach asked for, not what the
        // gateway offered.
        return link.getRemoteDesiredCapabilities();
    }

    /**
     * @return the address of the client, or null
     */
    public InetSocketAddress getRemoteAddress()
    {
        SocketChannel channel = channel();
        SocketAddress address = null;
        try {
            address = (channel == null) ? null : channel.getRemoteAddress();
        } catch (IOException e) {
            // no address of a closed connection
        }
        // A non-IP address, or none at all, is reported as null.
        return (address instanceof InetSocketAddress) ? (InetSocketAddress)address : null;
    }

    /**
     * @return the address of the listener the client connected to, or null
     */
    public InetSocketAddress getSocketAddress()
    {
        SocketChannel channel = channel();
        SocketAddress address = null;
        try {
            address = (channel == null) ? null : channel.getLocalAddress();
        } catch (IOException e) {
            // no address of a closed connection
        }
        return (address instanceof InetSocketAddress) ? (InetSocketAddress)address : null;
    }

    /**
     * Reaches the socket only through a TransportImpl's selectable. A transport of another class,
     * one with no selectable, or a channel that is not a socket gives null, and then both address
     * getters return null.
     */
    private SocketChannel channel()
    {
        SocketChannel result = null;
        if (transport instanceof TransportImpl) {
            Selectable selectable = ((TransportImpl)transport).getSelectable();
            SelectableChannel channel = (selectable == null) ? null : selectable.getChannel();
            if (channel instanceof SocketChannel) {
                result = (SocketChannel)channel;
            }
        }
        return result;
    }

    /**
     * @return the user name the client gave in SASL, or null
     */
    public String getUsername()
    {
        // A null transport means the connection was never bound, so there is no SASL or TLS layer
        // to read from.
        return (transport == null) ? null : Amqp10Utils.getUsername(transport);
    }

    /**
     * @return the password the client gave in SASL, or null
     */
    public String getPassword()
    {
        return (transport == null) ? null : Amqp10Utils.getPassword(transport);
    }

    /**
     * @return the certificates the client showed in the TLS handshake, or null
     */
    public Certificate[] getCertificates()
    {
        return (transport == null) ? null : Amqp10Utils.getPeerCertificates(transport);
    }
}
