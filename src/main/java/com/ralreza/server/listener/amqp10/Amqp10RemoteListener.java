/*
 * Implements an outbound AMQP 1.0 process listener. For POST and PUT it builds a Proton message
 * from the process state and sends it to the server named by the policy. For GET it waits for one
 * message, which prepare, log and unmarshall later read back from the state. Each connection wraps
 * one messenger and is pooled per link key in an expiring cache of buckets. Evicted buckets go
 * through the shared static pendingCleanup list to a single daemon thread, which stops their
 * messengers. The running flag, set by startListener and stopListener, lets the send and receive
 * retry loops give up once the listener stops.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.amqp10.Amqp10Messenger.SaslChallengeHandler;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.ForeignLogHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.AbstractSslPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HexCodec;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.qpid.proton.InterruptException;
import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.TimeoutException;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Modified;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Released;
import org.apache.qpid.proton.amqp.messaging.TerminusDurability;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.SslPeerDetails;
import org.apache.qpid.proton.engine.impl.ssl.ProtonSslEngine;
import org.apache.qpid.proton.engine.impl.ssl.SslDomainImpl;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.messenger.Status;
import org.apache.qpid.proton.messenger.Tracker;
import org.apache.qpid.proton.messenger.impl.Address;

/**
 * Sends a message to the server specified by the remote policy (POST/PUT),
 * or polls that server for a message (GET).
 */
public final class Amqp10RemoteListener extends AbstractProcessListener
{
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /**
     * Proton's own java.util.logging logger; the static block detaches it from parent handlers so
     * its records reach only ProtonLogHandler.
     */
    private static final Logger protonLogger = Logger.getLogger("proton.messenger");
    private static final Handler protonLogHandler = new ProtonLogHandler();
    /**
     * ProtonLogHandler republishes only records that start with this prefix. The rest of the text
     * after the prefix is placed into a localized message.
     */
    private static final String connectingPrefix = "Connecting to ";
    /**
     * Outcomes offered on receiving links. Sending links offer only Accepted and Rejected, so
     * sendRequest treats any status other than ACCEPTED as a failure.
     */
    private static final Symbol[] receiverOutcomes = new Symbol[]
        {Accepted.DESCRIPTOR_SYMBOL, Rejected.DESCRIPTOR_SYMBOL, Released.DESCRIPTOR_SYMBOL, Modified.DESCRIPTOR_SYMBOL};
    private static final Symbol[] senderOutcomes = new Symbol[]
        {Accepted.DESCRIPTOR_SYMBOL, Rejected.DESCRIPTOR_SYMBOL};
    /**
     * Passed to the ExpiringCache constructor in ConnectionPool; idleExpirySeconds (60) becomes
     * that cache's expiration.
     */
    private static final int poolSize = 10;
    private static final int idleExpirySeconds = (int)TimeUnit.MINUTES.toSeconds(1);
    /**
     * Shared between ConnectionBucket.close, which adds a bucket on any thread, and CleanupThread,
     * which takes buckets off. Its own monitor guards the list and also carries the wait/notifyAll
     * handshake.
     */
    private static final List<ConnectionBucket> pendingCleanup = new ArrayList<ConnectionBucket>();

    static {
        // Runs once when the class loads, so the property is set and the single cleanup thread is
        // running before any instance builds a messenger.
        System.setProperty("org.apache.qpid.proton.useBouncyCastle", "false");
        new CleanupThread().start();
        protonLogger.setUseParentHandlers(false);
        // Level ALL lets every Proton record reach the handler, which does its own filtering
        // against the system logger's fine level.
        protonLogger.setLevel(Level.ALL);
        protonLogger.addHandler(protonLogHandler);
    }

    private final Amqp10RemotePolicy policy;
    private final Map<Symbol, Object> connectionProperties;
    /**
     * Read by sendWithRetry and receiveWithTimeout on each failed attempt, so clearing it in
     * stopListener ends their retry loops.
     */
    private boolean running;
    /**
     * One pool per listener instance, keyed by Amqp10LinkDescriptor.getKey().
     */
    private final ConnectionPool connectionPool;

    public Amqp10RemoteListener(Amqp10RemotePolicy policy)
    {
        // Built once and handed to every messenger this listener configures.
        this.connectionProperties = createConnectionProperties();
        this.connectionPool = new ConnectionPool();
        this.policy = policy;
    }

    /**
     * Dispatches on the HTTP method. GET waits for one message, POST and PUT send the request
     * body, and any other method aborts. On success the connection goes back to the pool only when
     * no delivery was stored under AMQP10_TRACKER_INFO_KEY, because such a delivery was created
     * with this connection and settles later. On any failure, including an unsupported method, the
     * messenger is stopped instead of pooled, so a broken link is never reused.
     */
    @Override
    public void sendRequest(ProcessState state, DataFunnel request) throws AbortException
    {
        Amqp10Messenger messenger;
        Amqp10Connection connection = null;
        String method = state.getHttpMethod();
        Amqp10LinkDescriptor linkDescriptor = new Amqp10LinkDescriptor(policy, state);
        boolean isGet = "GET".equals(method);
        boolean success = false;

        // Starts as null so that the finally block can call stopMessenger even when
        // acquireConnection threw; stopMessenger ignores null.
        messenger = null;
        try {
            connection = acquireConnection(linkDescriptor, state);
            messenger = connection.getMessenger();
            if(isGet) {
                // handleResponse can return false without throwing, when the listener stops or the
                // forwarding sender loses credit. The finally block then stops the messenger.
                success = handleResponse(connection, linkDescriptor, state);
            }
            else if("POST".equals(method) || "PUT".equals(method)) {
                sendRequest(messenger, state, request);
                success = true;
            }
            else {
                throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.
                    getString("AMQP10RP_UNSUPPORTED_METHOD", method)));
            }
        }
        catch(TimeoutException e) {
            // A TimeoutException reaches here only after the transfer deadline in the retry loops
            // has passed.
            throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.
                getString("AMQP10RP_CONNECTION_TIMED_OUT")));
        }
        catch (AbortException e) {
            // Rethrown unchanged so the specific ErrorInfo is not rewrapped by the generic catch
            // below.
            throw e;
        }
        catch(Exception e) {
            throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.
                getString("AMQP10RP_SEND_TO_REMOTE_FAILED", e)), e);
        }
        finally {
            if(success) {
                if(state.getStateValue(ProcessStateKey.AMQP10_TRACKER_INFO_KEY) == null) {
                    releaseConnection(linkDescriptor, connection);
                }
            }
            else {
                stopMessenger(messenger);
            }
        }
    }
    /**
     * Builds and queues the message, sends it, then requires ACCEPTED. The tracker is read right
     * after put, so it refers to this message. Any other status, including a rejection carrying a
     * condition, becomes an AbortException through throwTrackerStatus.
     */
    private void sendRequest(Amqp10Messenger messenger, ProcessState state, DataFunnel request) throws DataFunnelExportException, AbortException
    {
        Tracker tracker;
        Status status;
        Message message;

        message = Proton.message();
        buildRequestMessage(message, state, request);
        messenger.put(message);
        tracker = messenger.outgoingTracker();
        sendWithRetry(messenger, state);
        status = messenger.getStatus(tracker);
        if(status != Status.ACCEPTED) {
            throwTrackerStatus(messenger, tracker, state);
        }
    }
    /**
     * Retries messenger.send() while it throws TimeoutException or InterruptException. An error
     * condition on the messenger aborts at once. If the transfer timeout is enabled and the
     * deadline has passed, the timeout propagates. Otherwise it keeps trying until the listener
     * stops, and then it returns without having sent. Example: with a 10000 ms transfer timeout,
     * the first failed attempt observed more than 10 s after entry rethrows. With the timeout
     * disabled it retries for as long as the listener runs.
     */
    private void sendWithRetry(Amqp10Messenger messenger, ProcessState state) throws TimeoutException, AbortException
    {
        boolean sent, quit;
        long target;
        boolean useTransferTimeout;

        useTransferTimeout = policy.isUseTransferTimeout();
        // The deadline is fixed once before the loop, so the retries share one budget instead of
        // restarting it.
        target = System.currentTimeMillis() + policy.getTransferTimeoutMillis();
        quit = false;
        sent = false;
        while(!quit && !sent) {
            try {
                messenger.send();
                sent = true;
            }
            catch(TimeoutException|InterruptException e) {
                if(messenger.getErrorCondition() != null) {
                    throwError(messenger, state);
                }
                else if(useTransferTimeout && System.currentTimeMillis() > target) {
                    throw e;
                }
                else if(!isRunning()) {
                    quit = true;
                }
            }
        }
    }
    /**
     * Waits for one message. A successful recv that yields no message is treated as an error, and
     * throwError aborts with the condition or a generic text. The message is stored under
     * AMQP10_RESPONSE_KEY for prepare, log and unmarshall. When the state holds a transfer
     * endpoint, the delivery is parked under AMQP10_TRACKER_INFO_KEY for later settlement, which
     * also keeps sendRequest from pooling the connection. Otherwise the delivery is accepted
     * immediately.
     */
    private boolean handleResponse(Amqp10Connection connection, Amqp10LinkDescriptor linkDescriptor, ProcessState state) throws AbortException
    {
        Amqp10Endpoint endpoint;
        Amqp10Delivery delivery;
        Amqp10Messenger messenger;
        Message message;
        boolean success;

        messenger = connection.getMessenger();
        success = receiveWithTimeout(messenger, state);
        if(success) {
            message = messenger.get();
            if(message == null) {
                throwError(messenger, state);
            }
            else {
                delivery = Amqp10Delivery.create(connection, linkDescriptor, this);
                state.putState(ProcessStateKey.AMQP10_RESPONSE_KEY, message);
                endpoint = (Amqp10Endpoint)state.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY);
                if(endpoint != null) {
                    state.putState(ProcessStateKey.AMQP10_TRACKER_INFO_KEY, delivery);
                }
                else {
                    delivery.accept();
                }
            }
        }
        return success;
    }
    /**
     * Calls recv(1) until one message arrives. Without a transfer endpoint it follows the same
     * deadline rules as sendWithRetry. With an endpoint sender it ignores the transfer timeout and
     * stops waiting as soon as that sender is inactive or has no credit, returning false. In both
     * modes a stopped listener ends the loop.
     */
    private boolean receiveWithTimeout(Amqp10Messenger messenger, ProcessState state) throws TimeoutException, AbortException
    {
        boolean useTransferTimeout, success, quit;
        Amqp10Endpoint endpoint;
        Sender sender;
        long target;

        endpoint = (Amqp10Endpoint)state.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY);
        useTransferTimeout = policy.isUseTransferTimeout();
        target = System.currentTimeMillis() + policy.getTransferTimeoutMillis();
        sender = null;
        success = false;
        quit = false;
        if(endpoint != null) {
            sender = endpoint.getSender();
        }
        // Runs on every receive, including on a messenger taken from the pool.
        messenger.subscribe(messenger.getSourceAddress());
        while(!quit && !success) {
            try {
                messenger.recv(1);
                success = true;
            }
            catch(TimeoutException|InterruptException e) {
                if(messenger.getErrorCondition() != null) {
                    throwError(messenger, state);
                }
                else if(sender == null) {
                    if(useTransferTimeout && System.currentTimeMillis() > target) {
                        throw e;
                    }
                }
                else if(!Amqp10Utils.isSenderActive(sender) || sender.getCredit() <= 0) {
                    // Leaves the loop with success still false, so sendRequest stops the messenger
                    // rather than pooling it.
                    break;
                }
                // Reached after the deadline and error checks, so a stopped listener ends waiting
                // even when no deadline applies.
                if(!isRunning()) {
                    quit = true;
                }
            }
        }
        return success;
    }
    private Amqp10Connection acquireConnection(Amqp10LinkDescriptor linkDescriptor, ProcessState state) throws IOException, LowMemoryException
    {
        Amqp10Messenger messenger;
        Amqp10Connection conn;
        String source, target, address;
        boolean isGet;

        isGet = "GET".equals(state.getHttpMethod());
        conn = connectionPool.acquire(linkDescriptor.getKey());
        if(conn == null) {
            messenger = new Amqp10Messenger(resolveSenderName(linkDescriptor));
            conn = new Amqp10Connection(messenger);
            if(isGet) {
                source = resolveHostAddress(linkDescriptor.getTargetContainer());
                target = linkDescriptor.getSourceContainer();
            }
            else {
                source = linkDescriptor.getSourceContainer();
                target = resolveHostAddress(linkDescriptor.getTargetContainer());
            }
            if(linkDescriptor.getDurability() == TerminusDurability.NONE) {
                address = source + ":" + target;
            }
            else {
                address = linkDescriptor.getLinkAddress();
            }
            configureMessenger(conn, linkDescriptor, state);
            messenger.setSenderName(address);
            messenger.setReceiverName(address);
            messenger.setSourceAddress(source);
            messenger.setTargetAddress(target);
            // Routes every address pattern to the single server from the policy.
            messenger.route("*", buildRemoteAddress());
            messenger.start();
        }
        return conn;
    }
    /**
     * Pools the connection only when the descriptor is marked auto-settle. It clears that flag
     * first, so a second call with the same descriptor does nothing. Without the flag, this method
     * neither pools nor stops the connection. If the pool throws LowMemoryException, the messenger
     * is stopped instead.
     */
    void releaseConnection(Amqp10LinkDescriptor linkDescriptor, Amqp10Connection conn)
    {
        if(conn != null && linkDescriptor.isAutoSettle()) {
            linkDescriptor.setAutoSettle(false);
            try {
                connectionPool.release(linkDescriptor.getKey(), conn);
            }
            catch(LowMemoryException e) {
                logger.fine("AMQP10RP_STOP_FAILED", e);
                stopMessenger(conn.getMessenger());
            }
        }
    }
    /**
     * Accepts null and swallows every exception, logging it at fine level. Callers in finally
     * blocks, the pool and the cleanup thread rely on it never throwing.
     */
    static void stopMessenger(Amqp10Messenger messenger)
    {
        if(messenger != null) {
            try {
                messenger.stop();
            }
            catch(Exception e) {
                logger.fine("AMQP10RP_STOP_FAILED", e);
            }
        }
    }
    /**
     * Always throws. When the messenger has an error condition, it records that condition under
     * AMQP10_ERROR_KEY for later stages and uses its description; otherwise it uses a generic
     * unknown-error text.
     */
    private static void throwError(Amqp10Messenger messenger, ProcessState state) throws AbortException
    {
        ErrorCondition condition;
        String detail;

        condition = messenger.getErrorCondition();
        if(condition == null) {
            detail = ResourceBundleWrapper.LOGGING.getString("AMQP10RP_ERROR_UNKNOWN");
        }
        else {
            state.putState(ProcessStateKey.AMQP10_ERROR_KEY, condition);
            detail = Amqp10Utils.describeError(condition);
        }
        throw new AbortException(ErrorInfo.serverFault(detail));
    }
    /**
     * Always throws. A connection-level condition takes priority. Failing that, it reads the
     * tracker's status, and for REJECTED it uses the rejection's own condition. With no condition
     * the text names the status in lower case, for example RELEASED gives "released".
     */
    private static void throwTrackerStatus(Amqp10Messenger messenger, Tracker tracker, ProcessState state) throws AbortException
    {
        ErrorCondition condition;
        String text;
        Status status;

        condition = messenger.getErrorCondition();
        status = null;
        if(condition == null) {
            status = messenger.getStatus(tracker);
            if(status == Status.REJECTED) {
                condition = messenger.getErrorCondition(tracker);
            }
        }
        if(condition == null) {
            text = status.name().toLowerCase();
            text = ResourceBundleWrapper.LOGGING.getString("AMQP10RP_STATUS", text);
        }
        else {
            state.putState(ProcessStateKey.AMQP10_ERROR_KEY, condition);
            text = Amqp10Utils.describeError(condition);
        }
        throw new AbortException(ErrorInfo.serverFault(text));
    }
    /**
     * Uses the descriptor's link name, or a random UUID when the descriptor has none.
     */
    private String resolveSenderName(Amqp10LinkDescriptor desc)
    {
        String sender;

        sender = desc.getLinkName();
        if(sender == null) {
            sender = UUID.randomUUID().toString();
        }
        return sender;
    }
    private String buildRemoteAddress()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(policy.getRemoteProtocolString());
        sb.append("://");
        sb.append(policy.getNormalizedRemoteServerIp());
        sb.append(":");
        sb.append(policy.getRemoteServerPortStr());
        return sb.toString();
    }
    /**
     * Applies link, window, settlement, terminus and timeout settings to a messenger that has not
     * yet started. The virtual directory's host header, when it is not blank, becomes the host
     * name. The frame tracer is attached only when fine logging and the policy's verbose flag are
     * both on.
     */
    private void configureMessenger(Amqp10Connection connection, Amqp10LinkDescriptor linkDescriptor, ProcessState state)
    {
        Amqp10Messenger messenger;
        FSVirtualDirectoryNode host;
        String domain;

        messenger = connection.getMessenger();
        host = state.getVirtualDirectoryNode();
        domain = null;
        if(host != null) {
            domain = host.getHostHeader();
        }
        if(logger.isFineEnabled() && policy.isVerboseLogging()) {
            Amqp10FrameTracer tracer = new Amqp10FrameTracer("AMQP10RP_RECEIVED_FRAME", "AMQP10RP_SENT_FRAME");
            tracer.setMessenger(messenger);
            messenger.setProtocolTracer(tracer);
        }
        configureSasl(connection, linkDescriptor);
        messenger.setMaxFrameSize(Amqp10Constants.MAX_MESSAGE_SIZE);
        messenger.setChannelMax(Amqp10Constants.MAX_FRAME_SIZE);
        messenger.setConnectionProperties(connectionProperties);
        messenger.setIncomingWindow(Amqp10Constants.BUFFER_SIZE_SMALL);
        messenger.setOutgoingWindow(Amqp10Constants.BUFFER_SIZE);
        // The served proton-j sends no handle-max of its own in the begin frame.
        messenger.setReceiverSettleMode(linkDescriptor.getReceiverSettleMode());
        messenger.setSenderSettleMode(linkDescriptor.getSenderSettleMode());
        messenger.setSenderOutcomes(senderOutcomes);
        messenger.setReceiverOutcomes(receiverOutcomes);
        // The served proton-j sends no max-message-size in the attach frame.
        messenger.setConnectionDesiredCapabilities(linkDescriptor.getTargetCapabilities());
        messenger.setRemoteTerminusDurability(linkDescriptor.getDurability());
        messenger.setRemoteTerminusExpiryPolicy(linkDescriptor.getExpiryPolicy());
        messenger.setRemoteTerminusTimeout(linkDescriptor.getDeliveryCount());
        messenger.setRemoteTerminusCapabilities(linkDescriptor.getSourceCapabilities());
        messenger.setTimeout(3141);
        messenger.setInterruptOnError(true);
        // The idle timeout is set only when the policy enables it; otherwise the messenger keeps
        // its own default.
        if(policy.isUseIdleTimeout()) {
            messenger.setIdleTimeout(policy.getIdleTimeoutMillis());
        }
        if(!StringUtils.isBlank(domain)) {
            messenger.setHostName(domain);
        }
    }
    /**
     * Installs a client TLS domain only when the policy enables SSL, and always sets the SASL
     * mechanism name. For mechanisms that need a user name, it takes the credentials from the
     * link's user context, possibly swapped for a generated token. A missing user, or a blank name
     * or password, is only logged, and no handler is set. Only PLAIN and CRAM_MD5 get a handler;
     * any other mechanism that needs a user name passes null.
     */
    private void configureSasl(Amqp10Connection connection, Amqp10LinkDescriptor linkDescriptor)
    {
        SslDomain sslDomain;
        Amqp10Messenger messenger;
        SaslMechanism sasl;
        SaslChallengeHandler handler;
        String key, user, password;
        AccessUser cred;

        messenger = connection.getMessenger();
        sasl = policy.getSaslMechanism();
        key = sasl.getValue();
        if(policy.isRemoteServerSslEnabled()) {
            sslDomain = new ClientSslDomain(policy);
            messenger.setSslDomain(sslDomain);
        }
        messenger.setSaslMechanism(key);
        if(sasl.requiresUsername()) {
            cred = refreshCredentials(linkDescriptor.getUserContext(), connection);
            if(cred == null) {
                if(logger.isFineEnabled()) {
                    logger.fine("AMQP10RP_NO_USER");
                }
            }
            else {
                user = cred.getUsername();
                password = cred.getNormalizedPassword();
                if(StringUtils.isBlank(user) || StringUtils.isBlank(password)) {
                    if(logger.isFineEnabled()){
                        logger.fine("AMQP10RP_NO_CREDENTIALS");
                    }
                }
                else {
                    handler = null;
                    switch(sasl) {
                        case PLAIN:
                            handler = new PlainSaslHandler(user, password);
                            break;
                        case CRAM_MD5:
                            handler = new CramMd5SaslHandler(user, password);
                            break;
                    }
                    messenger.setSaslChallengeHandler(handler);
                }
            }
        }
        // The served proton-j traces the AMQP frames only, not the SASL frames.
    }
    /**
     * Applies only when the server IP ends in the suffix that isAzureHost checks. In that case a
     * plain key password is replaced by a generated shared-access token. A password that already
     * starts with "SharedAccessSignature" is used as it is. The token's expiry, now in seconds
     * plus TOKEN_LIFETIME_SECONDS (for example 1000000 + lifetime), is also stored on the
     * connection. Any other host returns the credentials unchanged, and so does null.
     */
    private AccessUser refreshCredentials(AccessUser cred, Amqp10Connection connection)
    {
        String ip, name, password, key, token, url;
        long expiry;

        ip = policy.getNormalizedRemoteServerIp();
        if(cred != null && isAzureHost(ip)) {
            name = cred.getUsername();
            password = cred.getNormalizedPassword();
            if(!StringUtils.isBlank(name) && !StringUtils.isBlank(password) && !password.startsWith("SharedAccessSignature")) {
                try {
                    url = Amqp10Utils.buildDevicePath(ip, name, true);
                    expiry = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + Amqp10Constants.TOKEN_LIFETIME_SECONDS;
                    key = Amqp10Utils.buildSasKeyName(name, ip, true);
                    token = Amqp10Utils.createSasToken(url, true, name, password, expiry);
                    cred = new ExternalUser(key, token);
                    connection.setExpiryTime(expiry);
                }
                catch(NoSuchAlgorithmException | InvalidKeyException e) {
                    // keep the configured credentials
                }
            }
        }
        return cred;
    }
    private String resolveHostAddress(String address)
    {
        String name, ip;
        Address addr;

        ip = policy.getNormalizedRemoteServerIp();
        if(address != null && isAzureHost(ip)) {
            addr = new Address(address);
            name = addr.getHost();
            if(!StringUtils.isEmpty((CharSequence)name) && !isAzureHost(name)) {
                addr.setHost(ip);
                address = addr.toString();
            }
        }
        return address;
    }
    private static boolean isAzureHost(String host)
    {
        // A case-sensitive suffix test that returns false for null.
        return host != null && host.endsWith(".azure-devices.net");
    }
    private static void buildRequestMessage(Message message, ProcessState state, DataFunnel request) throws DataFunnelExportException
    {
        // Combines the template message and map key stored in the state with the request headers
        // (created if absent) and the request body.
        Amqp10Utils.populateMessage(message,
            (Message)state.getStateValue(ProcessStateKey.AMQP10_REQUEST_KEY),
            (String)state.getStateValue(ProcessStateKey.AMQP10_REQUEST_MAP_KEY),
            state.getRequestHeadersOrCreate(), state, request);
    }
    private static Map<Symbol, Object> createConnectionProperties()
    {
        Map<Symbol, Object> properties = new HashMap<Symbol, Object>();
        properties.put(Amqp10Constants.PRODUCT_KEY, Amqp10Constants.LICENSE_INFO);
        properties.put(Amqp10Constants.VERSION_KEY, Amqp10Constants.VERSION);
        return properties;
    }
    @Override
    public boolean isAvailable()
    {
        // Reports availability from a tracked socket check against the policy's server and port,
        // without opening an AMQP connection.
        return SocketUtil.isOpenTracked(policy.getNormalizedRemoteServerIp(), policy.getRemoteServerPort());
    }
    @Override
    public void startListener() throws ListenerException
    {
        // In FIPS mode the listener refuses to start, so running stays false.
        if(FipsManager.getInstance().isFipsMode()) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("AMQP10RP_FIPS_RESTRICTED"));
        }
        setRunning(true);
    }
    @Override
    public void marshall(ProcessState state, DataFunnel destination)
    {
        // requests are sent by sendRequest
    }
    @Override
    public void stopListener()
    {
        // The flag is cleared before the pool is cleared, so in-flight retry loops stop on their
        // next failed attempt.
        setRunning(false);
        connectionPool.clear();
    }
    @Override
    public AbstractNetworkPolicy getNetworkPolicy()
    {
        return policy;
    }
    private void setRunning(boolean running)
    {
        this.running = running;
    }
    boolean isRunning()
    {
        return running;
    }
    @Override
    public long getLength(ProcessState state)
    {
        return 0;
    }
    @Override
    public boolean canProcess(ProcessState state)
    {
        return policy.isProcessResponse();
    }
    @Override
    public void prepare(ProcessState state)
    {
        MultiMap headers;
        Message message;

        // Only a GET leaves a response message here; for other requests no headers are set.
        message = (Message)state.getStateValue(ProcessStateKey.AMQP10_RESPONSE_KEY);
        if(message != null) {
            headers = new MultiMap();
            Amqp10Utils.fillParams(headers, message, null);
            state.setResponseHeaders(headers);
            state.setContentType(headers.get("Content-Type"));
            state.setSessionId(headers.get("Content-Encoding"));
        }
    }
    @Override
    public void log(ProcessState state)
    {
        Map<String, String> map;

        if(logger.isFineEnabled()) {
            map = Amqp10Utils.remoteAttributes((Message)state.getStateValue(ProcessStateKey.AMQP10_RESPONSE_KEY), policy, state);
            logger.fine("AMQP10RP_RECEIVED_RESPONSE", StringUtils.formatDifferences(map, map));
        }
    }
    @Override
    public void unmarshall(ProcessState state, DataFunnel destination, RequestHandler filter, RequestContext contextRef) throws AbortException
    {
        // The endpoint may be null when no transfer endpoint was stored in the state.
        destination.setBytes(Amqp10Utils.decodeBody(
            (Message)state.getStateValue(ProcessStateKey.AMQP10_RESPONSE_KEY),
            (Amqp10Endpoint)state.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY),
            policy.getResponseMapKey(), policy.getAllowedMessageTypes()));
    }
    /**
     * A client-mode Proton SSL domain that refuses unsecured connections. Each engine comes from a
     * fresh SSLContext built from the named initiation policy. The peer's host and port are used
     * when known. Cipher suites and protocols are limited to the policy's lists, and the engine is
     * wrapped for Proton.
     */
    private static final class ClientSslDomain extends SslDomainImpl
    {
        private final SslInitiationPolicy sslPolicy;

        public ClientSslDomain(Amqp10RemotePolicy policy)
        {
            sslPolicy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(policy.getSslInitiationPolicy());
            allowUnsecuredClient(false);
            init(Mode.CLIENT);
        }
        public ProtonSslEngine createSslEngine(SslPeerDetails details)
        {
            SSLEngine engine;
            SSLContext ssl;

            ssl = SslUtils.createSslContext((AbstractSslPolicy)sslPolicy);
            if(details == null) {
                engine = ssl.createSSLEngine();
            }
            else {
                engine = ssl.createSSLEngine(details.getHostname(), details.getPort());
            }
            engine.setEnabledCipherSuites(sslPolicy.getEnabledCipherSuites());
            engine.setEnabledProtocols(sslPolicy.getEnabledProtocols());
            engine.setUseClientMode(true);
            return new Amqp10SslEngine(engine);
        }
    }
    /**
     * Builds the PLAIN response once: a zero byte, which leaves the authorization identity empty,
     * then the UTF-8 user name, a zero byte, and the password. The same bytes are returned for any
     * challenge. For example, user "a" and password "b" give bytes 00 61 00 62.
     */
    private static final class PlainSaslHandler implements SaslChallengeHandler
    {
        private final byte[] response;
        private final String username;

        public PlainSaslHandler(String username, String password)
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            this.username = username;
            try {
                os.write(0);
                os.write(StringUtils.getUtf8Bytes(username));
                os.write(0);
                os.write(StringUtils.getUtf8Bytes(password));
            }
            catch(IOException e) {
                logger.fine("AMQP10RP_PLAIN_FAILED", e);
            }
            response = os.toByteArray();
        }
        public byte[] getChallengeResponse(byte[] challenge)
        {
            if(logger.isFineEnabled()) {
                logger.fine("AMQP10RP_AUTH_CRED_SENT", username);
            }
            return response;
        }
    }
    /**
     * Answers a CRAM-MD5 challenge with the user name, a space, and the lower-case hex HMAC-MD5 of
     * the challenge keyed by the UTF-8 password. For example, user "bob" yields "bob " followed by
     * 32 hex digits from the 16-byte MAC.
     */
    private static final class CramMd5SaslHandler implements SaslChallengeHandler
    {
        private final String username;
        private final byte[] secretKey;

        public CramMd5SaslHandler(String username, String password)
        {
            this.username = username;
            this.secretKey = StringUtils.getUtf8Bytes(password);
        }
        public byte[] getChallengeResponse(byte[] b)
        {
            StringBuilder sb = new StringBuilder();
            SecretKeySpec key;
            Mac mac;
            byte[] array;
            String md5 = "HmacMD5";

            try {
                key = new SecretKeySpec(secretKey, md5);
                mac = Mac.getInstance(md5);
                mac.init(key);
                array = mac.doFinal(b);
                sb.append(username);
                sb.append(' ');
                sb.append(HexCodec.toHexString(array).toLowerCase());
            }
            catch(NoSuchAlgorithmException | InvalidKeyException e) {
                logger.fine("AMQP10RP_MD5_FAILED", e);
            }
            if(logger.isFineEnabled()) {
                logger.fine("AMQP10RP_AUTH_CRED_SENT", username);
            }
            return StringUtils.getUtf8Bytes(sb.toString());
        }
    }
    /**
     * Maps each link key to a bucket of idle connections in an ExpiringCache. Cache lookups are
     * synchronized on the pool, and bucket lists on their own lock. When the cache removes an
     * entry, onEntryRemoved closes the bucket, and the cleanup thread stops its messengers.
     */
    private static final class ConnectionPool
    {
        private final ExpiringCache<String, ConnectionBucket> cache;

        public ConnectionPool()
        {
            cache = new ExpiringCache<String, ConnectionBucket>("amqp10r", poolSize, 1) {
                @Override
                protected void onEntryRemoved(CacheEntry<String, ConnectionBucket> entry)
                {
                    entry.getValue().close();
                }
            };
            cache.setExpirationSeconds(idleExpirySeconds);
        }
        /**
         * Takes connections from the front of the bucket until one is usable. Expired connections
         * are stopped and skipped. Others get a non-blocking work(0) pass, which lets pending
         * traffic surface an error condition; those with an error are also stopped. A timeout
         * during that pass is only logged. Returns null when there is no bucket or the bucket runs
         * empty.
         */
        public Amqp10Connection acquire(String key) throws LowMemoryException
        {
            ConnectionBucket bucket;
            Amqp10Connection conn;
            Amqp10Messenger messenger;
            boolean quit;

            conn = null;
            quit = false;
            bucket = null;
            synchronized(this) {
                bucket = cache.get(key);
                if(bucket != null) {
                    cache.put(key, bucket);
                }
            }
            if(bucket != null) {
                while(!quit) {
                    conn = bucket.poll();
                    if(conn == null) {
                        quit = true;
                    }
                    else {
                        messenger = conn.getMessenger();
                        if(conn.isExpired()) {
                            stopMessenger(messenger);
                        }
                        else {
                            try {
                                messenger.work(0);
                            }
                            catch(TimeoutException|InterruptException e) {
                                logger.fine("AMQP10RP_POOL_CONNECTION_TIMEOUT");
                            }
                            if(messenger.getErrorCondition() != null) {
                                stopMessenger(messenger);
                            }
                            else {
                                quit = true;
                            }
                        }
                    }
                }
            }
            return conn;
        }
        /**
         * Creates the bucket on demand under the pool lock; the offer itself happens outside it. A
         * bucket that is already closed does not add the connection.
         */
        public void release(String key, Amqp10Connection connection) throws LowMemoryException
        {
            ConnectionBucket bucket;

            synchronized(this) {
                bucket = cache.get(key);
                if(bucket == null) {
                    bucket = new ConnectionBucket();
                    cache.put(key, bucket);
                }
            }
            bucket.offer(connection);
        }
        public void clear()
        {
            cache.clear();
        }
    }
    /**
     * Holds idle connections for one key. Once closed, poll returns null and offer adds nothing,
     * so stopAll can later empty the list.
     */
    private static final class ConnectionBucket
    {
        private final List<Amqp10Connection> connections;
        private boolean closed;

        public ConnectionBucket()
        {
            connections = new ArrayList<Amqp10Connection>();
        }
        public Amqp10Connection poll()
        {
            Amqp10Connection connection = null;

            synchronized(connections) {
                if(!closed && !connections.isEmpty()) {
                    connection = connections.remove(0);
                }
            }
            return connection;
        }
        public void offer(Amqp10Connection connection)
        {
            synchronized(connections) {
                if(!closed) {
                    connections.add(connection);
                }
            }
        }
        /**
         * Marks the bucket closed, then queues it and wakes the cleanup thread. Stopping its
         * messengers there keeps that work off the thread that evicted the bucket.
         */
        public void close()
        {
            synchronized(connections) {
                closed = true;
            }
            synchronized(pendingCleanup) {
                pendingCleanup.add(this);
                pendingCleanup.notifyAll();
            }
        }
        /**
         * Runs on the cleanup thread after close. It logs each messenger's addresses and counters
         * at fine level, stops it, and then empties the list.
         */
        public void stopAll()
        {
            Amqp10Messenger messenger;

            for(Amqp10Connection connection : connections) {
                messenger = connection.getMessenger();
                logger.fine("AMQP10RP_STOPPED", new Object[] {
                    messenger.getSourceAddress(),
                    messenger.getTargetAddress(),
                    messenger.getConnectorCount(),
                    messenger.getListenerCount(),
                    messenger.getIncomingTrackerCount(),
                    messenger.getOutgoingTrackerCount(),
                    messenger.getBlockedCount(),
                    messenger.getCreditedCount()});
                stopMessenger(messenger);
            }
            connections.clear();
        }
    }

    /**
     * A daemon thread, so it never keeps the JVM alive. The static initializer starts exactly one.
     */
    private static final class CleanupThread extends Thread
    {
        public CleanupThread()
        {
            super("Amqp10Remote");
            setDaemon(true);
        }
        @Override
        public void run()
        {
            ConnectionBucket bucket;

            while(true) {
                bucket = null;
                try {
                    synchronized(pendingCleanup) {
                        // The thread waits only when the list is empty; after a wake-up it loops
                        // to check the list again instead of assuming a bucket is there.
                        if(pendingCleanup.isEmpty()) {
                            pendingCleanup.wait();
                        }
                        else {
                            bucket = pendingCleanup.remove(0);
                        }
                    }
                }
                catch(InterruptedException e) {
                    // An interrupt is logged, and the loop continues.
                    logger.fine("AMQP10RP_CLEANUP_INTERRUPTED");
                }
                if(bucket != null) {
                    // Messengers are stopped outside the pendingCleanup lock, so close() on other
                    // threads is not blocked by slow shutdowns.
                    bucket.stopAll();
                }
            }
        }
    }
    /**
     * Drops every Proton record except the "Connecting to" ones, and drops those too unless fine
     * logging is on. Each record that passes is rewritten into the localized
     * AMQP10RP_CONNECTING_TO message with its address.
     */
    private static final class ProtonLogHandler extends ForeignLogHandler
    {
        public ProtonLogHandler()
        {
            super("AMQP10RP_PROTON_LOG");
        }
        @Override
        public void publish(LogRecord record)
        {
            String text;

            if(logger.isFineEnabled()) {
                text = record.getMessage();
                if(text != null && text.startsWith(connectingPrefix)) {
                    record.setMessage(ResourceBundleWrapper.LOGGING.getString("AMQP10RP_CONNECTING_TO", text.substring(connectingPrefix.length())));
                    super.publish(record);
                }
            }
        }
    }
}
