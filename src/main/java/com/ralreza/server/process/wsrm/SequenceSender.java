/*
 * Delivers one outbound WSRM message, already held in a DataFunnel, to a sequence's AcksTo address
 * on its own daemon thread. run resolves a remote policy for that URL and sends the funnel through
 * the server's RequestProcessor as an outgoing request. It then passes the resulting state to
 * ReliableMessagingManager.handleSequenceTermination. Nothing is sent when no remote policy exists
 * for the address. All failures are logged and never reach the thread that started the sender.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.util.MultiMap;

import java.net.URL;

/**
 * A thread that attempts to send a response document to the given sequence.
 */
public final class SequenceSender extends Thread {
    /** Logger. */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /** The contents of the message. */
    private final DataFunnel funnel;
    /** The collection of 'parameters' or "handler state". */
    private final MultiMap handlerState;
    /** The sequence to send the message to. */
    private final Sequence sequence;
    /** The process state. */
    private final ProcessState state;

    /**
     * Constructor.
     * @param funnelToUse The <code>DataFunnel</code> containing the message.
     * @param theState the process state
     * @param theHandlerState parameters or handler state
     * @param theSequence the sequence being registered
     */
    public SequenceSender(final DataFunnel funnelToUse, final ProcessState theState,
                          final MultiMap theHandlerState, final Sequence theSequence) {
        super("WSRM Thread");
        // As a daemon thread, the sender does not keep the JVM alive when shutdown begins during a
        // delivery.
        setDaemon(true);
        funnel = funnelToUse;
        state = theState;
        handlerState = theHandlerState;
        sequence = theSequence;
    }

    /**
     * Send the message and check the result.
     */
    @Override
    public void run() {
        // advanceKey runs at the start and clearContext runs in the finally block, so each
        // delivery begins and ends its own DocIdentificationManager context.
        DocIdentificationManager.getInstance().advanceKey();
        try {
            // An AcksTo that is not a valid URL throws here and is logged by the outer catch as a
            // send failure.
            URL url = new URL(sequence.getAcksTo());

            // Send it off!
            AbstractRemotePolicy remotePolicy = WSAddressing.getRemotePolicy(url, state);
            // With no remote policy for the address, the thread ends quietly without logging
            // anything.
            if (null != remotePolicy) {
                state.setRemotePolicy(remotePolicy);
                state.setContextPath(url.getPath());
                ListenerSettings listenerSettings = new ListenerSettings.Builder()
                    .setRemotePolicy(remotePolicy).setName(url.getPath())
                    .setFunnel(funnel).setParameters(handlerState)
                    .setRequestState(state).build();
                ProcessState outState = RequestProcessor.getInstance().processRequest(listenerSettings);

                // Hand the response to the manager
                try {
                    // Errors while handling the reply are logged under their own message, separate
                    // from failures to send.
                    ReliableMessagingManager.handleSequenceTermination(funnel, outState, sequence);
                } catch (Exception e) {
                    logger.warning("WSRM_FAILED_TO_HANDLE_RESPONSE_FROM_SOURCE", sequence.getAcksTo(), e);
                }
            }
        } catch (Exception e) {
            logger.warning("WSRM_FAILED_TO_SEND", sequence.getAcksTo(), e);
        } finally {
            DocIdentificationManager.clearContext();
        }
    }
}
