/*
 * Consumes requests from an AMQP broker for the listener pipeline. startListener opens a
 * connection and one channel from the policy, declares and binds a queue for the exchange type,
 * and starts a consumer thread on it with manual acknowledgement. For each delivery the pipeline
 * calls initProcessState, unmarshall and sendToClient, which all read the delivery stored under
 * KEY_AMQP_REQUEST in the process state. In synchronous mode the response is published to the
 * request's reply-to queue, and in either mode the delivery is acked afterwards. The channel is
 * shared by these paths, and most of its calls are made while holding its monitor.
 */
package com.ralreza.server.listener.amqp;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.QueueingConsumer.Delivery;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Listener peer that consumes requests from an AMQP broker.
 */
public class AmqpListener extends AbstractListener implements ListenerConfigurable
{
    private static final TypedLogger LOG =
            LoggingManager.getInstance().getSystemLogger();

    /**
     * Five seconds, or 5000 ms, given to Connection.close as its wait for the close handshake; it
     * is an int because that overload takes an int timeout.
     */
    private static final int CLOSE_TIMEOUT_MS =
            (int)TimeUnit.SECONDS.toMillis(5);

    private final AmqpListenerPolicy policy;
    /**
     * Built once per listener from the policy, and each startListener call opens a new connection
     * from it.
     */
    private final ConnectionFactory connectionFactory;

    private Connection connection;
    private Channel channel;
    private AmqpConsumerThread consumer;

    public AmqpListener(AmqpListenerPolicy policy)
    {
        super(false, policy);
        this.policy = policy;
        connectionFactory = AmqpUtils.createConnectionFactory(policy);
    }

    /**
     * Starts AMQP listener peer.
     *
     * @throws  ListenerException  on error
     */
    @Override
    public void startListener()
            throws ListenerException
    {
        try {
            Address[] addresses = AmqpUtils.parseAddresses(policy.getAddresses());
            connection = connectionFactory.newConnection(addresses);
            String queueName;
            channel = connection.createChannel();
            boolean durableTopology = policy.isDurable();
            ExchangeType exchangeType = policy.getExchangeType();
            String exchangeName = policy.getExchangeName();
            Map<String, Object> arguments = null;
            // FANOUT binds with an empty routing key because fanout exchanges ignore keys. DEFAULT
            // and any other type skip binding and declare the configured queue by name. For the
            // bound cases, declareBoundQueue returns the name of the queue to consume from.
            switch (exchangeType) {
                case FANOUT:
                    synchronized (channel) {
                        queueName = AmqpUtils.declareBoundQueue(
                                channel, exchangeName, exchangeType, "",
                                arguments, durableTopology);
                    }
                    break;
                case HEADERS:
                    // No break follows, so HEADERS continues into the routing-key branch below
                    // with these match arguments; DIRECT and TOPIC reach that branch with
                    // arguments still null.
                    arguments = AmqpUtils.buildHeaderArguments(policy);
                case DIRECT:
                    // Fall through to Topic.
                case TOPIC:
                    String key = policy.getRoutingKey();
                    synchronized (channel) {
                        queueName = AmqpUtils.declareBoundQueue(
                                channel, exchangeName, exchangeType, key,
                                arguments, durableTopology);
                    }
                    break;
                default:
                    boolean queuePersistence = policy.isQueuePersistence();
                    queueName = policy.getQueueName();
                    synchronized (channel) {
                        AmqpUtils.declareQueueNoArgs(
                                channel, queueName, queuePersistence);
                    }
            }
            // With manual ack, each delivery stays unacknowledged on the broker until acknowledge
            // runs from sendToClient.
            boolean autoAck = false;
            QueueingConsumer queueConsumer;
            synchronized (channel) {
                queueConsumer = new QueueingConsumer(channel);
                channel.basicConsume(queueName, autoAck, queueConsumer);
            }
            // consumer is assigned only after basicConsume succeeds, so an earlier failure leaves
            // it null when the catch block below calls stopListener.
            consumer = new AmqpConsumerThread(this, queueConsumer);
            consumer.start();
        } catch (Exception e) {
            // connection is non-null only once newConnection has succeeded; before that there is
            // nothing to release.
            if (connection != null) {
                // Close connection.
                try {
                    stopListener();
                } catch (Exception e2) {
                    // A partial start can make the full stop fail; close the connection, which
                    // also closes its channel, and ignore any error.
                    try {
                        connection.close(CLOSE_TIMEOUT_MS);
                    } catch (Exception e3) {
                        // ignore
                    }
                }
            }
            throw AmqpUtils.createListenerException(
                    "AMQP_RECEIVER_ENABLE_FAILED", e, policy);
        }
    }

    /**
     * Stops AMQP listener peer.
     *
     * @throws  ListenerException  on error
     */
    @Override
    public void stopListener() throws ListenerException
    {
        try {
            // The consumer thread is shut down before the channel closes, so it stops taking
            // deliveries first. This throws if startListener did not get that far, and
            // startListener's catch handles that case by closing the connection directly.
            consumer.shutdown();
            synchronized (channel) {
                // A channel the broker already closed is skipped, so the connection still closes.
                if (channel.isOpen()) {
                    channel.close();
                }
            }
            connection.close(CLOSE_TIMEOUT_MS);
        } catch (Exception e) {
            throw AmqpUtils.createListenerException(
                    "AMQP_RECEIVER_DISABLE_FAILED", e, policy);
        }
    }

    /**
     * Returns AMQP listener policy.
     *
     * @return  policy
     */
    @Override
    public AbstractNetworkPolicy getNetworkPolicy()
    {
        return policy;
    }

    /* --- AbstractListener overrides --- */

    @Override
    public void log(ProcessState state)
    {
        // The delivery is formatted for logging only when fine logging is on.
        if (LOG.isFineEnabled()) {
            AmqpUtils.logDelivery(state, ProcessStateKey.KEY_AMQP_REQUEST,
                    policy, "AMQP_RECEIVER_RECEIVED_REQUEST");
        }
    }

    @Override
    public void sendToClient(ProcessState state, DataFunnel funnel)
            throws AbortException
    {
        // The base handling runs first, and the delivery must already be in the state.
        super.sendToClient(state, funnel);
        Delivery delivery = (Delivery)state.getStateValue(ProcessStateKey.KEY_AMQP_REQUEST);
        AMQP.BasicProperties properties = delivery.getProperties();
        try {
            if (policy.isSynchronous()) {
                String replyTo = properties.getReplyTo();
                try {
                    byte[] body = funnel.getBytes();
                    String exchange = "";
                    boolean persistence = policy.isReplyPersistence();
                    synchronized (channel) {
                        properties = AmqpUtils.buildProperties(
                                state, properties, persistence, exchange);
                        // Publishing to the default exchange "" routes by queue name, so the reply
                        // goes straight to the replyTo queue; initProcessState has already
                        // rejected synchronous requests that have none.
                        channel.basicPublish("", replyTo, properties, body);
                    }
                } catch (IOException | DataFunnelExportException e) {
                    // The finally block still acks, so a failed reply does not leave the delivery
                    // unacknowledged.
                    throw new AbortException(ErrorInfo.serverFaultOf(e));
                }
            } else {
                if (LOG.isFineEnabled()) {
                    String listenerName = ManagedObjectUtil.describeWithName(policy);
                    LOG.fine("AMQP_ASYNC_RESP_DISCARDED", listenerName);
                }
            }
        } finally {
            // Acknowledge the delivery whether or not a reply was sent.
            acknowledge(delivery);
        }
    }

    /**
     * Acks one delivery by its tag, with multiple=false. An IOException becomes an AbortException;
     * when thrown from sendToClient's finally, it replaces any exception already in flight.
     */
    private void acknowledge(Delivery delivery) throws AbortException
    {
        try {
            Envelope envelope = delivery.getEnvelope();
            long tag = envelope.getDeliveryTag();
            boolean multiple = false;
            // Ack the message.
            synchronized (channel) {
                channel.basicAck(tag, multiple);
            }
            if (LOG.isFineEnabled()) {
                String exchange = envelope.getExchange();
                String routing = envelope.getRoutingKey();
                LOG.fine("AMQP_ACKED_MESSAGE",
                        new Object[]{exchange, routing, Long.valueOf(tag)});
            }
        } catch (IOException e) {
            throw new AbortException(ErrorInfo.serverFaultOf(e));
        }
    }

    void enqueue(AmqpMessage message)
    {
        // Hands a message to the consumer thread, which exists only after startListener has
        // created it.
        consumer.offer(message);
    }

    @Override
    public void unmarshall(
            ProcessState state, DataFunnel funnel,
            RequestHandler requestFilter,
            RequestContext requestContext)
            throws AbortException, ConstraintException
    {
        Delivery delivery = (Delivery)state.getStateValue(
                ProcessStateKey.KEY_AMQP_REQUEST);
        // The raw message body becomes the request bytes unchanged; the filter and context are not
        // used.
        funnel.setBytes(delivery.getBody());
    }

    @Override
    public void initProcessState(ProcessState state)
            throws AbortException
    {
        super.initProcessState(state);
        Delivery delivery = (Delivery)state.getStateValue(ProcessStateKey.KEY_AMQP_REQUEST);
        // The client host recorded is the broker the channel is connected to, not the publisher of
        // the message.
        Connection connection = channel.getConnection();
        state.setClientHost(connection.getAddress().getHostAddress());
        state.setStatusCode(connection.getPort());
        if (policy.isSynchronous()) {
            AMQP.BasicProperties props = delivery.getProperties();
            // Checked up front so that a synchronous request with no reply-to fails before
            // processing rather than at reply time in sendToClient.
            if (StringUtils.isEmpty(props.getReplyTo())) {
                String listenerName = ManagedObjectUtil.describeWithName(policy);
                ResourceBundleWrapper loggingBundle = ResourceBundleWrapper.LOGGING;
                String msg = loggingBundle.getString("AMQP_PROXY_NO_REPLY", listenerName);
                ErrorInfo errorInfo = ErrorInfo.serverFault(msg);
                throw new AbortException(errorInfo);
            }
        }
        boolean captureHeaders = true;
        // With captureHeaders true, AmqpUtils copies the delivery headers into the state for later
        // stages.
        AmqpUtils.putDeliveryHeaders(delivery, captureHeaders, state);
    }
}
