/*
 * Sends one JMS request and blocks until the reply with the matching correlation id arrives or the
 * sync timeout runs out. The constructor records the caller's thread context: the log sink, the
 * document id context and the policy log config. sendAndReceive puts that context back on
 * whichever thread calls it, configures the producer from the policy and sends. It then opens a
 * short-lived consumer on the reply destination, filtered to that one correlation id, waits, and
 * clears the context on every exit path.
 */
package com.ralreza.server.listener.jms;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.text.MessageFormat;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/** Sends JMS requests and waits synchronously for the reply with the matching correlation id. */
public class JmsSyncSender {
    /**
     * Doubled single quotes are MessageFormat's escape for a literal quote, so a correlation id
     * abc becomes the selector (JMSCorrelationID = 'abc').
     */
    private static final String CORRELATION_ID_FILTER_FORMAT = "(JMSCorrelationID = ''{0}'')";

    private final Connection connection;
    private final Session session;
    private final MessageProducer producer;
    private final Destination destination;
    private final TypedLogger logger;
    private final String correlationId;
    private final PolicyLogConfig logConfig;
    private final JmsRemoteListener context;
    private final ProcessState state;
    private final DataFunnel funnel;

    public JmsSyncSender(final Connection connection, final Session session, final MessageProducer producer,
            final Destination destination, final JmsRemoteListener context, final ProcessState state, final DataFunnel funnel) {
        this.connection = connection;
        this.session = session;
        this.producer = producer;
        this.destination = destination;
        this.context = context;
        this.state = state;
        this.funnel = funnel;
        // These three values are read from the constructing thread, so sendAndReceive can restore
        // them even when it runs on a different thread.
        logger = LogUtils.currentSink();
        correlationId = DocIdentificationManager.getContext();
        logConfig = TypedLogger.getPolicyConfig();
    }

    public void reset() {
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Sends a message and waits for its corresponding reply.
     *
     * @param request        The message to send out
     * @param policy         The configuration on how best to send this.
     * @param responseHeader The message used when configuring the producer
     * @return Message The response message
     * @throws JmsSyncException If no response arrives in time or the request cannot be exported.
     * @throws javax.jms.JMSException If sending or receiving fails.
     */
    public Message sendAndReceive(final Message request, final AbstractJmsRemotePolicy policy, final Message responseHeader)
            throws JMSException {
        MessageConsumer consumer = null;
        Message response;
        try {
            // This restores the captured context before any logging, so log lines carry the
            // request's document id and policy settings.
            DocIdentificationManager.setContext(this.correlationId);
            TypedLogger.setPolicyConfig(this.logConfig);

            this.producer.setDeliveryMode(policy.getReqDeliveryMode());
            JmsMessageTypeFormatter.applyProducerSettings(this.producer, policy, responseHeader);
            JmsMessageTypeFormatter.applyProducerDefaults(this.producer, policy, responseHeader);

            this.producer.send(request);

            // The body text is only built when fine logging is on, which avoids exporting the
            // payload just for a log line.
            if (this.logger.isFineEnabled()) {
                final String outputLog = RequestProcessor.getBodyText(this.funnel, this.state);
                this.logger.fine("JMS_REQUEST_MESSAGE", JmsMessageTypeFormatter.formatLogParams(this.context.getProperties(), this.state, request, outputLog));
            }

            // The id is read only after the send, when the provider has filled in the headers it
            // sets at send time.
            String correlation = JmsMessageTypeFormatter.getCorrelationId(request);

            // The consumer is opened after the send, and its selector drops replies that belong to
            // other requests sharing this destination.
            consumer = this.session.createConsumer(this.destination,
                    MessageFormat.format(JmsSyncSender.CORRELATION_ID_FILTER_FORMAT, correlation));
            if (this.logger.isFineEnabled())
                this.logger.fine("JMS_WAITING_FOR_RESPONSE", correlation);

            // The timeout string may be a global variable reference, which resolveLong turns into
            // a number. The default "5000" waits up to 5000 ms, and a null result means nothing
            // arrived in time.
            response = consumer.receive(GlobalVariables.resolveLong(policy.getSyncTimeout()));
            if (response == null) {
                throw new JmsSyncException(ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_SYNC_TO"));
            } // end of if ()

        } catch (DataFunnelExportException err) {
            // An export failure is rethrown as JmsSyncException, so callers only handle JMS
            // exception types.
            throw new JmsSyncException(err.getMessage());
        } finally {
            if (consumer != null) {
                try {
                    // A close failure is ignored so it cannot replace the response or the
                    // exception already in flight.
                    consumer.close();
                } catch (JMSException ignore) {
                }
            } // end of if ()
            // Clearing the context keeps this request's id and log config from leaking into later
            // work on the same thread.
            DocIdentificationManager.clearContext();
            TypedLogger.setPolicyConfig((PolicyLogConfig) null);
        } // end of try-finally


        return response;
    }
}
