/*
 * Static helpers that the JMS listener and remote peers call around each message; the class holds
 * no state besides constants. On receipt, typeOf classifies a message, extractPayload checks the
 * type against the mask and reads the body through readBody or mapField, and applyRequestHeaders
 * and extractProperties copy header fields and properties into the state's request headers through
 * addHeader. On sending, createMessage and setMessagePayload build the message, and applyHeaders
 * maps request headers back onto header fields and string properties. Replies take fields from
 * their request through copyMessageHeaders and applyReplyProperties, the latter reading the
 * request from the state. createPropertyMap and formatLogParams build log lines with the password
 * property masked.
 */
package com.ralreza.server.listener.jms;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * What the JMS listeners and remotes share: message types and their masks, the checks of policy
 * settings, making and reading messages, carrying JMS headers and properties to and from the
 * process state, destinations, producer settings and the texts of the log lines.
 * <p>
 * A set of allowed message types is a mask with bit {@code 1 << id} set for each allowed
 * {@link JmsMessageType}; {@link JmsMessageType#ALL} (255) allows every type.
 */
public final class JmsMessageTypeFormatter
{
    /**
     * The longest wait for a synchronous reply a remote may be given.
     */
    public static final long MAX_SYNC_TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Message property that names the queue errors are sent to instead of the reply destination.
     */
    public static final String ERROR_TO_PROPERTY = "fs_error_to";

    /**
     * Message properties that carry the credentials of a message when the policy authenticates
     * messages.
     */
    public static final String USER_NAME_PROPERTY = "JMSXUserID";
    /**
     * checkPasswordAuth reads this property, and formatLogParams replaces its value with "****"
     * before the properties are put into a log line.
     */
    public static final String PASSWORD_PROPERTY = "fs_password";

    /**
     * The JMS header fields, by the names they carry among the request headers of the state.
     */
    private static final String JMS_MESSAGE_ID = "JMSMessageID";
    /**
     * Every one of these names starts with "JMS", which is why applyHeaders and
     * applyReplyProperties skip headers with that prefix when writing string properties;
     * applyHeaders reads this name and JMS_TYPE back to set the matching header fields.
     */
    private static final String JMS_CORRELATION_ID = "JMSCorrelationID";
    private static final String JMS_TYPE = "JMSType";
    private static final String JMS_REPLY_TO = "JMSReplyTo";
    private static final String JMS_DESTINATION = "JMSDestination";
    private static final String JMS_PRIORITY = "JMSPriority";
    private static final String JMS_DELIVERY_MODE = "JMSDeliveryMode";
    private static final String JMS_TIMESTAMP = "JMSTimestamp";
    private static final String JMS_EXPIRATION = "JMSExpiration";
    private static final String JMS_REDELIVERED = "JMSRedelivered";

    /**
     * Keys of the policy description used in the log lines.
     */
    private static final String POLICY_KEY = "policy";
    /**
     * createPropertyMap inserts policy, then addresses, then destination into a LinkedHashMap, so
     * log lines always show them in that order.
     */
    private static final String DESTINATION_KEY = "destination";
    private static final String ADDRESSES_KEY = "addresses";

    /**
     * The characters of an MQ object name (channel, queue manager).
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9._/%]+");

    /**
     * A field of a map message, or a path of nested map fields separated by '/'.
     */
    private static final Pattern FIELD_PATH = Pattern.compile("[^/\\s]+(/[^/\\s]+)*");

    /**
     * Characters a user name must not hold.
     */
    private static final Pattern INVALID_USER = Pattern.compile(".*[\\s\"'<>].*");

    /**
     * A queue or topic name; JNDI names may hold '/' and ':'.
     */
    private static final Pattern DESTINATION = Pattern.compile("[^\\s]+");

    /**
     * The limit is checked after each chunk of this size, so with a limit of 10000 a 12000-byte
     * body passes the first 8192-byte read and fails once the next 3808 bytes bring it to 12000.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private JmsMessageTypeFormatter()
    {
    }

    /*
     * Message types.
     */

    /**
     * @param mask a mask of allowed message types
     * @param typeId the id of a {@link JmsMessageType}
     * @return whether the mask allows that type
     */
    public static boolean isMessageTypeAllowed(int mask, int typeId)
    {
        // Tests bit typeId of the mask: a mask of 5 has bits 0 and 2 set, so it allows ids 0 and 2
        // and rejects id 1; ids must stay below 32, because Java uses only the low five bits of an
        // int shift count.
        return (mask & (1 << typeId)) != 0;
    }

    /**
     * @return the mask used when the policy's mask does not apply (an error): every type
     */
    public static int getDefaultMessageType()
    {
        // Used as a mask, 255 sets bits 0 through 7, so every type id from 0 to 7 is allowed.
        return JmsMessageType.ALL.getId();
    }

    /**
     * @param mask a mask of allowed message types
     * @return the names of the allowed types separated by commas, e.g. "TEXT, BYTES"
     */
    public static String formatMessageTypes(int mask)
    {
        StringJoiner names = new StringJoiner(", ");
        // values() gives declaration order, so the names appear in the order the enum declares
        // them; a mask of 0 gives an empty string.
        for (JmsMessageType type : JmsMessageType.values())
        {
            // ALL stands for a mask, not a single type, so it is never listed, even for the mask
            // 255.
            if ((type != JmsMessageType.ALL) && isMessageTypeAllowed(mask, type.getId()))
            {
                names.add(type.name());
            }
        }
        return names.toString();
    }

    /**
     * @param typeId the id of a {@link JmsMessageType}
     * @param session the session that makes the message
     * @return a new empty message of that type; an unknown id gives a text message
     * @throws JMSException if the session fails
     */
    public static Message createMessage(int typeId, Session session) throws JMSException
    {
        // TEXT, ALL and any constant not named here fall to the default branch and get a text
        // message.
        switch (JmsMessageType.getById(typeId))
        {
            case STREAM:
                return session.createStreamMessage();
            case MAP:
                return session.createMapMessage();
            case OBJECT:
                return session.createObjectMessage();
            case BYTES:
                return session.createBytesMessage();
            default:
                return session.createTextMessage();
        }
    }

    /*
     * Checks of policy settings.
     */

    /**
     * @param name a queue or topic name
     * @return whether it may name a destination
     */
    public static boolean isValidDestination(String name)
    {
        // Null and empty are rejected first; the pattern then needs at least one character and no
        // whitespace anywhere, so "queue/orders" passes and "my queue" fails.
        return !StringUtils.isEmpty(name) && DESTINATION.matcher(name).matches();
    }

    /**
     * @param name the field, or path of nested fields, of a map message that holds the body
     * @return true when the name is missing or malformed
     */
    public static boolean isInvalidField(String name)
    {
        // A single field is a path of one segment, so the same check applies unchanged.
        return isInvalidFieldPath(name);
    }

    /**
     * @param path the field, or '/'-separated path of nested fields, of a map message
     * @return true when the path is missing or malformed
     */
    public static boolean isInvalidFieldPath(String path)
    {
        // Each segment needs at least one character that is neither '/' nor whitespace, so "a/b"
        // is valid while "a//b", "/a", "a/" and "a b" are not.
        return StringUtils.isEmpty(path) || !FIELD_PATH.matcher(path).matches();
    }

    /**
     * @param userName a user name; empty means none
     * @return true when it holds blanks, quotes or angle brackets
     */
    public static boolean isInvalidUserName(String userName)
    {
        // Null or empty means no user and counts as valid; "bob" is valid, while "b ob" or "a'b"
        // are not.
        return !StringUtils.isEmpty(userName) && INVALID_USER.matcher(userName).matches();
    }

    /**
     * @param name the name of an MQ object
     * @return whether it holds only the characters MQ allows
     */
    public static boolean isValidIdentifier(String name)
    {
        // The name is trimmed before matching, so surrounding blanks are accepted; null, empty and
        // all-blank names fail because the pattern needs at least one character.
        return (name != null) && IDENTIFIER.matcher(name.trim()).matches();
    }

    /**
     * Checks that an SSL connection names the SSL initiation policy it uses.
     * @param useSsl whether SSL is used
     * @param sslPolicy the name of the SSL initiation policy
     * @throws MultiFieldValidationException if SSL is used without a policy
     */
    public static void validateSsl(boolean useSsl, String sslPolicy) throws MultiFieldValidationException
    {
        // The policy name is checked only when SSL is on; without SSL an empty name passes.
        if (useSsl && StringUtils.isEmpty(sslPolicy))
        {
            MultiFieldValidationException mfe = new MultiFieldValidationException();
            // The error is added at index 0 with its text taken from the LOGGING resource bundle.
            mfe.addError(0, ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_SSL_POLICY"));
            throw mfe;
        }
    }

    /*
     * Bodies.
     */

    /**
     * Puts a body into a message: the text of a text message, the bytes of a bytes or stream
     * message, the named field of a map message, a byte array as the object of an object message.
     * @param session unused by the message types of JMS 1.1, kept for the providers' factories
     * @param message the message
     * @param field the field of a map message
     * @param content the body
     * @throws JMSException if the message refuses the body
     */
    public static void setMessagePayload(Session session, Message message, String field, byte[] content)
        throws JMSException
    {
        // A null body is written as an empty one, so every message type still gets a body instead
        // of failing.
        byte[] body = (content == null) ? new byte[0] : content;
        // The first matching interface decides the branch; a message that implements none of them
        // is left without a body. Text bodies are always decoded as UTF-8 here, whatever encoding
        // readBody is given elsewhere.
        if (message instanceof TextMessage)
        {
            ((TextMessage) message).setText(new String(body, StandardCharsets.UTF_8));
        }
        else if (message instanceof BytesMessage)
        {
            ((BytesMessage) message).writeBytes(body);
        }
        else if (message instanceof StreamMessage)
        {
            ((StreamMessage) message).writeBytes(body);
        }
        else if (message instanceof MapMessage)
        {
            ((MapMessage) message).setBytes(field, body);
        }
        else if (message instanceof ObjectMessage)
        {
            ((ObjectMessage) message).setObject(body);
        }
    }

    /**
     * Takes the body of a message whose type the mask allows.
     * @param message the message
     * @param field the field that holds the body of a map message
     * @param allowedTypes the mask of allowed message types
     * @return the body
     * @throws JMSException if the message cannot be read
     * @throws JmsProxyException if the type of the message is not allowed
     */
    public static byte[] extractPayload(Message message, String field, int allowedTypes)
        throws JMSException, JmsProxyException
    {
        // Any message that is not text, bytes, map or stream counts as OBJECT for this check.
        JmsMessageType type = typeOf(message);
        // For example, a mask with only the TEXT bit set turns a bytes message away with a
        // JmsProxyException that names BYTES.
        if (!isMessageTypeAllowed(allowedTypes, type.getId()))
        {
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_MESSAGE_TYPE", type.name()));
        }
        // A map message yields the named field rather than the name=value listing readBody would
        // give; mapField falls back to that listing only when the field is empty.
        if (message instanceof MapMessage)
        {
            return mapField((MapMessage) message, field);
        }
        // The other types are read with UTF-8 text and, in effect, no size limit.
        return readBody(message, StandardCharsets.UTF_8.name(), Integer.MAX_VALUE);
    }

    /**
     * Reads the body of a message: a text message in the given encoding, the bytes of a bytes or
     * stream message, the fields of a map message as "name=value" lines, a byte array or the text
     * of the object of an object message.
     * @param message the message
     * @param encoding the encoding of a text body
     * @param limit the largest body taken, in bytes
     * @return the body
     * @throws JMSException if the message cannot be read
     * @throws JmsProxyException if the body is larger than the limit or the encoding unknown
     */
    public static byte[] readBody(Message message, String encoding, int limit) throws JMSException, JmsProxyException
    {
        // Each branch only fills body; the shared limit check at the end covers the text, map and
        // object bodies, which have no check of their own.
        byte[] body;
        if (message instanceof TextMessage)
        {
            String text = ((TextMessage) message).getText();
            try
            {
                // A null text gives an empty body and an empty encoding means UTF-8; an encoding
                // name the JVM does not know surfaces as a JmsProxyException.
                body = (text == null) ? new byte[0]
                    : text.getBytes(StringUtils.isEmpty(encoding) ? StandardCharsets.UTF_8.name() : encoding);
            }
            catch (UnsupportedEncodingException e)
            {
                throw new JmsProxyException(e);
            }
        }
        else if (message instanceof BytesMessage)
        {
            BytesMessage bytes = (BytesMessage) message;
            // reset makes the body read-only and rewinds it, so a body that was just written or
            // read before is read again from its start.
            bytes.reset();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // readBytes returns -1 at the end of the body, which ends the loop.
            while ((n = bytes.readBytes(buffer)) > 0)
            {
                out.write(buffer, 0, n);
                // Checking after every chunk stops a very large body before it is fully copied
                // into memory.
                checkLimit(out.size(), limit);
            }
            body = out.toByteArray();
        }
        else if (message instanceof StreamMessage)
        {
            StreamMessage stream = (StreamMessage) message;
            // reset rewinds the stream for the same reason as for a bytes message.
            stream.reset();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                // The loop ends only by MessageEOFException at the end of the stream or by
                // checkLimit throwing.
                while (true)
                {
                    Object value = stream.readObject();
                    // Byte arrays are kept as they are, and any other value, null included,
                    // becomes its UTF-8 text; parts are joined with no separator, so a string "ab"
                    // followed by the int 5 reads as "ab5".
                    byte[] part = (value instanceof byte[]) ? (byte[]) value
                        : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
                    out.write(part, 0, part.length);
                    checkLimit(out.size(), limit);
                }
            }
            catch (MessageEOFException e)
            {
                // end of the stream
            }
            body = out.toByteArray();
        }
        else if (message instanceof MapMessage)
        {
            MapMessage map = (MapMessage) message;
            StringBuilder text = new StringBuilder();
            // Fields come in the provider's enumeration order as lines such as "a=1\nb=x\n"; a
            // null value is written as "null".
            for (Enumeration<?> names = map.getMapNames(); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                text.append(name).append('=').append(map.getObject(name)).append('\n');
            }
            body = text.toString().getBytes(StandardCharsets.UTF_8);
        }
        else if (message instanceof ObjectMessage)
        {
            Serializable object = ((ObjectMessage) message).getObject();
            // A byte array object is returned as it is; anything else, a null object included,
            // becomes its String.valueOf text in UTF-8.
            body = (object instanceof byte[]) ? (byte[]) object
                : String.valueOf(object).getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            // A plain Message with no body interface gives an empty body.
            body = new byte[0];
        }
        // Equal to the limit is allowed; for bytes and stream bodies this repeats the last check
        // inside the loop.
        checkLimit(body.length, limit);
        return body;
    }

    /**
     * Puts the body of a reply into the state.
     * @param message the reply, or null
     * @param state the state
     * @throws JMSException if the reply cannot be read
     */
    public static void unmarshallBody(Message message, ProcessState state) throws JMSException
    {
        // A null reply leaves the state's body as it was.
        if (message == null)
        {
            return;
        }
        try
        {
            state.setBodyBytes(readBody(message, StandardCharsets.UTF_8.name(), Integer.MAX_VALUE));
        }
        catch (JmsProxyException e)
        {
            // The JmsProxyException is wrapped and linked so that callers see only the
            // JMSException the method declares.
            JMSException je = new JMSException(e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    /*
     * Headers and properties.
     */

    /**
     * @param name a header name, e.g. "X-Request-Id"
     * @return the name as a JMS property name, every character that is not allowed in an
     * identifier replaced by '_', e.g. "X_Request_Id"
     */
    public static String formatPropertyName(String name)
    {
        // The first character is tested with the identifier-start rule and the rest with the
        // identifier-part rule, so "1abc" becomes "_abc"; an empty name gives an empty string.
        StringBuilder result = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            boolean allowed = (i == 0) ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
            result.append(allowed ? c : '_');
        }
        return result.toString();
    }

    /**
     * @param message a message
     * @return its properties by name, in the order the provider gives them
     * @throws IllegalStateException if the message cannot be read
     */
    public static Map<String, Object> getMessageProperties(Message message)
    {
        // A LinkedHashMap keeps the provider's enumeration order, which log lines and copies then
        // follow.
        Map<String, Object> properties = new LinkedHashMap<>();
        try
        {
            for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                properties.put(name, message.getObjectProperty(name));
            }
        }
        catch (JMSException e)
        {
            // A read failure surfaces as an unchecked IllegalStateException with the JMSException
            // as its cause, even inside methods that declare JMSException.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return properties;
    }

    /**
     * Puts the JMS header fields of a received message among the request headers of the state.
     * @param message the message
     * @param state the state
     * @throws JMSException if the message cannot be read
     */
    public static void applyRequestHeaders(Message message, ProcessState state) throws JMSException
    {
        // addHeader drops null values, so a message without a correlation ID or type adds no such
        // header; the primitive fields are always added as decimal text, for example
        // JMSRedelivered as "false".
        addHeader(state, JMS_MESSAGE_ID, message.getJMSMessageID());
        addHeader(state, JMS_CORRELATION_ID, message.getJMSCorrelationID());
        addHeader(state, JMS_TYPE, message.getJMSType());
        // A destination is recorded through its toString, so the text depends on the provider's
        // Destination class.
        addHeader(state, JMS_REPLY_TO, destinationName(message.getJMSReplyTo()));
        addHeader(state, JMS_DESTINATION, destinationName(message.getJMSDestination()));
        addHeader(state, JMS_PRIORITY, Integer.toString(message.getJMSPriority()));
        addHeader(state, JMS_DELIVERY_MODE, Integer.toString(message.getJMSDeliveryMode()));
        addHeader(state, JMS_TIMESTAMP, Long.toString(message.getJMSTimestamp()));
        addHeader(state, JMS_EXPIRATION, Long.toString(message.getJMSExpiration()));
        addHeader(state, JMS_REDELIVERED, Boolean.toString(message.getJMSRedelivered()));
    }

    /**
     * Puts the properties of a message among the request headers of the state.
     * @param message the message, or null
     * @param state the state
     * @throws JMSException if the message cannot be read
     */
    public static void extractProperties(Message message, ProcessState state) throws JMSException
    {
        if (message == null)
        {
            return;
        }
        for (Map.Entry<String, Object> property : getMessageProperties(message).entrySet())
        {
            // Property names keep their own spelling, so a provider property such as JMSXUserID
            // lands among the headers, where its "JMS" prefix makes applyHeaders skip it later.
            addHeader(state, property.getKey(), String.valueOf(property.getValue()));
        }
    }

    /**
     * Sets the header fields and properties of a request to a remote from the request headers of
     * the state: JMSCorrelationID and JMSType as header fields, the other headers (but the JMS
     * header fields of the received message) as string properties.
     * @param message the request
     * @param state the state
     * @param supportsRetry whether the remote sends again on failure; a correlation ID already
     * set on the request (by an earlier send) is then kept
     * @throws JMSException if the message refuses a value
     */
    public static void applyHeaders(Message message, ProcessState state, boolean supportsRetry) throws JMSException
    {
        // Without request headers nothing is set, not even the correlation ID or type.
        MultiMap headers = state.getRequestHeaders();
        if (headers == null)
        {
            return;
        }
        String correlationId = headers.get(JMS_CORRELATION_ID);
        // With retry support an ID already on the message is kept: a resend that finds "ID:1"
        // leaves it, while without retry the header value overwrites it on every call.
        if ((correlationId != null) && !(supportsRetry && (message.getJMSCorrelationID() != null)))
        {
            message.setJMSCorrelationID(correlationId);
        }
        String type = headers.get(JMS_TYPE);
        if (type != null)
        {
            message.setJMSType(type);
        }
        // Different header names can map to the same property name: "X-A" and "X_A" both become
        // "X_A", and whichever comes later in keys() order wins.
        for (String name : headers.keys())
        {
            // The prefix test is case-sensitive, so "JMSPriority" is skipped while "Jms-Trace"
            // becomes the property "Jms_Trace".
            if (!name.startsWith("JMS"))
            {
                message.setStringProperty(formatPropertyName(name), headers.get(name));
            }
        }
    }

    /**
     * Copies the header fields a reply takes from its request: the correlation ID (the request's
     * own, or else its message ID) and the type.
     * @param request the request
     * @param reply the reply
     * @throws JMSException if a message cannot be read or written
     */
    public static void copyMessageHeaders(Message request, Message reply) throws JMSException
    {
        // A request without a correlation ID passes its message ID on as the reply's correlation
        // ID.
        reply.setJMSCorrelationID(getCorrelationId(request));
        // When the request has no type, the reply's type is left untouched.
        if (request.getJMSType() != null)
        {
            reply.setJMSType(request.getJMSType());
        }
    }

    /**
     * Copies every property of one message to another; the properties the provider sets (JMSX)
     * are left out.
     * @param from the message read
     * @param to the message written
     * @throws JMSException if a message cannot be read or written
     */
    public static void copyMessageProperties(Message from, Message to) throws JMSException
    {
        for (Map.Entry<String, Object> property : getMessageProperties(from).entrySet())
        {
            // Only the "JMSX" prefix is excluded, so names such as "JMS_x" are copied along with
            // the application properties.
            if (!property.getKey().startsWith("JMSX"))
            {
                to.setObjectProperty(property.getKey(), property.getValue());
            }
        }
    }

    /**
     * Sets the properties of a reply: those of the request when they are to be copied, then the
     * response headers of the state as string properties.
     * @param reply the reply
     * @param state the state
     * @param copyProperties whether the request's properties are copied
     * @throws JMSException if a message cannot be read or written
     */
    public static void applyReplyProperties(Message reply, ProcessState state, boolean copyProperties)
        throws JMSException
    {
        // The request message is read back from the state; when it is absent, nothing is copied
        // even if copyProperties is true.
        Message request = (Message) state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
        if (copyProperties && (request != null))
        {
            copyMessageProperties(request, reply);
        }
        // Response headers are applied after the copy, so a header "X-A: 2" replaces a copied
        // property "X_A" of "1".
        MultiMap headers = state.getResponseHeaders();
        if (headers != null)
        {
            for (String name : headers.keys())
            {
                // The same case-sensitive "JMS" prefix rule as in applyHeaders keeps header fields
                // out of the properties.
                if (!name.startsWith("JMS"))
                {
                    reply.setStringProperty(formatPropertyName(name), headers.get(name));
                }
            }
        }
    }

    /**
     * @param message a message
     * @return its correlation ID, or its message ID when it has none
     * @throws JMSException if the message cannot be read
     */
    public static String getCorrelationId(Message message) throws JMSException
    {
        String correlationId = message.getJMSCorrelationID();
        // For example, a message with no correlation ID and message ID "ID:7" gives "ID:7".
        return (correlationId != null) ? correlationId : message.getJMSMessageID();
    }

    /*
     * Destinations.
     */

    /**
     * Finds a destination: through JNDI when a context is given, else made by the session.
     * @param name the (JNDI) name of the destination
     * @param topic whether it is a topic
     * @param context the JNDI context, or null
     * @param session the session
     * @return the destination
     * @throws JMSException if it cannot be found or made
     */
    public static Destination createDestination(String name, boolean topic, Context context, Session session)
        throws JMSException
    {
        // With a context, the name is always looked up through JNDI and the topic flag plays no
        // part.
        if (context != null)
        {
            try
            {
                return (Destination) context.lookup(name);
            }
            catch (NamingException e)
            {
                // The naming failure is linked to the JMSException, and the message text names the
                // destination that was not found.
                JMSException je = new JMSException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_DEST", name));
                je.setLinkedException(e);
                throw je;
            }
        }
        // Without a context, the provider makes the queue or topic from the name as given.
        return topic ? session.createTopic(name) : session.createQueue(name);
    }

    /**
     * Finds a destination as createDestination does, but a failed JNDI lookup is reported as a
     * JmsProxyException that carries the naming failure.
     * @param name the (JNDI) name of the destination
     * @param topic whether it is a topic
     * @param context the JNDI context, or null
     * @param session the session
     * @return the destination
     * @throws JMSException if the session cannot make it
     * @throws JmsProxyException if the JNDI lookup fails
     */
    public static Destination lookupDestination(String name, boolean topic, Context context, Session session)
        throws JMSException, JmsProxyException
    {
        if (context != null)
        {
            try
            {
                return (Destination) context.lookup(name);
            }
            catch (NamingException e)
            {
                // Unlike createDestination, the naming failure is kept as the cause of a
                // JmsProxyException.
                throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_DEST", name), e);
            }
        }
        // Passing a null context sends createDestination straight to the session.
        return createDestination(name, topic, null, session);
    }

    /**
     * @param message a received message
     * @return whether it names a queue for errors
     * @throws JMSException if the message cannot be read
     */
    public static boolean hasErrorDestination(Message message) throws JMSException
    {
        // An empty property counts as absent, just like a missing one.
        return !StringUtils.isEmpty(message.getStringProperty(ERROR_TO_PROPERTY));
    }

    /**
     * @param session the session
     * @param message a message that names a queue for errors
     * @return that queue
     * @throws JMSException if it cannot be made
     */
    public static Destination createErrorDestination(Session session, Message message) throws JMSException
    {
        // The error destination is always a queue, made by the session from the property's value
        // with no JNDI lookup.
        return session.createQueue(message.getStringProperty(ERROR_TO_PROPERTY));
    }

    /*
     * Producers.
     */

    /**
     * Sets the time to live of a producer: the policy's, or the time the received message has
     * left when the policy propagates it.
     * @param producer the producer
     * @param policy the remote policy
     * @param received the received message, or null
     * @throws JMSException if the producer refuses it
     */
    public static void applyProducerSettings(MessageProducer producer, AbstractJmsRemotePolicy policy,
                                             Message received) throws JMSException
    {
        // Precedence is the policy's own TTL, then the TTL propagated from the received message,
        // then the default. Because every branch sets a value, a setting from an earlier call on
        // the same producer never carries over.
        if (policy.isSetTimeToLive())
        {
            producer.setTimeToLive(policy.getTimeToLive());
        }
        else if (policy.isPropagateTtl() && (received != null) && (received.getJMSExpiration() != 0))
        {
            // The remaining time is the expiration minus now, so an expiration 30000 ms ahead
            // gives 30000. A time already past is clamped to 1 ms, because 0 would mean no expiry
            // at all; an expiration of 0 means the received message never expires and skips this
            // branch.
            producer.setTimeToLive(Math.max(1L, received.getJMSExpiration() - System.currentTimeMillis()));
        }
        else
        {
            // DEFAULT_TIME_TO_LIVE is 0, meaning messages do not expire.
            producer.setTimeToLive(Message.DEFAULT_TIME_TO_LIVE);
        }
    }

    /**
     * Sets the priority of a producer: the policy's, or that of the received message when the
     * policy propagates it.
     * @param producer the producer
     * @param policy the remote policy
     * @param received the received message, or null
     * @throws JMSException if the producer refuses it
     */
    public static void applyProducerDefaults(MessageProducer producer, AbstractJmsRemotePolicy policy,
                                             Message received) throws JMSException
    {
        // The same precedence as applyProducerSettings: the policy's priority, then the received
        // message's, then the default; every branch sets one.
        if (policy.isSetJmsPriority())
        {
            producer.setPriority(policy.getJmsPriority());
        }
        else if (policy.isPropagateJmsPriority() && (received != null))
        {
            producer.setPriority(received.getJMSPriority());
        }
        else
        {
            producer.setPriority(Message.DEFAULT_PRIORITY);
        }
    }

    /*
     * Authentication.
     */

    /**
     * Logs in the user named by a message's credentials and makes it the user of the state.
     * @param message the message
     * @param state the state
     * @param aclName the ACL policy the login is checked against
     * @return whether the message holds credentials that log in
     * @throws JMSException if the message cannot be read
     * @throws ConstraintException if a constraint forbids the login
     * @throws LowMemoryException if memory is short
     */
    public static boolean checkPasswordAuth(Message message, ProcessState state, String aclName)
        throws JMSException, ConstraintException, LowMemoryException
    {
        // Without a user name no login is attempted and the result is false.
        String userName = message.getStringProperty(USER_NAME_PROPERTY);
        if (StringUtils.isEmpty(userName))
        {
            return false;
        }
        // A missing password is sent as an empty one, so the login itself decides whether that is
        // enough.
        String password = StringUtils.nullToEmpty(message.getStringProperty(PASSWORD_PROPERTY));
        // The credentials carry the client host and request path from the state, so the login sees
        // where the message came from.
        LoginCredentials credentials =
            new LoginCredentials("forum", userName, password, state.getClientHost(), state.getRequestPath());
        credentials.setAclPolicy(aclName);
        AccessUser user;
        try
        {
            // A LoginException gives false, while ConstraintException and LowMemoryException
            // propagate to the caller.
            user = LoginManager.getInstance().login(credentials, state);
        }
        catch (LoginException e)
        {
            return false;
        }
        if (user == null)
        {
            return false;
        }
        // The state's user and authenticated flag change only after a successful login.
        state.setAccessUser(user);
        state.setAuthenticated(true);
        return true;
    }

    /*
     * Log lines.
     */

    /**
     * @param policy a JMS listener or remote policy
     * @return the description of the policy put in its log lines
     */
    public static Map<String, String> createPropertyMap(AbstractNetworkPolicy policy)
    {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put(POLICY_KEY, policy.getDisplayName());
        // The addresses are added whenever the policy implements JmsConnectionPolicy, independent
        // of the listener and remote check below.
        if (policy instanceof JmsConnectionPolicy)
        {
            properties.put(ADDRESSES_KEY, ((JmsConnectionPolicy) policy).getAddresses());
        }
        // A listener is tested first and contributes getDestination; a remote contributes
        // getReqDestination, and any other policy gets no destination entry.
        if (policy instanceof AbstractJmsListenerPolicy)
        {
            properties.put(DESTINATION_KEY, ((AbstractJmsListenerPolicy) policy).getDestination());
        }
        else if (policy instanceof AbstractJmsRemotePolicy)
        {
            properties.put(DESTINATION_KEY, ((AbstractJmsRemotePolicy) policy).getReqDestination());
        }
        return properties;
    }

    /**
     * @param properties the description of the policy
     * @param state the state of the message
     * @param message the message
     * @param body the text of the body, or null to leave it out
     * @return the log line: the policy, the message's IDs, type, destination and properties, and
     * the body
     */
    public static String formatLogParams(Map<String, String> properties, ProcessState state, Message message,
                                         String body)
    {
        // Each entry is written as "key=value; ", for example "policy=P1; addresses=h:1;
        // destination=q; ".
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> property : properties.entrySet())
        {
            line.append(property.getKey()).append('=').append(property.getValue()).append("; ");
        }
        if (message != null)
        {
            try
            {
                line.append(JMS_MESSAGE_ID).append('=').append(message.getJMSMessageID()).append("; ");
                line.append(JMS_CORRELATION_ID).append('=').append(message.getJMSCorrelationID()).append("; ");
                line.append("type=").append(typeOf(message).name()).append("; ");
                line.append(JMS_DESTINATION).append('=').append(destinationName(message.getJMSDestination()))
                    .append("; ");
                // getMessageProperties returns a new map, so masking the password changes only the
                // logged copy and not the message.
                Map<String, Object> logged = getMessageProperties(message);
                if (logged.containsKey(PASSWORD_PROPERTY))
                {
                    logged.put(PASSWORD_PROPERTY, "****");
                }
                // The map's toString gives text such as "{a=1, fs_password=****}".
                line.append("properties=").append(logged);
            }
            catch (JMSException e)
            {
                // On a read failure, the parts already appended stay and the exception text
                // follows them.
                line.append(e.getMessage());
            }
        }
        if (body != null)
        {
            // The body is appended last, after "; ", and only when one is given.
            line.append("; body=").append(body);
        }
        return line.toString();
    }

    /**
     * The first matching interface wins, so the order of the tests matters for a class that
     * implements several; everything else, a plain Message included, counts as OBJECT.
     */
    private static JmsMessageType typeOf(Message message)
    {
        if (message instanceof TextMessage)
        {
            return JmsMessageType.TEXT;
        }
        if (message instanceof BytesMessage)
        {
            return JmsMessageType.BYTES;
        }
        if (message instanceof MapMessage)
        {
            return JmsMessageType.MAP;
        }
        if (message instanceof StreamMessage)
        {
            return JmsMessageType.STREAM;
        }
        return JmsMessageType.OBJECT;
    }

    /**
     * Reads a field, or a '/'-separated path of nested map fields, of a map message.
     */
    private static byte[] mapField(MapMessage message, String path) throws JMSException, JmsProxyException
    {
        // An empty path returns the whole map as name=value lines rather than a single field.
        if (StringUtils.isEmpty(path))
        {
            return readBody(message, StandardCharsets.UTF_8.name(), Integer.MAX_VALUE);
        }
        // For "a/b", field "a" is read from the message and, when it is a java.util.Map, key "b"
        // is read from it; the descent goes on only while each value is a Map.
        String[] fields = path.split("/");
        Object value = message.getObject(fields[0]);
        for (int i = 1; (i < fields.length) && (value instanceof Map); i++)
        {
            value = ((Map<?, ?>) value).get(fields[i]);
        }
        // A field that is missing at any step of the path raises a JmsProxyException.
        if (value == null)
        {
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_FIELD"));
        }
        // A byte array is returned as it is; any other value becomes its UTF-8 text.
        return (value instanceof byte[]) ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    private static void checkLimit(int size, int limit) throws JmsProxyException
    {
        // A size equal to the limit passes: with a limit of 100, a size of 100 is accepted and 101
        // throws.
        if (size > limit)
        {
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_BODY_TOO_LARGE", limit));
        }
    }

    private static void addHeader(ProcessState state, String name, String value)
    {
        // Null values are dropped, so a header field the message does not carry adds no entry.
        if (value == null)
        {
            return;
        }
        // The MultiMap is created on first use, so a state without request headers gets one only
        // when something is added.
        if (state.getRequestHeaders() == null)
        {
            state.setRequestHeaders(new MultiMap());
        }
        state.addRequestHeader(name, value);
    }

    private static String destinationName(Destination destination)
    {
        // A null destination gives null, which addHeader then drops; otherwise the provider's
        // toString is used.
        return (destination == null) ? null : destination.toString();
    }
}
