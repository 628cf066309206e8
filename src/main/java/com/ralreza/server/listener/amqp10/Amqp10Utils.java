/*
 * Static helpers that connect Proton-J AMQP 1.0 messages, links and transports to the server's
 * processing layer. On the inbound side, decodeBody checks a message's body section, type
 * annotations and endpoint destination capabilities against an allowed-type bit mask and returns
 * the body as bytes. fillParams, listenerAttributes and messageAttributes expose addresses and
 * headers as parameters and as localized log attributes. On the outbound side, populateMessage
 * reads the processed bytes from a DataFunnel, takes address and subject from the parameters,
 * copies headers from the source message and rebuilds a body section of the same kind. Lookup
 * tables filled once in the static block are shared read-only by the filters, validators and copy
 * methods, and typed engine attachments carry state per link, delivery and transport.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ArrayUtils;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.AmqpSequence;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.DeliveryAnnotations;
import org.apache.qpid.proton.amqp.messaging.Footer;
import org.apache.qpid.proton.amqp.messaging.MessageAnnotations;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.amqp.transaction.Declare;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Extendable;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.message.Message;

public final class Amqp10Utils {
    /**
     * Whitelist used by filterSourceCapabilities, which drops any offered source capability
     * outside this set.
     */
    private static final Set<Symbol> sourceCapabilities = new HashSet<Symbol>();
    /**
     * Capabilities that mark a destination kind. findDestinationType allows at most one of them
     * per endpoint side, and checkDestinationType compares against them.
     */
    private static final Set<Symbol> destinationTypes = new HashSet<Symbol>();
    /**
     * Whitelist applied by filterLinkProperties.
     */
    private static final Set<Symbol> linkProperties = new HashSet<Symbol>();
    /**
     * Maps each checked message annotation to the exact class its value must have.
     * validateAnnotations rejects any other class, subclasses included. copyAnnotations carries
     * over only these keys.
     */
    private static final Map<Symbol, Class<?>> annotationTypes = new HashMap<Symbol, Class<?>>();

    private static final String SOURCE_KEY = "source";
    private static final String TARGET_KEY = "target";
    private static final String TO_KEY = "to";
    private static final String SUBJECT_KEY = "subject";
    private static final String DEFAULT_SOURCE = "default";

    /**
     * Accepted values of the message-type annotation, as switched on in checkBodyType. Any value
     * outside 0..5 aborts there as an invalid annotation.
     */
    private static final int CODE_NONE = 0;
    private static final int CODE_QUEUE = 1;
    private static final int CODE_TOPIC = 2;
    private static final int CODE_BOTH = 3;
    private static final int CODE_ANY = 4;
    private static final int CODE_MAX = 5;
    /**
     * Accepted values of the destination and reply-to annotations, mapped to capabilities in
     * checkDestinationType. Any value outside 0..3 aborts.
     */
    private static final int DEST_QUEUE = 0;
    private static final int DEST_TOPIC = 1;
    private static final int DEST_BOTH = 2;
    private static final int DEST_ANY = 3;

    /**
     * Localized labels that findDestinationType puts into its error messages to say which endpoint
     * side failed. They are resolved once, when the class is initialized.
     */
    private static final String SOURCE_LABEL = ResourceBundleWrapper.LOGGING.getString("AMQP10_SOURCE");
    private static final String TARGET_LABEL = ResourceBundleWrapper.LOGGING.getString("AMQP10_TARGET");

    private static final String IGNORE_KEY = "ignore";
    private static final String ACTIVITY_KEY = "activity";
    private static final String TRACKER_KEY = "tracker";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String PEER_CERTIFICATES_KEY = "peerCertificates";
    private static final String CBS_RESPONSE_KEY = "cbsResponse";

    private static final byte DEFAULT_FLAG = 0;

    static {
        sourceCapabilities.add(Amqp10Constants.ANONYMOUS_RELAY_CAPABILITY);
        sourceCapabilities.add(Amqp10Constants.SOLE_CONNECTION_CAPABILITY);

        destinationTypes.add(Amqp10Constants.QUEUE_CAPABILITY);
        destinationTypes.add(Amqp10Constants.TOPIC_CAPABILITY);
        destinationTypes.add(Amqp10Constants.TEMPORARY_QUEUE_CAPABILITY);
        destinationTypes.add(Amqp10Constants.TEMPORARY_TOPIC_CAPABILITY);

        linkProperties.add(Amqp10Constants.LOCAL_TRANSACTIONS_CAPABILITY);
        linkProperties.add(Amqp10Constants.DISTRIBUTED_TRANSACTIONS_CAPABILITY);
        linkProperties.add(Amqp10Constants.PROMOTABLE_TRANSACTIONS_CAPABILITY);
        linkProperties.add(Amqp10Constants.MULTI_TXNS_PER_SSN_CAPABILITY);
        linkProperties.add(Amqp10Constants.MULTI_SSNS_PER_TXN_CAPABILITY);

        annotationTypes.put(Amqp10Constants.APP_CORRELATION_ID_ANNOTATION, Boolean.class);
        annotationTypes.put(Amqp10Constants.DELIVERY_TIME_ANNOTATION, Date.class);
        annotationTypes.put(Amqp10Constants.JMS_MSG_TYPE_ANNOTATION, Byte.class);
        annotationTypes.put(Amqp10Constants.JMS_DEST_ANNOTATION, Byte.class);
        annotationTypes.put(Amqp10Constants.JMS_REPLY_TO_ANNOTATION, Byte.class);
    }

    private Amqp10Utils() {
    }

    public static Map<String, String> listenerAttributes(Message message, Amqp10Endpoint endpoint,
                                                         Amqp10ListenerPolicy policy, ProcessState state) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        StringBuilder clientBuilder = new StringBuilder();
        StringBuilder urlBuilder = new StringBuilder();
        InetSocketAddress addr = endpoint.getSocketAddress();
        String ip;

        clientBuilder.append(state.getClientHost());
        clientBuilder.append(":");
        clientBuilder.append(state.getStatusCode());

        // Without a bound socket address, the configured listener IP stands in. getHostString
        // avoids a reverse DNS lookup.
        if (addr == null) {
            ip = policy.getListenerIp();
        } else {
            ip = addr.getHostString();
        }

        urlBuilder.append(policy.getListenerProtocolString());
        urlBuilder.append("://");
        urlBuilder.append(ip);
        urlBuilder.append(":");
        urlBuilder.append(policy.getListenerPortStr());

        putAttribute(attributes, "AMQP10LP_CLIENT", clientBuilder.toString());
        putAttribute(attributes, "AMQP10LP_POLICY_NAME", policy.getReferenceName());
        putAttribute(attributes, "AMQP10LP_LISTENER_URL", urlBuilder.toString());
        putAttribute(attributes, "AMQP10_SOURCE", endpoint.getSourceAddress());
        putAttribute(attributes, "AMQP10_TARGET", endpoint.getTargetAddress());

        if (message != null) {
            attributes.putAll(messageAttributes(message));
        }

        return attributes;
    }

    /**
     * Same as listenerAttributes, but only the policy name comes before the per-message
     * attributes.
     */
    public static Map<String, String> remoteAttributes(Message message, Amqp10RemotePolicy policy, ProcessState state) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();

        putAttribute(attributes, "AMQP10RP_POLICY_NAME", policy.getReferenceName());

        if (message != null) {
            attributes.putAll(messageAttributes(message));
        }

        return attributes;
    }

    /**
     * Flattens headers, properties and the four annotation or property maps of a message into
     * label to string entries. Absent optional fields become empty strings rather than being left
     * out.
     */
    public static Map<String, String> messageAttributes(Message message) {
        LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
        Object correlationId = message.getCorrelationId();
        long creationTime = message.getCreationTime();
        long expiryTime = message.getExpiryTime();
        String deliveryCountStr = Long.toString(message.getDeliveryCount());
        String groupSequenceStr = Long.toString(message.getGroupSequence());
        Object messageId = message.getMessageId();
        DeliveryAnnotations da = message.getDeliveryAnnotations();
        MessageAnnotations ma = message.getMessageAnnotations();
        ApplicationProperties properties = message.getApplicationProperties();
        Footer footer = message.getFooter();
        String correlation = "";
        String creationStr = "";
        String expiryStr = "";
        String messageIdStr = "";
        Map deliveryMap = null;
        Map ammoMap = null;
        Map applicationMap = null;
        Map footerMap = null;

        if (correlationId != null) {
            correlation = correlationId.toString();
        }
        // A creation or expiry time of zero or less counts as unset and gives an empty string.
        // Date.toString formats in the JVM's default time zone.
        if (creationTime > 0) {
            creationStr = new Date(creationTime).toString();
        }
        if (expiryTime > 0) {
            expiryStr = new Date(expiryTime).toString();
        }
        if (messageId != null) {
            messageIdStr = messageId.toString();
        }
        if (da != null) {
            deliveryMap = da.getValue();
        }
        if (ma != null) {
            ammoMap = ma.getValue();
        }
        if (properties != null) {
            applicationMap = properties.getValue();
        }
        if (footer != null) {
            footerMap = footer.getValue();
        }

        putAttribute(attributes, "AMQP10_DURABLE", Boolean.toString(message.isDurable()));
        putAttribute(attributes, "AMQP10_PRIORITY", Short.toString(message.getPriority()));
        putAttribute(attributes, "AMQP10_TTL", Long.toString(message.getTtl()));
        putAttribute(attributes, "AMQP10_FIRST_ACQUIRER", Boolean.toString(message.isFirstAcquirer()));
        putAttribute(attributes, "AMQP10_DELIVERY_COUNT", deliveryCountStr);
        // Annotation maps are spread out in place, one attribute per entry, between the fixed
        // fields. That keeps the insertion order of the LinkedHashMap stable for the log output.
        putAnnotationAttributes(attributes, deliveryMap, "AMQP10_DELIVERY_ANNOTATION");
        putAnnotationAttributes(attributes, ammoMap, "AMQP10_MESSAGE_ANNOTATION");
        putAttribute(attributes, "AMQP10_MESSAGE_ID", messageIdStr);
        putAttribute(attributes, "AMQP10_TO", message.getAddress());
        putAttribute(attributes, "AMQP10_SUBJECT", message.getSubject());
        putAttribute(attributes, "AMQP10_REPLY_TO", message.getReplyTo());
        putAttribute(attributes, "AMQP10_CORRELATION_ID", correlation);
        putAttribute(attributes, "AMQP10_CONTENT_TYPE", message.getContentType());
        putAttribute(attributes, "AMQP10_CONTENT_ENCODING", message.getContentEncoding());
        putAttribute(attributes, "AMQP10_EXPIRY_TIME", expiryStr);
        putAttribute(attributes, "AMQP10_CREATION_TIME", creationStr);
        putAttribute(attributes, "AMQP10_GROUP_ID", message.getGroupId());
        putAttribute(attributes, "AMQP10_GROUP_SEQUENCE", groupSequenceStr);
        putAttribute(attributes, "AMQP10_REPLY_TO_GROUP_ID", message.getReplyToGroupId());
        putAttribute(attributes, "AMQP10_BODY_TYPE", bodyTypeName(message));
        putAnnotationAttributes(attributes, applicationMap, "AMQP10_APPLICATION_PROPERTY");
        putAnnotationAttributes(attributes, footerMap, "AMQP10_FOOTER");

        return attributes;
    }

    /**
     * Picks a resource key from the section class and, for AmqpValue, from the wrapped value's
     * class, then localizes it. Only the fallback for an unknown value class passes an argument,
     * its class name. List is tested before Declare and Declare before Map, so the first match
     * decides. Any section type not listed, a Footer for example, gets the generic other label.
     */
    private static String bodyTypeName(Message message) {
        Section section = message.getBody();
        String code = "AMQP10_TYPE_OTHER";
        String argument = null;
        String result;

        if (section == null) {
            code = "AMQP10_TYPE_NONE";
        } else if (section instanceof Data) {
            code = "AMQP10_TYPE_BINARY";
        } else if (section instanceof AmqpValue) {
            Object value = ((AmqpValue) section).getValue();

            if (value == null) {
                code = "AMQP10_TYPE_VALUE_NONE";
            } else if (value instanceof String) {
                code = "AMQP10_TYPE_VALUE_STRING";
            } else if (value instanceof Binary) {
                code = "AMQP10_TYPE_VALUE_BINARY";
            } else if (value instanceof List) {
                code = "AMQP10_TYPE_VALUE_LIST";
            } else if (value instanceof Declare) {
                code = "AMQP10_TYPE_VALUE_DECLARE";
            } else if (value instanceof Map) {
                code = "AMQP10_TYPE_VALUE_MAP";
            } else {
                code = "AMQP10_TYPE_VALUE_OTHER";
                argument = value.getClass().getName();
            }
        } else if (section instanceof AmqpSequence) {
            code = "AMQP10_TYPE_SEQUENCE";
        }

        result = ResourceBundleWrapper.LOGGING.getString(code, argument);

        return result;
    }

    /**
     * The key is a resource key and is translated before it is stored, so entries are keyed by
     * display label. A null value is stored as is.
     */
    public static void putAttribute(Map<String, String> attributes, String key, String value) {
        attributes.put(ResourceBundleWrapper.LOGGING.getString(key), value);
    }

    /**
     * Each entry becomes "<localized prefix><key.toString()>" mapped to value.toString(). For
     * example, key "x" with value 5 gives prefix+"x" mapped to "5". A null key gives the prefix
     * alone, and a null value gives "". A null map adds nothing.
     */
    private static void putAnnotationAttributes(Map<String, String> attributes, Map<?, ?> map, String attributeKey) {
        if (map != null) {
            Iterator<?> iterator = map.keySet().iterator();
            StringBuilder builder;
            Object key;
            Object value;
            String keyStr;
            String valStr;

            while (iterator.hasNext()) {
                builder = new StringBuilder();
                key = iterator.next();
                value = map.get(key);
                builder.append(ResourceBundleWrapper.LOGGING.getString(attributeKey));

                if (key == null) {
                    keyStr = "";
                } else {
                    keyStr = key.toString();
                    builder.append(keyStr);
                }

                if (value == null) {
                    valStr = "";
                } else {
                    valStr = value.toString();
                }

                attributes.put(builder.toString(), valStr);
            }
        }
    }

    /**
     * Copies endpoint addresses and message routing and content headers into params. Null or empty
     * values are skipped, so a missing header leaves no key behind. A null endpoint or message
     * simply skips its half.
     */
    public static void fillParams(MultiMap params, Message message, Amqp10Endpoint endpoint) {
        if (endpoint != null) {
            String source = endpoint.getSourceAddress();
            String target = endpoint.getTargetAddress();

            putIfPresent(params, SOURCE_KEY, source);
            putIfPresent(params, TARGET_KEY, target);
        }

        if (message != null) {
            String to = message.getAddress();
            String subject = message.getSubject();
            String contentType = message.getContentType();
            String contentEncoding = message.getContentEncoding();

            putIfPresent(params, TO_KEY, to);
            putIfPresent(params, SUBJECT_KEY, subject);
            putIfPresent(params, "Content-Type", contentType);
            putIfPresent(params, "Content-Encoding", contentEncoding);
        }
    }

    /**
     * Inverse of the "to" and "subject" part of fillParams. Whatever params.get yields for a
     * missing key is written straight onto the message.
     */
    public static void readAddressSubject(MultiMap params, Message message) {
        String to = params.get(TO_KEY);

        message.setAddress(to);

        String subject = params.get(SUBJECT_KEY);

        message.setSubject(subject);
    }

    private static void putIfPresent(MultiMap params, String key, String value) {
        if (!StringUtils.isEmpty(value)) {
            params.add(key, value);
        }
    }

    /**
     * Keeps only whitelisted capabilities, without duplicates and in first-seen order. For
     * example, [relay, x, relay] gives [relay]. A null input returns null, while an input with
     * nothing allowed returns an empty array.
     */
    public static Symbol[] filterSourceCapabilities(Symbol[] list) {
        Symbol[] results = null;

        if (list != null) {
            LinkedHashSet<Symbol> temp = new LinkedHashSet<Symbol>();

            for (Symbol symbol : list) {
                if (sourceCapabilities.contains(symbol)) {
                    temp.add(symbol);
                }
            }

            results = temp.toArray(new Symbol[temp.size()]);
        }

        return results;
    }

    /**
     * Same filtering as filterSourceCapabilities, but with the transaction-related whitelist.
     */
    public static Symbol[] filterLinkProperties(Symbol[] list) {
        Symbol[] results = null;

        if (list != null) {
            LinkedHashSet<Symbol> temp = new LinkedHashSet<Symbol>();

            for (Symbol symbol : list) {
                if (linkProperties.contains(symbol)) {
                    temp.add(symbol);
                }
            }

            results = temp.toArray(new Symbol[temp.size()]);
        }

        return results;
    }

    /**
     * Same filtering, but with the destination-type whitelist.
     */
    public static Symbol[] filterDestinationTypes(Symbol[] list) {
        Symbol[] results = null;

        if (list != null) {
            LinkedHashSet<Symbol> temp = new LinkedHashSet<Symbol>();

            for (Symbol symbol : list) {
                if (destinationTypes.contains(symbol)) {
                    temp.add(symbol);
                }
            }

            results = temp.toArray(new Symbol[temp.size()]);
        }

        return results;
    }

    /**
     * Copies onto target only those message annotations of source whose key appears in
     * annotationTypes. Values are shared, not cloned.
     */
    public static void copyAnnotations(Message source, Message target) {
        MessageAnnotations ammo = source.getMessageAnnotations();
        MessageAnnotations defDest = target.getMessageAnnotations();
        Map<Symbol, Object> map = new LinkedHashMap<Symbol, Object>();
        Map<Symbol, Object> origMap = null;
        Map<Symbol, Object> tgtMap = null;

        if (ammo != null) {
            origMap = ammo.getValue();

            if (origMap != null) {
                for (Symbol symbol : origMap.keySet()) {
                    if (annotationTypes.containsKey(symbol)) {
                        map.put(symbol, origMap.get(symbol));
                    }
                }
            }
        }

        // When nothing qualifies, target is left untouched, and a null annotation section stays
        // null. Otherwise an existing target map is changed in place, so keys already present in
        // it survive unless overwritten.
        if (map.size() > 0) {
            if (defDest != null) {
                tgtMap = defDest.getValue();
            }

            if (tgtMap == null) {
                tgtMap = new LinkedHashMap<Symbol, Object>();
                target.setMessageAnnotations(new MessageAnnotations(tgtMap));
            }

            tgtMap.putAll(map);
        }
    }

    /**
     * Copies application properties with String keys from source to target. Entries with any other
     * key type are dropped. It follows the same create-or-merge rules as copyAnnotations.
     */
    public static void copyApplicationProperties(Message source, Message target) {
        ApplicationProperties ammo = source.getApplicationProperties();
        ApplicationProperties defDest = target.getApplicationProperties();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Map<?, ?> origMap = null;
        Map<String, Object> tgtMap = null;

        if (ammo != null) {
            origMap = ammo.getValue();

            if (origMap != null) {
                for (Object key : origMap.keySet()) {
                    Object value = origMap.get(key);

                    if (key instanceof String) {
                        map.put((String) key, value);
                    }
                }
            }
        }

        if (map.size() > 0) {
            if (defDest != null) {
                tgtMap = defDest.getValue();
            }

            if (tgtMap == null) {
                tgtMap = new LinkedHashMap<String, Object>();
                target.setApplicationProperties(new ApplicationProperties(tgtMap));
            }

            tgtMap.putAll(map);
        }
    }

    /**
     * Reads the endpoint source that fillParams stored under "source" in the request headers. A
     * missing or empty value falls back to "default".
     */
    public static String sourceName(ProcessState state) {
        String src = state.getRequestHeadersOrCreate().get(SOURCE_KEY);

        if (StringUtils.isEmpty(src)) {
            src = DEFAULT_SOURCE;
        }

        return src;
    }

    /**
     * Unlike sourceName, no default applies here, so the result may be null.
     */
    public static String targetName(ProcessState state) {
        return state.getRequestHeadersOrCreate().get(TARGET_KEY);
    }

    /**
     * Turns the body into bytes and aborts with a client fault on anything unacceptable. Text is
     * UTF-8 encoded and binary is copied. A map body yields the String or Binary entry under
     * mapKey. List, Declare, sequence and other Serializable values yield an empty array and serve
     * only to set the message type. The type check, annotation check, body-type check and
     * destination check then run in that order. Each failure throws AbortException.
     */
    public static byte[] decodeBody(Message message, Amqp10Endpoint endpoint, String mapKey, int allowedTypes)
            throws AbortException {
        Section section = null;
        byte[] body = null;
        Amqp10MessageType messageType = Amqp10MessageType.TEXT;
        boolean empty = false;

        if (message != null) {
            section = message.getBody();
        }

        // A null message counts as an empty body. It skips the type, annotation and body-type
        // checks, so only the endpoint's capabilities are checked afterwards.
        if (message == null) {
            empty = true;
        } else if (section instanceof Data) {
            body = toByteArray(((Data) section).getValue());
            messageType = Amqp10MessageType.BINARY;
        } else if (section instanceof AmqpValue) {
            Object value = ((AmqpValue) section).getValue();

            if (value instanceof String) {
                body = StringUtils.getUtf8Bytes((String) value);
                messageType = Amqp10MessageType.TEXT;
            } else if (value instanceof Binary) {
                body = toByteArray((Binary) value);
                messageType = Amqp10MessageType.BINARY;
            } else if (value instanceof Map) {
                // The map entry is read only when MAP is allowed. Otherwise body stays null and
                // the allowed-type check below aborts. A missing entry aborts as missing, and a
                // non-String, non-Binary entry aborts as an invalid type.
                if (acceptsType(allowedTypes, Amqp10MessageType.MAP)) {
                    Object mapValue = ((Map<?, ?>) value).get(mapKey);

                    if (mapValue instanceof String) {
                        body = StringUtils.getUtf8Bytes((String) mapValue);
                    } else if (mapValue instanceof Binary) {
                        body = toByteArray((Binary) mapValue);
                    } else if (mapValue == null) {
                        throwMissingMapEntry(mapKey);
                    } else {
                        throwInvalidMessageType(mapValue);
                    }
                }

                messageType = Amqp10MessageType.MAP;
            } else if (value instanceof List) {
                body = new byte[0];
                messageType = Amqp10MessageType.LIST;
            } else if (value instanceof Declare) {
                body = new byte[0];
                messageType = Amqp10MessageType.DECLARE;
            } else if (value instanceof Serializable) {
                body = new byte[0];
                messageType = Amqp10MessageType.OBJECT;
            } else if (value == null) {
                empty = true;
            } else {
                throwInvalidMessageType(value);
            }
        } else if (section instanceof AmqpSequence) {
            body = new byte[0];
            messageType = Amqp10MessageType.SEQUENCE;
        } else if (section == null) {
            throwMissingBody();
        } else {
            throwInvalidMessageType(section);
        }

        if (empty) {
            body = new byte[0];
        } else if (!acceptsType(allowedTypes, messageType)) {
            throwTypeNotAllowed(messageType, allowedTypes);
        }

        // validateAnnotations runs first, so by the time checkBodyType reads the type annotation,
        // a value of the wrong class has already aborted.
        if (message != null) {
            validateAnnotations(message);
            checkBodyType(message, messageType, empty);
        }

        checkDestinations(message, endpoint);

        return body;
    }

    /**
     * Builds the outgoing body so that it matches the kind of the source body. With no source, the
     * bytes become a UTF-8 string in an AmqpValue. Data stays Data, and the content type and
     * encoding are then set from the process state. String and Binary values keep their kind. Any
     * other section, including a null one, is reused unchanged, and the new bytes are dropped.
     */
    public static void encodeBody(Message amqpMessage, Message source, String mapKey, ProcessState state, byte[] body) {
        Section section;

        if (source == null) {
            section = new AmqpValue(StringUtils.newStringUtf8(body));
        } else {
            Section original = source.getBody();

            if (original instanceof Data) {
                section = new Data(new Binary(body));
                amqpMessage.setContentType(state.getContentType());
                amqpMessage.setContentEncoding(state.getSessionId());
            } else if (original instanceof AmqpValue) {
                Object value = ((AmqpValue) original).getValue();

                if (value instanceof String) {
                    value = StringUtils.newStringUtf8(body);
                } else if (value instanceof Binary) {
                    value = new Binary(body);
                } else if (value instanceof Map) {
                    // The map is copied into a new HashMap, so the source message's map stays
                    // unchanged and its entry order is not kept. The mapKey entry stays Binary
                    // only if it was Binary before. Otherwise, even if it was absent, it becomes a
                    // UTF-8 string.
                    Object inner = ((Map<?, ?>) value).get(mapKey);
                    Map<Object, Object> origMap = new HashMap<Object, Object>(((Map<?, ?>) value));

                    if (inner instanceof Binary) {
                        origMap.put(mapKey, new Binary(body));
                    } else {
                        origMap.put(mapKey, StringUtils.newStringUtf8(body));
                    }

                    value = origMap;
                }

                section = new AmqpValue(value);
            } else {
                section = original;
            }
        }

        amqpMessage.setBody(section);
    }

    /**
     * Fills an outgoing message. The funnel bytes are read first, so an export failure throws
     * before amqpMessage is changed. Address and subject come from params. Headers, filtered
     * annotations, string-keyed application properties and ids are copied from the source when
     * there is one. The body is set last.
     */
    public static void populateMessage(Message amqpMessage, Message source, String mapKey, MultiMap params,
                                       ProcessState state, DataFunnel funnel) throws DataFunnelExportException {
        byte[] body = funnel.getBytes();

        readAddressSubject(params, amqpMessage);

        if (source != null) {
            amqpMessage.setCreationTime(source.getCreationTime());
            amqpMessage.setDeliveryCount(source.getDeliveryCount());
            amqpMessage.setDurable(source.isDurable());
            amqpMessage.setExpiryTime(source.getExpiryTime());
            amqpMessage.setFirstAcquirer(source.isFirstAcquirer());
            amqpMessage.setPriority(source.getPriority());
            amqpMessage.setReplyTo(source.getReplyTo());
            amqpMessage.setTtl(source.getTtl());

            Amqp10Utils.copyAnnotations(source, amqpMessage);
            Amqp10Utils.copyApplicationProperties(source, amqpMessage);

            amqpMessage.setMessageId(source.getMessageId());
            amqpMessage.setCorrelationId(source.getCorrelationId());
        }

        encodeBody(amqpMessage, source, mapKey, state, body);
    }

    /**
     * Checks every annotation listed in annotationTypes that the message carries. A null value, or
     * any class other than the exact expected one, aborts. Annotations not in the table are
     * ignored.
     */
    private static void validateAnnotations(Message message) throws AbortException {
        MessageAnnotations ammo = message.getMessageAnnotations();

        if (ammo != null) {
            Map<Symbol, Object> map = ammo.getValue();

            if (map != null) {
                for (Symbol symbol : map.keySet()) {
                    Object value = map.get(symbol);
                    Class<?> expected = annotationTypes.get(symbol);

                    if (expected != null
                            && (value == null
                            || !expected.equals(value.getClass()))) {
                        throwInvalidAnnotationValue(symbol, value, expected);
                    }
                }
            }
        }
    }

    /**
     * Matches the numeric message-type annotation against the decoded body. 0 requires an empty
     * body. 1 or 3 requires a Data section, so a Binary inside an AmqpValue fails. 2 requires MAP,
     * 4 SEQUENCE and 5 TEXT. When the annotation is absent, nothing is checked.
     */
    private static void checkBodyType(Message message, Amqp10MessageType bodyType, boolean empty)
            throws AbortException {
        Symbol msgCode = Amqp10Constants.JMS_MSG_TYPE_ANNOTATION;
        int typeCode = readByteAnnotation(message, msgCode, -1);

        if (typeCode != -1) {
            switch (typeCode) {
                case CODE_NONE:
                    if (!empty) {
                        throwMismatchedType(bodyType, typeCode);
                    }
                    break;
                case CODE_QUEUE:
                case CODE_BOTH:
                    if (!(message.getBody() instanceof Data)) {
                        throwMismatchedType(bodyType, typeCode);
                    }
                    break;
                case CODE_TOPIC:
                    if (bodyType != Amqp10MessageType.MAP) {
                        throwMismatchedType(bodyType, typeCode);
                    }
                    break;
                case CODE_ANY:
                    if (bodyType != Amqp10MessageType.SEQUENCE) {
                        throwMismatchedType(bodyType, typeCode);
                    }
                    break;
                case CODE_MAX:
                    if (bodyType != Amqp10MessageType.TEXT) {
                        throwMismatchedType(bodyType, typeCode);
                    }
                    break;
                // Other values, including negative bytes other than -1 (readByteAnnotation
                // sign-extends them), abort as an invalid annotation. throwInvalidAnnotation
                // always throws, so there is no fall-through past this point.
                default:
                    throwInvalidAnnotation(msgCode, typeCode);
            }
        }
    }

    /**
     * Reads the destination and reply-to type annotations, defaulting to -1 when absent. The check
     * needs an endpoint. findDestinationType aborts if either side of the endpoint declares
     * duplicate or conflicting destination types.
     */
    private static void checkDestinations(Message message, Amqp10Endpoint endpoint) throws AbortException {
        Symbol targetAnnotation = Amqp10Constants.JMS_DEST_ANNOTATION;
        Symbol replyToAnnotation = Amqp10Constants.JMS_REPLY_TO_ANNOTATION;
        int targetCode = -1;
        int replyToCode = -1;
        Symbol sourceType;
        Symbol targetType;

        if (message != null) {
            targetCode = readByteAnnotation(message, targetAnnotation, -1);
            replyToCode = readByteAnnotation(message, replyToAnnotation, -1);
        }

        if (endpoint != null) {
            sourceType = findDestinationType(endpoint.getSourceCapabilities(), SOURCE_LABEL);
            targetType = findDestinationType(endpoint.getTargetCapabilities(), TARGET_LABEL);

            // The destination annotation must agree with the target's single destination
            // capability. When the target declares none, only the annotation's range is checked.
            if (targetCode != -1) {
                checkDestinationType(targetAnnotation, targetCode, targetType);
            }

            if (replyToCode != -1) {
                // For reply-to, no actual capability is passed, so only the range 0..3 of the
                // annotation value is checked.
                checkDestinationType(replyToAnnotation, replyToCode, null);
            }
        }
    }

    /**
     * Maps the code to the capability it stands for. For example, 1 maps to the topic capability,
     * and a target that advertises the queue capability then aborts as mismatched. A null actual
     * skips the comparison.
     */
    private static void checkDestinationType(Symbol annotationKey, int typeCode, Symbol actual) throws AbortException {
        Symbol expected = null;

        switch (typeCode) {
            case DEST_QUEUE:
                expected = Amqp10Constants.QUEUE_CAPABILITY;
                break;
            case DEST_TOPIC:
                expected = Amqp10Constants.TOPIC_CAPABILITY;
                break;
            case DEST_BOTH:
                expected = Amqp10Constants.TEMPORARY_QUEUE_CAPABILITY;
                break;
            case DEST_ANY:
                expected = Amqp10Constants.TEMPORARY_TOPIC_CAPABILITY;
                break;
            default:
                throwInvalidAnnotation(annotationKey, typeCode);
        }

        if (actual != null && !actual.equals(expected)) {
            throwMismatchedDest(actual, annotationKey, typeCode);
        }
    }

    /**
     * Returns the one destination-type capability in the list, or null if there is none.
     * Capabilities that are not destination types are ignored. A second occurrence of the same one
     * aborts as a duplicate, and a different second one aborts as multiple types.
     */
    private static Symbol findDestinationType(Symbol[] capabilities, String typeLabel) throws AbortException {
        Symbol destinationType = null;

        if (capabilities != null) {
            for (Symbol capability : capabilities) {
                if (destinationTypes.contains(capability)) {
                    if (destinationType == null) {
                        destinationType = capability;
                    } else if (capability.equals(destinationType)) {
                        throwDuplicateDestType(typeLabel, capability);
                    } else {
                        throwMultipleDestTypes(typeLabel, destinationType, capability);
                    }
                }
            }
        }

        return destinationType;
    }

    /**
     * Returns the annotation's value, widened from Byte to int with its sign. It returns dft when
     * the annotations, the map or the key are absent, or when the value is not a Byte. For
     * example, a byte 2 gives 2 and a Long 2 gives dft.
     */
    private static int readByteAnnotation(Message message, Symbol key, int dft) {
        int results = dft;
        MessageAnnotations ammo = message.getMessageAnnotations();

        if (ammo != null) {
            Map<Symbol, Object> map = ammo.getValue();

            if (map != null) {
                Object object = map.get(key);

                if (object != null && object instanceof Byte) {
                    results = ((Byte) object).intValue();
                }
            }
        }

        return results;
    }

    /**
     * Copies only the window the Binary covers, from its offset for its length. The backing array
     * can be larger and shared, so getArray alone could include foreign bytes.
     */
    private static byte[] toByteArray(Binary binary) {
        int length = binary.getLength();
        byte[] results = new byte[length];

        System.arraycopy(binary.getArray(), binary.getArrayOffset(), results, 0, length);

        return results;
    }

    /**
     * Attachments form a typed key store on the Proton endpoint. A value must be read back with
     * the same key and class it was set with.
     */
    private static void setBooleanAttachment(Extendable entity, String key, boolean value) {
        entity.attachments().set(key, Boolean.class, value);
    }

    /**
     * Returns dft when no Boolean was ever attached under key. This lets isIgnored default to
     * false for links never marked.
     */
    private static boolean getBooleanAttachment(Extendable entity, String key, boolean dft) {
        Boolean value = entity.attachments().get(key, Boolean.class);
        boolean result;

        if (value == null) {
            result = dft;
        } else {
            result = value;
        }

        return result;
    }

    private static void setStringAttachment(Extendable entity, String key, String value) {
        entity.attachments().set(key, String.class, value);
    }

    /**
     * Returns null when no string is attached under key.
     */
    private static String getStringAttachment(Extendable entity, String key) {
        return entity.attachments().get(key, String.class);
    }

    public static void setIgnored(Link link, boolean ignored) {
        setBooleanAttachment(link, IGNORE_KEY, ignored);
    }

    public static boolean isIgnored(Link link) {
        return getBooleanAttachment(link, IGNORE_KEY, false);
    }

    public static void setLinkActivity(Link link, LinkActivity value) {
        link.attachments().set(ACTIVITY_KEY, LinkActivity.class, value);
    }

    public static LinkActivity getLinkActivity(Link link) {
        return link.attachments().get(ACTIVITY_KEY, LinkActivity.class);
    }

    public static void setDeliveryTracker(Delivery delivery, Amqp10Delivery value) {
        delivery.attachments().set(TRACKER_KEY, Amqp10Delivery.class, value);
    }

    public static Amqp10Delivery getDeliveryTracker(Delivery delivery) {
        return delivery.attachments().get(TRACKER_KEY, Amqp10Delivery.class);
    }

    public static void setUsername(Transport transport, String value) {
        setStringAttachment(transport, USERNAME_KEY, value);
    }

    public static String getUsername(Transport transport) {
        return getStringAttachment(transport, USERNAME_KEY);
    }

    public static void setPassword(Transport transport, String value) {
        setStringAttachment(transport, PASSWORD_KEY, value);
    }

    public static String getPassword(Transport transport) {
        return getStringAttachment(transport, PASSWORD_KEY);
    }

    public static void setPeerCertificates(Transport transport, Certificate[] value) {
        transport.attachments().set(PEER_CERTIFICATES_KEY, Certificate[].class, value);
    }

    public static Certificate[] getPeerCertificates(Transport transport) {
        return transport.attachments().get(PEER_CERTIFICATES_KEY, Certificate[].class);
    }

    public static void setCbsResponse(Link sender, CbsResponse response) {
        sender.attachments().set(CBS_RESPONSE_KEY, CbsResponse.class, response);
    }

    public static CbsResponse getCbsResponse(Link sender) {
        return sender.attachments().get(CBS_RESPONSE_KEY, CbsResponse.class);
    }

    /**
     * True only while the sender, its session and its connection are all locally ACTIVE and the
     * connection is still bound to a transport. Remote states are not considered.
     */
    public static boolean isSenderActive(Sender sender) {
        Session session = sender.getSession();
        Connection connection = session.getConnection();
        boolean ok = sender.getLocalState() == EndpointState.ACTIVE
                && session.getLocalState() == EndpointState.ACTIVE
                && connection.getLocalState() == EndpointState.ACTIVE
                && connection.getTransport() != null;

        return ok;
    }

    /**
     * The ANY bit accepts every type. Otherwise the type's own bit must be set. DECLARE is
     * accepted whatever the mask, so a mask of 0 still allows only DECLARE.
     */
    public static boolean acceptsType(int allowedTypes, Amqp10MessageType messageType) {
        return ((allowedTypes & Amqp10MessageType.ANY.getBitMask()) != 0)
                || ((allowedTypes & messageType.getBitMask()) != 0)
                || messageType == Amqp10MessageType.DECLARE;
    }

    /**
     * Lists the accepted types for error messages. When ANY is accepted, it stands alone.
     * Otherwise each accepted type is listed in enum order, and because acceptsType always passes
     * it, DECLARE is included even if its bit is not set.
     */
    public static String describeTypes(int allowedTypes) {
        List<String> list = new ArrayList<String>();
        Amqp10MessageType[] types = Amqp10MessageType.values();
        String results;

        if (acceptsType(allowedTypes, Amqp10MessageType.ANY)) {
            list.add(Amqp10MessageType.ANY.toString());
        } else {
            for (Amqp10MessageType type : types) {
                if (type != Amqp10MessageType.ANY) {
                    if (acceptsType(allowedTypes, type)) {
                        list.add(type.toString());
                    }
                }
            }
        }

        results = StringUtils.join(list);

        return results;
    }

    /**
     * Mask used where a caller accepts plain text or binary bodies only.
     */
    public static int textAndBinaryMask() {
        return Amqp10MessageType.TEXT.getBitMask()
                | Amqp10MessageType.BINARY.getBitMask();
    }

    /**
     * Splits a buffer on zero bytes and decodes each piece as UTF-8. The result is returned only
     * when there are exactly three pieces, otherwise null. For example, "a\0b\0c" gives
     * ["a","b","c"]. A trailing zero adds no empty piece, a leading zero gives an empty first
     * piece, and an empty buffer gives null.
     */
    public static String[] splitNullTerminated(byte[] buffer) {
        List<String> list = new ArrayList<String>();
        String[] results = null;
        int start = 0;
        int end = 0;

        while (end < buffer.length) {
            end = ArrayUtils.indexOf(buffer, (byte) 0, start);

            if (end < 0) {
                end = buffer.length;
            }

            byte[] temp = Arrays.copyOfRange(buffer, start, end);
            String str = StringUtils.newStringUtf8(temp);

            list.add(str);

            start = end + 1;
        }

        if (list.size() == 3) {
            results = list.toArray(new String[3]);
        }

        return results;
    }

    // Builds an Azure shared access signature token signed with HMAC-SHA256.
    public static String createSasToken(String resourceUri, boolean includeKeyName, String keyName, String key, long epoch)
            throws NoSuchAlgorithmException, InvalidKeyException {
        String epochStr = Long.toString(epoch);
        // The resource URI is lowercased, URL-encoded and lowercased again, which also lowercases
        // the percent escapes. The same encoded form is signed and placed in sr, so the two must
        // stay identical.
        String encoded = UrlEncoder.encodeUtf8(resourceUri.toLowerCase()).toLowerCase();
        // The text signed is the encoded URI, a newline and the expiry epoch as decimal text. The
        // key is base64-decoded before it is used as the HMAC-SHA256 secret.
        byte[] toSign = StringUtils.getUtf8Bytes(encoded + "\n" + epochStr);
        byte[] signatureBytes;
        SecretKeySpec key64 = new SecretKeySpec(Base64Codec.decode(key), "HmacSHA256");
        Mac hmac;
        StringBuilder results = new StringBuilder();

        hmac = Mac.getInstance("HmacSHA256");
        hmac.init(key64);
        signatureBytes = hmac.doFinal(toSign);

        // Output form: "SharedAccessSignature sr=<uri>&sig=<url-encoded base64 HMAC>&se=<epoch>",
        // with "&skn=<key name>" appended only when includeKeyName is set.
        results.append("SharedAccessSignature").append(" ");

        results.append("sr").append("=").append(encoded);
        results.append("&");
        results.append("sig").append("=");
        results.append(UrlEncoder.encodeUtf8(Base64Codec.encodeToString(signatureBytes)));
        results.append("&");
        results.append("se").append("=").append(epochStr);

        if (includeKeyName) {
            results.append("&");
            results.append("skn").append("=");
            results.append(UrlEncoder.encodeUtf8(keyName));
        }

        return results.toString();
    }

    public static String buildSasKeyName(String accessKeyName, String namespace, boolean iotService) {
        StringBuilder results = new StringBuilder();
        int pos = namespace.indexOf(".");

        if (pos >= 0) {
            String rawName = namespace.substring(0, pos);

            results.append(accessKeyName).append("@sas.");

            if (iotService) {
                results.append("root.");
            }

            results.append(rawName);
        }

        return results.toString();
    }

    /**
     * Gives "<namespace>/devices/<user>", for example "alpha.beta/devices/u1". When
     * swapUserAndPassword is set, the user is left out and the path ends in "/devices/".
     */
    public static String buildDevicePath(String namespace, String userName, boolean swapUserAndPassword) {
        StringBuilder results = new StringBuilder();

        results.append(namespace);
        results.append("/devices/");

        if (!swapUserAndPassword) {
            results.append(userName);
        }

        return results.toString();
    }

    /**
     * Returns a localized description of an AMQP error. A SASL-unauthorized condition gets a fixed
     * message and, as a side effect, the passed error's condition is rewritten to unauthorized
     * access. Any other condition is reported as "<condition>: <description>", or the condition
     * alone when there is no description.
     */
    public static String describeError(ErrorCondition error) {
        Symbol condition = error.getCondition();
        String result;

        if (Amqp10Constants.SASL_UNAUTHORIZED_CONDITION.equals(condition)) {
            result = ResourceBundleWrapper.LOGGING.getString("AMQP10RP_SASL_FAILED");
            error.setCondition(Amqp10Constants.UNAUTHORIZED_ACCESS_CONDITION);
        } else {
            StringBuilder builder = new StringBuilder(condition.toString());
            String description = error.getDescription();

            if (!StringUtils.isEmpty(description)) {
                builder.append(": ").append(description);
            }

            result = ResourceBundleWrapper.LOGGING.getString("AMQP10RP_ERROR", new Object[]{builder.toString()});
        }

        return result;
    }

    /**
     * Each throw helper wraps a localized message in a client-fault ErrorInfo and always throws
     * AbortException. Callers rely on that, because none of them returns normally. Here the
     * message names the rejected type and the list from describeTypes.
     */
    private static void throwTypeNotAllowed(Amqp10MessageType messageType, int allowedTypes) throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_MESSAGE_TYPE_NOT_ALLOWED",
                        messageType.toString(),
                        Amqp10Utils.describeTypes(allowedTypes)));

        throw new AbortException(errorInfo);
    }

    /**
     * The message names only the offending object's class, for a section or value that cannot be
     * decoded.
     */
    private static void throwInvalidMessageType(Object object) throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_INVALID_MESSAGE_TYPE",
                        object.getClass().getName()));

        throw new AbortException(errorInfo);
    }

    private static void throwMissingBody() throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString("AMQP10_MISSING_BODY"));

        throw new AbortException(errorInfo);
    }

    /**
     * Reports the decoded body type next to the type annotation's key and numeric code.
     */
    private static void throwMismatchedType(Amqp10MessageType messageType, int typeCode) throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_MISMATCHED_JMS_MESSAGE_TYPE",
                        messageType.toString(),
                        Amqp10Constants.JMS_MSG_TYPE_ANNOTATION.toString(),
                        Integer.toString(typeCode)));

        throw new AbortException(errorInfo);
    }

    /**
     * Used for out-of-range codes in both the message-type annotation and the destination
     * annotations, so the key is passed in.
     */
    private static void throwInvalidAnnotation(Symbol annotationKey, int typeCode) throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_INVALID_ANNOTATION",
                        annotationKey.toString(),
                        Integer.toString(typeCode)));

        throw new AbortException(errorInfo);
    }

    /**
     * Reports the endpoint's actual capability next to the annotation and the code that
     * contradicted it.
     */
    private static void throwMismatchedDest(Symbol actual, Symbol annotationKey, int typeCode)
            throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_MISMATCHED_JMS_DEST",
                        actual.toString(),
                        annotationKey.toString(),
                        Integer.toString(typeCode)));

        throw new AbortException(errorInfo);
    }

    private static void throwMissingMapEntry(String mapKey) throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_MISSING_MAP_ENTRY",
                        mapKey));

        throw new AbortException(errorInfo);
    }

    /**
     * For a null value, both the value text and its class name go into the message as null, beside
     * the expected class name.
     */
    private static void throwInvalidAnnotationValue(Symbol annotation, Object value, Class<?> expected)
            throws AbortException {
        String valueStr = null;
        String actualType = null;
        ErrorInfo errorInfo;

        if (value != null) {
            valueStr = value.toString();
            actualType = value.getClass().getName();
        }

        errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_INVALID_MESSAGE_ANNOTATION",
                        annotation,
                        valueStr,
                        actualType,
                        expected.getName()));

        throw new AbortException(errorInfo);
    }

    /**
     * Raised by findDestinationType when the same destination capability appears twice on one
     * endpoint side.
     */
    private static void throwDuplicateDestType(String typeLabel, Symbol actual) throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_DUPLICATE_DEST_TYPE",
                        typeLabel,
                        actual.toString()));

        throw new AbortException(errorInfo);
    }

    /**
     * Raised when one endpoint side declares two different destination capabilities. The first one
     * found and the conflicting one are both reported.
     */
    private static void throwMultipleDestTypes(String typeLabel, Symbol actual1, Symbol actual2)
            throws AbortException {
        ErrorInfo errorInfo = ErrorInfo.clientFault(
                ResourceBundleWrapper.LOGGING.getString(
                        "AMQP10_MULTIPLE_DEST_TYPES",
                        typeLabel,
                        actual1.toString(),
                        actual2.toString()));

        throw new AbortException(errorInfo);
    }
}
