package com.ralreza.server.listener.jms;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * JMS Message Listener implementation for all async JmsProxyListener instances.
 * This class just passes messages along to the processor for actual processing.
 */
public class JmsMessageListener implements MessageListener {
    /**
     * One processor instance is shared by every listener.
     */
    public static final RequestProcessor processor = RequestProcessor.getInstance();

    /**
     * The listener this processor services.
     */
    private final RequestReceiver listener;

    private final Session session;

    private final MessageConsumer consumer;

    /**
     * The policy that defines the behavior of this listener.
     */
    private final AbstractJmsListenerPolicy policy;

    /**
     * Constructor.
     *
     * @param listener The listener this message listener is working for
     * @param session  The session that created the consumer
     * @param consumer The consumer this listener is registered with
     */
    public JmsMessageListener(final JmsProxyListener listener, final Session session,
                              final MessageConsumer consumer) {
        this.listener = listener;
        this.session = session;
        this.consumer = consumer;
        this.policy = listener.getJmsPolicy();
    }

    /**
     * Builds the process state for each inbound message and hands it to the shared processor on
     * the delivering thread.
     */
    @Override
    public void onMessage(final Message message) {
        ProcessState state = new ProcessState();
        state.setClientHost(this.policy.getNormalizedHost());
        // Any failure reading the destination, including a null one, falls back to the policy
        // destination with variables resolved.
        try {
            state.setRequestUri(message.getJMSDestination().toString());
        } catch (Exception ex) {
            state.setRequestUri(GlobalVariables.resolveVariables(this.policy.getDestination()));
        } // end of try-catch
        state.putState(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE, message);
        // The session and consumer go into the state so processing can reach the objects that
        // received this message.
        state.putState(ProcessStateKey.KEY_JMS_SESSION, this.session);
        state.putState(ProcessStateKey.KEY_JMS_CONSUMER, this.consumer);

        JmsMessageListener.processor.process(this.listener, state);
    }

    /**
     * Closes this listener and the associated session and consumer appropriately.
     *
     * @throws JMSException if anything goes wrong closing the session and method.
     */
    public void close() throws JMSException {
        // The consumer is closed before its session. Both closes are attempted even if the first
        // fails. When both fail, only the session's exception is thrown.
        JMSException thrown = null;
        try {
            if (this.consumer != null)
                this.consumer.close();
        } catch (JMSException safe) {
            thrown = safe;
        } // end of try-catch

        try {
            if (this.session != null)
                this.session.close();
        } catch (JMSException safe) {
            thrown = safe;
        } // end of try-catch

        if (thrown != null)
            throw thrown;
    }

} // end of class JmsMessageListener
