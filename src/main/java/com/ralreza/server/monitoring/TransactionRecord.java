package com.ralreza.server.monitoring;

import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.amqp.AmqpRemoteListener;
import com.ralreza.server.listener.amqp.AmqpRemotePolicy;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

/**
 * Abstraction of the transactional aspects involved in the processing of
 * a single request. This class is used to create instances representing
 * complete transactional information regarding a single request.
 * <p/>
 * These objects are built from a {@link ProcessState}, a class which collects
 * information regarding the processing of a single request.
 *
 */
public class TransactionRecord implements StatsRecord {

    // element names used when serializing a record
    public static final String TRANSACTION_TAG = "tx";
    /**
     * Element names written by serialize. Renaming one changes the XML produced for every record.
     */
    public static final String TIME_KEY = "time";
    public static final String TOTAL_LATENCY_KEY = "tl";
    public static final String CLIENT_REQUEST_LATENCY_KEY = "crl";
    public static final String CLIENT_RESPONSE_LATENCY_KEY = "cpl";
    public static final String SERVER_REQUEST_LATENCY_KEY = "berl";
    public static final String SERVER_RESPONSE_LATENCY_KEY = "bepl";
    public static final String SENTRY_REQUEST_LATENCY_KEY = "srl";
    public static final String SENTRY_RESPONSE_LATENCY_KEY = "spl";
    public static final String IDENTITY_LATENCY_KEY = "il";
    public static final String DB_LATENCY_KEY = "db";
    public static final String USER_KEY = "us";
    public static final String REQUEST_SIZE_KEY = "rs";
    public static final String RESPONSE_SIZE_KEY = "ps";
    public static final String RESPONSE_CODE_KEY = "rc";
    public static final String SENTRY_RESPONSE_CODE_KEY = "src";
    public static final String SESSION_KEY = "ses";
    public static final String IDENTITY_SUCCESS_KEY = "is";
    public static final String SRC_IP_KEY = "sip";
    public static final String DST_IP_KEY = "dip";
    public static final String VIRTUAL_DIR_KEY = "vdir";
    public static final String VIRTUAL_HOST_KEY = "vhost";
    public static final String GATEWAY_KEY = "mach";
    public static final String POLICY_KEY = "pol";
    public static final String OPERATION_KEY = "op";
    public static final String PROTOCOL_KEY = "prot";
    public static final String METHOD_KEY = "mtd";
    private long time;
    private long totalLatency;
    private long clientRequestLatency;
    private long clientResponseLatency;
    private long sentryRequestLatency;
    private long sentryResponseLatency;
    private long serverRequestLatency;
    private long serverResponseLatency;
    private long identityLatency;
    private long dbLatency;
    private long requestSize;
    private long responseSize;
    private int responseCode;
    private int sentryResponseCode;
    private String user = "";
    private String session = "";
    private boolean identitySuccess;
    private String srcIp = "";
    private String dstIp = "";
    private String virtualDir = "";
    private String virtualHost = "";
    private String gateway = "";
    private String policy = "";
    private String operation = "";
    private String protocol = "";
    private String method = "";

    /**
     * Constructs a new instace. This instance is bound to a specific request
     * when it is created (as the data available to this instance is collected
     * based on that processing). <code>TransactionRecord</code> objects
     * should not be used mutiple times.
     *
     * @param processState The monitoring object use by the current instance.
     */
    public TransactionRecord(ProcessState processState) {
        // The record time is when this object is built, not when the request started.
        setTime(System.currentTimeMillis());
        // This holds the end timestamp. The real total is end minus start, computed further down.
        long totalLatency = processState.getCreatedTime();
        long startTime = processState.getReceivedTime();
        long listenerReceiptTime = processState.getStartTime();

        // Every interval goes through subtractClamped, so an unset (zero) earlier timestamp or a
        // reversed pair yields zero rather than a negative span. Example: receipt at 1005 and
        // start at 1000 give 5.
        long listenerToEndpointInterval = subtractClamped(listenerReceiptTime, startTime);
        // Endpoint start minus listener receipt. It is stored as the sentry request latency.
        long endpointToResponseLatency = computeRequestDelay(processState);
        long identityLatency = processState.getIdentityTime();
        long dbLatency = processState.getExpiryTime();
        long serverStartTime = processState.getQueueTime();
        long timeInEndpoint = subtractClamped(serverStartTime, processState.getElapsed());
        // Example: 40 ms in the endpoint with 10 ms identity and 5 ms database time leaves 25 ms
        // for the downstream request.
        long serverRequestLatency = timeInEndpoint - identityLatency - dbLatency;
        // identity and database time can exceed the time spent in the endpoint;
        // record zero rather than a negative value
        if (serverRequestLatency < 0)
            serverRequestLatency = 0;
        long responseStartTime = processState.getEndTime();
        long serverResponseLatency = subtractClamped(responseStartTime, serverStartTime);
        long endpointToListenerResponseLatency = subtractClamped(processState.getLastAccess(), responseStartTime);
        // totalLatency here is the end timestamp, so this is end minus the listener response time.
        long listenerResponseToResponseSend = subtractClamped(totalLatency, processState.getLastAccess());

        // Sum of all measured pieces. It is compared with the end-to-start span to find time that
        // no piece accounts for.
        long totalKnownLatency = listenerToEndpointInterval + endpointToResponseLatency
                + serverRequestLatency + identityLatency + dbLatency + serverResponseLatency + endpointToListenerResponseLatency +
                listenerResponseToResponseSend;
        // Not clamped. A zero start gives the raw end timestamp as the total.
        long totalListenerLatency = totalLatency - startTime;

        // Stored as end minus start. The part latencies set below are adjusted so that, when the
        // measured pieces fall short, their sum equals this total.
        setTotalLatency(totalListenerLatency);


        setClientRequestLatency(listenerToEndpointInterval);
        setIdentityLatency(identityLatency);
        setDbLatency(dbLatency);

        // time not accounted for by the known latencies; a missing sentry request
        // latency takes it first
        long leftover = 0;
        // Leftover is never negative. When the known pieces exceed the total it stays zero.
        // Example: a total of 100 with 80 known leaves 20.
        if (totalKnownLatency < totalListenerLatency)
            leftover = totalListenerLatency - totalKnownLatency;

        // The leftover is given to exactly one field and then zeroed. Example: with 20 left and a
        // sentry request latency of 0, the sentry request latency becomes 20 and no other field
        // changes.
        if (endpointToResponseLatency == 0 && leftover > 0) {
            endpointToResponseLatency = leftover;
            leftover = 0;
        }

        setSentryRequestLatency(endpointToResponseLatency);
        setServerRequestLatency(serverRequestLatency);
        setServerResponseLatency(serverResponseLatency);

        // a missing sentry response latency takes the unaccounted time next
        if (serverResponseLatency > 0 && endpointToListenerResponseLatency == 0 && leftover > 0) {
            // This applies only when the server response latency is positive. Otherwise the
            // leftover passes on to the client response latency.
            endpointToListenerResponseLatency = leftover;
            leftover = 0;
        }
        setSentryResponseLatency(endpointToListenerResponseLatency);

        // the client response latency gets any remaining unaccounted time
        if (leftover > 0)
            listenerResponseToResponseSend += leftover;
        setClientResponseLatency(listenerResponseToResponseSend);

        // Sizes are the lengths of the captured byte arrays. A null array leaves the size at zero.
        byte[] req = processState.getBodyBytes();
        if (req != null) {
            setRequestSize(req.length);
        }
        byte[] res = processState.getResponseBytes();
        if (res != null) {
            setResponseSize(res.length);
        }
        // The status the listener answers with, and the one the remote server returned.
        setResponseCode(processState.getHttpStatus());
        setSentryResponseCode(processState.getStatusCode());

        // Order matters in the following lines because the later setter wins. When headers exist,
        // the Host header overwrites this virtual host, and the verb then overwrites the request
        // method.
        setMethod(processState.getHttpMethod());
        setSession(DocIdentificationManager.getContext());
        // Identity success is true only when a user is attached. Otherwise it stays false and the
        // user stays empty.
        AccessUser identity = processState.getAccessUser();
        if (identity != null) {
            setIdentitySuccess(true);
            setUser(identity.getUsername());
        }
        setSrcIp(processState.getClientHost());
        FSVirtualDirectoryNode directory = processState.getVirtualDirectoryNode();
        if (directory != null) {
            setVirtualDir(directory.getPath());
        }
        Optional.ofNullable(processState.getRequestHeaders()).ifPresent(h -> setVirtualHost(h.get("Host")));
        AbstractListenerPolicy lp = processState.getListenerPolicy();
        if (lp != null) {
            setProtocol(lp.getListenerProtocolString());
        }
        // This may block on a name lookup when the remote host is given as a name.
        setDstIp(resolveRemoteIp(processState));
        setGateway(SystemUtil.getSystemName());
        Node policy = processState.getProjectNode();
        if (policy != null) {
            setPolicy(policy.getDisplayName());
        }

        // The operation name comes from the operation node first, then from the virtual directory
        // node. With neither, it stays empty.
        FSOperationNode operationNode = processState.getOperationNode();
        if (operationNode == null) {
            FSVirtualDirectoryNode virtualDir = processState.getVirtualDirectoryNode();
            if (virtualDir != null) {
                setOperation(virtualDir.getDisplayName());
            }
        } else {
            setOperation(operationNode.getDisplayName());
        }
    }

    /**
     * Picks the remote address by policy type. TCP and JMS policies supply a normalized value, and
     * AMQP reads the host from the listener endpoint or from the policy info. Any other policy, or
     * none, gives an empty string, which is returned without a lookup.
     */
    private String resolveRemoteIp(ProcessState processState) {
        AbstractRemotePolicy remoteEndpoint = processState.getRemotePolicy();
        String result = "";
        if (remoteEndpoint instanceof AbstractTcpRemotePolicy) {
            AbstractTcpRemotePolicy tcpPolicy = (AbstractTcpRemotePolicy) remoteEndpoint;
            result = tcpPolicy.getNormalizedRemoteServerIp();
        } else if (remoteEndpoint instanceof AbstractJmsRemotePolicy) {
            AbstractJmsRemotePolicy jmsPolicy = (AbstractJmsRemotePolicy) remoteEndpoint;
            result = jmsPolicy.getNormalizedHost();
        } else if (remoteEndpoint instanceof AmqpRemotePolicy) {
            Object handler = processState.getProtocolHandler();
            ListenerEndpoint info;
            if (handler instanceof AmqpRemoteListener) {
                info = ((AmqpRemoteListener) handler).buildServerPolicyInfo();
            } else {
                // Any port suffix is cut from the address stored in this info object itself,
                // before the host is read. For example, "h:1234" becomes "h".
                info = remoteEndpoint.getServerPolicyInfo();
                String host = info.getHost();
                // drop a port suffix
                if (host.contains(":")) {
                    info.setHost(host.substring(0, host.indexOf(':')));
                }
            }
            result = info.getHost();
        }
        // resolve host names to an address
        if (!StringUtils.isEmpty(result) && !(AddressValidator.isIpv4Address(result) || AddressValidator.isIpv6Address(result))) {
            try {
                // InetAddress.getByName performs a DNS lookup here, because literal addresses were
                // filtered out above.
                result = InetAddress.getByName(result).getHostAddress();
            } catch (UnknownHostException e) {
                // An unknown host is recorded as the text N/A rather than failing the record.
                result = "N/A";
            }
        }
        return result;
    }

    /**
     * Constructs a new instance. This instance is primarily useful for
     * testing, as it does not have any monitored data associated with it.
     */
    public TransactionRecord() {
    }

    /**
     * Returns the system time value of the moment this record was produced.
     *
     * @return The creation time.
     */
    public final long getTime() {
        return time;
    }

    /**
     * Sets the system time value of the moment this record was produced.
     *
     * @param time The creation time.
     */
    public final void setTime(long time) {
        this.time = time;
    }

    /**
     * Returns the total latency (in milliseconds) the
     * request represented by this record required.
     *
     * @return The total request latency.
     */
    public final long getTotalLatency() {
        return totalLatency;
    }

    /**
     * Sets the total latency (in milliseconds) the
     * request represented by this record required.
     *
     * @param latency The total request latency.
     */
    public final void setTotalLatency(long latency) {
        totalLatency = latency;
    }

    /**
     * Returns the total latency (in milliseconds) the
     * request represented by this record experienced while travelling from
     * the client to the hosting Sentry.
     *
     * @return The client-to-sentry latency.
     */
    public final long getClientRequestLatency() {
        return clientRequestLatency;
    }

    /**
     * Sets the total latency (in milliseconds) the
     * request represented by this record experienced while travelling from
     * the client to the hosting Sentry.
     *
     * @param latency The client-to-sentry latency.
     */
    public final void setClientRequestLatency(long latency) {
        clientRequestLatency = latency;
    }

    /**
     * Returns the total latency (in milliseconds) the
     * response for this request experienced while travelling from the
     * hosting Sentry to the client.
     *
     * @return The sentry-to-client latency.
     */
    public final long getClientResponseLatency() {
        return clientResponseLatency;
    }

    public final void setClientResponseLatency(long latency) {
        clientResponseLatency = latency;
    }

    /**
     * Returns the total latency (in milliseconds) the
     * request represented by this record experienced during processing
     * in the hosting Sentry.
     *
     * @return The sentry request latency.
     */
    public final long getSentryRequestLatency() {
        return sentryRequestLatency;
    }

    /**
     * Sets the total latency (in milliseconds) the
     * request represented by this record experienced during processing
     * in the hosting Sentry.
     *
     * @param latency The sentry request latency.
     */
    public final void setSentryRequestLatency(long latency) {
        sentryRequestLatency = latency;
    }

    /**
     * Returns the total latency (in milliseconds) the
     * response to the request represented by this record required
     * within the hosting Sentry.
     *
     * @return The sentry response latency.
     */
    public final long getSentryResponseLatency() {
        return sentryResponseLatency;
    }

    /**
     * Sets the total latency (in milliseconds) the
     * response to the request represented by this record required
     * within the hosting Sentry.
     *
     * @param latency The sentry response latency.
     */
    public final void setSentryResponseLatency(long latency) {
        sentryResponseLatency = latency;
    }

    /**
     * Returns the total latency (in milliseconds) the
     * request represented by this record required in its
     * processing by the downstream service.
     *
     * @return The service request latency.
     */
    public final long getServerRequestLatency() {
        return serverRequestLatency;
    }

    /**
     * Sets the total latency (in milliseconds) the
     * request represented by this record required in its
     * processing by the downstream service.
     *
     * @param latency The service request latency.
     */
    public final void setServerRequestLatency(long latency) {
        serverRequestLatency = latency;
    }

    /**
     * Returns the total latency (in milliseconds) the
     * response to the request represented by this record required
     * on the downstream service.
     *
     * @return The service response latency.
     */
    public final long getServerResponseLatency() {
        return serverResponseLatency;
    }

    /**
     * Sets the total latency (in milliseconds) the
     * response to the request represented by this record required
     * on the downstream service.
     *
     * @param latency The service response latency.
     */
    public final void setServerResponseLatency(long latency) {
        serverResponseLatency = latency;
    }

    /**
     * Returns the total identity latency (in milliseconds) the
     * request represented by this record experienced.
     *
     * @return The total identity latency.
     */
    public final long getIdentityLatency() {
        return identityLatency;
    }

    /**
     * Sets the total identity latency (in milliseconds) the
     * request represented by this record experienced.
     *
     * @param latency The total identity latency.
     */
    public final void setIdentityLatency(long latency) {
        identityLatency = latency;
    }

    /**
     * Returns the total database latency (in milliseconds) the
     * request represented by this record experienced.
     *
     * @return The total database latency.
     */
    public long getDbLatency() {
        return dbLatency;
    }

    /**
     * Sets the total database latency (in milliseconds) the
     * request represented by this record experienced.
     *
     * @param latency The total database latency.
     */
    public void setDbLatency(long latency) {
        dbLatency = latency;
    }

    /**
     * Returns the size (in bytes) of the request for
     * this record.
     *
     * @return The request size.
     */
    public final long getRequestSize() {
        return requestSize;
    }

    /**
     * Sets the size (in bytes) of the request for
     * this record.
     *
     * @param size The request size.
     */
    public final void setRequestSize(long size) {
        requestSize = size;
    }

    /**
     * Returns the size (in bytes) of the response for
     * this record.
     *
     * @return The response size.
     */
    public final long getResponseSize() {
        return responseSize;
    }

    /**
     * Sets the size (in bytes) of the response for
     * this record.
     *
     * @param size The response size.
     */
    public final void setResponseSize(long size) {
        responseSize = size;
    }

    /**
     * Returns the numeric code - most often an HTTP response code - that
     * represents the result of processing this request.
     *
     * @return The response code.
     */
    public final int getResponseCode() {
        return responseCode;
    }

    /**
     * Sets the numeric code - most often an HTTP response code - that
     * represents the result of processing this request.
     *
     * @param code The response code.
     */
    public final void setResponseCode(int code) {
        responseCode = code;
    }

    /**
     * Returns the numeric code indicating the success of the
     * request to or the response from the hosting Sentry.
     *
     * @return The Sentry response code.
     */
    public final int getSentryResponseCode() {
        return sentryResponseCode;
    }

    /**
     * Sets the numeric code indicating the success of the
     * request to or the response from the hosting Sentry.
     *
     * @param code The Sentry response code.
     */
    public final void setSentryResponseCode(int code) {
        sentryResponseCode = code;
    }

    /**
     * Returns the arbitrary String used to group multiple states together.
     * This allows for any number of batched requests to be easily
     * associated.
     *
     * @return The session ID.
     */
    public final String getSession() {
        return session;
    }

    /**
     * Sets the arbitrary String used to group multiple states together.
     * This allows for any number of batched requests to be easily
     * associated.
     *
     * @param session The session ID.
     */
    public final void setSession(String session) {
        this.session = session;
    }

    /**
     * Returns whether or not identity for this request was
     * successfully established.
     *
     * @return The success or failure flag.
     */
    public final boolean isIdentitySuccess() {
        return identitySuccess;
    }

    /**
     * Sets whether or not identity for this request was
     * successfully established.
     *
     * @param success The success or failure flag.
     */
    public final void setIdentitySuccess(boolean success) {
        identitySuccess = success;
    }

    /**
     * Returns the canonical name of the identity associated
     * with this request.
     *
     * @return An <code>String</code> containing the canonical name.
     */
    public final String getUser() {
        return user;
    }

    /**
     * Sets the canonical name of the identity associated
     * with this request.
     *
     * @param identity A <code>String</code> containing the canonical name.
     */
    public final void setUser(String identity) {
        user = identity;
    }

    /**
     * Returns the remote address from which this request was
     * sent.
     *
     * @return An <code>String</code> containing the normalized address of
     * the requesting client.
     */
    public final String getSrcIp() {
        return srcIp;
    }

    /**
     * Sets the remote address from which this request was
     * sent.
     *
     * @param ip A <code>String</code> containing the normalized address of
     *           the requesting client.
     */
    public final void setSrcIp(String ip) {
        srcIp = ip;
    }

    /**
     * Returns the remote address to which this request was
     * sent.
     *
     * @return An <code>String</code> containing the normalized address of
     * the target of this request.
     */
    public final String getDstIp() {
        return dstIp;
    }

    /**
     * Sets the remote address to which this request was
     * sent.
     *
     * @param ip A <code>String</code> containing the normalized address of
     *           the target of this request.
     */
    public final void setDstIp(String ip) {
        dstIp = ip;
    }

    /**
     * Returns the name of the virtual directory node hosted
     * by this policy that this request targeted.
     *
     * @return A <code>String</code> containing the name of the targeted virtual directory.
     */
    public final String getVirtualDir() {
        return virtualDir;
    }

    /**
     * Sets the name of the virtual directory node hosted
     * by this policy that this request targeted.
     *
     * @param dir A <code>String</code> containing the name of the targeted virtual directory.
     */
    public final void setVirtualDir(String dir) {
        virtualDir = dir;
    }

    /**
     * Returns the name of the virtual host to which the request was directed.
     *
     * @return A <code>String</code> containing the virtual host name.
     */
    public final String getVirtualHost() {
        return virtualHost;
    }

    /**
     * Sets the name of the virtual host to which the request was directed.
     *
     * @param host A <code>String</code> containing the virtual host name.
     */
    public final void setVirtualHost(String host) {
        virtualHost = host;
    }

    /**
     * Returns the name of the gateway that handled the request.
     *
     * @return A <code>String</code> containing the gateway name.
     */
    public final String getGateway() {
        return gateway;
    }

    /**
     * Sets the name of the gateway that handled the request.
     *
     * @param host A <code>String</code> containing the gateway name.
     */
    public final void setGateway(String host) {
        gateway = host;
    }

    /**
     * Returns the name of the policy to which the request was directed.
     *
     * @return A <code>String</code> containing the policy name.
     */
    public final String getPolicy() {
        return policy;
    }

    /**
     * Sets the name of the policy to which the request was directed.
     *
     * @param policy A <code>String</code> containing the policy name.
     */
    public final void setPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * Returns the name of the operation that was executed
     *
     * @return A <code>String</code> containing the operation name.
     */
    public final String getOperation() {
        return operation;
    }

    /**
     * Sets the name of the operation that was executed
     *
     * @param operation A <code>String</code> containing the operation name.
     */
    public final void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Returns the name of the protocol that was used
     *
     * @return A <code>String</code> containing the protocol string.
     */
    public final String getProtocol() {
        return protocol;
    }

    /**
     * Sets the name of the protocol that was used
     *
     * @param protocol A <code>String</code> containing the protocol name.
     */
    public final void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns the method type of the request
     *
     * @return A <code>String</code> containing the method name.
     */
    public final String getMethod() {
        return method;
    }

    /**
     * Sets the method type of the request
     *
     * @param method A <code>String</code> containing the method name.
     */
    public final void setMethod(String method) {
        this.method = method;
    }

    /**
     * Serializes this instance as XML to the provided
     * <code>OutputStream</code>.
     *
     * @param output The output stream.
     * @throws IOException If an error occurs writing the data.
     */
    @Override
    public final void serialize(OutputStream output) throws IOException {
        // One element per field, written in this fixed order inside a single tx element. The whole
        // string is built first and then written to the stream in one call.
        StringBuilder buf = new StringBuilder();
        XmlUtils.appendOpenTag(buf, TRANSACTION_TAG);

        XmlUtils.appendTextElement(TIME_KEY, Long.toString(getTime()), buf);
        XmlUtils.appendTextElement(CLIENT_REQUEST_LATENCY_KEY, Long.toString(getClientRequestLatency()), buf);
        XmlUtils.appendTextElement(SENTRY_REQUEST_LATENCY_KEY, Long.toString(getSentryRequestLatency()), buf);
        XmlUtils.appendTextElement(SERVER_REQUEST_LATENCY_KEY, Long.toString(getServerRequestLatency()), buf);
        XmlUtils.appendTextElement(SERVER_RESPONSE_LATENCY_KEY, Long.toString(getServerResponseLatency()), buf);
        XmlUtils.appendTextElement(SENTRY_RESPONSE_LATENCY_KEY, Long.toString(getSentryResponseLatency()), buf);
        XmlUtils.appendTextElement(CLIENT_RESPONSE_LATENCY_KEY, Long.toString(getClientResponseLatency()), buf);
        XmlUtils.appendTextElement(TOTAL_LATENCY_KEY, Long.toString(getTotalLatency()), buf);
        XmlUtils.appendTextElement(IDENTITY_LATENCY_KEY, Long.toString(getIdentityLatency()), buf);
        XmlUtils.appendTextElement(DB_LATENCY_KEY, Long.toString(getDbLatency()), buf);
        XmlUtils.appendTextElement(USER_KEY, getUser(), buf);
        XmlUtils.appendTextElement(REQUEST_SIZE_KEY, Long.toString(getRequestSize()), buf);
        XmlUtils.appendTextElement(RESPONSE_SIZE_KEY, Long.toString(getResponseSize()), buf);
        XmlUtils.appendTextElement(RESPONSE_CODE_KEY, Integer.toString(getResponseCode()), buf);
        XmlUtils.appendTextElement(SENTRY_RESPONSE_CODE_KEY, Integer.toString(getSentryResponseCode()), buf);

        XmlUtils.appendTextElement(SESSION_KEY, getSession(), buf);
        XmlUtils.appendTextElement(IDENTITY_SUCCESS_KEY, Boolean.toString(isIdentitySuccess()), buf);
        XmlUtils.appendTextElement(SRC_IP_KEY, getSrcIp(), buf);
        XmlUtils.appendTextElement(DST_IP_KEY, getDstIp(), buf);
        XmlUtils.appendTextElement(VIRTUAL_DIR_KEY, getVirtualDir(), buf);
        XmlUtils.appendTextElement(VIRTUAL_HOST_KEY, getVirtualHost(), buf);
        XmlUtils.appendTextElement(GATEWAY_KEY, getGateway(), buf);
        XmlUtils.appendTextElement(POLICY_KEY, getPolicy(), buf);

        XmlUtils.appendTextElement(OPERATION_KEY, getOperation(), buf);
        XmlUtils.appendTextElement(PROTOCOL_KEY, getProtocol(), buf);
        XmlUtils.appendTextElement(METHOD_KEY, getMethod(), buf);

        XmlUtils.appendEndTag(buf, TRANSACTION_TAG);

        output.write(StringUtils.getUtf8Bytes(buf.toString()));
    }

    /**
     * Returns big - small, or zero when small is zero or the difference is negative.
     */
    public static long subtractClamped(long big, long small) {
        // A zero in small means the earlier timestamp was never set, so no span is reported. (150,
        // 100) gives 50, (100, 150) gives 0, and (150, 0) gives 0.
        if (small == 0)
            return small;
        long result = big - small;
        if (result < 0)
            result = 0;
        return result;
    }

    /**
     * Returns a textual representation of this instance.
     *
     * @return An <code>String</code> representing this instance.
     */
    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("time = ").append(getTime());
        buf.append("\nclient request latency = ").append(getClientRequestLatency());
        buf.append("\nsentry request latency = ").append(getSentryRequestLatency());
        buf.append("\nserver request latency = ").append(getServerRequestLatency());
        buf.append("\nserver response latency = ").append(getServerResponseLatency());
        buf.append("\nclient response latency = ").append(getClientResponseLatency());
        buf.append("\ntotal latency = ").append(getTotalLatency());
        buf.append("\nidentity latency = ").append(getIdentityLatency());
        buf.append("\ndb latency = ").append(getDbLatency());
        buf.append("\nrequest size = ").append(getRequestSize());
        buf.append("\nresponse size = ").append(getResponseSize());
        buf.append("\nresponse code = ").append(getResponseCode());
        buf.append("\nsentry response code = ").append(getSentryResponseCode());
        buf.append("\nsession = ").append(getSession());
        buf.append("\nidentity success = ").append(isIdentitySuccess());
        buf.append("\nuser = ").append(getUser());
        buf.append("\nsrc ip = ").append(getSrcIp());
        buf.append("\ndst ip = ").append(getDstIp());
        buf.append("\nvirtual dir = ").append(getVirtualDir());
        buf.append("\nvirtual host = ").append(getVirtualHost());
        buf.append("\ngateway = ").append(getGateway());
        buf.append("\npolicy = ").append(getPolicy());
        buf.append("\noperation = ").append(getOperation());
        buf.append("\nprotocol = ").append(getProtocol());
        buf.append("\nmethod =").append(getMethod());

        return buf.toString();
    }

    /**
     * Server start minus endpoint start. This is the same span the constructor uses before it
     * removes identity and database time.
     */
    public static long computeResponseDelay(ProcessState processState) {
        return subtractClamped(processState.getQueueTime(), processState.getElapsed());
    }

    /**
     * Endpoint start minus listener receipt. It is zero when the receipt is unset or later than
     * the endpoint start.
     */
    public static long computeRequestDelay(ProcessState processState) {
        return subtractClamped(processState.getElapsed(), processState.getStartTime());
    }

}
