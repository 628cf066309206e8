package com.ralreza.server.listener.amqp10;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import org.apache.qpid.proton.InterruptException;
import org.apache.qpid.proton.TimeoutException;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.messenger.MessengerException;
import org.apache.qpid.proton.messenger.Tracker;

/**
 * Handle for settling one incoming message. Build it with create(), which sets every field;
 * getDeliveryTag and the settle methods need the session and tracker to be set.
 */
public final class Amqp10Delivery
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private Tracker tracker;
    private Amqp10Connection session;
    private Amqp10Messenger messenger;
    private Amqp10LinkDescriptor sink;
    private Amqp10RemoteListener context;

    private Amqp10Delivery()
    {
    }

    /**
     * Results from calling {@link Amqp10Messenger#incomingTracker()}.
     *
     * @param tracker result the last recieved message.
     */
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The current session. Needed for {@link Amqp10RemoteListener#releaseConnection(Amqp10LinkDescriptor, Amqp10Connection)}.
     *
     * @param session The current session.
     */
    public void setSession(Amqp10Connection session) {
        this.session = session;
        // The messenger is taken from the session here, so calling setSession again also switches
        // the messenger used with the tracker.
        this.messenger = session.getMessenger();
    }

    /**
     * Information about the current link.
     *
     * @param sink Link descriptor.
     */
    public void setSink(Amqp10LinkDescriptor sink) {
        this.sink = sink;
    }

    /**
     * The current context.
     *
     * @param context The current context.
     */
    public void setContext(Amqp10RemoteListener context) {
        this.context = context;
    }

    /**
     * Delivery tag of the current message.
     *
     * @return Delivery tag.
     */
    public byte[] getDeliveryTag() {
        return messenger.getTag(tracker);
    }

    /**
     * Given the current state, reject the message or abandon the messenger.
     *
     * @param state The current state.
     */
    public void settle(ProcessState state)
    {
        // Only error phases send a rejection. Every other state stops the messenger without
        // sending any disposition, so this method never accepts.
        if (state.isErrorPhase()) {
            reject();
        } else {
            abandon();
        }
    }

    /**
     * Reject the message.
     */
    public void reject()
    {
        try
        {
            // A failure here or while sending ends in abandon(), so callers never see an
            // exception. That includes a MessengerException raised for a remote error condition.
            messenger.reject(tracker, 0);
            sendWithRetry();
        }
        catch (Exception e)
        {
            LOG.fine("AMQP10RP_REJECT_FAILED", e);
            abandon();
        }
    }

    /**
     * Accept the message.
     */
    public void accept()
    {
        try
        {
            messenger.accept(tracker, 0);
            sendWithRetry();
        }
        catch (Exception e)
        {
            LOG.fine("AMQP10RP_ACCEPT_FAILED", e);
            abandon();
        }
    }

    /*
     * Attempts to send the rejection or accept as that is acknowledged by the remote server. Certain exception
     * cases will trigger an abandon. If {@link Amqp10RemotePolicy#isUseTransferTimeout()} is use the transfer timeout
     * will be honored. Once an ACK has been received from the remote server the current session will be released
     * via {@link Amqp10RemoteListener#releaseConnection(Amqp10LinkDescriptor, Amqp10Connection)}.
     *
     */
    private void sendWithRetry()
    {
        Amqp10RemotePolicy policy = (Amqp10RemotePolicy) context.getNetworkPolicy();
        boolean useTransferTimeout = policy.isUseTransferTimeout();
        // Computed even when the timeout is off; it is only checked when useTransferTimeout is
        // true.
        long deadline = System.currentTimeMillis() + policy.getTransferTimeoutMillis();
        boolean retry = true;

        // In FIRST mode the receiver settles on its own, so the tracker is settled before the
        // disposition is sent.
        if (messenger.getReceiverSettleMode() == ReceiverSettleMode.FIRST) {
            messenger.settle(tracker, 0);
        }
        // Without a transfer timeout, this loop only ends on a successful send, a remote error
        // condition or the listener stopping.
        while (retry)
        {
            try
            {
                messenger.send();
                retry = false;
            }
            catch (TimeoutException | InterruptException ste)
            {
                ErrorCondition errorCondition = messenger.getErrorCondition();
                if (errorCondition != null)
                {
                    // A remote error is not retried. The exception goes back to reject() or
                    // accept(), which abandon the messenger, and releaseConnection is skipped.
                    throw new MessengerException(Amqp10Utils.describeError(errorCondition));
                }

                if (useTransferTimeout && System.currentTimeMillis() > deadline)
                {
                    // Done retrying, throw exception back up the stack
                    throw ste;
                }

                // If the context is no longer running we don't want to continue to be in this loop.
                if (!context.isRunning())
                {
                    // Leaving by break still reaches releaseConnection below, although the send
                    // never completed.
                    break;
                }
            }
        }
        context.releaseConnection(sink, session);
    }

    private void abandon() {
        Amqp10RemoteListener.stopMessenger(messenger);
    }

    /**
     * Constructs an instance of the Amqp10Delivery.
     *
     * @param session Current session.
     * @param sink    Current sink.
     * @param context The listener context.
     * @return Delivery object.
     */
    public static Amqp10Delivery create(Amqp10Connection session, Amqp10LinkDescriptor sink, Amqp10RemoteListener context)
    {
        Amqp10Delivery delivery = new Amqp10Delivery();
        delivery.setSession(session);
        delivery.setSink(sink);
        delivery.setContext(context);
        // The tracker is read at creation, so it refers to the message the messenger had received
        // last at that moment.
        delivery.setTracker(session.getMessenger().incomingTracker());
        return delivery;
    }
}
