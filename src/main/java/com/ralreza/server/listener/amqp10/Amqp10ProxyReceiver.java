/*
 * Serves AMQP 1.0 clients on a proton reactor and feeds each message through the shared request
 * pipeline. startListener registers the policy and starts ReactorRunner, whose constructor binds
 * TransportAcceptor; accepted clients get a transport with SASL and optional TLS, and
 * ProxyEventHandler handles the reactor events for them. A complete incoming message, or a sender
 * link with credit, goes to ReactorRunner.dispatch, which runs processDelivery on a pool thread;
 * that calls this listener's hooks (initProcessState, checkAuthentication, unmarshall,
 * sendToClient) through RequestProcessor. Results come back as actions queued by enqueue and run
 * on the reactor thread between process calls, which settle incoming deliveries or send replies.
 * Links to the $cbs node skip the pipeline and carry a token exchange that supplies SAS
 * credentials.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.CertificateTrustManager;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.protocol.LoggingSSLSocket;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Modified;
import org.apache.qpid.proton.amqp.messaging.Outcome;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Released;
import org.apache.qpid.proton.amqp.transport.ConnectionError;
import org.apache.qpid.proton.amqp.transport.DeliveryState;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.amqp.transport.Source;
import org.apache.qpid.proton.amqp.transport.Target;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Endpoint;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.SslPeerDetails;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.CollectorImpl;
import org.apache.qpid.proton.engine.impl.ConnectionImpl;
import org.apache.qpid.proton.engine.impl.LinkImpl;
import org.apache.qpid.proton.engine.impl.SaslImpl;
import org.apache.qpid.proton.engine.impl.SessionImpl;
import org.apache.qpid.proton.engine.impl.TransportImpl;
import org.apache.qpid.proton.engine.impl.ssl.ProtonSslEngine;
import org.apache.qpid.proton.engine.impl.ssl.SslDomainImpl;
import org.apache.qpid.proton.engine.impl.ssl.SslPeerDetailsImpl;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.engine.Record;
import org.apache.qpid.proton.reactor.Acceptor;
import org.apache.qpid.proton.reactor.Reactor;
import org.apache.qpid.proton.reactor.ReactorChild;
import org.apache.qpid.proton.reactor.Selectable;
import org.apache.qpid.proton.reactor.impl.IOHandler;
import org.apache.qpid.proton.reactor.impl.ReactorImpl;
import org.apache.qpid.proton.reactor.impl.SelectableImpl;
import org.mortbay.util.ThreadPool;

/**
 * Listener hooks the shared request pipeline calls for each AMQP message. It turns the message and
 * its endpoint into ProcessState headers, authenticates by SASL credentials or TLS client
 * certificate, hands the body to the DataFunnel, and rebuilds the reply as a proton Message. It
 * also starts and stops the single ReactorRunner that does the networking.
 */
public final class Amqp10ProxyReceiver
        extends AbstractListener
        implements ListenerConfigurable
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * Upper bound on how long shutdown blocks while waiting for the reactor thread to finish its
     * cleanup: 10 s, that is 10000 ms.
     */
    private static final long SHUTDOWN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    /**
     * One tracer shared by every connection; enableTracing installs it only when fine logging and
     * the policy's verbose logging are both on.
     */
    private static final Amqp10FrameTracer FRAME_TRACER = new Amqp10FrameTracer("AMQP10LP_RECEIVED_FRAME", "AMQP10LP_SENT_FRAME");
    /**
     * The RequestProcessor singleton, used in this class only for checkAccessDetailed after SASL
     * or certificate login.
     */
    private static final RequestProcessor authEventReporter = RequestProcessor.getInstance();
    private static final String SSL_AUTH_FAILED_MESSAGE = ResourceBundleWrapper.LOGGING.getString("AMQP10LP_SSL_AUTH_FAILED");
    /**
     * Description text that onTransportError matches, together with a framing error on a TLS
     * listener, to log a peer that dropped the connection instead of a generic transport error.
     */
    private static final String CONNECTION_ABORTED = "connection aborted";
    /**
     * Never thrown: it is passed to the logger as the cause in that TLS case, so its stack trace
     * is the one captured at class load.
     */
    private static final Exception SSL_PEER_SHUT_DOWN = new Exception(ResourceBundleWrapper.LOGGING.getString("AMQP10LP_SSL_PEER_SHUT_DOWN"));
    /**
     * Outcomes that configureLinkSource offers on the source of every sender link, replacing
     * whatever list the client proposed.
     */
    private static final Symbol[] SETTLED_OUTCOMES = new Symbol[] {
        Accepted.DESCRIPTOR_SYMBOL,
        Rejected.DESCRIPTOR_SYMBOL,
        Released.DESCRIPTOR_SYMBOL,
        Modified.DESCRIPTOR_SYMBOL
    };
    /**
     * Default outcome for sender-link sources; it is a Modified outcome whose delivery-failed flag
     * the static block below sets once, at class load.
     */
    private static final Modified REJECTED_OUTCOME = new Modified();
    private static final String LISTENER_POLICY_NAME = "Amqp10ListenerPolicy";
    /**
     * Starting size of the encode buffer in sendResponse; a message that does not fit makes the
     * buffer double until it does.
     */
    private static final int MAX_BUFFER_SIZE = (int)BinaryDataUnit.KILOBYTES.toBytes(5);
    private static final int THREAD_POOL_SIZE = 32;
    /**
     * Tag used for sends on links whose sender settle mode is SETTLED, since those deliveries are
     * settled at once and never matched to a later outcome.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Filter for both local and remote state when walking a connection's links, so the CBS reply
     * search only sees links that are open on both ends.
     */
    private static final EnumSet<EndpointState> ACTIVE_STATES = EnumSet.of(EndpointState.ACTIVE);
    /**
     * Receiver credit window handed to CreditFlowHandler; with 1000, a link is topped back up to
     * 1000 once its credit falls below 500.
     */
    private static final int MAX_CREDIT = 1000;

    static {
        // Runs once at class load, so the shared outcome instance is configured before
        // configureLinkSource can hand it out.
        REJECTED_OUTCOME.setDeliveryFailed(true);
    }

    /**
     * Kept as the concrete policy type so the nested classes can reach listener settings such as
     * TLS, SASL and verbose logging.
     */
    private final Amqp10ListenerPolicy policy;
    /**
     * Set by startListener and used by stopListener to ask the reactor loop to exit; it is not
     * cleared on stop.
     */
    private ReactorRunner listenerRunner;
    /**
     * True between a successful startListener and the next stopListener; it keeps a second start
     * from creating another reactor and thread.
     */
    private boolean started;

    public Amqp10ProxyReceiver(Amqp10ListenerPolicy policy) {
        super(false, policy);
        this.policy = policy;
    }

    /**
     * Fills the base state from the AMQP message and endpoint that processDelivery stored under
     * AMQP10_REQUEST_KEY and AMQP10_TRANSFER_INFO_KEY; both keys must be set before the pipeline
     * calls this, and the transfer endpoint must not be null.
     */
    @Override
    public void initProcessState(ProcessState state)
    throws AbortException
    {
        Message request = (Message)state.getStateValue(ProcessStateKey.AMQP10_REQUEST_KEY);
        Amqp10Endpoint transfer = (Amqp10Endpoint)state.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY);
        InetSocketAddress remoteAddress = transfer.getRemoteAddress();
        MultiMap headers = new MultiMap();

        super.initProcessState(state);
        // The remote port is kept in the state's status code; logCbsResponse reads it back to
        // print the client as host:port.
        if (remoteAddress != null) {
            state.setClientHost(remoteAddress.getHostString());
            state.setStatusCode(remoteAddress.getPort());
        }
        // Amqp10Utils.fillParams derives the request headers from the message and endpoint; the
        // content type read below comes from these headers.
        Amqp10Utils.fillParams(headers, request, transfer);
        state.setRequestHeaders(headers);
        // A null request comes from dispatchWithoutDelivery, used when a sender link has credit
        // but no message arrived; such a state is marked GET and ready, and sendToClient keys its
        // reply building on that GET.
        if (request == null) {
            state.setHttpMethod("GET");
            state.setReady(true);
        } else {
            state.setContentType(headers.get("Content-Type"));
            state.setSessionId(headers.get("Content-Encoding"));
        }
    }

    /**
     * Builds the attribute map from Amqp10Utils.listenerAttributes only when fine logging is on,
     * so nothing is computed otherwise.
     */
    @Override
    public void log(ProcessState state) {
        if (LOG.isFineEnabled()) {
            Message request = (Message)state.getStateValue(ProcessStateKey.AMQP10_REQUEST_KEY);
            Amqp10Endpoint transfer = (Amqp10Endpoint)state.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY);
            Map map = Amqp10Utils.listenerAttributes(request, transfer, policy, state);

            LOG.fine("AMQP10LP_RECEIVED_REQUEST", StringUtils.formatDifferences(map, map));
        }
    }

    /**
     * Logs a CBS reply built by sendCbsResponse, naming the client as host:port, the policy, the
     * link's source and target addresses and, when present, the message's own attributes.
     */
    private void logCbsResponse(Message message, Amqp10Endpoint transfer, ProcessState state) {
        if (LOG.isFineEnabled()) {
            Map map = new LinkedHashMap();
            StringBuilder source = new StringBuilder();

            source.append(state.getClientHost());
            source.append(":");
            source.append(state.getStatusCode());
            Amqp10Utils.putAttribute(map, "AMQP10LP_CLIENT", source.toString());
            Amqp10Utils.putAttribute(map, "AMQP10LP_POLICY_NAME", policy.getReferenceName());
            Amqp10Utils.putAttribute(map, "AMQP10_SOURCE", transfer.getSourceAddress());
            Amqp10Utils.putAttribute(map, "AMQP10_TARGET", transfer.getTargetAddress());
            if (message != null) {
                map.putAll(Amqp10Utils.messageAttributes(message));
            }
            LOG.fine("AMQP10LP_CBS_RESPONSE", StringUtils.formatDifferences(map, map));
        }
    }

    /**
     * The client host checked here is the one initProcessState set from the endpoint's remote
     * address; with a null address it stays whatever the base initProcessState set.
     */
    @Override
    public boolean isIpAllowed(ProcessState state) {
        return AclManager.isIpAllowed(state.getClientHost(), policy.getIpAclPolicy(), state.getVirtualDirectoryNode());
    }

    @Override
    public boolean isHostAllowed(ProcessState state) {
        return AclManager.isHostAllowed(state.getOriginalUri(), null, state.getVirtualDirectoryNode());
    }

    /**
     * Runs SASL login for PLAIN or SAS policies, then certificate login when TLS is on and the
     * client sent a certificate, and finally checks access to the virtual directory's ACL policy.
     * Either login may throw ConstraintException through reportAuthError before the final check
     * runs.
     */
    @Override
    public void checkAuthentication(ProcessState state, DataFunnel dataFunnel)
    throws ConstraintException, LowMemoryException, AbortException
    {
        Amqp10Endpoint transfer = (Amqp10Endpoint)state.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY);
        FSVirtualDirectoryNode vDirNode = state.getVirtualDirectoryNode();
        SaslMechanism saslMech = policy.getSaslMechanism();

        // PLAIN and SAS are the two modes in which the code stores a username and password on the
        // transport (handlePlainSasl, handleCbsRequest); ANONYMOUS and EXTERNAL skip password
        // login.
        if ((saslMech == SaslMechanism.PLAIN) || (saslMech == SaslMechanism.SAS)) {
            authenticateSasl(transfer.getUsername(), transfer.getPassword(), saslMech, state);
        }
        if (policy.isListenerSslEnabled()) {
            SslTerminationPolicy ssp = SecurityPolicyManager.getInstance().getSslTerminationPolicy(policy.getListenerSslPolicyName());
            Certificate[] certs = transfer.getCertificates();

            // The first certificate of the peer chain is the client's own; a missing or empty
            // chain skips certificate login, so a TLS client without a certificate still reaches
            // the access check.
            if ((certs != null) && (certs.length > 0)) {
                X509Certificate cert = (X509Certificate)certs[0];

                if (cert != null) {
                    authenticateCertificate(cert, ssp, state);
                }
            }
        }
        // Runs for every request, authenticated or not, against the ACL policy of the virtual
        // directory the pipeline resolved.
        authEventReporter.checkAccessDetailed(state, vDirNode.getAclPolicyName(), 1, vDirNode.getPath(), "");
    }

    /**
     * Logs in with the SASL or CBS credentials and records the user on success. A LoginException
     * is logged as a warning and treated like a failed login; errorLogged then suppresses the
     * fine-level failure message in finally, so a failure is reported once. Without a user, an
     * authentication error is recorded only when the directory has an ACL policy, so an empty
     * policy name lets the request continue unauthenticated.
     */
    private static void authenticateSasl(String username, String password, SaslMechanism saslMech, ProcessState state)
    throws ConstraintException, LowMemoryException
    {
        String aclPolicyName = state.getVirtualDirectoryNode().getAclPolicyName();
        String clientHost = state.getClientHost();
        String requestPath = state.getRequestPath();
        LoginCredentials credentials = new LoginCredentials("forum", username, password, clientHost, requestPath);
        LoginManager loginMgr = LoginManager.getInstance();
        AccessUser user = null;
        boolean errorLogged = false;

        state.setSslRequired(true);
        credentials.setAclPolicy(aclPolicyName);
        if (LOG.isFineEnabled()) {
            LOG.fine("AMQP10LP_AUTHENTICATING", new Object[] {saslMech, aclPolicyName});
        }
        try {
            user = loginMgr.login(credentials, state);
        } catch (LoginException ex) {
            LOG.warning("AMQP10LP_AUTH_FAILED_WITH_ERROR", new Object[] {saslMech, username}, ex);
            errorLogged = true;
        } finally {
            if (LOG.isFineEnabled()) {
                if (user != null) {
                    LOG.fine("AMQP10LP_AUTH_SUCCEEDED", new Object[] {saslMech, username});
                } else if (!errorLogged) {
                    LOG.fine("AMQP10LP_AUTH_FAILED", new Object[] {saslMech, username});
                }
            }
        }

        if (user != null) {
            state.setAccessUser(user);
            state.setAuthenticated(true);
        } else if (!StringUtils.isEmpty(aclPolicyName)) {
            reportAuthError(state, ResourceBundleWrapper.LOGGING.getString("AMQP10LP_PLAIN_AUTH_FAILED", username), null);
        }
        // The route key is set from the value HttpUtil.buildBasicAuth builds for the username and
        // password, whether or not login succeeded.
        state.setRouteKey(HttpUtil.buildBasicAuth(username, password));
    }

    /**
     * When the TLS policy maps users, logs in either by the subject common name alone or by the
     * whole certificate, depending on isUseUserAttrOnly, using the TLS policy's ACL policy rather
     * than the directory's. Success records the user; failure records an authentication error
     * carrying the LoginException as cause, which may throw. Keep-alive is set on success and when
     * the policy does not map users.
     */
    private static void authenticateCertificate(X509Certificate cert, SslTerminationPolicy ssp, ProcessState state)
    throws ConstraintException, LowMemoryException, AbortException
    {
        LoginException error = null;
        Credential credential;
        AccessUser user = null;

        state.setSslRequired(true);
        state.setCertificate(cert);
        if (ssp.isMapUser()) {
            String aclPolicyName = ssp.getAclPolicy();
            LoginManager loginMgr = LoginManager.getInstance();

            if (ssp.isUseUserAttrOnly()) {
                String subjectCn = CertificateUtils.getSubjectCommonName(cert);

                credential = new UsernameCredential("forum", subjectCn);
            } else {
                credential = new CertificateCredential("forum", cert, state.getClientHost(), state.getRequestPath());
            }
            credential.setAclPolicy(aclPolicyName);
            try {
                user = loginMgr.login(credential, state);
            } catch (LoginException ex) {
                error = ex;
            }
            if (user != null) {
                state.setAccessUser(user);
                state.setKeepAlive(true);
            } else {
                reportAuthError(state, SSL_AUTH_FAILED_MESSAGE, error);
            }
            // Uses the TLS policy's ACL policy and display name, and also runs after a failed
            // login when reportAuthError did not throw.
            authEventReporter.checkAccessDetailed(state, aclPolicyName, 2, ssp.getDisplayName(), "");
        } else {
            state.setKeepAlive(true);
        }
    }

    /**
     * Records the failure as an IDP authentication-error event. Only when that recording throws
     * ConstraintException is the login error, if any, attached as its cause before the exception
     * is rethrown; otherwise the method returns and the caller carries on.
     */
    private static void reportAuthError(ProcessState state, String message, Exception error)
    throws ConstraintException, LowMemoryException
    {
        try {
            IdpManager.getInstance().recordNamedValue(IdpCriterion.EVT_AUTHENTICATION_ERROR.getId(), message, "", state);
        } catch (ConstraintException ex) {
            if (error != null) {
                ex.initCause(error);
            }
            throw ex;
        }
    }

    /**
     * Decodes the AMQP body into bytes using the policy's request map key and allowed message
     * types, and stores the map key in the state for later stages. processCbsRequest depends on
     * this to get the token text into the funnel before handleCbsRequest reads it.
     */
    @Override
    public void unmarshall(ProcessState state, DataFunnel dataFunnel, RequestHandler reqFilter, RequestContext requestCtx)
    throws AbortException
    {
        Message request = (Message)state.getStateValue(ProcessStateKey.AMQP10_REQUEST_KEY);
        Amqp10Endpoint transfer = (Amqp10Endpoint)state.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY);
        String requestMapKey = policy.getRequestMapKey();
        byte[] bytes = Amqp10Utils.decodeBody(request, transfer, requestMapKey, policy.getAllowedMessageTypes());

        state.putState(ProcessStateKey.AMQP10_REQUEST_MAP_KEY, requestMapKey);
        dataFunnel.setBytes(bytes);
    }

    /**
     * The AMQP reply is built in sendToClient, so nothing is marshalled here.
     */
    @Override
    public void marshall(ProcessState state, DataFunnel dataFunnel) {
    }

    /**
     * For GET states, that is polls with no request message, the base send runs first and then the
     * reply is rebuilt as a fresh proton Message from the stored response, the response map key,
     * the response headers and the funnel content. The result replaces AMQP10_RESPONSE_KEY, which
     * sendResponse later encodes. Other states only get the base behaviour.
     */
    @Override
    public void sendToClient(ProcessState state, DataFunnel dataFunnel)
    throws AbortException
    {
        boolean reportError = "GET".equals(state.getHttpMethod());

        super.sendToClient(state, dataFunnel);
        if (reportError) {
            Message message = Proton.message();
            Message response = (Message)state.removeState(ProcessStateKey.AMQP10_RESPONSE_KEY);
            String responseMapKey = (String)state.getStateValue(ProcessStateKey.AMQP10_RESPONSE_MAP_KEY);
            MultiMap headers = state.getResponseHeadersOrCreate();

            try {
                Amqp10Utils.populateMessage(message, response, responseMapKey, headers, state, dataFunnel);
                state.putState(ProcessStateKey.AMQP10_RESPONSE_KEY, message);
            } catch (DataFunnelExportException ex) {
                // A funnel export failure aborts the request as a server fault, keeping the
                // original exception as cause.
                throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("AMQP10LP_SEND_TO_CLIENT_FAILED", ex)), ex);
            }
        }
    }

    /**
     * Refuses to start in FIPS mode before registering anything. The policy is added to the server
     * on every call, but the reactor thread is created only when not already started. If
     * ReactorRunner's constructor, which binds the port, or the thread start throws, started stays
     * false and the finally removes the policy again, so a failed start leaves no registration
     * behind.
     */
    @Override
    public void startListener()
    throws ListenerException
    {
        CommunicationManager manager = CommunicationManager.getInstance();

        if (FipsManager.getInstance().isFipsMode()) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("AMQP10LP_FIPS_RESTRICTED"));
        }
        try {
            manager.addToServer(policy);
        } catch (IOException ex) {
            throw new ListenerException(ex);
        }
        if (!started) {
            logListenerEvent("AMQP10LP_ENABLING");
            try {
                listenerRunner = new ReactorRunner(policy, this);
                // The reactor loop runs on its own thread; the listening socket is already bound
                // by this point, so a port conflict fails before this line.
                new Thread(listenerRunner, "Amqp10Listener").start();
                started = true;
            } finally {
                if (!started) {
                    try {
                        manager.removeFromServer(policy);
                    } catch (IOException ex) {
                        LOG.fine("AMQP10LP_DELETE_FAILED", ex);
                    }
                }
            }
        }
    }

    /**
     * shutdown blocks up to SHUTDOWN_TIMEOUT_MILLIS for the reactor thread; after that the flag is
     * reset and the policy removed even if the thread has not finished.
     */
    @Override
    public void stopListener()
    throws ListenerException
    {
        logListenerEvent("AMQP10LP_DISABLING");
        if (listenerRunner != null) {
            listenerRunner.shutdown();
        }
        started = false;
        try {
            CommunicationManager.getInstance().removeFromServer(policy);
        } catch (IOException ex) {
            throw new ListenerException(ex);
        }
    }

    @Override
    public AbstractNetworkPolicy getNetworkPolicy() {
        return policy;
    }

    /**
     * Always throws: the ListenerException names the policy, address, port and the cause's
     * message, and wraps the cause.
     */
    private void throwStartFailure(Exception e)
    throws ListenerException
    {
        throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("AMQP10LP_START_FAILED",
                                                           new Object[] {
                                                               policy.getReferenceName(),
                                                               policy.getListenerIp(),
                                                               policy.getListenerPortStr(),
                                                               e.getMessage()
                                                           }), e);
    }

    /**
     * Both log helpers build their argument arrays only when fine logging is on.
     */
    private void logListenerEvent(String pattern) {
        if (LOG.isFineEnabled()) {
            LOG.fine(pattern, new Object[] {policy.getReferenceName(), policy.getListenerIp(), policy.getListenerPortStr()});
        }
    }

    private void logListenerError(String pattern, Exception e) {
        if (LOG.isFineEnabled()) {
            LOG.fine(pattern, new Object[] {policy.getReferenceName(), policy.getListenerIp(), policy.getListenerPortStr()}, e);
        }
    }

    /**
     * Owns the proton reactor, the worker pool and the queue of actions for the reactor thread.
     * Reactor events arrive through ProxyEventHandler, message processing runs on pool threads
     * through DeliveryTask, and replies and settlements return through enqueue so that
     * runQueuedTasks applies them between reactor.process calls.
     */
    private static final class ReactorRunner
    implements Runnable
    {
        private final Amqp10ProxyReceiver receiver;
        private final boolean enabled = true;
        /**
         * True for SAS policies; only then does a CBS put-token answer 200 and store the token
         * credentials on the transport.
         */
        private final boolean externalSasl;
        /** The SASL mechanism clients log in with. */
        private String saslMechanism;
        /**
         * Created in the constructor and freed at the end of run, or in the constructor itself
         * when startup fails.
         */
        private ReactorImpl reactor;
        /**
         * Filled by pool threads and drained by the reactor thread, hence a concurrent queue.
         */
        private final Queue<ContextualTask> pendingTasks = new ConcurrentLinkedQueue();
        /**
         * Guarded by lock: shutdown sets it to ask the loop to stop, and run sets it again at the
         * very end before notifying a waiting shutdown.
         */
        private boolean stopped;
        private final Object lock = new Object();
        /**
         * Runs DeliveryTasks; stopped only after the reactor is freed.
         */
        private ThreadPool threadPool;
        /**
         * Counter for the delivery tags deliveryTag generates; starts at 1 and moves up by one per
         * generated tag.
         */
        private long nextTrackerId = 1;

        /**
         * SAS is offered to clients as the EXTERNAL mechanism, since the real credentials arrive
         * later through CBS. saslMechanism is set before the acceptor exists, so
         * onSelectableUpdated never sees it null for an accepted client. Any failure frees the
         * reactor, and throwStartFailure always throws, so a caller never gets a half-built
         * runner.
         */
        public ReactorRunner(Amqp10ListenerPolicy policy, Amqp10ProxyReceiver receiver)
        throws ListenerException
        {
            String host = policy.getNormalizedListenerIp();
            int port = policy.getListenerPort();
            boolean overrideIdleTimeout = policy.isOverrideIdleTimeout();
            int idleTimeout = policy.getIdleTimeoutMillis();
            SaslMechanism saslMech = policy.getSaslMechanism();

            this.receiver = receiver;
            this.externalSasl = saslMech == SaslMechanism.SAS;
            ProxyEventHandler stateHandler = new ProxyEventHandler(this);
            ServerSslDomain sslDomain = null;

            if (policy.isListenerSslEnabled()) {
                sslDomain = new ServerSslDomain(policy);
            }

            String protonMech;
            if (saslMech == SaslMechanism.SAS) {
                protonMech = SaslMechanism.EXTERNAL.getValue();
            } else {
                protonMech = saslMech.getValue();
            }
            try {
                threadPool = createThreadPool();
                reactor = (ReactorImpl)Proton.reactor(stateHandler);
                saslMechanism = protonMech;
                configureReactor(reactor);
                reactor.start();
                // The acceptor registers itself on a reactor selectable, so no reference to it is
                // kept here; an idle timeout of 0 leaves the transport's default untouched.
                new TransportAcceptor(reactor, host, port, protonMech, sslDomain, overrideIdleTimeout ? idleTimeout : 0);
            } catch (Exception e) {
                if (reactor != null) {
                    try {
                        reactor.free();
                    } catch (Exception ex) {
                        LOG.fine("AMQP10LP_CLEANUP_FAILED", ex);
                    }
                }
                receiver.throwStartFailure(e);
            }
        }

        /**
         * Event loop of the reactor thread: each round checks the stop flag, applies queued
         * actions from pool threads, then processes reactor events; a false from process also ends
         * the loop. On exit it shuts the reactor's children, runs one more process so that takes
         * effect, stops and frees the reactor and stops the pool, and finally signals shutdown.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    if (stopped) {
                        break;
                    }
                }
                runQueuedTasks();
                try {
                    if (!reactor.process()) {
                        break;
                    }
                } catch (Exception ex) {
                    logListenerError("AMQP10LP_EXCEPTION", ex);
                    // An exception from a handler is logged and the event that caused it is
                    // popped, so the next process call does not handle the same event again.
                    reactor.collector().pop();
                }
            }
            Set<ReactorChild> children = reactor.children();

            if (LOG.isFineEnabled()) {
                LOG.fine("AMQP10LP_CHILDREN", Integer.toString(children.size()));
            }
            try {
                // Selectables are terminated and re-registered so the reactor drops them;
                // acceptors are closed.
                for (ReactorChild child : children) {
                    if (child instanceof Selectable) {
                        Selectable selectable = (Selectable)child;

                        selectable.terminate();
                        reactor.update(selectable);
                    } else if (child instanceof Acceptor) {
                        ((Acceptor)child).close();
                    }
                }
                reactor.process();
                reactor.stop();
            } catch (Exception ex) {
                logListenerError("AMQP10LP_EXCEPTION", ex);
            }
            try {
                reactor.free();
            } catch (Exception ex) {
                logListenerError("AMQP10LP_EXCEPTION", ex);
            }
            try {
                threadPool.stop();
            } catch (Exception ex) {
                logListenerError("AMQP10LP_EXCEPTION", ex);
            }
            // Setting stopped here too lets a later shutdown return without waiting, and notifyAll
            // releases a shutdown already waiting.
            synchronized (lock) {
                stopped = true;
                lock.notifyAll();
            }
        }

        /**
         * Asks the run loop to stop and waits up to SHUTDOWN_TIMEOUT_MILLIS for it. wait releases
         * lock, which run needs both to read the flag each round and to notify at the end. If run
         * already finished, stopped is true and the call returns at once. An interrupt ends the
         * wait early and is only logged.
         */
        public void shutdown() {
            synchronized (lock) {
                if (!stopped) {
                    stopped  = true;
                    try {
                        lock.wait(SHUTDOWN_TIMEOUT_MILLIS);
                    } catch (InterruptedException ignore) {
                        LOG.info("AMQP10LP_SHUTDOWN_INTERRUPTED");
                    }
                }
            }
        }

        /**
         * Dispatch for a link that only needs polling, with no incoming message or delivery;
         * processDelivery then runs with a null request.
         */
        public void dispatchWithoutDelivery(Amqp10Endpoint endpoint) {
            dispatch(null, null, endpoint, false);
        }

        public void dispatchDelivery(Delivery delivery, Message request, Amqp10Endpoint transfer) {
            dispatch(delivery, request, transfer, false);
        }

        /**
         * Starts a DeliveryTask on the pool, using the link's LinkActivity to keep one task per
         * link running. For endpoints whose isReceiver is true, a call made while a task is
         * running for the link does not run. For the others a busy link stores the call as a
         * deferred retry, which DeliveryTask queues when the running task ends; retry=true skips
         * the busy check for that retry.
         */
        public void dispatch(Delivery delivery, Message request, Amqp10Endpoint transfer, boolean retry) {
            DeliveryTask task = new DeliveryTask(this, delivery, request, transfer);
            LinkActivity activity = Amqp10Utils.getLinkActivity(transfer.getLink());
            boolean ready = true;

            if (transfer.isReceiver()) {
                if (activity.isReceiving()) {
                    ready = false;
                } else {
                    activity.setReceiving(true);
                }
            } else {
                synchronized (activity) {
                    if (!retry && activity.isSending()) {
                        ready = false;
                        activity.defer(() -> dispatch(delivery, request, transfer, true));
                    } else {
                        activity.setSending(true);
                    }
                }
            }
            if (ready) {
                try {
                    // Hands the task to the pool; an interrupt here is logged, and the task may
                    // not have run.
                    threadPool.run(task);
                } catch (InterruptedException ex) {
                    LOG.info("AMQP10LP_PROCESSING_INTERRUPTED");
                }
                // isDone is set only through Amqp10ThreadPool.stopJob, so the flags are cleared
                // here only when the pool has already called it for this task.
                if (task.isDone()) {
                    if (transfer.isReceiver()) {
                        activity.setReceiving(false);
                    } else {
                        activity.setSending(false);
                    }
                }
            }
        }

        /**
         * Runs on a pool thread. Builds a ProcessState from the message and endpoint, sends CBS
         * links through processCbsRequest and all others through the full RequestProcessor
         * pipeline, then queues the reply step for the reactor thread: sendResponse for endpoints
         * whose isReceiver is true, settleDelivery otherwise. Nothing is queued when the CBS step
         * reports no pending reply.
         */
        public void processDelivery(Delivery delivery, Message request, Amqp10Endpoint transfer) {
            ProcessState state = new ProcessState();
            boolean isCbs = isCbsTransfer(transfer);
            boolean ok = true;
            boolean doCleanup = true;

            try {
                state.putState(ProcessStateKey.AMQP10_REQUEST_KEY, request);
                state.putState(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY, transfer);
                if (isCbs) {
                    ok = processCbsRequest(request, transfer, state);
                } else {
                    RequestProcessor.getInstance().process(receiver, state);
                }
                if (ok) {
                    if (transfer.isReceiver()) {
                        enqueue(() -> sendResponse(transfer.getSender(), state));
                        // sendResponse now owns the tracker and the link's receiving flag, so the
                        // cleanup below must not settle or reset them a second time.
                        doCleanup = false;
                    } else {
                        enqueue(() -> settleDelivery(delivery, state));
                    }
                }
            } finally {
                // Reached on exceptions and on the settle and no-reply paths: settles any tracker
                // the pipeline stored and frees the link for its next poll.
                if (doCleanup) {
                    Amqp10Delivery tracker = (Amqp10Delivery)state.getStateValue(ProcessStateKey.AMQP10_TRACKER_INFO_KEY);

                    if (tracker != null) {
                        tracker.settle(state);
                    }
                    if (transfer.isReceiver()) {
                        updateLinkActivity(transfer.getLink(), false);
                    }
                }
            }
        }

        /**
         * The $cbs node is matched on the source address for endpoints whose isReceiver is true
         * and on the target address otherwise.
         */
        private boolean isCbsTransfer(Amqp10Endpoint transfer) {
            return transfer.isReceiver() ? "$cbs".equals(transfer.getSourceAddress()) : "$cbs".equals(transfer.getTargetAddress());
        }

        /**
         * A shortened pipeline for CBS traffic: no authentication, no protocol handler and no
         * RequestProcessor. Incoming put-token requests are logged and parsed; polls build the
         * pending CBS reply. A denied IP does nothing and still returns true, so the caller queues
         * its usual reply step. Abort or export failures set status 500 without changing the
         * return value, which is false only when a poll found no pending reply.
         */
        private boolean processCbsRequest(Message request, Amqp10Endpoint transfer, ProcessState state) {
            boolean isReceiver = transfer.isReceiver();
            DataFunnel dataFunnel = null;
            boolean ok = true;

            try {
                receiver.initProcessState(state);
                state.setProtocolHandler(null);
                if (!isReceiver) {
                    receiver.log(state);
                }
                if (receiver.isIpAllowed(state)) {
                    // The funnel starts empty; unmarshall fills it with the decoded body so
                    // handleCbsRequest can read the token text from it.
                    dataFunnel = new DataFunnel(DataFunnel.EMPTY_BYTES, null, true);
                    receiver.unmarshall(state, dataFunnel, null, null);
                    if (isReceiver) {
                        ok = sendCbsResponse(state, transfer);
                    } else {
                        handleCbsRequest(request, transfer, dataFunnel, state);
                    }
                    // The funnel is emptied and its stats listener replaced with a no-op before
                    // the reply stages, so the request bytes do not carry over into the reply.
                    dataFunnel.clearContent();
                    dataFunnel.setStatsListener(DataFunnel.NO_OP_LISTENER);
                    receiver.marshall(state, dataFunnel);
                    // For a poll the request is null, so initProcessState marked the state GET and
                    // sendToClient wraps the message that sendCbsResponse stored into the final
                    // reply.
                    receiver.sendToClient(state, dataFunnel);
                }
            } catch (AbortException ex) {
                state.setHttpStatus(500);
            } catch (DataFunnelExportException ex) {
                state.setHttpStatus(500);
            } finally {
                if ((dataFunnel != null) && dataFunnel.isClearable()) {
                    dataFunnel.clearContent();
                }
            }
            return ok;
        }

        /**
         * Turns the CbsResponse that handleCbsRequest's reactor action left on this link into a
         * reply message: the request's message id as correlation id and a status-code application
         * property. The pending response is removed from the link so it is answered once. Returns
         * false when none is pending, such as on a poll that arrives before any token was
         * processed.
         */
        private boolean sendCbsResponse(ProcessState state, Amqp10Endpoint transfer) {
            Link link = transfer.getLink();
            CbsResponse response = Amqp10Utils.getCbsResponse(link);
            boolean responded = false;

            if (response != null) {
                Message message = Proton.message();
                Object correlationId = response.getCorrelationId();
                ApplicationProperties props = message.getApplicationProperties();
                Map propsMap = null;

                if (correlationId != null) {
                    message.setCorrelationId(correlationId);
                }
                if (props != null) {
                    propsMap = props.getValue();
                }
                if (propsMap == null) {
                    propsMap = new LinkedHashMap();
                    message.setApplicationProperties(new ApplicationProperties(propsMap));
                }
                propsMap.put("status-code", response.getStatusCode());
                state.putState(ProcessStateKey.AMQP10_RESPONSE_KEY, message);
                receiver.logCbsResponse(message, transfer, state);
                Amqp10Utils.setCbsResponse(link, (CbsResponse)null);
                responded = true;
            }
            return responded;
        }

        private void handleCbsRequest(Message request, Amqp10Endpoint transfer, DataFunnel dataFunnel, ProcessState state)
        throws DataFunnelExportException
        {
            Object correlationId = request.getMessageId();
            String replyTo = request.getReplyTo();
            String body = StringUtils.newStringUtf8(dataFunnel.getBytes());
            String[] parts = body.split(" ");
            ApplicationProperties props = request.getApplicationProperties();
            boolean expected = false;
            String sasNamespace = null;
            String deviceName = null;
            String ietfUsername = null;

            if (props != null) {
                Map propsMap = props.getValue();

                if (propsMap != null) {
                    Object op = propsMap.get("operation");
                    Object type = propsMap.get("type");

                    expected = "put-token".equals(op) && "azure-devices.net:sastoken".equals(type);
                }
            }
            if (expected && (parts.length == 2) && "SharedAccessSignature".equals(parts[0])) {
                String[] tokens = parts[1].split("&");
                Map map = new HashMap();

                for (String s : tokens) {
                    String[] keyValue = s.split("=");

                    // A pair that splits into other than two pieces, such as one with no '=' or a
                    // value that itself contains '=', is skipped.
                    if (keyValue.length == 2) {
                        map.put(keyValue[0], keyValue[1]);
                    }
                }
                String sr = (String)map.get("sr");

                if (!StringUtils.isEmpty(sr)) {
                    sr = PathDecoder.decode(sr);

                    int domainIndex = sr.indexOf(".");
                    int deviceIndex = sr.lastIndexOf("/devices/");

                    if (domainIndex >= 0) {
                        sasNamespace = sr.substring(0, domainIndex);
                    }
                    if (deviceIndex >= 0) {
                        deviceName = sr.substring(deviceIndex + "/devices/".length());
                    }
                    if (!StringUtils.isEmpty(sasNamespace) && !StringUtils.isEmpty(deviceName)) {
                        ietfUsername = deviceName + '@' + "sas." + sasNamespace;
                    }
                }
            }
            if (!StringUtils.isEmpty(ietfUsername) && !StringUtils.isEmpty(replyTo)) {
                String username = ietfUsername;

                // Runs on the reactor thread, since it walks the connection's links and posts an
                // event. It looks for an active sender link from $cbs to the reply-to address;
                // when none is found or the connection has no transport, no reply is prepared.
                enqueue(() -> {
                    ConnectionImpl connection = (ConnectionImpl)transfer.getLink().getSession().getConnection();
                    TransportImpl transport = connection.getTransport();
                    CollectorImpl collector = (CollectorImpl)reactor.collector();
                    Link link = connection.linkHead(ACTIVE_STATES, ACTIVE_STATES);

                    // Find the active CBS sender link that answers to the reply address
                    while (link != null) {
                        Source source = link.getSource();
                        Target target = link.getTarget();

                        if ((source != null) && (target != null) && (link instanceof Sender)) {
                            String sourceAddr = source.getAddress();
                            String targetAddr = target.getAddress();

                            if ("$cbs".equals(sourceAddr) && replyTo.equals(targetAddr)) {
                                break;
                            }
                        }
                        link = link.next(ACTIVE_STATES, ACTIVE_STATES);
                    }
                    if ((transport != null) && (link != null)) {
                        int statusCode;

                        // Only SAS policies accept the token: status 200, and the name plus the
                        // whole body text become the transport's username and password for the
                        // later login. Other policies answer 400.
                        if (externalSasl) {
                            statusCode = 200;
                            Amqp10Utils.setUsername(transport, username);
                            Amqp10Utils.setPassword(transport, body);
                        } else {
                            statusCode = 400;
                        }
                        // The reply waits on the link; the LINK_FLOW event put here makes
                        // onLinkFlow poll the link, and that poll's processCbsRequest picks the
                        // reply up through sendCbsResponse. onLinkFlow polls only while the link
                        // has credit and is not draining.
                        Amqp10Utils.setCbsResponse(link, new CbsResponse(statusCode, correlationId));
                        collector.put(Event.Type.LINK_FLOW, link);
                    }
                });
            } else {
                state.setHttpStatus(500);
            }
            // Logged for every put-token request, with a null name when parsing failed.
            LOG.fine("AMQP10LP_CBS_REQUEST", ietfUsername);
        }

        /**
         * Wraps the action with the current thread's logging context, queues it and wakes the
         * reactor: yield makes the running process call return and wakeup ends a blocking wait, so
         * run reaches runQueuedTasks promptly.
         */
        private void enqueue(DeferredAction task) {
            pendingTasks.add(new ContextualTask(task));
            reactor.yield();
            reactor.wakeup();
        }

        /**
         * Runs on the reactor thread, the queue's only consumer, so remove after isEmpty cannot
         * fail; actions queued while draining also run in this pass.
         */
        private void runQueuedTasks() {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.remove().run();
            }
        }

        /**
         * Settles an incoming message once the pipeline finished: Rejected with an error condition
         * in the error phase, Accepted otherwise. The outcome is sent only while the client has
         * not settled. configureLink gives receiver links ReceiverSettleMode.FIRST, so those
         * deliveries are always settled here; otherwise a delivery is settled only once the client
         * has settled too.
         */
        private static void settleDelivery(Delivery delivery, ProcessState state) {
            DeliveryState outcome;

            if (state.isErrorPhase()) {
                Rejected rejected = new Rejected();

                outcome = rejected;
                rejected.setError(buildErrorCondition(state));
            } else {
                outcome = Accepted.getInstance();
            }
            if (!delivery.remotelySettled()) {
                delivery.disposition(outcome);
            }
            if ((delivery.getLink().getReceiverSettleMode() == ReceiverSettleMode.FIRST) || delivery.remotelySettled()) {
                delivery.settle();
            }
        }

        /**
         * Sends the reply of a poll on the reactor thread. A closed sender aborts only when a
         * tracker waits for the result; an error phase closes the whole connection with the error
         * condition; a missing reply or zero credit aborts. Otherwise the message is encoded and
         * sent. Once the reply is handed off, the tracker's result comes from the settled path or
         * from onDelivery; in every other case the finally settles the tracker and frees the link.
         */
        private void sendResponse(Sender sender, ProcessState state)
        throws AbortException
        {
            Message response = (Message)state.getStateValue(ProcessStateKey.AMQP10_RESPONSE_KEY);
            Amqp10Delivery tracker = (Amqp10Delivery)state.getStateValue(ProcessStateKey.AMQP10_TRACKER_INFO_KEY);
            boolean doCleanup = true;

            try {
                if (!Amqp10Utils.isSenderActive(sender)) {
                    if (tracker != null) {
                        throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("AMQP10LP_SENDER_CLOSED")));
                    }
                } else if (state.isErrorPhase()) {
                    Connection connection = sender.getSession().getConnection();

                    connection.setCondition(buildErrorCondition(state));
                    connection.close();
                } else if (response == null) {
                    throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("AMQP10LP_NULL_MESSAGE")));
                } else if (sender.getCredit() > 0) {
                    byte[] buffer = new byte[MAX_BUFFER_SIZE];
                    SenderSettleMode settleMode = sender.getSenderSettleMode();

                    // Example: a 12 KB reply overflows the 5 KB buffer, then the 10 KB one, and
                    // fits into 20 KB on the third pass.
                    while (true) {
                        int size;

                        try {
                            size = response.encode(buffer, 0, buffer.length);
                        } catch (BufferOverflowException ex) {
                            // Grow the buffer until the encoded message fits
                            buffer = new byte[buffer.length * 2];
                            continue;
                        }
                        byte[] tag;

                        // Pre-settled links use the empty tag; the others reuse the tracker's tag
                        // or get a generated one so the client's outcome can be matched.
                        if (settleMode == SenderSettleMode.SETTLED) {
                            tag = EMPTY_BYTES;
                        } else {
                            tag = deliveryTag(tracker);
                        }

                        Delivery delivery = sender.delivery(tag);
                        int numBytesSent = sender.send(buffer, 0, size);

                        if (numBytesSent >= 0) {
                            sender.advance();
                            // A pre-settled send is complete at once: the tracker is accepted and,
                            // through updateLinkActivity, the link polls again while it still has
                            // credit.
                            if (settleMode == SenderSettleMode.SETTLED) {
                                delivery.settle();
                                if (tracker != null) {
                                    tracker.accept();
                                    doCleanup = false;
                                    updateLinkActivity(sender, true);
                                }
                                break;
                            } else {
                                // The tracker rides on the delivery until the client's outcome
                                // arrives in onDelivery, which settles it and resumes polling.
                                Amqp10Utils.setDeliveryTracker(delivery, tracker);
                                doCleanup = false;
                                break;
                            }
                        } else {
                            // A negative send result leaves doCleanup true, so the tracker is
                            // settled and the link freed in the finally.
                            break;
                        }
                    }
                } else {
                    throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("AMQP10LP_NO_CREDIT")));
                }
            } finally {
                if (doCleanup) {
                    if (tracker != null) {
                        tracker.settle(state);
                    }
                    updateLinkActivity(sender, false);
                }
            }
        }

        /**
         * Prefers the condition a pipeline stage stored under AMQP10_ERROR_KEY, copied into a new
         * object; otherwise reports INTERNAL_ERROR_CONDITION with the error state's reason, when
         * there is one.
         */
        private static ErrorCondition buildErrorCondition(ProcessState state) {
            ErrorCondition suppliedCondition = (ErrorCondition)state.getStateValue(ProcessStateKey.AMQP10_ERROR_KEY);
            ErrorCondition condition = new ErrorCondition();

            if (suppliedCondition == null) {
                ErrorInfo errorState = state.getErrorState();

                condition.setCondition(Amqp10Constants.INTERNAL_ERROR_CONDITION);
                if (errorState != null) {
                    condition.setDescription(errorState.getReason());
                }
            } else {
                condition.copyFrom(suppliedCondition);
            }
            return condition;
        }

        /**
         * Reuses the tracker's tag when it is 1 to 32 bytes long; otherwise uses the counter as
         * decimal text, so counter 7 gives the one byte of "7" and the counter moves on to 8.
         */
        private byte[] deliveryTag(Amqp10Delivery tracker) {
            byte[] bytes = null;

            if (tracker != null) {
                bytes = tracker.getDeliveryTag();
            }
            if ((bytes == null) || (bytes.length == 0) || (bytes.length > 32)) {
                bytes = String.valueOf(nextTrackerId++).getBytes();
            }
            return bytes;
        }

        public void logListenerError(String pattern, Exception e) {
            receiver.logListenerError(pattern, e);
        }

        /**
         * Read through the receiver's policy on each call; ProxyEventHandler reads it once at
         * construction.
         */
        public boolean isVerboseLogging() {
            return ((Amqp10ListenerPolicy)receiver.getNetworkPolicy()).isVerboseLogging();
        }

        private static void configureReactor(ReactorImpl reactor) {
            reactor.setTimeout(3141L);
        }

        /**
         * Uses Amqp10ThreadPool so the pool's stopJob marks each DeliveryTask done. Threads are
         * daemons and the maximum comes from the listener defaults. A start failure is wrapped in
         * IOException, which the ReactorRunner constructor turns into a start failure.
         */
        private static ThreadPool createThreadPool()
        throws IOException
        {
            ThreadPool pool = new Amqp10ThreadPool();

            pool.setName(LISTENER_POLICY_NAME);
            pool.setMaxThreads(ListenerDefaults.getMaxThreads());
            pool.setDaemon(true);
            try {
                pool.start();
            } catch (Exception ex) {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("POLICY_LISTENER_FAILED_TO_START_THREAD_POOL"), ex);
            }
            return pool;
        }

        /**
         * Always true, so onLinkFlow always marks a draining sender link as ignored.
         */
        private boolean isDrainAllowed() {
            return true;
        }

        /**
         * Polls a sender link unless a drain request marked it ignored; the poll runs through
         * dispatch with no request message.
         */
        private void requestLinkFlow(Link link) {
            if (!Amqp10Utils.isIgnored(link)) {
                dispatchWithoutDelivery(Amqp10Endpoint.fromLink(link));
            }
        }

        /**
         * Clears the link's receiving flag so the next poll can dispatch. With requestCredit, a
         * sender that still has credit and is not draining is polled again at once, which keeps
         * replies going one after another until the credit runs out.
         */
        private void updateLinkActivity(Link link, boolean requestCredit) {
            LinkActivity activity = Amqp10Utils.getLinkActivity(link);

            activity.setReceiving(false);
            if (requestCredit && (link instanceof Sender) && (link.getCredit() > 0) && !link.getDrain()) {
                requestLinkFlow(link);
            }
        }
    }

    /**
     * Root reactor handler. The two handlers added in the constructor are its children, so each
     * event reaches them too: one opens and closes endpoints to follow the client, the other tops
     * up receiver credit and answers drains. This class itself configures new connections,
     * sessions and links, decides SASL, frees closed endpoints, reads incoming messages and
     * completes outgoing deliveries.
     */
    private static final class ProxyEventHandler
    extends BaseHandler
    {
        private final ReactorRunner runner;
        /**
         * One container id per handler, so all connections of one listener start share it.
         */
        private final String containerId = UUID.randomUUID().toString();
        private final Map<Symbol, Object> connectionProperties;
        private final Symbol[] offeredCapabilities;
        private final boolean debugEnabled;

        private ProxyEventHandler(ReactorRunner runner) {
            this.runner = runner;
            connectionProperties = buildConnectionProperties();
            offeredCapabilities = buildOfferedCapabilities();
            // Verbose logging is read once here; later policy changes are not seen by this
            // handler.
            debugEnabled = runner.isVerboseLogging();
            add(new EndpointOpenCloseHandler());
            add(new CreditFlowHandler(MAX_CREDIT));
        }

        /**
         * Runs before the connection is opened locally, so the container id, empty hostname,
         * properties and capabilities go into the open frame sent when EndpointOpenCloseHandler
         * opens it.
         */
        @Override
        public void onConnectionInit(Event event) {
            traceEvent(event);
            configureConnection(event.getConnection());
        }

        @Override
        public void onConnectionBound(Event event) {
            Connection connection = event.getConnection();

            traceEvent(event);
            enableTracing(connection);
            logSslConnection(connection);
        }

        /**
         * Frees the connection once its transport is unbound.
         */
        @Override
        public void onConnectionUnbound(Event event) {
            traceEvent(event);
            event.getConnection().free();
        }

        /**
         * When the client's end of the connection is not active, never opened or already closed,
         * pending output bytes are discarded instead of being written.
         */
        @Override
        public void onConnectionLocalClose(Event event) {
            Connection connection = event.getConnection();
            Transport transport = connection.getTransport();

            traceEvent(event);
            if (connection.getRemoteState() != EndpointState.ACTIVE) {
                drainOutput(transport);
            }
        }

        @Override
        public void onSessionInit(Event event) {
            traceEvent(event);
            configureSession(event.getSession());
        }

        /**
         * Sessions and links are freed as soon as they close locally; EndpointOpenCloseHandler
         * closes them when the client does.
         */
        @Override
        public void onSessionLocalClose(Event event) {
            traceEvent(event);
            event.getSession().free();
        }

        @Override
        public void onLinkInit(Event event) {
            traceEvent(event);
            configureLink(event.getLink());
        }

        @Override
        public void onLinkLocalClose(Event event) {
            traceEvent(event);
            event.getLink().free();
        }

        /**
         * Decides SASL for an accepted client once its chosen mechanism is known and SASL is not
         * done yet: a mechanism missing from the remote list fails, EXTERNAL and ANONYMOUS pass
         * without a check, and PLAIN passes when the message is well formed, with the password
         * left to authenticateSasl. Writing is then turned on and the selectable updated so the
         * outcome frame goes out.
         */
        @Override
        public void onSelectableUpdated(Event event) {
            Selectable selectable = event.getSelectable();
            Transport transport = TransportAcceptor.transportOf(selectable);
            ReactorImpl reactor = (ReactorImpl)selectable.getReactor();

            traceEvent(event);
            if ((transport != null) && (runner.saslMechanism != null)) {
                SaslImpl sasl = (SaslImpl)transport.sasl();
                Symbol chosenMechSymbol = sasl.getChosenMechanism();
                String[] remoteMechCandidates = sasl.getRemoteMechanisms();

                if (!sasl.isDone() && (chosenMechSymbol != null)) {
                    SaslMechanism chosenMech = SaslMechanism.valueOf(chosenMechSymbol.toString());

                    if (!Arrays.asList(remoteMechCandidates).contains(chosenMech.getValue())) {
                        sasl.done(Sasl.PN_SASL_AUTH);
                    } else if (chosenMech == SaslMechanism.EXTERNAL) {
                        sasl.done(Sasl.PN_SASL_OK);
                    } else if (chosenMech == SaslMechanism.PLAIN) {
                        handlePlainSasl(sasl, transport);
                    } else if (chosenMech == SaslMechanism.ANONYMOUS) {
                        sasl.done(Sasl.PN_SASL_OK);
                    } else {
                        sasl.done(Sasl.PN_SASL_AUTH);
                    }
                    selectable.setWriting(true);
                    reactor.update(selectable);
                }
            }
        }

        /**
         * The served proton-j hands SELECTABLE_UPDATED events to onSelectableWritable.
         */
        @Override
        public void onSelectableWritable(Event event) {
            if (event.getType() == Event.Type.SELECTABLE_UPDATED) {
                onSelectableUpdated(event);
            }
        }

        /**
         * Closes the output side and throws away any pending output; Math.max keeps the pop count
         * at 0 when pending is negative. At fine level, a framing error described as connection
         * aborted on a TLS listener is logged as a TLS peer shutdown, and anything else as a
         * transport error with its description.
         */
        @Override
        public void onTransportError(Event event) {
            Transport transport = event.getTransport();

            transport.close_head();
            transport.pop(Math.max(transport.pending(), 0));
            if (LOG.isFineEnabled()) {
                ErrorCondition condition = transport.getCondition();
                Symbol errorCondition = condition.getCondition();
                String description = condition.getDescription();
                boolean sslEnabled = runner.receiver.policy.isListenerSslEnabled();
                SocketChannel channel = channelOf(transport);
                SocketAddress remoteAddress = null;
                SocketAddress localAddress = null;

                if (channel != null) {
                    try {
                        remoteAddress = channel.getRemoteAddress();
                        localAddress = channel.getLocalAddress();
                    } catch (IOException ex) {
                        // Addresses are only used for logging
                    }
                }
                if (sslEnabled && (ConnectionError.FRAMING_ERROR.equals(errorCondition) &&
                                   CONNECTION_ABORTED.equals(description))) {
                    LOG.fine("SSL_CONNECTION_FAILED", new Object[] {remoteAddress, localAddress}, SSL_PEER_SHUT_DOWN);
                } else {
                    LOG.fine("AMQP10LP_TRANSPORT_ERROR", new Object[] {remoteAddress, localAddress, condition.getDescription()});
                }
            }
        }

        /**
         * If the client never sent its open, the input side is closed too, so both sides of the
         * transport end up closed.
         */
        @Override
        public void onTransportHeadClosed(Event event) {
            Transport transport = event.getTransport();

            traceEvent(event);
            if (transport.getRemoteState() == EndpointState.UNINITIALIZED) {
                transport.close_tail();
            }
        }

        /**
         * Handles two kinds of delivery: an outgoing reply with a tracker, whose client outcome is
         * mirrored, settled and reported to the tracker before polling resumes; or a complete
         * incoming message, which is read whole, decoded and dispatched. Partial messages wait for
         * later DELIVERY events.
         */
        @Override
        public void onDelivery(Event event) {
            Delivery delivery = event.getDelivery();
            Link link = delivery.getLink();
            Amqp10Delivery tracker = Amqp10Utils.getDeliveryTracker(delivery);

            traceEvent(event);
            if (tracker != null) {
                DeliveryState remoteState = delivery.getRemoteState();

                // Only the first remote outcome counts; a delivery already settled is left alone.
                if ((remoteState != null) && !delivery.isSettled()) {
                    if (!delivery.remotelySettled()) {
                        delivery.disposition(remoteState);
                    }
                    delivery.settle();
                    Amqp10Utils.setDeliveryTracker(delivery, null);
                    // Any outcome other than Accepted, such as Released or Modified, is reported
                    // to the tracker as a reject.
                    if (remoteState instanceof Accepted) {
                        tracker.accept();
                    } else {
                        tracker.reject();
                    }
                    runner.updateLinkActivity(link, true);
                }
            } else if (delivery.isReadable() && !delivery.isPartial()) {
                Receiver receiver = (Receiver)link;
                // delivery.pending() is the whole message size here, since partial deliveries are
                // excluded above.
                byte[] bytes = new byte[delivery.pending()];
                int bytesRead = receiver.recv(bytes, 0, bytes.length);
                Message request = Proton.message();
                Amqp10Endpoint transfer = Amqp10Endpoint.fromLink(receiver);

                // advance moves the link on to its next delivery before the message is handed to a
                // pool thread.
                receiver.advance();
                request.decode(bytes, 0, bytesRead);
                runner.dispatchDelivery(delivery, request, transfer);
            }
        }

        /**
         * A sender link with credit is polled for a reply. A drain request instead marks it
         * ignored so requestLinkFlow stops polling it; CreditFlowHandler answers the drain itself.
         */
        @Override
        public void onLinkFlow(Event event) {
            Link link = event.getLink();

            if ((link instanceof Sender) && (link.getCredit() > 0)) {
                if (link.getDrain()) {
                    if (runner.isDrainAllowed()) {
                        Amqp10Utils.setIgnored(link, true);
                    }
                } else {
                    runner.requestLinkFlow(link);
                }
            }
        }

        /**
         * Reactor lifecycle events are not traced; every other event without its own method is.
         */
        @Override
        public void onUnhandled(Event event) {
            switch (event.getType()) {
                case REACTOR_INIT:
                case REACTOR_QUIESCED:
                case REACTOR_FINAL:
                    break;
                default:
                    traceEvent(event);
                    break;
            }
        }

        private void configureConnection(Connection connection) {
            connection.setContainer(containerId);
            connection.setHostname("");
            connection.setProperties(connectionProperties);
            connection.setOfferedCapabilities(offeredCapabilities);
        }

        /**
         * The capacity is multiplied in long and capped at Integer.MAX_VALUE, so a product past
         * 2147483647 becomes exactly that instead of wrapping to a negative int.
         */
        private static void configureSession(Session session) {
            session.setIncomingCapacity((int)Math.min((long)Amqp10Constants.MAX_MESSAGE_SIZE * Amqp10Constants.BUFFER_SIZE_SMALL, Integer.MAX_VALUE));
            session.setOutgoingWindow(Amqp10Constants.BUFFER_SIZE);
            // The served proton-j sends no handle-max of its own in the begin frame.
        }

        /**
         * Called on link init. Adopts the client's source and target when none is set locally,
         * copying them through the helpers below. Receiver links use ReceiverSettleMode.FIRST,
         * which settleDelivery relies on; sender links mirror both settle modes of the client.
         * Every link gets its LinkActivity here, which dispatch and updateLinkActivity read later.
         */
        private static void configureLink(Link link) {
            Source source = link.getSource();
            Target target = link.getTarget();
            Source remoteSource = link.getRemoteSource();
            Target remoteTarget = link.getRemoteTarget();

            // The served proton-j sends no max-message-size in the attach frame.
            if ((source == null) && (remoteSource != null)) {
                configureLinkSource(link, remoteSource);
            }
            if ((target == null) && (remoteTarget != null)) {
                configureLinkTarget(link, remoteTarget);
            }
            if (link instanceof Receiver) {
                link.setSenderSettleMode(link.getRemoteSenderSettleMode());
                link.setReceiverSettleMode(ReceiverSettleMode.FIRST);
            } else {
                link.setSenderSettleMode(link.getRemoteSenderSettleMode());
                link.setReceiverSettleMode(link.getRemoteReceiverSettleMode());
            }
            Amqp10Utils.setLinkActivity(link, new LinkActivity());
        }

        /**
         * Copies a messaging Source field by field. A dynamic source without an address gets a
         * random UUID address. For sender links the offered outcomes become SETTLED_OUTCOMES and
         * the default becomes REJECTED_OUTCOME. Capabilities pass through
         * Amqp10Utils.filterDestinationTypes. Any other Source kind is used as it is.
         */
        private static void configureLinkSource(Link link, Source remoteSource) {
            Source source = remoteSource;
            if (remoteSource instanceof org.apache.qpid.proton.amqp.messaging.Source) {
                org.apache.qpid.proton.amqp.messaging.Source remoteMessageSource = (org.apache.qpid.proton.amqp.messaging.Source)remoteSource;
                org.apache.qpid.proton.amqp.messaging.Source messageSource = new org.apache.qpid.proton.amqp.messaging.Source();
                String address = remoteMessageSource.getAddress();
                Symbol[] capabilities = remoteMessageSource.getCapabilities();
                Symbol[] outcomes = remoteMessageSource.getOutcomes();
                Object defaultOutcome = remoteMessageSource.getDefaultOutcome();

                if (remoteMessageSource.getDynamic() && StringUtils.isEmpty(address)) {
                    address = generateAddress();
                }
                if (link instanceof Sender) {
                    outcomes = SETTLED_OUTCOMES;
                    defaultOutcome = REJECTED_OUTCOME;
                }
                messageSource.setAddress(address);
                messageSource.setCapabilities(Amqp10Utils.filterDestinationTypes(capabilities));
                messageSource.setDefaultOutcome((Outcome)defaultOutcome);
                messageSource.setDistributionMode(remoteMessageSource.getDistributionMode());
                messageSource.setDurable(remoteMessageSource.getDurable());
                messageSource.setDynamic(remoteMessageSource.getDynamic());
                messageSource.setDynamicNodeProperties(remoteMessageSource.getDynamicNodeProperties());
                messageSource.setExpiryPolicy(remoteMessageSource.getExpiryPolicy());
                messageSource.setFilter(remoteMessageSource.getFilter());
                messageSource.setOutcomes(outcomes);
                messageSource.setTimeout(remoteMessageSource.getTimeout());
                source = messageSource;
            }
            link.setSource(source);
        }

        /**
         * Same copy for a messaging Target, without outcomes. A transaction Coordinator is rebuilt
         * with only its capabilities, filtered by Amqp10Utils.filterLinkProperties. Other Target
         * kinds are used as they are.
         */
        private static void configureLinkTarget(Link link, Target remoteTarget) {
            Object target = remoteTarget;
            if (remoteTarget instanceof org.apache.qpid.proton.amqp.messaging.Target) {
                org.apache.qpid.proton.amqp.messaging.Target remoteMessageTarget = (org.apache.qpid.proton.amqp.messaging.Target)remoteTarget;
                org.apache.qpid.proton.amqp.messaging.Target messageTarget = new org.apache.qpid.proton.amqp.messaging.Target();
                String address = remoteMessageTarget.getAddress();
                Symbol[] capabilities = remoteMessageTarget.getCapabilities();

                if (remoteMessageTarget.getDynamic() && StringUtils.isEmpty(address)) {
                    address = generateAddress();
                }
                messageTarget.setAddress(address);
                messageTarget.setCapabilities(Amqp10Utils.filterDestinationTypes(capabilities));
                messageTarget.setDurable(remoteMessageTarget.getDurable());
                messageTarget.setDynamic(remoteMessageTarget.getDynamic());
                messageTarget.setDynamicNodeProperties(remoteMessageTarget.getDynamicNodeProperties());
                messageTarget.setExpiryPolicy(remoteMessageTarget.getExpiryPolicy());
                messageTarget.setTimeout(remoteMessageTarget.getTimeout());
                target = messageTarget;
            } else if (remoteTarget instanceof org.apache.qpid.proton.amqp.transaction.Coordinator) {
                org.apache.qpid.proton.amqp.transaction.Coordinator remoteCoordinator = (org.apache.qpid.proton.amqp.transaction.Coordinator)remoteTarget;
                org.apache.qpid.proton.amqp.transaction.Coordinator coordinator = new org.apache.qpid.proton.amqp.transaction.Coordinator();
                Symbol[] capabilities = remoteCoordinator.getCapabilities();

                coordinator.setCapabilities(Amqp10Utils.filterLinkProperties(capabilities));
                target = coordinator;
            }
            link.setTarget((org.apache.qpid.proton.amqp.transport.Target)target);
        }

        /**
         * Random UUID used as the address of a dynamic source or target the client left unnamed.
         */
        private static String generateAddress() {
            return UUID.randomUUID().toString();
        }

        /**
         * Returns null when the transport's selectable wraps something other than a SocketChannel,
         * so the log helpers skip the addresses.
         */
        private static SocketChannel channelOf(Transport transport) {
            SelectableChannel selectable = ((TransportImpl)transport).getSelectable().getChannel();
            SocketChannel channel = null;

            if (selectable instanceof SocketChannel) {
                channel = (SocketChannel)selectable;
            }
            return channel;
        }

        /**
         * Logs the TLS connection's addresses at fine level; a failed address lookup just skips
         * the log line.
         */
        private void logSslConnection(Connection connection) {
            boolean sslEnabled = runner.receiver.policy.isListenerSslEnabled();
            SocketChannel channel = channelOf(connection.getTransport());

            if (LOG.isFineEnabled() && sslEnabled && (channel != null)) {
                try {
                    SocketAddress remoteAddress = channel.getRemoteAddress();
                    SocketAddress localAddress = channel.getLocalAddress();

                    LOG.fine("SSL_CONNECTION_RECEIVED", new Object[] {remoteAddress, localAddress});
                } catch (IOException ex) {
                    // Addresses are only used for logging
                }
            }
        }

        /**
         * Frame tracing needs both fine logging and the policy's verbose logging.
         */
        private void enableTracing(Connection connection) {
            if (LOG.isFineEnabled() && debugEnabled) {
                TransportImpl transport = (TransportImpl)connection.getTransport();

                if (transport != null) {
                    // The served proton-j traces the AMQP frames only, not the SASL frames.
                    transport.setProtocolTracer(FRAME_TRACER);
                }
            }
        }

        /**
         * One map shared as the open-frame properties of every connection.
         */
        private static Map<Symbol, Object> buildConnectionProperties() {
            Map properties = new HashMap();

            properties.put(Amqp10Constants.PRODUCT_KEY, Amqp10Constants.LICENSE_INFO);
            properties.put(Amqp10Constants.VERSION_KEY, Amqp10Constants.VERSION);
            return properties;
        }

        private static Symbol[] buildOfferedCapabilities() {
            return new Symbol[] {Amqp10Constants.ANONYMOUS_RELAY_CAPABILITY};
        }

        private void traceEvent(Event event) {
            if (LOG.isFineEnabled() && debugEnabled) {
                LOG.fine("AMQP10LP_EVENT", event.getType().name());
            }
        }

        /**
         * Throws away buffered output rather than writing it: each round marks the whole buffer
         * consumed, until the transport closes or has nothing left.
         */
        private static void drainOutput(Transport transport) {
            while ((transport != null) && !transport.isClosed()) {
                ByteBuffer output = transport.getOutputBuffer();

                if ((output != null) && output.hasRemaining()) {
                    output.position(output.limit());
                    transport.outputConsumed();
                } else {
                    break;
                }
            }
        }

        /**
         * PLAIN carries authzid, authcid and password separated by NUL bytes. Example: the bytes
         * NUL user1 NUL secret1 give an empty authzid, so the outcome is OK and user1 with secret1
         * are stored on the transport for authenticateSasl. A non-empty authzid, no pending data,
         * a state other than STEP, or a null split fails with PN_SASL_AUTH.
         */
        private static void handlePlainSasl(Sasl sasl, Transport transport) {
            int pendingCount = sasl.pending();
            Sasl.SaslOutcome outcome = Sasl.PN_SASL_AUTH;

            if ((pendingCount > 0) && (sasl.getState() == Sasl.SaslState.PN_SASL_STEP)) {
                byte[] bytes = new byte[pendingCount];

                sasl.recv(bytes, 0, bytes.length);
                String[] parts = Amqp10Utils.splitNullTerminated(bytes);
                if (parts != null) {
                    String authzid = parts[0];
                    String authcid = parts[1];
                    String password = parts[2];

                    if (StringUtils.isEmpty(authzid)) {
                        outcome = Sasl.PN_SASL_OK;
                        Amqp10Utils.setUsername(transport, authcid);
                        Amqp10Utils.setPassword(transport, password);
                    }
                }
            }
            sasl.done(outcome);
        }
    }

    /**
     * Carries the document context and policy log config of the thread that queued the action onto
     * the reactor thread, and clears both afterwards so the next action starts clean. An exception
     * from the action is logged and swallowed, so one failing reply does not stop runQueuedTasks.
     */
    private static final class ContextualTask
    implements Runnable
    {
        /**
         * Captured at construction, so enqueue takes the context of whichever thread calls it.
         */
        private final String context = DocIdentificationManager.getContext();
        private final PolicyLogConfig policyLogConfig = TypedLogger.getPolicyConfig();
        private final DeferredAction action;

        public ContextualTask(DeferredAction action) {
            this.action = action;
        }

        @Override
        public void run() {
            DocIdentificationManager.setContext(context);
            TypedLogger.setPolicyConfig(policyLogConfig);
            try {
                action.perform();
            } catch (Exception ex) {
                if (LOG.isFineEnabled()) {
                    LOG.info("AMQP10LP_SEND_TO_CLIENT_FAILED", ex.getMessage(), ex);
                }
            } finally {
                DocIdentificationManager.clearContext();
                TypedLogger.clearPolicyConfig();
            }
        }
    }

    /**
     * Pool job for one dispatch. Exceptions from processDelivery are logged. For endpoints whose
     * isReceiver is false, a dispatch deferred while this one ran is taken from the link and
     * queued for the reactor thread, where it calls dispatch again with retry true.
     */
    private static final class DeliveryTask
    implements Runnable
    {
        private final ReactorRunner runner;
        private final Delivery delivery;
        private final Message message;
        private final Amqp10Endpoint endpoint;
        private boolean done;

        public DeliveryTask(ReactorRunner runner, Delivery delivery, Message message, Amqp10Endpoint endpoint) {
            this.runner = runner;
            this.delivery = delivery;
            this.message = message;
            this.endpoint = endpoint;
        }

        @Override
        public void run() {
            try {
                runner.processDelivery(delivery, message, endpoint);
            } catch (Exception ex) {
                runner.logListenerError("AMQP10LP_EXCEPTION", ex);
            } finally {
                if (!endpoint.isReceiver()) {
                    DeferredAction task = Amqp10Utils.getLinkActivity(endpoint.getLink()).takeDeferred();

                    if (task != null) {
                        runner.enqueue(task);
                    }
                }
            }
        }

        public void markDone() {
            done = true;
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * Pool subclass whose stopJob marks the DeliveryTask done; dispatch submits only
     * DeliveryTasks, so the cast holds.
     */
    private static final class Amqp10ThreadPool
    extends ThreadPool
    {
        @Override
        protected void stopJob(Thread thread, Object object) {
            ((DeliveryTask)object).markDone();
        }
    }

    /**
     * Follows the client: a remote open opens the local end if it is still uninitialized, and a
     * remote close closes it unless already closed. The local close then makes ProxyEventHandler
     * free the endpoint.
     */
    private static final class EndpointOpenCloseHandler
    extends BaseHandler
    {
        private static void openIfUninitialized(Endpoint endpoint) {
            if (endpoint.getLocalState() == EndpointState.UNINITIALIZED) {
                endpoint.open();
            }
        }

        private static void closeIfOpen(Endpoint endpoint) {
            if (endpoint.getLocalState() != EndpointState.CLOSED) {
                endpoint.close();
            }
        }

        @Override
        public void onConnectionRemoteOpen(Event event) {
            openIfUninitialized(event.getConnection());
        }

        @Override
        public void onSessionRemoteOpen(Event event) {
            openIfUninitialized(event.getSession());
        }

        @Override
        public void onLinkRemoteOpen(Event event) {
            openIfUninitialized(event.getLink());
        }

        @Override
        public void onConnectionRemoteClose(Event event) {
            closeIfOpen(event.getConnection());
        }

        @Override
        public void onSessionRemoteClose(Event event) {
            closeIfOpen(event.getSession());
        }

        @Override
        public void onLinkRemoteClose(Event event) {
            closeIfOpen(event.getLink());
        }
    }

    /**
     * Keeps receiver links supplied with credit and answers drain requests on sender links, on
     * link open, flow and delivery events.
     */
    private static final class CreditFlowHandler
    extends BaseHandler
    {
        private final int creditWindow;

        /**
         * A window of 1 or less is refused; with integer division, half of such a window is 0.
         */
        public CreditFlowHandler(int window) {
            if (window <= 1) {
                throw new IllegalArgumentException();
            }

            creditWindow = window;
        }

        @Override
        public void onUnhandled(Event event) {
            switch (event.getType()) {
                case LINK_LOCAL_OPEN:
                case LINK_REMOTE_OPEN:
                case LINK_FLOW:
                case DELIVERY:
                    replenishCredit(event.getLink());
                    break;
            }
        }

        /**
         * Example with window 1000: credit 499 leaves 501 missing, more than 500, so 501 credits
         * are granted and the link is back at 1000; at credit 500 nothing is granted. A sender
         * with a drain request calls drained to answer it.
         */
        private void replenishCredit(Link link) {
            if (link instanceof Receiver) {
                Receiver receiver = (Receiver)link;
                int additional = creditWindow - link.getCredit();

                if (additional > (creditWindow / 2)) {
                    receiver.flow(additional);
                }
            } else if (link instanceof Sender) {
                Sender sender = (Sender)link;

                if (sender.getDrain()) {
                    sender.drained();
                }
            }
        }
    }

    /**
     * TLS settings for the listener in server mode; unsecured clients are not accepted. The
     * termination policy is looked up once at listener start, and each connection gets its own
     * SSLContext and SSLEngine built from it.
     */
    private static final class ServerSslDomain
    extends SslDomainImpl
    {
        private final SslTerminationPolicy terminationPolicy;

        public ServerSslDomain(Amqp10ListenerPolicy listenerPolicy) {
            terminationPolicy = SecurityPolicyManager.getInstance().getSslTerminationPolicy(listenerPolicy.getListenerSslPolicyName());
            allowUnsecuredClient(false);
            init(SslDomain.Mode.SERVER);
        }

        /**
         * Applies the policy's cipher suites and protocols, server mode, and client authentication
         * when the policy asks for it. Peer details come from TransportAcceptor; with them the
         * engine logs the client as /host:port next to the listener's socket address and keeps
         * certificates on that transport. Without them both addresses are empty and no transport
         * is kept.
         */
        @Override
        public ProtonSslEngine createSslEngine(SslPeerDetails peerDetails) {
            SSLContext sslContext = SslUtils.createSslContext(terminationPolicy);
            SSLEngine engine;
            String localDetails;
            String remoteDetails;

            if (peerDetails == null) {
                engine = sslContext.createSSLEngine();
                remoteDetails = "";
                localDetails = "";
            } else {
                TransportPeerDetails peerDetailsImpl = (TransportPeerDetails)peerDetails;

                engine = sslContext.createSSLEngine(peerDetails.getHostname(), peerDetails.getPort());
                remoteDetails = peerDetailsImpl.getLocalAddress();
                localDetails = "/" + peerDetailsImpl.getHostname() + ":" + peerDetailsImpl.getPort();
            }
            engine.setEnabledCipherSuites(terminationPolicy.getEnabledCipherSuites());
            engine.setEnabledProtocols(terminationPolicy.getEnabledProtocols());
            engine.setUseClientMode(false);
            engine.setNeedClientAuth(terminationPolicy.isAuthenticateClient());
            return new LoggingSslEngine(engine, remoteDetails, localDetails,
                                        (peerDetails instanceof TransportPeerDetails) ? ((TransportPeerDetails)peerDetails).getTransport() : null);
        }
    }

    /**
     * The TLS engine of a client connection. It logs the handshake and keeps the client's
     * certificates with the transport of the connection.
     */
    private static final class LoggingSslEngine
    extends Amqp10SslEngine
    {
        private final String localAddress;
        private final String remoteAddress;
        private final Transport transport;
        private boolean handshakeLogged;

        public LoggingSslEngine(SSLEngine engine, String localAddress, String remoteAddress, Transport transport) {
            super(engine);
            this.localAddress = localAddress;
            this.remoteAddress = remoteAddress;
            this.transport = transport;
        }

        /**
         * An SSLException is logged and rethrown by logHandshakeFailure, so checkHandshake only
         * ever sees a real result.
         */
        @Override
        public SSLEngineResult wrap(ByteBuffer ad, ByteBuffer source)
        throws SSLException
        {
            SSLEngineResult result = null;

            try {
                result = super.wrap(ad, source);
            } catch (SSLException ex) {
                logHandshakeFailure(ex);
            }
            checkHandshake(result);
            return result;
        }

        @Override
        public SSLEngineResult unwrap(ByteBuffer input, ByteBuffer dest)
        throws SSLException
        {
            SSLEngineResult result = null;

            try {
                result = super.unwrap(input, dest);
            } catch (SSLException ex) {
                logHandshakeFailure(ex);
            }
            checkHandshake(result);
            return result;
        }

        /**
         * Acts once, on the first FINISHED status: stores the client's certificates on the
         * transport through Amqp10Utils.setPeerCertificates and, at fine level, logs protocol,
         * cipher, abbreviated session id and certificate chain. A client without certificates is
         * not an error here.
         */
        private void checkHandshake(SSLEngineResult result) {
            if ((result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) && !handshakeLogged) {
                handshakeLogged = true;
                if (transport != null) {
                    try {
                        Amqp10Utils.setPeerCertificates(transport, engine.getSession().getPeerCertificates());
                    } catch (SSLPeerUnverifiedException ex) {
                        // The client showed no certificate
                    }
                }
                if (LOG.isFineEnabled()) {
                    SSLSession session = engine.getSession();
                    String protocol = session.getProtocol();
                    String cipher = session.getCipherSuite();
                    String sessId = LoggingSSLSocket.abbreviateSessionId(session);

                    LOG.fine("SSL_HANDSHAKE_COMPLETED", new Object[] {remoteAddress, localAddress, protocol, cipher, sessId});
                    try {
                        CertificateTrustManager.logCertChain("SSL_PEER_CERTIFICATES", (X509Certificate[])session.getPeerCertificates());
                    } catch (SSLPeerUnverifiedException ex) {
                        // No verified peer certificates to log
                    }
                }
            }
        }

        /**
         * Logs at fine level and always rethrows the same exception.
         */
        private void logHandshakeFailure(SSLException ex)
        throws SSLException
        {
            if (LOG.isFineEnabled()) {
                LOG.fine("SSL_CONNECTION_FAILED", new Object[] {remoteAddress, localAddress}, ex);
            }
            throw ex;
        }
    }

    /**
     * The peer of a TLS connection, with the transport of the connection.
     */
    private static final class TransportPeerDetails
    extends SslPeerDetailsImpl
    {
        private final Transport transport;
        private final String localAddress;

        TransportPeerDetails(Transport transport, String hostname, int port, String localAddress) {
            super(hostname, port);
            this.transport = transport;
            this.localAddress = localAddress;
        }

        Transport getTransport() {
            return transport;
        }

        /**
         * @return the address of the listener the client connected to
         */
        String getLocalAddress() {
            return localAddress;
        }
    }

    /**
     * Accepts the clients of the listener. (The served proton-j reactor accepts with SASL
     * ANONYMOUS only.) Each transport gets the listener's frame limits, idle timeout, TLS and SASL
     * mechanism; ProxyEventHandler decides the SASL outcome.
     */
    private static final class TransportAcceptor
    extends IOHandler
    implements Acceptor
    {
        /**
         * Attachment key under which accept stores the transport on the client's selectable;
         * transportOf reads it back for ProxyEventHandler.
         */
        private static final String TRANSPORT_KEY = "transport";
        /** The record key by which the reactor's IO handler knows a connection it did not open itself. */
        private static final String ACCEPTOR_KEY = "pn_reactor_connection_acceptor";
        private final Selectable listening;
        private final String mechanism;
        private final SslDomain sslDomain;
        private final int idleTimeout;

        /**
         * Opens a non-blocking server socket on host and port and registers it with the reactor:
         * readiness calls accept, and freeing the selectable closes the socket. A bind failure
         * throws IOException to ReactorRunner.
         */
        TransportAcceptor(Reactor reactor, String host, int port, String mechanism, SslDomain sslDomain, int idleTimeout)
        throws IOException
        {
            this.mechanism = mechanism;
            this.sslDomain = sslDomain;
            this.idleTimeout = idleTimeout;
            final ServerSocketChannel channel = ServerSocketChannel.open();
            channel.configureBlocking(false);
            channel.bind(new InetSocketAddress(host, port));
            Selectable selectable = reactor.selectable();
            listening = selectable;
            selectable.setChannel(channel);
            selectable.onReadable(this::accept);
            selectable.onFree(s -> {
                try {
                    channel.close();
                } catch (IOException ex) {
                    LOG.fine("AMQP10LP_CLEANUP_FAILED", ex);
                }
            });
            selectable.setReading(true);
            reactor.update(selectable);
        }

        /**
         * @return the transport of a client's selectable, or null
         */
        static Transport transportOf(Selectable selectable) {
            return selectable.attachments().get(TRANSPORT_KEY, Transport.class);
        }

        /**
         * Accepts one client; a null from the non-blocking accept means nothing was waiting. The
         * connection gets the reactor's handler, so its events reach ProxyEventHandler, plus the
         * acceptor record. The transport gets its limits, the idle timeout when above 0, a server
         * SASL layer offering only the listener's mechanism, and TLS when configured; it is then
         * bound and wrapped in a selectable that carries it. An IOException drops only this
         * client.
         */
        private void accept(Selectable selectable) {
            Reactor reactor = selectable.getReactor();
            try {
                SocketChannel socketChannel = ((ServerSocketChannel)selectable.getChannel()).accept();
                if (socketChannel == null) {
                    return;
                }
                Socket socket = socketChannel.socket();
                SocketUtil.consumeCachedPort(socket);
                Connection connection = reactor.connection(reactor.getHandler());
                connection.attachments().set(ACCEPTOR_KEY, Acceptor.class, this);
                Transport transport = Proton.transport();

                transport.setMaxFrameSize(Amqp10Constants.MAX_MESSAGE_SIZE);
                transport.setChannelMax(Amqp10Constants.MAX_FRAME_SIZE);
                if (idleTimeout > 0) {
                    transport.setIdleTimeout(idleTimeout);
                }
                if (mechanism != null) {
                    Sasl sasl = transport.sasl();
                    sasl.server();
                    sasl.setMechanisms(mechanism);
                }
                if (sslDomain != null) {
                    transport.ssl(sslDomain, new TransportPeerDetails(transport, socket.getInetAddress().getHostAddress(),
                                                                      socket.getPort(), String.valueOf(socket.getLocalSocketAddress())));
                }
                transport.bind(connection);
                Selectable transportSelectable = selectableTransport(reactor, socket, transport);
                transportSelectable.attachments().set(TRANSPORT_KEY, Transport.class, transport);
            } catch (IOException ex) {
                LOG.fine("AMQP10LP_TRANSPORT_ERROR", new Object[] {null, null, ex.getMessage()});
            }
        }

        /**
         * Terminates the listening selectable and updates the reactor so it is released; its free
         * hook then closes the server socket.
         */
        @Override
        public void close() {
            listening.terminate();
            listening.getReactor().update(listening);
        }

        @Override
        public void free() {
            close();
        }

        /**
         * The acceptor's record is the listening selectable's record.
         */
        @Override
        public Record attachments() {
            return listening.attachments();
        }
    }
}
