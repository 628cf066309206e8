/*
 * Forwards a processed request to a remote HTTP server over HttpURLConnection and hands the
 * response back to the processing pipeline. marshall opens the connection, which involves digest
 * probing, authorization, User-Agent, signing and header copying; it then picks chunked or
 * fixed-length streaming and writes the body through the DataFunnel. sendRequest flushes the body
 * and watches for a 401 that marks a reused digest nonce as stale, and prepare copies the status
 * and response headers into the ProcessState. Connection slots per remote policy are counted in a
 * static map under a shared lock, taken in openConnection and given back in release or after a
 * probe, which also drains the response. Reflection sets HTTP methods the connection class would
 * reject and removes stale entries from the JDK address cache.
 */
package com.ralreza.server.listener.http;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.SystemManager;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.HeaderRemover;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.listener.RemoteException;
import com.ralreza.server.listener.RequestThrottle;
import com.ralreza.server.listener.RetryException;
import com.ralreza.server.listener.UnavailableException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.s3auth.AwsSignatureHelper;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.JavaSecurityConfig;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.ObjectUtils;

import sun.net.InetAddressCachePolicy;
import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class HttpRemoteListener extends AbstractProcessListener {

    protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Used for digest probes, and in getLength to report a zero body length for HEAD responses.
     */
    private final static String METHOD_HEAD = "HEAD";

    /**
     * Shared by every listener instance and read and updated by RequestThrottle only under
     * connectionLock; release identifies the entry by the policy's reference name.
     */
    private static final Map<String, Integer> connectionCounts = new HashMap<String, Integer>();
    private static final Object connectionLock = new Object();
    /**
     * Methods that openConnection lets carry a request body; a method in supportedMethods but not
     * here, such as GET, HEAD or TRACE, is aborted when the state still has a body to send.
     */
    private final static Set<String> outputMethods = new HashSet<String>();
    public final static String METHOD_PUT = "PUT";
    public final static String METHOD_POST = "POST";
    public final static String METHOD_OPTIONS = "OPTIONS";
    public final static String METHOD_ACL = "ACL";
    public final static String METHOD_DELETE = "DELETE";
    public final static String METHOD_GET = "GET";
    public final static String METHOD_LABEL = "LABEL";
    public final static String METHOD_PROPFIND = "PROPFIND";
    public final static String METHOD_REPORT = "REPORT";
    public final static String METHOD_TRACE = "TRACE";
    /**
     * Methods set through setRequestMethod; any other method is written with setRawMethod. The set
     * also decides whether chunking is allowed and whether writeRequestBody must switch to POST
     * while it gets the output stream.
     */
    public final static Set<String> supportedMethods = new HashSet<String>();
    /**
     * Methods that are never chunked and never given a streaming mode, so their body is buffered
     * by the connection and sent with the method temporarily set to POST.
     */
    public final static Set<String> chunkingExcludedMethods = new HashSet<String>();
    static {
        outputMethods.add(METHOD_PUT);
        outputMethods.add(METHOD_POST);
        outputMethods.add(METHOD_OPTIONS);
        outputMethods.add(METHOD_DELETE);

        supportedMethods.add(METHOD_PUT);
        supportedMethods.add(METHOD_POST);
        supportedMethods.add(METHOD_OPTIONS);
        supportedMethods.add(METHOD_HEAD);
        supportedMethods.add(METHOD_GET);
        supportedMethods.add(METHOD_DELETE);
        supportedMethods.add(METHOD_TRACE);

        // On runtimes older than Java 8, OPTIONS and DELETE join the excluded set, so their bodies
        // take the buffered, temporary-POST path as well.
        if (!JavaSecurityConfig.isAtLeastJava8()) {
            chunkingExcludedMethods.add(METHOD_OPTIONS);
            chunkingExcludedMethods.add(METHOD_DELETE);
        }
        chunkingExcludedMethods.add(METHOD_REPORT);
        chunkingExcludedMethods.add(METHOD_PROPFIND);
    }

    /**
     * Configuration of the remote server; openConnection and releaseConnectionSlot read the policy
     * from the state instead, while startup, health checks, auth and chunking decisions read this
     * field.
     */
    private final AbstractHttpRemotePolicy policy;
    /**
     * Builds the Authorization header value from a parsed challenge, user name, password and
     * request URI.
     */
    private final DigestAuth digestResponseBuilder;
    /**
     * Holds digest challenges across requests on this listener; applyDigestAuth reads and fills it
     * while holding its monitor.
     */
    private final DigestChallengeCache digestChallengeCache;

    /**
     * 4 KB, i.e. 4096 bytes; only decides whether enabling chunking is worth a log line.
     */
    private static final int chunkingThreshold = (int)BinaryDataUnit.KILOBYTES.toBytes(4);

    /**
     * Each listener gets its own digest builder and challenge cache, so challenges learned by one
     * remote listener are never reused by another.
     */
    public HttpRemoteListener(final AbstractHttpRemotePolicy p) {
        super();
        this.policy = p;
        this.digestResponseBuilder = new DigestAuth();
        digestChallengeCache = new DigestChallengeCache();
    }

    @Override
    public void sendRequest(final ProcessState state, final DataFunnel outputDataFunnel) throws AbortException, RetryException, ConstraintException {
        final HttpURLConnection urlConnection = state.getConnection();
        try {
            if (!state.isReady()) outputDataFunnel.writeOut();
            if (urlConnection.getResponseCode() == 401 && state.isResponseSent()) {
                final boolean save = true;
                // Saving replaces the cached challenge, so the retry and later requests pick up
                // the new nonce instead of the stale one.
                readDigestChallenge(urlConnection, state, save);
                final DigestCredentials digest = state.getHttpState();
                if (digest != null && digest.isStale()) {
                    log(state);
                    throw new RetryException(ResourceBundleWrapper.LOGGING.getString("HTPS_DIGEST_RETRY"));
                }
            }
        } catch (DataFunnelExportException e) {
            // Every failure path disconnects first so the half-used connection is not returned for
            // reuse: export failures abort, I/O failures mark the remote unavailable, and
            // ClassCastException is rethrown unchanged.
            if (null != urlConnection) urlConnection.disconnect();
            throw new AbortException(e);
        } catch (IOException e) {
            if (null != urlConnection) urlConnection.disconnect();
            throw new UnavailableException(e, state);
        } catch (ClassCastException e) {
            if (null != urlConnection) urlConnection.disconnect();
            throw e;
        }
    }

    /**
     * Copies every response header into the state's response map. Index 0 of HttpURLConnection is
     * the status line, which has no key, so the loop starts at 1 and stops at the first index
     * where both key and value are null.
     */
    private void storeResponseHeaders(final HttpURLConnection urlConnection, final ProcessState state) {
        final boolean finest = logger.isFinestEnabled();
        final MultiMap responseHeaders = state.getResponseHeadersOrCreate();
        responseHeaders.setEncoded(true);
        //if key and value are null, we can break..
        //if key is null and value is not, we have to continue the loop as it may have more valid key/value
        for (int i = 1; ; i++) {
            final String key = urlConnection.getHeaderFieldKey(i);
            final String value = urlConnection.getHeaderField(i);
            if (key != null) {
                // Each occurrence is added separately, so a header repeated by the remote, such as
                // two Set-Cookie lines, is kept as two entries.
                responseHeaders.add(key, value);
                if (finest) {
                    logger.finest("remote response header stored - " + key + ": " + value);
                }
            } else if (value == null) {
                break;
            } else {
                // A value without a key is logged and skipped; the loop goes on because later
                // indexes can still hold valid headers.
                logger.warning("HTPS_MALFORMED_RESP_HEADER", value);
            }
        }
    }

    @Override
    public synchronized void startListener() throws ListenerException {
        if (FipsManager.getInstance().isFipsMode() && !policy.isRemoteServerSSLEnabled()) {
            throw new HttpListenerException(ResourceBundleWrapper.LOGGING.getString("HTTPRP_FIPS_RESTRICTED"));
        }
        if (logger.isFinestEnabled()) {
            logger.finest("Successfully started " + "Listener: " + policy.getReferenceName());
        }
    }

    @Override
    public synchronized void stopListener() { }

    @Override
    public AbstractNetworkPolicy getNetworkPolicy() {
        return policy;
    }

    /**
     * Copies each request header pair onto the connection, then adds Host. openConnection calls
     * this last, so every earlier header edit (User-Agent, removal, Via, authorization, signing)
     * is already in the state's map when it is copied.
     */
    private void addRequestHeaders(final HttpURLConnection urlConnection, final ProcessState state) {
        String host = null;
        final MultiMap requestHeaders = state.getRequestHeaders();
        if (requestHeaders == null) return;

        for (final Iterator<String[]> j = requestHeaders.joinedIterator(); j.hasNext();) {
            final String[] pair = j.next();
            urlConnection.addRequestProperty(pair[0], pair[1]);
        }

        final FSVirtualDirectoryNode node = state.getVirtualDirectoryNode();
        if (node != null) {
            final FSOperationNode op = state.getOperationNode();
            // A deferred request with an operation node takes that node's Host value; otherwise
            // the virtual directory node's value is used. A non-empty value overwrites the state's
            // original URI.
            host = (state.isDeferred() && (op != null)) ? (op.getHostHeader()) : (node.getHostHeader());

            if (!StringUtils.isEmpty(host)) {
                state.setOriginalUri(host);
            }
        }
        // Reads back the original URI, so a value set earlier by other code is used when no node
        // supplied one; an empty value means no Host header is added here.
        host = state.getOriginalUri();
        if (!StringUtils.isEmpty(host)) {
            urlConnection.addRequestProperty("Host", buildHostHeader(host, urlConnection.getURL()));
        }
    }

    static String buildHostHeader(final String originalURI, final URL url) {
        String ret = originalURI;
        final int port = url.getPort();
        ret = stripPort(ret);

        if ((url.getDefaultPort() != port) && (port > 0)) {
            ret += ":" + port;
        }

        return ret;
    }

    /**
     * Cuts the value at the first colon, or for a bracketed IPv6 literal at the first colon after
     * the closing bracket, so "[::1]:80" gives "[::1]" and "host:80" gives "host". A value without
     * a port, such as "[::1]", has no colon after the bracket and is returned unchanged.
     */
    public static String stripPort(final String value) {
        String result = value;
        final int index;
        if (value.startsWith("[")) {
            index = value.indexOf(":", value.indexOf("]"));
        } else {
            index = value.indexOf(":");
        }
        if (index > 0) {
            result = value.substring(0, index);
        }
        return result;
    }

    /**
     * With digest enabled, looks up the cached challenge for this state; if none is cached, a HEAD
     * probe fetches and caches one. A valid cached challenge is reused directly only for bodies
     * held in memory; for other bodies a new probe fetches a challenge for this request alone
     * without replacing the cached one. Either way the challenge ends up in the state's http state
     * for addBasicAuth.
     */
    private void applyDigestAuth(final ProcessState state, final DataFunnel outputDataFunnel) throws AbortException, IOException, RequestManagerException {
        if (!policy.isUseDigestAuthentication()) {
            return;
        }

        DigestCredentials digest = null;
        boolean sendProbe = true;

        // The cache monitor is held across the probe, so other requests for the same key wait and
        // then find the stored challenge instead of each sending their own probe.
        synchronized (digestChallengeCache) {
            digest = digestChallengeCache.getChallenge(state);
            if (digest == null) {
                //no challenge for this remote policy
                final boolean save = true;
                sendDigestProbe(state, save);
            } else {
                sendProbe = false;
            }
        }

        if (!sendProbe) {
            if (digest.isValidDigest()) {
                if (outputDataFunnel.isInMemoryOnly()) {
                    state.setHttpState(digest);
                    // Marking the response as sent lets sendRequest read a 401 challenge and retry
                    // when the reused nonce turns out to be stale.
                    state.setResponseSent(true);
                    if (logger.isFineEnabled()) {
                        logger.fine("HTPS_DIGEST_REUSING");
                    }
                } else {
                    final boolean save = false;
                    sendDigestProbe(state, save);
                }
            }
        } else {
            // a digest challenge without qop gives no replay protection
            final DigestCredentials statePasswd = state.getHttpState();
            // Only checked after a fresh probe, since that is when a newly received challenge sits
            // in the state.
            if ((statePasswd != null) && (statePasswd.isValidDigest()) && (statePasswd.hasNoQop())) {
                logger.warning("HTPS_DIGEST_WEAK");
            }
        }
    }

    /**
     * Opens a HEAD connection through openConnection, which takes a throttle slot but skips
     * authorization and signing. A 401 is parsed as the challenge; any other status leaves the
     * state's http state unchanged and caches nothing, so the next request probes again. The
     * finally block always gives the slot back and drains the probe response.
     */
    private void sendDigestProbe(final ProcessState state, final boolean save) throws AbortException, IOException, RequestManagerException {
        try {
            // send via HEAD - Probe
            HttpURLConnection probeConnection = openConnection(state, true, null);
            if (logger.isFineEnabled()) {
                String requestMessage = HttpUtil.formatRequestMessageWithPolicy(state, "");
                logger.fine("HTPS_SENDING_PROBE", requestMessage);
            }
            final int responseCode = probeConnection.getResponseCode();
            if (logger.isFineEnabled()) {
                logger.fine("HTPS_PROBE_RESPONSE", HttpUtil.formatConnectionResponse(probeConnection, policy.getReferenceName()));
            }
            if (responseCode == 401) {
                readDigestChallenge(probeConnection, state, save);
            }
        } finally {
            releaseConnectionSlot(state);
        }
    }

    private void readDigestChallenge(final HttpURLConnection probeConnection, final ProcessState state, final boolean save) {
        // Get Challenge Credentials
        final DigestCredentials digestCredentials = new DigestCredentials(state.getHttpMethod());
        final List<String> headerFields = probeConnection.getHeaderFields().get("WWW-Authenticate");
        if (headerFields != null) {
            // Each WWW-Authenticate value is parsed into the same object in order; with no such
            // header the empty credentials are still stored on the state and, if saving, in the
            // cache.
            for (String headerField : headerFields) {
                digestCredentials.parse(headerField);
            }
        }
        state.setHttpState(digestCredentials);
        if (save) {
            digestChallengeCache.storeChallenge(state, digestCredentials);
        }
    }

    /**
     * Adds an Authorization header according to the policy's auth mode: the route key, a
     * configured user policy, the authenticated user of the request, or a user name and password
     * resolved from the policy's variables. The proxy authorization headers are added in every
     * mode, the default included.
     */
    private void applyAuthorization(final ProcessState state) {
        final MultiMap headers = state.getRequestHeaders();
        switch (policy.getAuthMode()) {
            case PROPAGATE:
                propagateAuthorization(headers, state);
                break;
            case STATIC:
                final String userPolicyName = policy.getHttpAuthenticationUserPolicy();
                final UserPolicy up = AccessManager.getInstance().getUserPolicy(userPolicyName);
                if (up != null) {
                    addBasicAuth(headers, state, up);
                } else {
                    logger.warning("PXSRV_SPECIFY_AUTH_USER_MISSING", userPolicyName);
                }
                break;
            case DYNAMIC:
                final AccessUser au = state.getAccessUser();
                if (au != null) {
                    addBasicAuth(headers, state, au);
                } else {
                    if (logger.isFineEnabled()) logger.fine("PXSRV_DYNAMIC_AUTH_USER_MISSING");
                }
                break;
            case CREDENTIALS:
                final ExternalUser staticUser = new ExternalUser();
                staticUser.setUsername(GlobalVariables.resolveVariables(policy.getUsername()));
                staticUser.setPassword(GlobalVariables.resolvePassword(policy.getPassword()));
                addBasicAuth(headers, state, staticUser);
                break;
            default:
                break;
        }

        HttpUtil.addProxyAuthHeaders(headers);
    }

    /**
     * The route key is the first Authorization value that openConnection captured while the state
     * was suspended; without one nothing is added.
     */
    private void propagateAuthorization(final MultiMap headers, final ProcessState state) {
        // Propagate the retrieved routekey as the authorization header
        final String routeKey = state.getRouteKey();
        if (routeKey != null) {
            headers.add("Authorization", routeKey);
        }
    }

    /**
     * Chooses digest or basic credentials. With digest enabled a challenge must already be in the
     * state; a valid digest wins, and basic is used only when the challenge asks for it and the
     * policy allows it. With digest disabled basic follows the policy flag. A null user, a blank
     * user name or password, or neither scheme chosen adds no header.
     */
    private void addBasicAuth(final MultiMap headers, final ProcessState state, final AccessUser accessUser) {
        final boolean finest = logger.isFinestEnabled();
        final boolean fine = logger.isFineEnabled();
        if (finest) logger.finest("Providing remote basic auth credentials from user: " + accessUser);

        String credentials = null;
        boolean sendDigest = false;
        boolean sendBasic = false;
        if (accessUser != null) {
            DigestCredentials digest = state.getHttpState();
            if (policy.isUseDigestAuthentication()) { //check if policy will use digest
                if (digest == null) {
                    //no challenge for this remote policy
                    logger.fine("PXSRV_AUTH_NO_CHALLENGE");
                    // Returns before the credential-missing log, so this case only produces the
                    // no-challenge message.
                    return;
                } else {
                    sendDigest = digest.isValidDigest();
                    sendBasic = digest.isBasicAuth() && policy.isUseBasicAuthentication();
                }
            } else {
                sendBasic = policy.isUseBasicAuthentication();
            }

            if (sendDigest) {
                final String username = accessUser.getUsername();
                final String password = accessUser.getNormalizedPassword();
                // The request URI is used as the digest URI, so it must match the path actually
                // sent to the remote.
                final String challenge = state.getRequestUri();
                if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
                    credentials = null;
                } else {
                    credentials = digestResponseBuilder.buildCredentialsHeader(digest, username, password, challenge);
                }
            } else if (sendBasic) {
                if (accessUser instanceof UserPolicy) {
                    final UserPolicy up = (UserPolicy) accessUser;
                    // A user policy supplies a ready-built basic header value, so the blank-name
                    // and blank-password check is not applied to it.
                    credentials = up.getBasicAuthCredentials();
                } else {
                    final String username = accessUser.getUsername();
                    final String password = accessUser.getNormalizedPassword();
                    if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
                        credentials = null;
                    } else {
                        credentials = HttpUtil.buildBasicAuth(username, password);
                    }
                }
            }

            if (credentials != null) {
                headers.add("Authorization", credentials);
                if (fine) logger.fine("PXSRV_AUTH_CRED_SENT", accessUser.getUsername());
            } else {
                if (fine) logger.fine("PXSRV_AUTH_CRED_MISSING", accessUser.getUsername());
            }
        }
    }

    @Override
    public void prepare(final ProcessState state) throws AbortException, RetryException {
        final HttpURLConnection urlConnection = state.getConnection();
        if (urlConnection == null) throw new AbortException();
        try {
            final int returnCode = urlConnection.getResponseCode();
            state.setStatusCode(returnCode);
            state.setContentLength(returnCode);
            state.setHttpStatus(returnCode);
            //getResponseMessage might give me OK or Not Found
            state.setMappedPath(urlConnection.getResponseMessage());

            //content type info
            final String contentType = urlConnection.getContentType();
            state.setContentType(contentType);
            //set an session id
            state.setSessionId(urlConnection.getContentEncoding());

            storeResponseHeaders(urlConnection, state);
        } catch (IOException e) {
            throw new RemoteException(e, state);
        }
    }

    @Override
    public void log(final ProcessState processState) {
        // The response is only formatted when fine logging is on, since formatting reads the whole
        // header set.
        if (logger.isFineEnabled()) {
            final HttpURLConnection urlConnection = processState.getConnection();
            logger.fine("HTTP_REMOTE_RECEIVED_RESPONSE", HttpUtil.formatConnectionResponse(urlConnection, policy.getReferenceName()));
        }
    }

    @Override
    public long getLength(final ProcessState state) {
        final HttpURLConnection urlConnection = state.getConnection();
        //what if this is an error page, use the content length of this error page...
        final boolean isSuccessMethod = !state.isErrorPhase() && (
                METHOD_HEAD.equals(state.getHttpMethod()) ||
                        HttpUtil.isNotModified(state)
        );

        return isSuccessMethod
                ? 0
                : HttpUtil.parseLongOrDefault(urlConnection.getHeaderField("Content-Length"));
    }

    @Override
    public RequestContext getMatchable(final ProcessState state) {
        final HttpURLConnection urlConnection = state.getConnection();
        // Filters match on the remote response through this adapter rather than on the incoming
        // servlet request.
        return new UrlConnectionAdapter(urlConnection);
    }

    @Override
    public boolean canProcess(final ProcessState state) {
        return policy.isProcessResponse();
    }

    @Override
    public void unmarshall(final ProcessState state, final DataFunnel inputDataFunnel, final RequestHandler filter, final RequestContext adapt) throws AbortException, ConstraintException {
        // The response body is handed to the filter, which reads it with the given funnel and
        // adapter.
        filter.process(adapt, state, inputDataFunnel);
    }

    @Override
    public void marshall(final ProcessState state, final DataFunnel outputDataFunnel) throws AbortException, LowMemoryException, ConstraintException {
        HttpURLConnection urlConnection = null;
        try {
            applyDigestAuth(state, outputDataFunnel);
            urlConnection = openConnection(state, false, outputDataFunnel);
            if (state.isReady()) {
                urlConnection.setDoOutput(false);
            } else {
                boolean useChunk = policy.isUseChunking();
                long contentLength = -1;
                final String httpMethod = urlConnection.getRequestMethod();
                // Chunking needs the policy flag, a method not in the excluded set and a method in
                // supportedMethods; for example PROPFIND is never chunked.
                useChunk = useChunk && (!chunkingExcludedMethods.contains(httpMethod));
                useChunk = useChunk && supportedMethods.contains(httpMethod);
                if (!useChunk) {
                    // measure the request body length first
                    try (CountingOutputStream cycleStream = new CountingOutputStream(NullOutputStream.NULL_OUTPUT_STREAM)) {
                        outputDataFunnel.setOutput(cycleStream);
                        super.marshall(state, outputDataFunnel);
                        contentLength = cycleStream.getByteCount();
                    }
                }
                // writeRequestBody points the funnel at the connection's output stream, so the
                // second marshall pass sends the real body.
                writeRequestBody(outputDataFunnel, urlConnection, contentLength);
                super.marshall(state, outputDataFunnel);
            }
        } catch (DataFunnelExportException e) {
            throw new AbortException(e);
        } catch (IOException e) {
            handleIOException(state, urlConnection, e);
        } catch (RequestManagerException e) {
            // Failures of the reflective method switch arrive here and are reported as an encoding
            // failure.
            final ErrorInfo ei = ErrorInfo.encodeFailed(e.getMessage());
            throw new AbortException(ei, e);
        }
    }

    /**
     * Never returns normally. For HTTPS, a host name rejected by the flagging verifier becomes a
     * RemoteException naming the certificate host problem, and any other SSLException also becomes
     * a RemoteException; all remaining failures, and every failure on plain HTTP, become
     * UnavailableException.
     */
    private void handleIOException(final ProcessState state, final HttpURLConnection urlConnection, final IOException e) throws RemoteException {
        if (urlConnection instanceof HttpsURLConnection) {
            //if using https
            final HostnameVerifier hostnameVerifier = ((HttpsURLConnection) urlConnection).getHostnameVerifier();
            if (hostnameVerifier instanceof SslUtils.FlaggingHostnameVerifier && ((SslUtils.FlaggingHostnameVerifier) hostnameVerifier).wasHostnameRejected()) {
                final IOException customException = new IOException(ResourceBundleWrapper.LOGGING.getString("PXSRV_INVALID_HOST_IN_CERT"), e);
                throw new RemoteException(customException, state);
            } else {
                if (e instanceof SSLException) {
                    throw new RemoteException(e, state);
                } else {
                    throw new UnavailableException(e, state);
                }
            }
        }
        throw new UnavailableException(e, state);
    }

    /**
     * Methods that are excluded from chunking or absent from supportedMethods are set to POST
     * while the output stream is obtained and then written back with setRawMethod, so the remote
     * still receives the original method. englishChunk is true only when the policy enables
     * chunking and the method is allowed to chunk.
     */
    private void writeRequestBody(final DataFunnel sourceFunnel, final HttpURLConnection urlConnection, final long contentLength) throws DataFunnelExportException, IOException, RequestManagerException {
        final String requestMethod = urlConnection.getRequestMethod();
        final boolean badSetupForOutputStream =
                chunkingExcludedMethods.contains(requestMethod) ||
                        !supportedMethods.contains(requestMethod);

        final boolean englishChunk = policy.isUseChunking()
                && !chunkingExcludedMethods.contains(requestMethod)
                && supportedMethods.contains(requestMethod);

        if (badSetupForOutputStream) {
            //temporarily use POST so the connection accepts a request body
            urlConnection.setRequestMethod(HttpRemoteListener.METHOD_POST);
        }
        // Excluded methods get no streaming mode at all, so the connection buffers their whole
        // body; other methods, including unknown ones such as LOCK, go through configureStreaming.
        if (!chunkingExcludedMethods.contains(requestMethod)) {
            configureStreaming(urlConnection, sourceFunnel, englishChunk, contentLength);
        }
        urlConnection.setDoOutput(true);
        // From here on the funnel writes straight into the connection, so the request is committed
        // when the body is written.
        sourceFunnel.setOutput(urlConnection.getOutputStream());
        if (badSetupForOutputStream) {
            //restore the correct method
            setRawMethod(urlConnection, requestMethod);
        }
    }

    @Override
    public void release(final ProcessState state) {
        super.release(state);
        releaseConnectionSlot(state);
    }

    @Override
    public boolean isAvailable() {
        // A plain TCP check against the normalized IP and port; it says nothing about the HTTP
        // layer.
        return SocketUtil.isOpenTracked(policy.getNormalizedRemoteServerIp(), policy.getRemoteServerPort());
    }

    @Override
    public boolean accepts(final GroupRemotePolicy groupPolicy) {
        // TCP health checks reuse isAvailable. Otherwise a GET goes to the group's health path on
        // the policy's IP and port, with the scheme taken from the SSL flag; any non-error status
        // means available and any exception is logged and means unavailable. The check uses no
        // throttle slot and no proxy policy.
        if (groupPolicy.getHealthCheckMechanism() == GroupRemotePolicy.HealthCheckMechanism.TCP) {
            if (logger.isFineEnabled()) {
                String[] params = {policy.getNormalizedRemoteServerIp(), policy.getRemoteServerPortStr(), policy.getDisplayString(), groupPolicy.getDisplayString()};
                logger.fine("HTTP_REMOTE_TEST_SOCKET", params);
            }
            return isAvailable();
        } else {
            //assume remote policy is HTTP and use HTTP GET
            URL healthUrl;
            boolean ret = false;

            try {
                healthUrl = new URL(policy.isRemoteServerSSLEnabled() ? "https" : "http", policy.getNormalizedRemoteServerIp(), policy.getRemoteServerPort(), groupPolicy.getHealthCheckUrl());
                if (logger.isFineEnabled()) {
                    String[] params = {String.valueOf(healthUrl), policy.getDisplayString(), groupPolicy.getDisplayString()};
                    logger.fine("HTTP_REMOTE_TEST_HTTP_GET", params);
                }

                HttpURLConnection connection = (HttpURLConnection) healthUrl.openConnection();
                configureConnection(policy, METHOD_GET, connection);
                connection.connect();
                final int responseCode = connection.getResponseCode();

                if (logger.isFineEnabled()) {
                    Object[] params = {policy.getDisplayString(), groupPolicy.getDisplayString(), responseCode};
                    logger.fine("HTTP_REMOTE_TEST_HTTP_GET_RESPONSE", params);
                }
                // The result is taken before draining; drainResponse catches its own failures, so
                // draining cannot change the answer.
                ret = !HttpUtil.isErrorStatus(responseCode);
                drainResponse(connection);
            } catch (Exception e) {
                String[] params = {policy.getDisplayString(), groupPolicy.getDisplayString()};
                logger.warning("HTTP_REMOTE_TEST_HTTP_GET_FAILED", params, e);
            }
            return ret;
        }
    }

    /**
     * Chooses chunked or fixed-length streaming for the request body.
     * Chunking is only logged for bodies of at least {@link #chunkingThreshold} bytes.
     *
     * @param urlConnection - output connection
     * @param src           - source
     * @param useChunk      - configuration
     * @param contentLength - measured body length, or -1 if unknown
     * @throws DataFunnelExportException
     */
    protected void configureStreaming(final HttpURLConnection urlConnection, final DataFunnel src, final boolean useChunk, final long contentLength) throws DataFunnelExportException {
        // A bypass funnel is always chunked, whatever useChunk says. A chunk length of 0 lets the
        // connection use its default chunk size.
        if (useChunk || src.isBypass()) {
            urlConnection.setChunkedStreamingMode(0);
            if (logger.isFineEnabled() && (src.getLength() >= chunkingThreshold)) {
                logger.fine("PXSRV_CHUNKING_ENABLED");
            }
        } else if ((contentLength != -1) && src.needsSpill(contentLength)) {
            urlConnection.setFixedLengthStreamingMode(contentLength);
            if (logger.isFineEnabled()) {
                logger.fine("PXSRV_STREAMING_ENABLED", contentLength);
            }
        }
    }

    /**
     * Takes a throttle slot first when the policy limits connections, so every caller must release
     * it: sendDigestProbe does so in its finally block and normal requests in release. After
     * choosing the method and building the URL, the connection is opened through the proxy policy
     * or directly, stored on the state, configured, and given its headers; authorization and
     * signing apply only to non-probe requests.
     */
    private HttpURLConnection openConnection(final ProcessState state, final boolean probe, final DataFunnel sourceFunnel) throws AbortException, IOException, RequestManagerException {
        final AbstractHttpRemotePolicy httpPolicy = (AbstractHttpRemotePolicy) state.getRemotePolicy();
        if (httpPolicy.isLimitConnections()) {
            RequestThrottle.acquire(state, httpPolicy, httpPolicy.getConnectionLimit(), HttpRemoteListener.connectionLock, HttpRemoteListener.connectionCounts, ProcessStateKey.HTTP_PROXY_CONNECTION_RESERVED);
        }
        final String remoteURI = state.buildPath(true);
        HttpURLConnection urlConnection = null;
        String method;
        if (probe) {
            method = HttpRemoteListener.METHOD_HEAD;
        } else {
            method = state.getHttpMethod();
            // A body is rejected only for supported methods outside outputMethods: a GET with a
            // body aborts, while POST, or PROPFIND which is not in supportedMethods, passes.
            final boolean badMethod = !state.isReady() &&
                    !HttpRemoteListener.outputMethods.contains(method) &&
                    HttpRemoteListener.supportedMethods.contains(method);
            if (badMethod) {
                final ErrorInfo ei = ErrorInfo.encodeFailed(ResourceBundleWrapper.LOGGING.getString("HTPS_METHOD_DOES_NOT_SUPPORT_OUTPUT", method));
                throw new AbortException(ei);
            }
        }
        URL remoteURL;
        try {
            // The policy builds the URL from the state's path; a malformed result is reported as a
            // remote failure rather than an abort.
            remoteURL = httpPolicy.getRemoteURL(remoteURI, state);
        } catch (MalformedURLException e) {
            throw new RemoteException(e, state);
        }
        try {
            Object[] params = null;
            if (httpPolicy.isUseProxy()) {
                // If (and only if) the remote policy specifies a proxy policy, then set the
                // proxy appropriately on the connection.
                String proxyPolicyName = httpPolicy.getProxyPolicy();
                ProxyPolicy proxyPolicy = CommunicationManager.getInstance().getProxyPolicy(proxyPolicyName);
                if (logger.isFineEnabled()) {
                    params = new Object[]{StringUtils.maskUrl(remoteURL),
                                        proxyPolicy.getHostname(), Integer.toString(proxyPolicy.getPort())};
                }
                urlConnection = (HttpURLConnection) proxyPolicy.openUrlConnection(remoteURL);
            } else {
                // if DNS cache timeout is non-zero and this is not an IP address (it starts with a letter),
                // then make sure we don't have an expired DNS cache entry for this hostname
                evictDnsCacheEntry(httpPolicy, remoteURL.getHost());

                urlConnection = (HttpURLConnection) remoteURL.openConnection();
            }
            // Stored before configuring, so sendRequest, prepare and releaseConnectionSlot find
            // it; in marshall a probe's connection stored here is later replaced by the real
            // request's connection.
            state.setConnection(urlConnection);
            configureConnection(httpPolicy, method, urlConnection);
            if (logger.isFineEnabled()) {
                if (params == null) {
                    params = buildProxyLogArgs(httpPolicy, remoteURL);
                }
                // Log arguments from the proxy policy, or from the JVM proxy properties when
                // buildProxyLogArgs finds a host, use the proxy message; otherwise the
                // direct-connection message is used.
                if (urlConnection.usingProxy()) {
                    logger.fine("PXSRV_CONNECTING_TO_URL_VIA_PROXY", params);
                } else if (params != null) {
                    logger.fine("PXSRV_CONNECTING_TO_URL_VIA_PROXY", params);
                } else {
                    logger.fine("PXSRV_CONNECTING_TO_URL", StringUtils.maskUrl(remoteURL));
                }
            }
            //set the Engine's user-agent
            setUserAgent(state);
            // Creates the header map if absent, so the steps below always have a map to edit even
            // though setUserAgent skipped a missing one.
            final MultiMap headers = state.getRequestHeadersOrCreate();
            //while suspended, keep the first Authorization header as the route key
            if (state.isSuspended()) {
                final List<String> authorizationList = headers.getValues("Authorization");
                if (!authorizationList.isEmpty()) {
                    state.setRouteKey(authorizationList.get(0));
                }
            }
            final HeaderRemover chainHandler = state.getChainHandler();
            if (chainHandler != null) {
                chainHandler.removeHeaders(state);
            }

            // Header removal runs before Via and authorization are added, so the headers added
            // afterwards are not filtered.
            removeHeaders(state);

            HttpProcessor.addRequestVia(state);

            if (!probe) {
                applyAuthorization(state);

                try {
                    // Signing runs after the other header edits and before addRequestHeaders
                    // copies the state's headers onto the connection; its failures abort the
                    // request.
                    AwsSignatureHelper.signRequest(urlConnection, state, httpPolicy, sourceFunnel);
                } catch (DataFunnelExportException | IOException ex) {
                    throw new AbortException(ex);
                }
            }
            addRequestHeaders(urlConnection, state);

            return urlConnection;
        } catch (RuntimeException e) {
            if (null != urlConnection) urlConnection.disconnect();
            throw new AbortException(e);
        }
    }

    private void configureConnection(final AbstractHttpRemotePolicy httpPolicy, final String method, final HttpURLConnection urlConnection) throws RequestManagerException, ProtocolException {
        // Methods the connection class knows are set normally; any other name goes through
        // reflection because setRequestMethod throws ProtocolException for it.
        if (!supportedMethods.contains(method)) {
            setRawMethod(urlConnection, method);
        } else {
            urlConnection.setRequestMethod(method);
        }
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setInstanceFollowRedirects(httpPolicy.isFollowRedirects());
        urlConnection.setConnectTimeout(httpPolicy.getConnectTimeout());
        urlConnection.setReadTimeout(httpPolicy.getReadTimeout());
        if (httpPolicy.isRemoteServerSSLEnabled()) {
            // The cast requires that an SSL-enabled policy always yields an HTTPS URL; the SSL
            // initiation policy named in the remote policy supplies the socket settings.
            SslUtils.applySslSettings((HttpsURLConnection) urlConnection,
                    SecurityPolicyManager.getInstance().getSslInitiationPolicy(httpPolicy.getSSLInitiationPolicy()));
        }
        urlConnection.setUseCaches(true);
    }

    /**
     * Sets the User-Agent header of the outgoing request. Whether the incoming
     * User-Agent is forwarded is taken from the remote policy if it overrides it,
     * otherwise from the system policy.
     *
     * @param state the current process state
     */
    public static void setUserAgent(final ProcessState state) {
        final MultiMap headers = state.getRequestHeaders();
        if (headers == null) return;

        final SystemManager systemManager = SystemManager.getInstance();
        final AbstractHttpRemotePolicy httpPolicy = (AbstractHttpRemotePolicy) state.getRemotePolicy();
        // A remote policy that overrides the setting decides on its own; otherwise the system
        // policy's flag applies.
        boolean forwardingEnabled = httpPolicy.isProxyClientUserAgentOverride() ? httpPolicy.isProxyClientUserAgent() : systemManager.getSystemPolicy().isProxyClientUserAgent();

        applyUserAgent(state, headers, forwardingEnabled);
    }

    /**
     * Forwarding on with a non-empty incoming value sends the client's value, e.g. "curl/8".
     * Otherwise an existing header is kept only if it is non-empty and differs from the incoming
     * value, and in every other case the configured default is used; so with forwarding off, a
     * header copied unchanged from the client is replaced by the default.
     */
    static void applyUserAgent(final ProcessState state, final MultiMap headers, final boolean forwardingEnabled) {
        String value = ResourceBundleWrapper.LOGGING.getString("PXENG_USER_AGENT_VALUE");

        String incomingUserAgent = getIncomingUserAgent(state);
        if (!forwardingEnabled || StringUtils.isEmpty(incomingUserAgent)) {
            //do not forward OR
            //forward but if this is empty use the existing string
            String existingUserAgent = headers.get("User-Agent");
            if (!StringUtils.isEmpty(existingUserAgent)) {
                if (!ObjectUtils.equals(incomingUserAgent, existingUserAgent)) {
                    value = existingUserAgent;
                }
            }
        } else {
            //forward and it's not empty
            value = incomingUserAgent;
        }

        headers.replace("User-Agent", value);
    }

    /**
     * Returns null when the state has no servlet request, which applyUserAgent treats as empty.
     */
    private static String getIncomingUserAgent(final ProcessState processState) {
        String userAgent = null;

        final HttpServletRequest request = processState.getRequest();
        if (request != null) {
            userAgent = request.getHeader("User-Agent");
        }
        return userAgent;
    }

    /**
     * Runs only for a positive DNS timeout and a host name starting with a letter, so IP literals
     * are left alone. The cached entry's expiry, read by reflection, is in System.nanoTime units;
     * the entry is removed from the cache and from the expiry set when it is already past expiry
     * or older than the timeout. Any failure, reflective or otherwise, aborts the request.
     */
    static void evictDnsCacheEntry(final AbstractHttpRemotePolicy httpPolicy, final String hostname) throws AbortException {
        final int dnsTimeout = httpPolicy.getDnsTimeout();
        //if non-zero and this is not an IP address, then make sure we don't have an expired DNS cache entry for this hostname
        if ((dnsTimeout > 0) && Character.isLetter(hostname.charAt(0))) {
            try {
                final Map<?, ?> cache = LinuxUtils.getInetAddressCache();
                if (cache.containsKey(hostname)) {
                    Object cachedAddresses = cache.get(hostname);
                    if (isCachedAddresses(cachedAddresses)) {
                        long expiration = (Long) findDeclaredField(cachedAddresses.getClass(), FieldNames.EXPIRATION).get(cachedAddresses);
                        long now = System.nanoTime();
                        final boolean hopelessly = (expiration - now < 0L);
                        if (hopelessly || isDnsEntryExpired(expiration, dnsTimeout, now)) {
                            cache.remove(hostname); //force expired DNS entry to be eliminated
                            final Set<?> expirations = LinuxUtils.getInetExpirySet();
                            expirations.remove(cachedAddresses);
                        }
                    }
                }
            } catch (Exception e) {
                throw new AbortException(e);
            }
        }
    }

    /**
     * Subtracts the JVM's positive cache time-to-live from the expiry to get when the entry was
     * cached, then adds the DNS timeout. Example: TTL 30 s and expiry now+20 s mean it was cached
     * 10 s ago; a 5000 ms timeout gives a threshold of now-5 s, so the entry is expired, while
     * 15000 ms gives now+5 s, so it is kept. Differences are compared with zero, as nanoTime
     * values must be.
     */
    private static boolean isDnsEntryExpired(long expiration, final int dnsTimeout, long now) {
        final int infDenoting = InetAddressCachePolicy.get();
        if (infDenoting > 0) {
            expiration -= TimeUnit.NANOSECONDS.convert(infDenoting, TimeUnit.SECONDS);
        }
        final long threshold = expiration + TimeUnit.NANOSECONDS.convert(dnsTimeout, TimeUnit.MILLISECONDS);
        return (threshold - now < 0L);
    }

    /**
     * The cache entry class is not accessible, so it is matched by its simple name.
     */
    private static boolean isCachedAddresses(final Object field) {
        if (field != null) {
            // A null entry is never treated as cached addresses, so evictDnsCacheEntry leaves it
            // alone.
            return FieldNames.CACHED_ADDRESSES.equals(field.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * Reads the JVM-wide proxy properties for the scheme the policy uses; null when no proxy host
     * is set, which makes openConnection log a direct connection unless the connection reports a
     * proxy.
     */
    private Object[] buildProxyLogArgs(final AbstractHttpRemotePolicy httpPolicy, final URL remoteURL) {
        final String proxyHost, proxyPort;
        if (httpPolicy.isRemoteServerSSLEnabled()) {
            proxyHost = System.getProperty(FieldNames.HTTPS_PROXY_HOST);
            proxyPort = System.getProperty(FieldNames.HTTPS_PROXY_PORT);
        } else {
            proxyHost = System.getProperty(FieldNames.HTTP_PROXY_HOST);
            proxyPort = System.getProperty(FieldNames.HTTP_PROXY_PORT);
        }
        if (!StringUtils.isBlank(proxyHost)) {
            return new Object[]{
                    StringUtils.maskUrl(remoteURL),
                    proxyHost,
                    proxyPort
            };
        }
        return null;
    }

    /**
     * The throttle slot is given back only when the policy limits connections, but the connection
     * stored on the state is drained in every case.
     */
    private void releaseConnectionSlot(final ProcessState state) {
        final AbstractHttpRemotePolicy httpPolicy = (AbstractHttpRemotePolicy) state.getRemotePolicy();
        if (httpPolicy.isLimitConnections()) {
            RequestThrottle.release(httpPolicy.getReferenceName(), state, connectionLock, connectionCounts, ProcessStateKey.HTTP_PROXY_CONNECTION_RESERVED);
        }
        //avoid memory leak by closing all the connection's open streams.
        final HttpURLConnection urlConnection = state.getConnection();
        drainResponse(urlConnection);
    }

    private void drainResponse(final HttpURLConnection urlConnection) {
        // Closing the input or error stream releases the connection; otherwise it is disconnected.
        if (urlConnection != null) {
            try {
                // A code of 0 or -1 means no valid response was read, so there is no stream to
                // close and the connection is dropped instead.
                final int responseCode = urlConnection.getResponseCode();
                if (responseCode != 0 && responseCode != -1) {
                    final InputStream inputData;
                    // Error statuses must be read from the error stream, because getInputStream
                    // throws for them.
                    if (HttpUtil.isErrorStatus(responseCode)) {
                        inputData = urlConnection.getErrorStream();
                    } else {
                        inputData = urlConnection.getInputStream();
                    }
                    if (inputData != null) {
                        inputData.close();
                    }
                } else {
                    urlConnection.disconnect(); //just close the connection
                }
            } catch (final Throwable t) {
                urlConnection.disconnect(); //just close the connection
            }
        }
    }

    public static final void setRawMethod(final HttpURLConnection url, final String httpMethod) throws RequestManagerException {
        // This reflection hack circumvents the method check of HttpURLConnection,
        // which rejects methods other than the ones it knows (for example LOCK).
        try {
            final Object delegate;
            // For HTTPS the method is written on the wrapped delegate connection held in the
            // implementation's delegate field, since that object sends the request.
            if (url instanceof HttpsURLConnectionImpl) {
                delegate = findDeclaredField(HttpsURLConnectionImpl.class, FieldNames.DELEGATE).get(url);
            } else {
                delegate = url;
            }
            // The field is looked up on HttpURLConnection itself, where it is declared, and set on
            // the target object directly, skipping the name validation of setRequestMethod.
            final Field field = findDeclaredField(HttpURLConnection.class, FieldNames.METHOD);
            field.set(delegate, httpMethod);
        } catch (final NoSuchFieldException nsfe) {
            final String message = ResourceBundleWrapper.LOGGING.getString("PXSRV_FAILED_TO_SET_OPTIONS_METHOD");
            throw new RequestManagerException(message, nsfe);
        } catch (final IllegalAccessException iae) {
            final String message = ResourceBundleWrapper.LOGGING.getString("PXSRV_FAILED_TO_SET_OPTIONS_METHOD");
            throw new RequestManagerException(message, iae);
        }
    }

    /**
     * getDeclaredField finds only fields declared by the given class, not inherited ones, so
     * callers pass the declaring class; accessibility is forced on each call.
     */
    public static Field findDeclaredField(final Class<?> clazz, final String fieldName) throws NoSuchFieldException {
        final Field delegate = clazz.getDeclaredField(fieldName);
        delegate.setAccessible(true);
        return delegate;
    }

    @Override
    public final void removeHeaders(final ProcessState state) {
        // Only the filtered-header logging is done here; openConnection calls it after the chain
        // handler has removed its headers.
        HttpProcessor.logFilteredHeaders(state.getRequestHeaders(), state);
    }

    public final static long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1L);

    /**
     * Names of JDK internal fields read by reflection, which must match the runtime's field names
     * exactly, together with the standard JVM proxy property names.
     */
    private static class FieldNames {
        private static final String DELEGATE = "delegate";
        private static final String METHOD = "method";
        private static final String CACHED_ADDRESSES = "CachedAddresses";
        private static final String EXPIRATION = "expiryTime";
        private static final String HTTPS_PROXY_HOST = "https.proxyHost";
        private static final String HTTPS_PROXY_PORT = "https.proxyPort";
        private static final String HTTP_PROXY_HOST = "http.proxyHost";
        private static final String HTTP_PROXY_PORT = "http.proxyPort";
    }


}
