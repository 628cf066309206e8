/*
 * Drives one proton engine connection by hand over a non-blocking socket. start opens the socket,
 * transport, connection and session. put queues messages that send flushes and waits on, subscribe
 * and recv open and credit the receiving link, and get decodes what has arrived. Every blocking
 * step goes through waitUntil, which calls work and io to move bytes between the socket and the
 * transport until a condition holds, the deadline passes or the socket breaks. Setters and route
 * must be called before start, and each link takes the settings current at its first put or
 * subscribe. Nothing is synchronized.
 */
package com.ralreza.server.listener.amqp10;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.qpid.proton.InterruptException;
import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.TimeoutException;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedInteger;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Modified;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Released;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.messaging.TerminusDurability;
import org.apache.qpid.proton.amqp.messaging.TerminusExpiryPolicy;
import org.apache.qpid.proton.amqp.transport.ConnectionError;
import org.apache.qpid.proton.amqp.transport.DeliveryState;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Endpoint;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.TransportException;
import org.apache.qpid.proton.engine.impl.ProtocolTracer;
import org.apache.qpid.proton.engine.impl.TransportImpl;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.messenger.Status;
import org.apache.qpid.proton.messenger.Tracker;
import org.apache.qpid.proton.messenger.impl.Address;

/**
 * A blocking AMQP 1.0 client on one connection to the routed server, with one sending and one
 * receiving link, in the manner of the proton messenger. (The served proton messenger opens its
 * connections with SASL ANONYMOUS and its own link settings only, so the remote policy's SASL,
 * TLS, link names, termini, settle modes and frame limits are applied here on the proton engine.)
 * Blocking calls wait at most the timeout and then throw TimeoutException; with interrupt on error
 * an error of the connection ends them with InterruptException.
 */
public final class Amqp10Messenger
{
    private static final Logger LOG = Logger.getLogger("proton.messenger");
    /**
     * Starting size of the encode buffer in put; it doubles until the message fits.
     */
    private static final int READ_BUFFER_SIZE = 64 * 1024;

    private final String name;
    /**
     * Milliseconds that waitUntil may block; the negative default means no limit.
     */
    private long timeout = -1L;
    private boolean interruptOnError;
    private int incomingWindow;
    private int outgoingWindow;
    private int maxFrameSize;
    private int channelMax;
    private int idleTimeout;
    private Map<Symbol, Object> connectionProperties;
    private Symbol[] desiredCapabilities;
    private SenderSettleMode senderSettleMode = SenderSettleMode.UNSETTLED;
    private ReceiverSettleMode receiverSettleMode = ReceiverSettleMode.FIRST;
    private Symbol[] senderOutcomes;
    private Symbol[] receiverOutcomes;
    private TerminusDurability terminusDurability = TerminusDurability.NONE;
    private TerminusExpiryPolicy terminusExpiryPolicy = TerminusExpiryPolicy.SESSION_END;
    private UnsignedInteger terminusTimeout;
    private Symbol[] terminusCapabilities;
    private String hostName;
    private String senderName;
    private String receiverName;
    private String sourceAddress;
    private String targetAddress;
    /**
     * The address that start connects to, as chosen by route.
     */
    private String routeAddress;
    private SslDomain sslDomain;
    private String saslMechanism;
    private SaslChallengeHandler saslChallengeHandler;
    private ProtocolTracer protocolTracer;

    private SocketChannel channel;
    private Selector selector;
    private Transport transport;
    private Sasl sasl;
    private Connection connection;
    private Session session;
    private Sender sender;
    private Receiver receiver;
    /**
     * The first socket or transport failure seen, kept so getErrorCondition can still report it
     * after the channel is closed.
     */
    private ErrorCondition ioError;
    /**
     * Counter behind the delivery tags: the first put is tagged "0", the next "1", and so on; it
     * is never reset.
     */
    private long nextTag;
    /**
     * Deliveries put since the last send. send settles and clears them, and
     * getOutgoingTrackerCount reports the size.
     */
    private final List<Delivery> outgoing = new ArrayList<Delivery>();
    /**
     * The trackers of the last message taken by get and of the last one put; each call replaces
     * the previous one.
     */
    private DeliveryTracker incomingTracker;
    private DeliveryTracker outgoingTracker;

    /**
     * Answers the SASL challenges of the server for a mechanism that needs credentials.
     */
    public interface SaslChallengeHandler
    {
        /**
         * @param challenge the challenge of the server; empty for the initial response
         * @return the response to send
         */
        byte[] getChallengeResponse(byte[] challenge);
    }

    /**
     * @param name the container id of this client
     */
    public Amqp10Messenger(String name)
    {
        this.name = name;
    }

    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public void setInterruptOnError(boolean interruptOnError)
    {
        this.interruptOnError = interruptOnError;
    }

    /**
     * @param incomingWindow received messages kept unsettled for accept or reject; with 0 each is
     *                       accepted and settled when it is taken
     */
    public void setIncomingWindow(int incomingWindow)
    {
        this.incomingWindow = incomingWindow;
    }

    /**
     * @param outgoingWindow sent messages kept unsettled until their outcome arrives; with 0 they
     *                       are sent settled
     */
    public void setOutgoingWindow(int outgoingWindow)
    {
        this.outgoingWindow = outgoingWindow;
    }

    public void setMaxFrameSize(int maxFrameSize)
    {
        this.maxFrameSize = maxFrameSize;
    }

    public void setChannelMax(int channelMax)
    {
        this.channelMax = channelMax;
    }

    /**
     * @param idleTimeout the idle timeout of the connection, in milliseconds
     */
    public void setIdleTimeout(int idleTimeout)
    {
        this.idleTimeout = idleTimeout;
    }

    public void setConnectionProperties(Map<Symbol, Object> connectionProperties)
    {
        this.connectionProperties = connectionProperties;
    }

    public void setConnectionDesiredCapabilities(Symbol[] desiredCapabilities)
    {
        this.desiredCapabilities = desiredCapabilities;
    }

    public void setSenderSettleMode(SenderSettleMode senderSettleMode)
    {
        this.senderSettleMode = senderSettleMode;
    }

    public void setReceiverSettleMode(ReceiverSettleMode receiverSettleMode)
    {
        this.receiverSettleMode = receiverSettleMode;
    }

    public ReceiverSettleMode getReceiverSettleMode()
    {
        return receiverSettleMode;
    }

    /**
     * @param senderOutcomes the outcomes offered on the sending link
     */
    public void setSenderOutcomes(Symbol[] senderOutcomes)
    {
        this.senderOutcomes = senderOutcomes;
    }

    /**
     * @param receiverOutcomes the outcomes supported on the receiving link
     */
    public void setReceiverOutcomes(Symbol[] receiverOutcomes)
    {
        this.receiverOutcomes = receiverOutcomes;
    }

    /**
     * The settings of the terminus at the server: the target of the sending link, the source of
     * the receiving link.
     */
    public void setRemoteTerminusDurability(TerminusDurability durability)
    {
        this.terminusDurability = durability;
    }

    public void setRemoteTerminusExpiryPolicy(TerminusExpiryPolicy expiryPolicy)
    {
        this.terminusExpiryPolicy = expiryPolicy;
    }

    /**
     * @param timeout the timeout of the terminus at the server, in seconds
     */
    public void setRemoteTerminusTimeout(UnsignedInteger timeout)
    {
        this.terminusTimeout = timeout;
    }

    public void setRemoteTerminusCapabilities(Symbol[] capabilities)
    {
        this.terminusCapabilities = capabilities;
    }

    /**
     * @param hostName the host name sent in the open frame; the routed host when not set
     */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }

    public void setReceiverName(String receiverName)
    {
        this.receiverName = receiverName;
    }

    public String getSourceAddress()
    {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress)
    {
        this.sourceAddress = sourceAddress;
    }

    public String getTargetAddress()
    {
        return targetAddress;
    }

    public void setTargetAddress(String targetAddress)
    {
        this.targetAddress = targetAddress;
    }

    /**
     * @param sslDomain the TLS settings of the connection, or null for a plain connection
     */
    public void setSslDomain(SslDomain sslDomain)
    {
        this.sslDomain = sslDomain;
    }

    /**
     * @param saslMechanism the SASL mechanism to log in with, or null for no SASL layer
     */
    public void setSaslMechanism(String saslMechanism)
    {
        this.saslMechanism = saslMechanism;
    }

    public void setSaslChallengeHandler(SaslChallengeHandler saslChallengeHandler)
    {
        this.saslChallengeHandler = saslChallengeHandler;
    }

    public ProtocolTracer getProtocolTracer()
    {
        return protocolTracer;
    }

    public void setProtocolTracer(ProtocolTracer protocolTracer)
    {
        this.protocolTracer = protocolTracer;
    }

    /**
     * Routes the addresses matching the pattern ("*" matches all) to the server of the address.
     */
    public void route(String pattern, String address)
    {
        // The first route is kept unless "*" overrides it. route("a", X) then route("b", Y) keeps
        // X, and a later route("*", Z) makes it Z; the pattern is otherwise never matched.
        if ("*".equals(pattern) || (routeAddress == null)) {
            routeAddress = address;
        }
    }

    /**
     * Opens the connection to the routed server and its session.
     *
     * @throws IOException if the server cannot be reached
     */
    public void start() throws IOException
    {
        Address address = new Address(routeAddress);
        String host = address.getHost();
        // getImpliedPort supplies the scheme's default port when the address gives none.
        int port = Integer.parseInt(address.getImpliedPort());

        LOG.log(Level.FINE, "Connecting to " + host + ":" + port);
        channel = SocketChannel.open();
        try {
            // The connect blocks, bounded by the connect timeout; on failure the channel is closed
            // before rethrowing, so no open socket is left behind.
            channel.socket().connect(new InetSocketAddress(host, port), Amqp10Constants.CONNECT_TIMEOUT_MILLIS);
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        // The channel goes non-blocking only after connecting, so io never waits on a read or
        // write and the selector does all the waiting.
        channel.configureBlocking(false);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);

        transport = Proton.transport();
        // Zero or a negative value leaves the proton default for each of these limits.
        if (maxFrameSize > 0) {
            transport.setMaxFrameSize(maxFrameSize);
        }
        if (channelMax > 0) {
            transport.setChannelMax(channelMax);
        }
        if (idleTimeout > 0) {
            transport.setIdleTimeout(idleTimeout);
        }
        // The tracer can only be set on the TransportImpl class, so other transports run without
        // one.
        if ((protocolTracer != null) && (transport instanceof TransportImpl)) {
            ((TransportImpl)transport).setProtocolTracer(protocolTracer);
        }
        if (saslMechanism != null) {
            sasl = transport.sasl();
            sasl.client();
            sasl.setMechanisms(saslMechanism);
            // PLAIN sends its credentials in the init frame; the other mechanisms answer challenges
            if ((saslChallengeHandler != null) && "PLAIN".equals(saslMechanism)) {
                // An empty challenge asks the handler for the initial response.
                byte[] response = saslChallengeHandler.getChallengeResponse(new byte[0]);
                sasl.send(response, 0, response.length);
            }
        }
        // With no SslDomain, the frames go over the socket unencrypted.
        if (sslDomain != null) {
            transport.ssl(sslDomain, Proton.sslPeerDetails(host, port));
        }

        connection = Proton.connection();
        connection.setContainer(name);
        connection.setHostname((hostName != null) ? hostName : host);
        connection.setProperties(connectionProperties);
        connection.setDesiredCapabilities(desiredCapabilities);
        // The connection is bound before it is opened, so its open frame and later frames go
        // through this transport. Nothing reaches the socket until io drains transport.pending().
        transport.bind(connection);
        connection.open();
        // Only one session is ever made, and both links are created on it.
        session = connection.session();
        session.open();
    }

    /**
     * Closes the links, the session and the connection, and the socket.
     */
    public void stop()
    {
        // The null check makes a second stop, or a stop without start, skip the frames; the socket
        // is still closed.
        if (connection != null) {
            if (sender != null) {
                sender.close();
            }
            if (receiver != null) {
                receiver.close();
            }
            // Links are closed before their session and connection, so the detach frames are
            // queued ahead of end and close.
            session.close();
            connection.close();
            try {
                // Waits only for the close frames to be written, not for the server's reply. A
                // broken socket ends the wait at once through the error check or the connector
                // check.
                waitUntil(() -> (ioError != null) || (transport.pending() <= 0));
            } catch (TimeoutException | InterruptException e) {
                LOG.log(Level.FINE, "Close not sent", e);
            }
            // Cleared even when the flush timed out, so a later stop does not try to close the
            // endpoints again.
            connection = null;
        }
        try {
            if (selector != null) {
                selector.close();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Close failed", e);
        }
    }

    /**
     * Queues a message on the sending link, opened on first use.
     */
    public void put(Message message)
    {
        // The sending link opens on the first put with the terminus settings in force at that
        // moment; later setter calls do not change it.
        if (sender == null) {
            sender = session.sender(linkName(senderName, targetAddress));
            Source source = new Source();
            source.setAddress(sourceAddress);
            source.setOutcomes(senderOutcomes);
            Target target = new Target();
            target.setAddress(targetAddress);
            target.setDurable(terminusDurability);
            target.setExpiryPolicy(terminusExpiryPolicy);
            target.setTimeout(terminusTimeout);
            target.setCapabilities(terminusCapabilities);
            openLink(sender, source, target);
        }
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int length;
        // encode throws BufferOverflowException when the buffer is too small, and the size then
        // doubles. For example, a 150 KB message is tried at 64 KB, then 128 KB, and fits at 256
        // KB.
        while (true) {
            try {
                length = message.encode(buffer, 0, buffer.length);
                break;
            } catch (BufferOverflowException e) {
                buffer = new byte[buffer.length * 2];
            }
        }
        // Tags come from nextTag, so every delivery on the link has a distinct tag.
        Delivery delivery = sender.delivery(String.valueOf(nextTag++).getBytes());
        // Only the encoded length is sent, not the whole buffer.
        sender.send(buffer, 0, length);
        // Advancing marks the delivery complete, so the next put starts a new one.
        sender.advance();
        // Settled at once when no window is kept or the link is pre-settled; sent() then only
        // waits for the sender's queue to empty.
        if ((outgoingWindow == 0) || (senderSettleMode == SenderSettleMode.SETTLED)) {
            delivery.settle();
        }
        // Settled deliveries are listed too, so send still waits for them to leave the link.
        outgoing.add(delivery);
        // Only the last put is tracked; earlier messages in the same batch can no longer be
        // queried.
        outgoingTracker = new DeliveryTracker(delivery);
    }

    /**
     * Sends the queued messages and waits for their outcomes, and sends the dispositions.
     */
    public void send()
    {
        // If waitUntil throws, the deliveries stay in the list, and a later send waits for them
        // again.
        waitUntil(this::sent);
        for (Iterator<Delivery> it = outgoing.iterator(); it.hasNext(); ) {
            // Settling here queues the final disposition for each delivery, which goes out on the
            // next io.
            it.next().settle();
            it.remove();
        }
    }

    private boolean sent()
    {
        // Nothing counts as sent while frames are still waiting in the transport.
        if (transport.pending() > 0) {
            return false;
        }
        for (Delivery delivery : outgoing) {
            // A settled delivery is done once the sender has nothing queued. An unsettled one is
            // done once the server has given a state or settled it.
            boolean done = delivery.isSettled() ? (sender.getQueued() == 0)
                                                : ((delivery.getRemoteState() != null) || delivery.remotelySettled());
            if (!done) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the receiving link from the address, on first use.
     */
    public void subscribe(String address)
    {
        // Only the first subscribe opens a link; a later call with another address is ignored.
        if (receiver == null) {
            receiver = session.receiver(linkName(receiverName, address));
            Source source = new Source();
            source.setAddress(address);
            // The remote terminus settings go on the source here, because the source is the
            // server's end of a receiving link.
            source.setDurable(terminusDurability);
            source.setExpiryPolicy(terminusExpiryPolicy);
            source.setTimeout(terminusTimeout);
            source.setCapabilities(terminusCapabilities);
            source.setOutcomes(receiverOutcomes);
            Target target = new Target();
            // The local target reuses targetAddress, the same address the sending link targets.
            target.setAddress(targetAddress);
            openLink(receiver, source, target);
        }
    }

    /**
     * Grants credit for up to count messages and waits until one has arrived.
     */
    public void recv(int count)
    {
        // subscribe must come first, because receiver is used unchecked. Credit is only topped up,
        // never lowered: with 3 credits and count 10 it flows 7, and with 12 credits it flows
        // nothing.
        if (receiver.getCredit() < count) {
            receiver.flow(count - receiver.getCredit());
        }
        // Returns once one complete message is readable, not once count messages have arrived.
        waitUntil(this::received);
    }

    private boolean received()
    {
        Delivery delivery = receiver.current();
        // A partial delivery is still arriving across frames and is not read yet.
        return (delivery != null) && delivery.isReadable() && !delivery.isPartial();
    }

    /**
     * @return the next message that has arrived, or null
     */
    public Message get()
    {
        // Returns null instead of blocking; callers wait with recv first.
        if ((receiver == null) || !received()) {
            return null;
        }
        Delivery delivery = receiver.current();
        // received() has excluded partial deliveries, so pending() covers the whole message.
        byte[] buffer = new byte[delivery.pending()];
        int length = receiver.recv(buffer, 0, buffer.length);
        receiver.advance();
        Message message = Proton.message();
        message.decode(buffer, 0, length);
        // With no incoming window, the message is accepted and settled as it is taken. Otherwise
        // the caller must accept or reject it and settle it through the tracker.
        if (incomingWindow == 0) {
            delivery.disposition(Accepted.getInstance());
            delivery.settle();
        }
        incomingTracker = new DeliveryTracker(delivery);
        return message;
    }

    public Tracker incomingTracker()
    {
        return incomingTracker;
    }

    public Tracker outgoingTracker()
    {
        return outgoingTracker;
    }

    /**
     * flags are ignored. Only the tracked delivery gets the outcome, and it is not settled here.
     */
    public void accept(Tracker tracker, int flags)
    {
        ((DeliveryTracker)tracker).delivery.disposition(Accepted.getInstance());
    }

    /**
     * The Rejected outcome carries no error condition.
     */
    public void reject(Tracker tracker, int flags)
    {
        ((DeliveryTracker)tracker).delivery.disposition(new Rejected());
    }

    public void settle(Tracker tracker, int flags)
    {
        ((DeliveryTracker)tracker).delivery.settle();
    }

    public byte[] getTag(Tracker tracker)
    {
        return ((DeliveryTracker)tracker).delivery.getTag();
    }

    /**
     * @return the outcome of a sent message as the server gave it, or of a received one as this
     *         side gave it
     */
    public Status getStatus(Tracker tracker)
    {
        Delivery delivery = ((DeliveryTracker)tracker).delivery;
        // For a sent message the server's state counts; for a received one, this side's own state
        // counts.
        DeliveryState state = (delivery.getLink() instanceof Sender) ? delivery.getRemoteState() : delivery.getLocalState();
        Status status;
        if (state instanceof Accepted) {
            status = Status.ACCEPTED;
        } else if (state instanceof Rejected) {
            status = Status.REJECTED;
        } else if (state instanceof Released) {
            status = Status.RELEASED;
        } else if (state instanceof Modified) {
            status = Status.MODIFIED;
        } else if (delivery.remotelySettled() || delivery.isSettled()) {
            status = Status.SETTLED;
        } else {
            status = Status.PENDING;
        }
        return status;
    }

    /**
     * @return the error the server gave when it rejected the message, or null
     */
    public ErrorCondition getErrorCondition(Tracker tracker)
    {
        DeliveryState state = ((DeliveryTracker)tracker).delivery.getRemoteState();
        return (state instanceof Rejected) ? ((Rejected)state).getError() : null;
    }

    /**
     * @return the error of the connection: a failed SASL login, a broken socket, an error of the
     *         transport, or the error the server closed the connection, session or a link with;
     *         null when there is none
     */
    public ErrorCondition getErrorCondition()
    {
        // A SASL exchange that ended with any outcome other than OK is reported as unauthorized,
        // ahead of any other error; NONE means the exchange is still under way.
        if ((sasl != null) && (sasl.getOutcome() != Sasl.PN_SASL_NONE) && (sasl.getOutcome() != Sasl.PN_SASL_OK)) {
            ErrorCondition error = new ErrorCondition();
            error.setCondition(Amqp10Constants.SASL_UNAUTHORIZED_CONDITION);
            return error;
        }
        ErrorCondition error = ioError;
        if ((error == null) && (transport != null)) {
            error = condition(transport.getCondition());
        }
        // Remote conditions are checked from the connection inward: connection, session, sender,
        // then receiver. The first one with a condition symbol wins.
        Endpoint[] endpoints = {connection, session, sender, receiver};
        for (int i = 0; (error == null) && (i < endpoints.length); i++) {
            if (endpoints[i] != null) {
                error = condition(endpoints[i].getRemoteCondition());
            }
        }
        return error;
    }

    private static ErrorCondition condition(ErrorCondition condition)
    {
        // An ErrorCondition with no condition symbol counts as no error.
        return ((condition == null) || (condition.getCondition() == null)) ? null : condition;
    }

    /**
     * Does the pending I/O, waiting at most the given time for some.
     *
     * @return true when bytes were read or written
     */
    public boolean work(long timeout)
    {
        try {
            return io(timeout);
        } catch (IOException e) {
            // An I/O failure marks the connection broken and closes the socket, so the next
            // waitUntil ends at once.
            broken(e.getMessage());
            return false;
        }
    }

    public int getConnectorCount()
    {
        // Becomes zero once broken or stop closes the channel, and waitUntil treats zero as the
        // end of waiting.
        return ((channel != null) && channel.isOpen()) ? 1 : 0;
    }

    /**
     * @return the listening sockets; this client listens on none
     */
    public int getListenerCount()
    {
        return 0;
    }

    public int getIncomingTrackerCount()
    {
        // Proton keeps the count of unsettled deliveries on the receiving link; this class keeps
        // no list of them.
        return (receiver == null) ? 0 : receiver.getUnsettled();
    }

    public int getOutgoingTrackerCount()
    {
        return outgoing.size();
    }

    /**
     * @return the receiving links without credit
     */
    public int getBlockedCount()
    {
        // Counts only the one receiving link, so the result is 0 or 1, and 0 before subscribe.
        return ((receiver != null) && (receiver.getCredit() == 0)) ? 1 : 0;
    }

    /**
     * @return the receiving links with credit
     */
    public int getCreditedCount()
    {
        return ((receiver != null) && (receiver.getCredit() > 0)) ? 1 : 0;
    }

    private String linkName(String linkName, String address)
    {
        // The explicit name is used first, then the address, then the container id.
        return (linkName != null) ? linkName : ((address != null) ? address : name);
    }

    private void openLink(Link link, Source source, Target target)
    {
        link.setSource(source);
        link.setTarget(target);
        // Both settle modes are set on each link, whether it sends or receives.
        link.setSenderSettleMode(senderSettleMode);
        link.setReceiverSettleMode(receiverSettleMode);
        link.open();
    }

    private void waitUntil(BooleanSupplier done)
    {
        // A negative timeout means no deadline. For example, timeout 5000 at time T gives a
        // deadline of T+5000, and each pass gives work only the time still left.
        long deadline = (timeout < 0) ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (!done.getAsBoolean()) {
            // The error check runs before the deadline check, so with interruptOnError a failure
            // surfaces as InterruptException even when the time has run out.
            if (interruptOnError && (getErrorCondition() != null)) {
                throw new InterruptException();
            }
            long left = deadline - System.currentTimeMillis();
            // a broken connection never gets done
            if ((left <= 0) || (getConnectorCount() == 0)) {
                throw new TimeoutException();
            }
            work(left);
        }
    }

    private boolean io(long waitMillis) throws IOException
    {
        boolean worked = false;
        // Once the channel is closed there is nothing to read or write.
        if ((channel == null) || !channel.isOpen()) {
            return false;
        }
        // Writes as much of the transport's output as the socket accepts. A zero write means the
        // socket buffer is full, and the rest waits for OP_WRITE.
        while (transport.pending() > 0) {
            int written = channel.write(transport.head());
            if (written <= 0) {
                break;
            }
            // pop removes exactly the bytes written from the transport's output.
            transport.pop(written);
            worked = true;
        }
        SelectionKey key = channel.keyFor(selector);
        // Write interest is set only while output remains, so select does not return at once just
        // because the socket is writable.
        key.interestOps(SelectionKey.OP_READ | ((transport.pending() > 0) ? SelectionKey.OP_WRITE : 0));
        long now = System.currentTimeMillis();
        long wait = waitMillis;
        // tick runs the idle-timeout handling and returns when it next needs to run, or 0 if
        // never. The wait is cut to reach that time: a wait of 5000 with the tick due in 200 ms
        // selects for 200 ms, and a tick already due still waits 1 ms.
        long tick = transport.tick(now);
        if (tick > 0) {
            wait = Math.min(wait, Math.max(1L, tick - now));
        }
        // After writing, or with no time left, the selector is only polled, so a caller with a
        // deadline is not held past it.
        if (!worked && (wait > 0)) {
            selector.select(wait);
        } else {
            selector.selectNow();
        }
        // Cleared because the read below is tried whichever key fired.
        selector.selectedKeys().clear();
        // A capacity of zero or less means the transport cannot take input, so no read is
        // attempted.
        if (transport.capacity() > 0) {
            int read = channel.read(transport.tail());
            if (read > 0) {
                try {
                    // A TransportException from bad input marks the connection broken instead of
                    // reaching the caller.
                    transport.process();
                } catch (TransportException e) {
                    broken(e.getMessage());
                }
                worked = true;
            } else if (read < 0) {
                // At end of stream, the transport is told its input is closed before the
                // connection is marked broken.
                transport.close_tail();
                broken("Connection closed by the server");
            }
        }
        // Runs on every pass, so a challenge that arrived in this read is answered in the same
        // call; the response goes out on the next write.
        answerChallenge();
        return worked;
    }

    private void answerChallenge()
    {
        // Reads the whole pending challenge and answers it once; with no handler, challenges stay
        // unanswered.
        if ((sasl != null) && (saslChallengeHandler != null) && (sasl.pending() > 0)) {
            byte[] challenge = new byte[sasl.pending()];
            sasl.recv(challenge, 0, challenge.length);
            byte[] response = saslChallengeHandler.getChallengeResponse(challenge);
            sasl.send(response, 0, response.length);
        }
    }

    private void broken(String description)
    {
        // The first failure's description is kept; later failures only close the channel again.
        if (ioError == null) {
            ioError = new ErrorCondition(ConnectionError.CONNECTION_FORCED, description);
        }
        try {
            channel.close();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Close failed", e);
        }
    }

    /**
     * A sent or received message, by its delivery.
     */
    private static final class DeliveryTracker
    implements Tracker
    {
        /**
         * The delivery that the status and disposition methods act on; those methods cast the
         * Tracker, so any other Tracker type fails there with a ClassCastException.
         */
        private final Delivery delivery;

        DeliveryTracker(Delivery delivery)
        {
            this.delivery = delivery;
        }
    }
}
