/*
 * Static helpers that connect RabbitMQ deliveries with the server's ProcessState for AMQP
 * listeners. Incoming deliveries become request or response headers (putDeliveryHeaders) or a
 * localized label/value map for fine-level logging (deliveryToMap, logDelivery). Outgoing messages
 * get properties built from the process state and optionally the incoming properties
 * (buildProperties), and publish sends them. Connection setup uses createConnectionFactory and
 * parseAddresses, and broker topology uses declareExchange, declareQueue and declareBoundQueue,
 * all driven by an AmqpListenerConfig and its ExchangeType. Channel calls in declareExchange and
 * publish are synchronized on the channel object, so these calls on one shared channel run one at
 * a time.
 */
package com.ralreza.server.listener.amqp;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.rabbitmq.client.AMQP.BasicProperties;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.DeliveryMode;

/**
 * Cannot be instantiated; every member is static.
 */
public final class AmqpUtils {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    private AmqpUtils() {
    }

    /**
     * Looks up the Delivery stored under key in the process state and, only when one is present,
     * logs its envelope and property fields at fine level; the message is passed to the logger
     * with the listener's descriptive name and the formatted details as its two parameters.
     */
    public static void logDelivery(ProcessState request, ProcessStateKey key, ManagedObject listenerConfig, String message) {
        QueueingConsumer.Delivery delivery = (QueueingConsumer.Delivery) request.getStateValue(key);
        if (delivery != null) {
            Map<String, String> details = deliveryToMap(delivery);
            String lineBreak = StringUtils.formatDifferences(details, details);
            String name = ManagedObjectUtil.describeWithName(listenerConfig);
            logger.fine(message, new String[]{name, lineBreak});
        }
    }

    /**
     * Builds a map from localized label to value that covers the envelope fields and every basic
     * property except the header table. LinkedHashMap keeps this fixed order in log output. Absent
     * string properties are stored as null, while absent delivery mode, priority and timestamp
     * become empty strings.
     */
    public static Map<String, String> deliveryToMap(QueueingConsumer.Delivery delivery) {

        Map<String, String> map = new LinkedHashMap<String, String>();

        Envelope envelope = delivery.getEnvelope();

        long deliveryTag = envelope.getDeliveryTag();
        String exchange = envelope.getExchange();
        String key = envelope.getRoutingKey();
        boolean redeliver = envelope.isRedeliver();

        BasicProperties properties = delivery.getProperties();

        String appId = properties.getAppId();
        int classId = properties.getClassId();
        String clusterId = properties.getClusterId();
        String contentEncoding = properties.getContentEncoding();
        String contentType = properties.getContentType();
        String correlationId = properties.getCorrelationId();
        // Boxed properties may be null, so they are turned into "" instead of calling toString on
        // null.
        Integer mode = properties.getDeliveryMode();
        String deliveryMode = mode != null ? mode.toString() : "";
        String expiration = properties.getExpiration();
        String messageId = properties.getMessageId();
        Integer pri = properties.getPriority();
        String priority = pri != null ? pri.toString() : "";
        String replyTo = properties.getReplyTo();
        Date stamp = properties.getTimestamp();
        String timestamp = stamp != null ? stamp.toString() : "";
        String type = properties.getType();
        String userId = properties.getUserId();

        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_DELIVERY_TAG"), Long.toString(deliveryTag));
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_EXCHANGE"), exchange);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_ROUTING_KEY"), key);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_REDELIVER"), LogUtils.enabledText(redeliver));
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_APP_ID"), appId);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_CLASS_ID"), Integer.toString(classId));
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_CLUSTER_ID"), clusterId);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_CONTENT_ENCODING"), contentEncoding);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_CONTENT_TYPE"), contentType);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_CORRELATION_ID"), correlationId);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_DELIVERY_MODE"), deliveryMode);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_EXPIRATION"), expiration);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_MESSAGE_ID"), messageId);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_PRIORITY"), priority);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_REPLY_TO"), replyTo);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_TIMESTAMP"), timestamp);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_TYPE"), type);
        map.put(ResourceBundleWrapper.LOGGING.getString("AMQP_USER_ID"), userId);

        return map;
    }

    /**
     * Creates a new factory on each call. Credentials are set only when authentication is on, and
     * the stored password is passed through GlobalVariables.resolvePassword first; otherwise the
     * factory keeps its defaults. The SSL socket factory comes from the configured initiation
     * policy. Broker addresses are not set here; parseAddresses supplies them separately.
     */
    public static final ConnectionFactory createConnectionFactory(AmqpListenerConfig config) {

        ConnectionFactory factory = new ConnectionFactory();
        if (config.isAuthenticate()) {
            factory.setUsername(config.getUsername());
            factory.setPassword(GlobalVariables.resolvePassword(config.getPassword()));
        }
        factory.setVirtualHost(config.getVirtualHost());
        if (config.isUseSsl()) {
            factory.setSocketFactory(SslUtils.getClientSocketFactory(config.getSslInitiationPolicy()));
        }
        return factory;
    }

    /**
     * Substitutes global variable references in the configured address list before
     * Address.parseAddresses splits the comma-separated host[:port] entries.
     */
    public static Address[] parseAddresses(String addresses) {
        String resolvedAddresses = GlobalVariables.resolveVariables(addresses);
        return Address.parseAddresses(resolvedAddresses);
    }

    /**
     * Copies a delivery's envelope and properties into the request or response headers of the
     * process state, creating that header map when needed. Optional string fields are added only
     * when non-empty and boxed fields only when non-null, while deliveryTag, redeliver and classId
     * are always added. Content type and content encoding are also stored on the process state
     * itself, with the encoding kept in the session id slot that buildProperties reads back as
     * contentEncoding.
     */
    public static final void putDeliveryHeaders(QueueingConsumer.Delivery message, boolean isRequest, ProcessState request) {

        Envelope envelope = message.getEnvelope();
        BasicProperties properties = message.getProperties();
        String contentType = properties.getContentType();
        String contentEncoding = properties.getContentEncoding();

        MultiMap headers = null;
        if (isRequest) {
            headers = request.getRequestHeadersOrCreate();
        } else {
            headers = request.getResponseHeadersOrCreate();
        }
        headers.setEncoded(true);
        if (!StringUtils.isEmpty((CharSequence) contentType)) {
            headers.add("Content-Type", contentType);
            request.setContentType(contentType);
        }
        if (!StringUtils.isEmpty((CharSequence) contentEncoding)) {
            headers.add("Content-Encoding", contentEncoding);
            request.setSessionId(contentEncoding);
        }


        headers.add("deliveryTag", Long.toString(envelope.getDeliveryTag()));
        String value = envelope.getExchange();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("exchange", value);
        }

        value = envelope.getRoutingKey();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("routingKey", value);
        }
        headers.add("redeliver", Boolean.toString(envelope.isRedeliver()));


        value = properties.getAppId();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("appId", value);
        }
        headers.add("classId", Long.toString(properties.getClassId()));

        value = properties.getClusterId();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("clusterId", value);

        }
        value = properties.getCorrelationId();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("correlationId", value);
        }

        Integer mode = properties.getDeliveryMode();
        if (mode != null) {
            headers.add("deliveryMode", mode.toString());
        }
        value = properties.getExpiration();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("expiration", value);
        }
        value = properties.getMessageId();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("messageId", value);
        }
        Integer pri = properties.getPriority();
        if (pri != null) {
            headers.add("priority", pri.toString());
        }
        value = properties.getReplyTo();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("replyTo", value);
        }
        Date date = properties.getTimestamp();
        if (date != null) {
            headers.add("timestamp", date.toString());
        }

        value = properties.getType();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("type", value);
        }
        value = properties.getUserId();
        if (!StringUtils.isEmpty((CharSequence) value)) {
            headers.add("userId", value);
        }
    }

    /**
     * Builds outgoing properties. Content type and encoding come from the process state, and
     * delivery mode follows the persistent flag through the JMS DeliveryMode constants, whose
     * values 2 and 1 match AMQP's persistent and non-persistent modes. When incoming properties
     * are given, their appId, clusterId, expiration, priority and correlationId are echoed. A
     * non-empty replyTo sets the reply queue and replaces any copied correlationId with a fresh
     * random UUID, so a reply can be matched to this request.
     */
    public static final BasicProperties buildProperties(ProcessState request, BasicProperties properties, boolean persistent, String replyTo) {

        BasicProperties.Builder builder = new BasicProperties.Builder();
        builder.contentType(request.getContentType());
        builder.contentEncoding(request.getSessionId());
        if (persistent) {
            builder.deliveryMode(DeliveryMode.PERSISTENT);
        } else {
            builder.deliveryMode(DeliveryMode.NON_PERSISTENT);
        }

        if (properties != null) {
            builder.appId(properties.getAppId());
            builder.clusterId(properties.getClusterId());
            builder.expiration(properties.getExpiration());
            builder.priority(properties.getPriority());
            builder.correlationId(properties.getCorrelationId());
        }
        if (!StringUtils.isEmpty((CharSequence) replyTo)) {
            UUID uuid = UUID.randomUUID();
            builder.replyTo(replyTo);
            builder.correlationId(uuid.toString());
        }

        // Without a readable header map, no header table is set. Example: flat pairs (x,a), (x,b),
        // (y,null) give the single entry x -> "a,b", and y is skipped because its value is null.
        MultiMap contextHeaders = request.getHeadersForRead();
        if (contextHeaders != null) {
            Map<String, Object> headers = new LinkedHashMap<String, Object>();
            Iterator iter = contextHeaders.flatIterator();
            while (iter.hasNext()) {
                String[] pair = (String[]) iter.next();
                String key = pair[0];
                String value = pair[1];
                if (value == null) {
                    continue;
                }
                // repeated header names are joined into one comma-separated value
                if (headers.containsKey(key)) {
                    Object existing = headers.get(key);
                    headers.put(key, existing + "," + value);
                } else {
                    headers.put(key, value);
                }
            }
            builder.headers(headers);
        }
        return builder.build();
    }

    /**
     * Declares the configured exchange, or for any other exchange type (the default branch) a
     * named, non-exclusive queue whose durability comes from the queue persistence flag. HEADERS
     * builds the x-match arguments and then falls through, with no break, into the shared declare
     * code, so only header exchanges get arguments. The type string is the enum name lower-cased,
     * e.g. TOPIC -> "topic". Declared exchanges are never auto-delete, and their durability comes
     * from isDurable.
     */
    public static final void declareExchange(Channel channel, AmqpListenerConfig config) throws IOException {

        ExchangeType type = config.getExchangeType();
        Map<String, Object> arguments = null;
        switch (type) {
            case HEADERS:
                arguments = buildHeaderArguments(config);
            case DIRECT:
            case TOPIC:
            case FANOUT:
                String name = config.getExchangeName();
                String amqType = type.name().toLowerCase();
                boolean autoDelete = false;
                boolean durable = config.isDurable();
                // Locking the channel keeps this declaration from interleaving with publish calls
                // on the same channel from other threads.
                synchronized (channel) {
                    channel.exchangeDeclare(name, amqType, durable, autoDelete, arguments);
                }
                break;
            default:
                name = config.getQueueName();
                durable = config.isQueuePersistence();
                synchronized (channel) {
                    declareQueueNoArgs(channel, name, durable);
                }
                break;
        }
    }

    /**
     * Declares a named, shared (non-exclusive), non-auto-delete queue; re-declaring an existing
     * queue with the same settings changes nothing on the broker, while different settings make
     * the broker reject the declaration with a channel error.
     */
    public static final void declareQueue(Channel channel, String queueName, boolean durable, Map<String, Object> arguments) throws IOException {

        boolean exclusive = false;
        boolean autoDelete = false;
        channel.queueDeclare(queueName, durable, exclusive, autoDelete, arguments);
    }

    public static final void declareQueueNoArgs(Channel channel, String queueName, boolean durable) throws IOException {

        declareQueue(channel, queueName, durable, null);
    }

    /**
     * Picks exchange and routing key by exchange type. Headers and fanout publish to the exchange
     * with an empty key, since their routing ignores it. Direct and topic use the request's
     * routingKey attribute and fall back to the configured key when that is empty. Any other type
     * publishes to the default exchange "" with the queue name as routing key, which delivers
     * straight to that queue.
     */
    public static final void publish(Channel channel, byte[] body, BasicProperties properties, AmqpListenerConfig config, ProcessState request) throws IOException {


        String exchange = "";
        String routingKey = "";

        ExchangeType type = config.getExchangeType();
        switch (type) {
            case HEADERS:
            case FANOUT:
                exchange = config.getExchangeName();
                routingKey = "";
                break;
            case DIRECT:
            case TOPIC:
                exchange = config.getExchangeName();
                routingKey = request.getAttributeAsString("routingKey");
                if (StringUtils.isEmpty((CharSequence) routingKey)) {
                    routingKey = config.getRoutingKey();
                }
                break;
            default:
                exchange = "";
                routingKey = config.getQueueName();
                break;
        }
        synchronized (channel) {
            channel.basicPublish(exchange, routingKey, properties, body);
        }
    }

    /**
     * The message is the logging resource for key, formatted with the address list first and the
     * config's name second. The cause is e's own cause when it has one, so a wrapping exception is
     * unwrapped one level; otherwise it is e itself.
     */
    public static final ListenerException createListenerException(final String key, final Exception e, final AmqpListenerConfig config) {

        String name = ManagedObjectUtil.describeWithName((ManagedObject) config);
        String addresses = config.getAddresses();

        String[] details = new String[]{addresses, name};
        String errorMsg = ResourceBundleWrapper.LOGGING.getString(key, details);
        Throwable causal = e.getCause();
        if (causal == null) {
            causal = e;
        }
        return new ListenerException(errorMsg, causal);
    }

    /**
     * Adds localized configuration rows for display; the password is always masked, and username
     * and password appear only when authentication is on. Rows after the exchange type depend on
     * it: headers add name, matching headers and match type; direct and topic add name and routing
     * key; fanout adds only the name; other types add the queue name and persistence. Durability
     * and synchronous policy rows are added for every type.
     */
    public static final void putConfigDetails(Map<String, String> details, AmqpListenerConfig config) {

        details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_ADDRESSES"), config.getAddresses());
        details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_AUTHENTICATE"), LogUtils.yesNo(config.isAuthenticate()));
        if (config.isAuthenticate()) {
            details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_USERNAME"), config.getUsername());
            details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_PASSWORD"), "********");
        }
        details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_VIRTUAL_HOST"), config.getVirtualHost());
        details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_REQUIRES_SSL"), LogUtils.onOffText(config.isUseSsl()));
        if (config.isUseSsl()) {
            details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_SSL_INITIATION_POLICY"), config.getSslInitiationPolicy());
        }

        ExchangeType et = config.getExchangeType();

        details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_EXCHANGE_TYPE"), et.name().toLowerCase());

        switch (et) {

            case HEADERS:
                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_EXCHANGE_NAME"), config.getExchangeName());
                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_MATCHING_HEADERS"), formatHeaders(config.getMatchingHeaders()));
                // Choice index 0 selects the match-all label and 1 the match-any label.
                int idx = config.isMatchAll() ? 0 : 1;
                String type = ResourceBundleWrapper.LOGGING.getString("AMQP_MATCH_TYPE_CHOICE", Integer.valueOf(idx));
                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_HEADER_MATCH_TYPE"), type);
                break;
            case DIRECT:
            case TOPIC:
                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_EXCHANGE_NAME"), config.getExchangeName());
                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_ROUTING_KEY"), config.getRoutingKey());
                break;
            case FANOUT:
                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_EXCHANGE_NAME"), config.getExchangeName());
                break;

            default:

                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_QUEUE_NAME"), config.getQueueName());
                details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_QUEUE_PERSISTENCE"), LogUtils.enabledText(config.isQueuePersistence()));
                break;
        }
        int idx = config.isDurable() ? 0 : 1;
        String durability = ResourceBundleWrapper.LOGGING.getString("AMQP_EXCHANGE_DURABILITY_OPTION", Integer.valueOf(idx));
        details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_EXCHANGE_DURABILITY"), durability);
        details.put(ResourceBundleWrapper.LOGGING.getString("AMQP_SYNCHRONOUS_POLICY"), LogUtils.onOffText(config.isSynchronous()));
    }

    /**
     * Declares the exchange, then a server-named queue (empty name) that is exclusive to this
     * connection and auto-deleted, binds it, and returns the generated name for consuming. The
     * arguments go to each binding, not to the queue declaration, which is where header matching
     * rules apply. A key containing commas binds once per piece, e.g. "a.*,b.#" gives bindings
     * "a.*" and "b.#"; pieces are not trimmed, so "a, b" binds " b". Otherwise one binding uses
     * the key as given.
     */
    public static final String declareBoundQueue(Channel channel, String exchangeName,
                                                 ExchangeType exchangeType, String routingKey, Map<String, Object> arguments, boolean isDurable) throws IOException {
        String type = exchangeType.name().toLowerCase();

        channel.exchangeDeclare(exchangeName, type, isDurable);

        boolean durable = isDurable;
        boolean exclusive = true;
        boolean autoDelete = true;
        String queueName = channel.queueDeclare("", durable, exclusive, autoDelete, null).getQueue();

        if (!StringUtils.isEmpty((CharSequence) routingKey) && routingKey.contains(",")) {
            String[] keys = routingKey.split(",");
            for (String key : keys) {
                channel.queueBind(queueName, exchangeName, key, arguments);
            }
        } else {
            channel.queueBind(queueName, exchangeName, routingKey, arguments);
        }
        return queueName;
    }

    /**
     * Joins entries as key=value separated by commas in the map's iteration order, e.g. {a=1, b=2}
     * -> "a=1,b=2"; an empty map gives "".
     */
    public static final String formatHeaders(final Map<String, String> headers) {

        StringBuilder sb = new StringBuilder();
        for (String key : headers.keySet()) {
            String value = headers.get(key);
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(key).append("=").append(value);
        }
        return sb.toString();
    }

    /**
     * Copies the configured matching headers into a new map, so the config's map is not changed,
     * then adds x-match as "all" or "any"; a configured header named x-match is overwritten.
     */
    public static final Map<String, Object> buildHeaderArguments(AmqpListenerConfig config) {
        Map<String, Object> arguments = new HashMap<String, Object>(config.getMatchingHeaders());
        String xmatch = config.isMatchAll() ? "all" : "any";
        arguments.put("x-match", xmatch);
        return arguments;
    }

    /**
     * Passes the SSL flag and initiation policy to the JMS formatter's SSL check, which reports
     * problems as MultiFieldValidationException.
     */
    public static void validateSsl(AmqpListenerConfig config) throws MultiFieldValidationException {
        JmsMessageTypeFormatter.validateSsl(config.isUseSsl(), config.getSslInitiationPolicy());
    }
}
