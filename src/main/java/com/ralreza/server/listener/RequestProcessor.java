/*
 * Runs each inbound request through a fixed pipeline: IP and host admission, a per-request-id
 * concurrency limit, authentication, body reception with memory reservation, document processing,
 * optional forwarding to a remote peer with one retry, and finally sending the response to the
 * client. Failures at any stage become error responses built from charset-specific templates. One
 * shared instance holds the per-id active counts in threadCounts; everything else is static
 * manager references resolved once at class load. receiveAndProcess serves both the request side
 * and the response side and branches on the state's ProcessAs value. Memory reserved in kilobytes
 * during reception is released on each error path inside reception, and otherwise at the end of
 * the request or sub-request.
 */
package com.ralreza.server.listener;

import com.ralreza.server.SystemManager;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.ProcessStateNames;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.error.Template;
import com.ralreza.server.listener.http.HttpDocumentStatistics;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.listener.local.LocalWebServiceListener;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TransactionRecordBean;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.TransactionRecord;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.ProcessStage;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ProcessRunner;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.reporting.ReportingManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LimitExceededException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.Pair;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Core request processing engine.
 * Handles the main request flow: receive -> filter -> process -> forward -> respond.
 */
public class RequestProcessor {

    public static final int RESULT_OK = 0;
    public static final int RESULT_RETRY = 1;
    public static final int RESULT_FAILED = 2;

    /**
     * Shared preference source; enforceThreadLimit reads the per-policy thread maximum from it on
     * every request, so a changed value takes effect for the next request.
     */
    public static final UserPreferencesManager userPreferences = UserPreferencesManager.getInstance();

    // Loggers
    protected static final TypedLogger errorLog;
    /**
     * Receives one space-separated line per request from exitRequest when info level is enabled.
     */
    protected static final TypedLogger accessLog;
    /**
     * Target of the fine-level per-transaction field dump written from cleanupAfterRequest.
     */
    protected static final TypedLogger recordLog;

    // Manager references
    private static final LoggingManager logManager;
    private static final PartnerManager partnerManager;
    private static final ReportingManager reportingManager;
    private static final DocIdentificationManager docIdentificationManager;
    /**
     * Pool that supplies fallback RequestHandler codecs; receiveData returns the codecs it
     * acquired here with release in its finally block.
     */
    private static final CodecPool streamSourceFactory;

    /**
     * Attribute name for the announced body length; reserveAndRead writes the same literal.
     */
    public static final String FILE_SIZE_KEY = "file size";
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static RequestProcessor instance;
    /**
     * Collects proxy, document-size and error statistics through recordProxy, recordDocumentSize
     * and recordError.
     */
    private static final HttpDocumentStatistics stateResetter;
    private static final MonitoringManager monitoringManager;

    // Active request counts per request id, used to enforce the thread limit
    private final Map<Integer, AtomicInteger> threadCounts = new HashMap<>();

    static {
        // logManager is assigned first because the three loggers below are obtained from it.
        logManager = LoggingManager.getInstance();
        errorLog = logManager.getSystemLogger();
        accessLog = logManager.getAccessLogger();
        recordLog = logManager.getAiLogger();
        partnerManager = PartnerManager.getInstance();
        reportingManager = ReportingManager.getInstance();
        docIdentificationManager = DocIdentificationManager.getInstance();
        streamSourceFactory = CodecPool.getInstance();
        stateResetter = new HttpDocumentStatistics();
        monitoringManager = MonitoringManager.getInstance();
    }

    /**
     * Protected so subclasses can override hooks such as executeProcess, logDebugMessage and
     * sendErrorResponse; callers normally use getInstance.
     */
    protected RequestProcessor() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized RequestProcessor getInstance() {
        if (instance == null) {
            instance = new RequestProcessor();
        }
        return instance;
    }

    /**
     * Main request processing pipeline.
     * Handles the full lifecycle: receive, validate, process, proxy, respond.
     */
    public void process(RequestReceiver listener, ProcessState state) {
        // Declared outside the try so the finally block can hand them to cleanupAfterRequest; if a
        // request is rejected early, funnel and remote stay null and both memory amounts stay 0,
        // so nothing is released.
        DataFunnel funnel = null;
        ProcessListener remote = null;
        long requestMemory = 0L;
        long responseMemory = 0L;

        try {
            // Set first because exitRequest, reporting and the RequestTime attribute all measure
            // durations from this received time.
            state.setReceivedTime(System.currentTimeMillis());
            // Installs the thread's policy log config and, when needed, the doc-identification
            // context; exitRequest in the finally path undoes both.
            enterRequest(listener);
            state.setProcessAs(ProcessState.ProcessAs.REQUEST);
            listener.initProcessState(state);
            // Cleared after initProcessState, so resolveRemotePeer falls through to the remote
            // policy unless a handler is set again before forwarding.
            state.setProtocolHandler(null);

            listener.log(state);
            // Aborts with a server fault if the thread was interrupted while logging; the
            // interrupt flag is not cleared.
            throwIfInterrupted();
            // Increments the per-id counter before it may throw, so a rejected request is still
            // decremented by releaseThreadSlot during cleanup and the counts stay balanced.
            enforceThreadLimit(state);

            // Step 1: IP and host checks
            if (!listener.isIpAllowed(state) || !listener.isHostAllowed(state)) {
                // Rejected hosts are closed without an error body; the finally block still runs
                // cleanup and releases the thread slot.
                listener.closeWithStealth(state);
                return;
            }

            // Step 2: Set up data funnel and authenticate
            funnel = new DataFunnel(DataFunnel.EMPTY_BYTES, null, true);
            // Only the authentication call is timed, and the duration is added to the state's
            // identity time rather than replacing it.
            long identityStart = System.currentTimeMillis();
            listener.checkAuthentication(state, funnel);
            state.addIdentityTime(System.currentTimeMillis() - identityStart);
            // Lets the listener finish the request itself after authentication, skipping reception
            // and forwarding but not cleanup.
            if (listener.shortCircuit(state)) {
                return;
            }

            // Step 3: Receive and process incoming data
            requestMemory = receiveAndProcess(listener, state, funnel);
            listener.useCache(state, funnel);

            // Send the prepared response directly
            if (state.isAsync()) {
                // A cached asynchronous response is marshalled and sent at once, skipping the
                // authentication requirement, quota and forwarding steps below.
                state.setCached(true);
                listener.marshall(state, funnel);
                long now = System.currentTimeMillis();
                // Elapsed is stamped with the current time; for forwarded requests processOnce
                // sets it to the moment the request is sent instead.
                state.setElapsed(now);
                applyRequestEncodingHeader(state);
                logClientResponse(state, funnel);
                state.setLastAccess(now);
                // getBodyBytes yields an empty array when the funnel exceeds DEFAULT_MAX_XML_SIZE,
                // so large bodies are not kept on the state.
                state.setResponseBytes(getBodyBytes(funnel));
                listener.sendToClient(state, funnel);
                return;
            }

            // Step 4: Authentication requirement check
            checkAuthentication(state);

            // Step 5: Quota enforcement
            applyQuota(state, funnel);

            // Step 6: Proxy to remote server (proxy mode only)
            if (listener.isProxyMode()) {
                // These header adjustments must precede resolveRemotePeer and processWithRetry,
                // because processOnce marshalls the request headers to the peer.
                addForwardedForHeader(state);
                applyProxyHost(state);
                applyResponseEncodingHeader(state);
                // Stored in the outer variable so the finally block can release the peer even when
                // processWithRetry throws.
                remote = resolveRemotePeer(state);
                // Kilobytes reserved for the remote response body, released in cleanup under the
                // name "response".
                responseMemory = processWithRetry(remote, state, funnel);
            } else {
                // Without forwarding, elapsed marks the end of local processing.
                state.setElapsed(System.currentTimeMillis());
            }

            throwIfInterrupted();

            // Step 7: Marshall and send response to client
            listener.marshall(state, funnel);
            // When the state's session id is non-empty it replaces the response Content-Encoding
            // header, creating the header map if absent.
            applyRequestEncodingHeader(state);
            logClientResponse(state, funnel);
            throwIfInterrupted();

            try {
                // The send failure is caught locally so partnerManager.processResponse below still
                // runs for this request.
                state.setLastAccess(System.currentTimeMillis());
                listener.sendToClient(state, funnel);
                if (!listener.isProxyMode()) {
                    // In proxy mode the response bytes were already stored by receiveAndProcess on
                    // the response side.
                    state.setResponseBytes(getBodyBytes(funnel));
                }
            } catch (AbortException e) {
                errorLog.warning("PXENG_SEND_TO_CLIENT_FAILED", new Object[]{state.getListenerPolicy().getReferenceName()}, e);
                state.setErrorState(e.getErrorInfo());
                // Locked marks the state after a failed send; the error is also written to the
                // event log.
                state.setLocked(true);
                logErrorTrace(e, funnel, state);
            }

            // Runs only if no exception escaped the steps above.
            partnerManager.processResponse(funnel, state);
        } catch (AbortException e) {
            // handleAbort logs and sends the error response; the event log entry follows it.
            handleAbort(listener, state, e);
            logErrorTrace(e, funnel, state);
        } catch (ConstraintException e) {
            // A stealth constraint closes the connection without a body; any other constraint gets
            // a template error response.
            ErrorInfo error = ErrorInfo.fromConstraintState(e, state);
            state.setErrorState(error);
            if (error.isStealth()) {
                listener.closeWithStealth(state);
            } else {
                sendErrorResponse(listener, state);
            }
            logErrorTrace(e, funnel, state);
        } catch (Throwable t) {
            // For an Error, handleUnexpectedError rethrows it, so the event-log line below is
            // skipped while the finally block still runs.
            handleUnexpectedError(listener, state, t);
            logErrorTrace(t, funnel, state);
        } finally {
            // Runs on every path, including early returns and rethrown Errors.
            cleanupAfterRequest(listener, state, funnel, remote, requestMemory, responseMemory);
        }
    }

    /**
     * When the IDP config does not count local errors, updateQuota skipped the project size on the
     * request side, so it is recorded here only after processing succeeded. With a bypass funnel
     * the body is not buffered, so the announced length saved in the timestamp is used; an unknown
     * length of -1 fails the check below and nothing is recorded.
     */
    private void applyQuota(ProcessState state, DataFunnel funnel)
            throws DataFunnelExportException, ProcessException, ConstraintException,
            LowMemoryException {
        IdpManager mgr = IdpManager.getInstance();
        if (!mgr.getIdpConfig().isQuotaIncludesLocalErrors()) {
            long size = funnel.isBypass() ? state.getTimestamp() : funnel.getLength();
            if (size >= 0) {
                mgr.recordProjectSize(size, state);
            }
        }
    }

    /**
     * Each step sits in its own try so one failure cannot skip the later ones, above all the
     * thread-slot release and the memory release. Reporting and field logging read the funnel
     * before it is cleared.
     */
    private void cleanupAfterRequest(RequestReceiver listener, ProcessState state,
                                     DataFunnel funnel, ProcessListener remote,
                                     long requestMemory, long responseMemory) {
        // Stamps the end time; for example received 1000 and created 1250 submit a duration of 250
        // to reporting.
        state.setCreatedTime(System.currentTimeMillis());

        try {
            // Submitted only when reporting is enabled and the statistics recorder accepts this
            // state.
            if (reportingManager.isReportingEnabled() && StatisticsRecorder.isRecordable(state)) {
                long timestamp = state.getCreatedTime() - state.getReceivedTime();
                reportingManager.submitRecord(timestamp, state, state.getBodyBytes(), funnel.getBytes());
            }
        } catch (Throwable ignored) {
        }

        try {
            if (recordLog.isFineEnabled()) {
                // Builds the full field list only when fine level is on for recordLog.
                logArtificialIntelligence(state);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Cleared after reporting and field logging have read the body bytes.
            if (funnel != null && funnel.isClearable()) {
                funnel.clearContent();
            }
        } catch (Throwable ignored) {
        }

        try {
            // An interrupted thread skips quarantine: the abort is thrown and swallowed here.
            throwIfInterrupted();
            listener.quarantineRequest(state);
        } catch (Throwable ignored) {
        }

        try {
            listener.cleanup(state);
        } catch (Throwable ignored) {
        }

        try {
            if (remote != null) {
                remote.release(state);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Pairs with enforceThreadLimit; the counter is decremented even for requests that
            // were rejected by the limit.
            releaseThreadSlot(state);
        } catch (Throwable ignored) {
        }

        // Monitoring is skipped for project nodes flagged as excluded.
        FSProjectNode projectNode = state.getProjectNode();
        if (projectNode == null || !projectNode.isExcluded()) {
            try {
                // States with an error go to processEnded; error-free states go to processStarted
                // only when not in proxy mode or when ProcessAs is no longer REQUEST.
                if (state.hasError()) {
                    monitoringManager.processEnded(state);
                } else if (!listener.isProxyMode() || state.getProcessAs() != ProcessState.ProcessAs.REQUEST) {
                    monitoringManager.processStarted(state);
                }
            } catch (Throwable ignored) {
            }

            try {
                if (monitoringManager.getConfig().isEnabled()) {
                    // A transaction record is queued for every non-excluded request while
                    // monitoring is enabled.
                    TransactionRecord record = new TransactionRecord(state);
                    monitoringManager.enqueue(record);
                }
            } catch (Throwable ignored) {
            }
        }

        exitRequest(state, listener);
        // releaseNamedMemory ignores zero and negative amounts, so requests that reserved nothing
        // release nothing.
        releaseNamedMemory("request", requestMemory);
        releaseNamedMemory("response", responseMemory);
    }

    /**
     * Errors are logged at severe and other throwables at warning; a failure while sending the
     * error response is swallowed, and an Error is then rethrown so it still propagates after the
     * client has been answered.
     */
    protected void handleUnexpectedError(RequestReceiver listener, ProcessState state, Throwable t) {
        try {
            if (t instanceof Error) {
                errorLog.severe("FSRV_UNEXPECTED_GENERAL_ERROR", t);
            } else {
                errorLog.warning("FSRV_UNEXPECTED_GENERAL_ERROR", t);
            }
            state.setErrorState(ErrorInfo.serverFaultOf(t));
            sendErrorResponse(listener, state);
        } catch (Exception inner) {
        }

        if (t instanceof Error) {
            throw (Error) t;
        }
    }

    /**
     * An error info with error status is logged only at fine with its role. Otherwise, when a
     * listener policy exists, a warning names the policy, client IP and port, switching to the
     * no-address key when the IP is empty or the port is -1. The error response is sent in every
     * case, even with a null error info.
     */
    protected void handleAbort(RequestReceiver listener, ProcessState state, AbortException e) {
        ErrorInfo errorInfo = e.getErrorInfo();
        AbstractListenerPolicy policy = state.getListenerPolicy();

        if (errorInfo != null && errorInfo.isErrorStatus()) {
            errorLog.fine("PXENG_REDIRECT", errorInfo.getRole());
        } else if (policy != null) {
            String policyName = ManagedObjectUtil.describeWithName(policy);
            String clientIp = state.getClientHost();
            int clientPort = state.getClientPort();
            Object[] params = new Object[]{policyName, clientIp, Integer.toString(clientPort)};
            String key = "PXENG_ABORT_ERROR";
            if (StringUtils.isEmpty(clientIp) || clientPort == -1) {
                key = "PXENG_ABORT_ERROR_NO_ADDRESS";
            }
            // For unexpected aborts the underlying cause is attached to the warning instead of the
            // wrapper.
            errorLog.warning(key, params, unwrapAbortCause(e));
        }

        state.setErrorState(errorInfo);
        sendErrorResponse(listener, state);
    }

    /**
     * Returns the cause of an unexpected abort, falling back to the abort itself when it has no
     * cause; expected aborts are returned unchanged.
     */
    private Throwable unwrapAbortCause(AbortException e) {
        if (e.isUnexpected()) {
            Throwable cause = e.getCause();
            return cause == null ? e : cause;
        }
        return e;
    }

    /**
     * The message is built only at fine level because getBodyText reads up to MAX_PREVIEW_BYTES
     * from the funnel. The key depends on the hidden flag, which receiveAndProcess sets when
     * document processing ran.
     */
    protected void logClientResponse(ProcessState state, DataFunnel funnel)
            throws DataFunnelExportException {
        if (errorLog.isFineEnabled()) {
            String text = HttpUtil.formatResponseMessage(
                    state.getHttpStatus(),
                    state.getMappedPath(),
                    state.getResponseHeaders(),
                    getBodyText(funnel, state));
            if (state.isHidden()) {
                logDebugMessage("PXENG_CLIENT_RESPONSE_PROCESSED", text);
            } else {
                logDebugMessage("PXENG_CLIENT_RESPONSE_RAW", text);
            }
        }
    }

    // Retries up to 1 time on RetryException before aborting
    private long processWithRetry(ProcessListener remote, ProcessState state, DataFunnel funnel)
            throws ConstraintException, AbortException, LowMemoryException {
        // Counts consecutive RetryExceptions: the first raises it to 1 and the loop retries; the
        // second raises it to 2, which is over 1, so the request aborts with a server fault. A
        // completed exchange that the peer asks to skip resets the count, releases the peer and
        // repeats the exchange.
        int retryCount = 0;
        while (true) {
            try {
                long memoryUsage = processOnce(remote, state, funnel);
                // Returns only when the peer does not ask to skip; the reserved response memory is
                // returned to the caller for later release.
                if (!remote.shouldSkip(state)) {
                    return memoryUsage;
                }
                retryCount = 0;
                remote.release(state);
            } catch (RetryException e) {
                ++retryCount;
                if (errorLog.isFineEnabled()) {
                    errorLog.finest("PXENG_RETRYING", e);
                }
                // The peer is released before every retry and before the final abort.
                remote.release(state);
                if (retryCount > 1) {
                    errorLog.fine("PXENG_RETRY_LIMIT_REACHED");
                    throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("PXENG_RETRY_LIMIT_REACHED")));
                }
            }
        }
    }

    /**
     * Forwards one request and takes in the response. Order matters: marshall and log the outgoing
     * request, stamp elapsed as the send time, send, record proxy statistics, reset request-phase
     * flags, let the peer prepare, then switch ProcessAs to the response side before timing and
     * reading the body. The peer must also implement HeaderRemover because of the casts below.
     */
    private long processOnce(ProcessListener remote, ProcessState state, DataFunnel funnel)
            throws ConstraintException, AbortException, LowMemoryException, RetryException {
        try {
            throwIfInterrupted();
            remote.marshall(state, funnel);
            logRemoteExchange(remote, state, funnel);
            state.setElapsed(System.currentTimeMillis());
            throwIfInterrupted();
            remote.sendRequest(state, funnel);
            stateResetter.recordProxy(state);
            // Clears handlers, session id and the rejected, cached, complete, sent and hidden
            // flags from the request phase so response processing starts fresh.
            resetState(state);
            remote.prepare(state);
            state.setChainHandler((HeaderRemover) remote);
            // NONE is preserved, which keeps processing off for sub-requests without a source
            // state; otherwise error statuses route to ERROR and the rest to RESPONSE.
            if (state.getProcessAs() != ProcessState.ProcessAs.NONE) {
                if (HttpUtil.isErrorStatus(state.getHttpStatus())) {
                    state.setProcessAs(ProcessState.ProcessAs.ERROR);
                } else {
                    state.setProcessAs(ProcessState.ProcessAs.RESPONSE);
                }
            }
            remote.log(state);
            // Queue time marks when response headers were handled; collectLogFields measures queue
            // time from elapsed to here and processing time from here to the end time.
            state.setQueueTime(System.currentTimeMillis());

            IdpManager mgr = IdpManager.getInstance();
            // The response delay is stored as an attribute and also checked against the
            // MAX_RESPONSE_TIME criterion, which may throw a ConstraintException.
            long responseTime = TransactionRecord.computeResponseDelay(state);
            state.setAttribute("ResponseTime", Long.toString(responseTime));
            state.setAttribute("ProcessingTime", Long.toString(TransactionRecord.computeRequestDelay(state)));
            mgr.recordCriterionValue(IdpCriterion.MAX_RESPONSE_TIME.getId(), responseTime, "", state);

            if (!remote.shouldSkip(state)) {
                // Reads and processes the response body, returning the kilobytes reserved for it;
                // skipped responses reserve nothing.
                return receiveAndProcess((HeaderRemover) remote, state, funnel);
            }
            return 0L;
        } catch (DataFunnelExportException e) {
            // Export failures while marshalling or logging become aborts so callers only handle
            // the declared types.
            throw new AbortException(e);
        }
    }

    protected void logRemoteExchange(ProcessListener remote, ProcessState state, DataFunnel funnel)
            throws DataFunnelExportException {
        // The remote resolves the body text into a loggable form; an empty result means nothing is
        // logged.
        if (errorLog.isFineEnabled()) {
            String text = remote.resolve(state, getBodyText(funnel, state));
            if (StringUtils.isEmpty(text)) {
                return;
            }

            String logKey;
            FSOperationNode opNode = state.getOperationNode();
            if (opNode != null && opNode.isWebServiceLocallyImplemented()) {
                // Local web service: clear the context and servlet paths
                state.setContextPath("");
                state.setServletPath("");
                if (state.isSuspended()) {
                    logKey = "";
                } else if (state.isHidden()) {
                    logKey = "";
                } else {
                    logKey = "";
                }
            } else if (state.isSuspended()) {
                logKey = "";
            } else if (state.isHidden()) {
                logKey = "";
            } else {
                logKey = "";
            }

            logDebugMessage(logKey, text);
        }
    }

    /**
     * Runs the forwarding half of the pipeline for a caller-described sub-request: it reuses or
     * creates the response state, copies request fields into it, marks it suspended, takes headers
     * from the settings, then resolves a peer and runs processWithRetry. The thread's policy log
     * config is swapped for the settings' config and restored afterwards. The returned state may
     * be the very object supplied in the settings.
     */
    public ProcessState processRequest(ListenerSettings settings)
            throws ConstraintException, AbortException, LowMemoryException {
        ProcessState state = settings.getResponseState();
        ProcessState responseState = state != null ? state : new ProcessState();
        // Captured before the swap so the finally block can restore the caller's logging config.
        PolicyLogConfig prevConfig = TypedLogger.getPolicyConfig();
        ProcessListener remote = null;
        long memoryUsage = 0L;
        PolicyLogConfig newConfig = settings.getLogConfig();

        try {
            if (newConfig != null) {
                TypedLogger.setPolicyConfig(newConfig);
            }

            // A null request state sets ProcessAs to NONE, so processOnce keeps it and response
            // processing is skipped.
            copyState(settings.getRequestState(), responseState);
            responseState.setRemotePolicy(settings.getRemotePolicy());
            responseState.setContextPath(settings.getName());
            responseState.setRequestUri(settings.getName());
            responseState.markSuspended();
            responseState.setRequestHeaders(settings.getParameters());

            remote = resolveRemotePeer(responseState);
            // No thread-limit slot is taken for sub-requests; only the peer and response memory
            // need releasing.
            memoryUsage = processWithRetry(remote, responseState, settings.getFunnel());
        } finally {
            try {
                if (remote != null) {
                    remote.release(responseState);
                }
            } catch (Throwable ignored) {
            }

            // Releases the response memory before returning, so callers get only the state;
            // releaseMemory picks the memory type from the state's ProcessAs.
            releaseMemory(memoryUsage, responseState);
            if (newConfig != null) {
                TypedLogger.setPolicyConfig(prevConfig);
            }
        }

        return responseState;
    }

    /**
     * Copies the request-scoped fields one by one; an empty HTTP method is not copied so the
     * destination keeps its own.
     */
    private void copyState(ProcessState src, ProcessState dst) {
        if (src == null) {
            dst.setProcessAs(ProcessState.ProcessAs.NONE);
        } else {
            dst.setListenerPolicy(src.getListenerPolicy());
            dst.setCharset(src.getCharset());
            dst.setTargetId(src.getTargetId());
            dst.setRequestId(src.getRequestId());
            dst.setVirtualDirectoryNode(src.getVirtualDirectoryNode());
            dst.setDeferred(src.isDeferred());
            dst.setClosed(src.isClosed());
            dst.setRecoverable(src.isRecoverable());
            dst.setSessionless(src.isSessionless());
            dst.setContentLanguage(src.getContentLanguage());
            dst.setBodyBytes(src.getBodyBytes());
            String method = src.getHttpMethod();
            if (!StringUtils.isEmpty(method)) {
                dst.setHttpMethod(method);
            }
            dst.setReady(src.isReady());
            dst.setOriginalUri(src.getOriginalUri());
            dst.setAccessUser(src.getAccessUser());
            dst.setRequestAttributes(src.getRequestAttributes());
            dst.setRequest(src.getRequest());
        }
    }

    /**
     * Adds one header value with the client host; nothing happens when the system policy is off,
     * the host is blank or the request has no header map.
     */
    private void addForwardedForHeader(ProcessState state) {
        if (SystemManager.getInstance().getSystemPolicy().isAddXForwardedFor()) {
            String clientHost = state.getClientHost();
            if (!StringUtils.isBlank(clientHost)) {
                MultiMap headers = state.getRequestHeaders();
                if (headers != null) {
                    headers.add("X-Forwarded-For", clientHost);
                }
            }
        }
    }

    /**
     * Does not reject by itself: it records an authentication-error event, and any rejection comes
     * from a ConstraintException that call may throw, which process turns into a constraint
     * response.
     */
    private void checkAuthentication(ProcessState state) throws ConstraintException, LowMemoryException {
        if (SystemManager.getInstance().getSystemPolicy().isRequireAuthentication() && state.getAccessUser() == null) {
            IdpManager.getInstance().recordNamedValue(
                    IdpCriterion.EVT_AUTHENTICATION_ERROR.getId(), "", "", state);
        }
    }

    /**
     * Replaces the original URI with the client's Host header, which may be null when the header
     * is missing.
     */
    private void applyProxyHost(ProcessState state) {
        if (SystemManager.getInstance().getSystemPolicy().isProxyClientHost()) {
            HttpServletRequest req = state.getRequest();
            if (req != null) {
                String host = req.getHeader("Host");
                state.setOriginalUri(host);
            }
        }
    }

    /**
     * Writes the state's session id into the response headers' Content-Encoding; the
     * request-header twin below does the same for forwarding.
     */
    private void applyRequestEncodingHeader(ProcessState state) {
        String encoding = state.getSessionId();
        MultiMap headers = state.getResponseHeaders();
        if (!StringUtils.isEmpty(encoding)) {
            if (headers == null) {
                headers = new MultiMap();
                state.setResponseHeaders(headers);
            }
            headers.replace("Content-Encoding", encoding);
        }
    }

    /**
     * Creates the request header map when it is absent, so the peer's marshalling sees the value.
     */
    private void applyResponseEncodingHeader(ProcessState state) {
        String encoding = state.getSessionId();
        MultiMap headers = state.getRequestHeaders();
        if (!StringUtils.isEmpty(encoding)) {
            if (headers == null) {
                headers = new MultiMap();
                state.setRequestHeaders(headers);
            }
            headers.replace("Content-Encoding", encoding);
        }
    }

    /**
     * The doc-identification context is set only when the protocol does not manage doc ids itself;
     * exitRequest mirrors this check.
     */
    protected void enterRequest(RequestReceiver listener) {
        if (!listener.protocolHandlesDocId()) {
            docIdentificationManager.ensureContext();
        }

        // Sets the thread-bound policy log config, which exitRequest clears unconditionally.
        TypedLogger.setPolicyConfig(listener.getPolicyLogConfig());
        if (errorLog.isFineEnabled()) {
            errorLog.fine("PXENG_ENTRY_MESSAGE");
        }
    }

    /**
     * Writes one access line whose fields are each escaped and followed by a space: client IP,
     * method, URI, protocol, status, request body length (-1 when none), host, received time,
     * current time, duration and, if present, the policy display name. For example received 1000
     * and now 1240 give a duration of 240.
     */
    protected void exitRequest(ProcessState state, RequestReceiver listener) {
        if (errorLog.isFineEnabled()) {
            errorLog.fine("PXENG_EXIT_MESSAGE");
        }

        if (accessLog.isInfoEnabled()) {
            long elapsed = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            HttpServletRequest req = state.getRequest();
            String host;
            // Without a servlet request the fields come from the state, and the original URI
            // stands in as host.
            if (req == null) {
                host = state.getOriginalUri();
                appendLogField(sb, state.getClientHost());
                appendLogField(sb, state.getHttpMethod());
                appendLogField(sb, state.getRequestUri());
                // An empty protocol field keeps the column positions identical to the
                // servlet-request case.
                appendLogField(sb, "");
            } else {
                host = req.getHeader("Host");
                appendLogField(sb, HttpUtil.getClientIp(req));
                appendLogField(sb, req.getMethod());
                appendLogField(sb, req.getRequestURI());
                appendLogField(sb, req.getProtocol());
            }

            appendLogField(sb, Integer.toString(state.getHttpStatus()));
            byte[] body = state.getBodyBytes();
            appendLogField(sb, String.valueOf(body == null ? -1 : body.length));
            if (StringUtils.isEmpty(host)) {
                host = "";
            }

            appendLogField(sb, host);
            long receivedTime = state.getReceivedTime();
            appendLogField(sb, Long.toString(receivedTime));
            appendLogField(sb, Long.toString(elapsed));
            appendLogField(sb, LogUtils.escapeLogArg(Long.toString(elapsed - receivedTime)));

            PolicyLogConfig logConfig = TypedLogger.getPolicyConfig();
            if (logConfig != null) {
                appendLogField(sb, logConfig.getPolicyDisplayName());
            }

            accessLog.info("PXENG_HTTP_ACCESS", sb.toString());
        }

        // Cleared only when enterRequest created it.
        if (!listener.protocolHandlesDocId()) {
            DocIdentificationManager.clearContext();
        }

        TypedLogger.clearPolicyConfig();
    }

    /**
     * Escapes the value and appends a trailing space, including after the last field.
     */
    private static void appendLogField(StringBuilder builder, String fieldValue) {
        builder.append(LogUtils.escapeLogArg(fieldValue)).append(" ");
    }

    /**
     * Called between the request and response phases; the parent node is set to the current node
     * before response processing.
     */
    public void resetState(ProcessState state) {
        state.setServletName(null);
        state.clearHandlers();
        state.setSessionId((String) null);
        state.setRejected(false);
        state.setCached(false);
        state.setComplete(false);
        state.setResponseSent(false);
        state.setHidden(false);
        state.setParentNode(state.getNode());
    }

    /**
     * Returns the kilobytes reserved for the body. On any failure it releases that reservation
     * itself before rethrowing, so callers release only after success. Unexpected exceptions from
     * reception become decode-failed aborts carrying the message; other throwables become plain
     * aborts.
     */
    private long receiveAndProcess(HeaderRemover remote, ProcessState state, DataFunnel funnel)
            throws ConstraintException, AbortException, DataFunnelExportException {
        long memoryUsage = 0L;
        boolean isRequest = state.getProcessAs() == ProcessState.ProcessAs.REQUEST;

        try {
            // The funnel is emptied before reading, except for a locally implemented web service
            // operation, whose existing content is kept.
            if (!isLocalWebService(state)) {
                funnel.clearContent();
            }

            memoryUsage = receiveData(remote, state, funnel);
            // Records the document size after reception, before any processing changes the funnel.
            stateResetter.recordDocumentSize(funnel.getSize(), state);
        } catch (AbortException | ConstraintException e) {
            releaseMemory(memoryUsage, state);
            throw e;
        } catch (Exception e) {
            releaseMemory(memoryUsage, state);
            ErrorInfo error = ErrorInfo.decodeFailed(e.getMessage());
            throw new AbortException(error, e);
        } catch (Throwable e) {
            releaseMemory(memoryUsage, state);
            throw new AbortException(e);
        }

        try {
            byte[] bodyBytes = getBodyBytes(funnel);
            long now = System.currentTimeMillis();
            // Request side stores the start time, RequestTime and the request body; for example
            // received 1000 and now 1030 give RequestTime "30". Response side stores the end time
            // and response bytes.
            if (isRequest) {
                state.setStartTime(now);
                state.setAttribute("RequestTime", Long.toString(now - state.getReceivedTime()));
                state.setBodyBytes(bodyBytes);
                if (errorLog.isFineEnabled()) {
                    logReceived("PXENG_RECEIVED_REQUEST", funnel, state);
                }
            } else {
                state.setEndTime(now);
                state.setResponseBytes(bodyBytes);
                if (errorLog.isFineEnabled()) {
                    logReceived("PXENG_RECEIVED_RESPONSE", funnel, state);
                }
            }

            // Processing runs only when ProcessAs is not NONE and the peer allows it; hidden is
            // set so the processed log keys are chosen later.
            if (state.getProcessAs() != ProcessState.ProcessAs.NONE && remote.canProcess(state)) {
                throwIfInterrupted();
                state.setHidden(true);
                runProcessing(state, funnel);
            }

            return memoryUsage;
        } catch (AbortException | DataFunnelExportException | ConstraintException e) {
            releaseMemory(memoryUsage, state);
            throw e;
        } catch (Throwable e) {
            releaseMemory(memoryUsage, state);
            throw new AbortException(e);
        }
    }

    /**
     * Returns an empty array instead of the body when the funnel holds more than
     * DEFAULT_MAX_XML_SIZE bytes, for example one byte over the limit.
     */
    private byte[] getBodyBytes(DataFunnel funnel) throws DataFunnelExportException {
        return funnel.getSize() > IdpManager.DEFAULT_MAX_XML_SIZE
                ? new byte[0]
                : funnel.getBytes();
    }

    protected void logReceived(String logKey, DataFunnel funnel, ProcessState state)
            throws DataFunnelExportException {
        logDebugMessage(logKey, getBodyText(funnel, state));
    }

    /**
     * Chooses a codec, reads the body through the peer and reserves memory. When the peer supplies
     * a context, the request side always asks RequestManager for a codec, while the response side
     * does so only when the peer can process; the result is stored on the state as request or
     * response filter. Without one, a pooled codec is used and returned to the pool in the finally
     * block.
     */
    private long receiveData(HeaderRemover remote, ProcessState state, DataFunnel funnel)
            throws AbortException, ConstraintException, LowMemoryException {
        RequestHandler codec = null;
        RequestContext context = remote.getMatchable(state);
        if (context != null) {
            RequestManager mgr = RequestManager.getInstance();
            if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
                codec = obtainStream(state, context, mgr);
                state.setRequestFilter(codec);
            } else if (remote.canProcess(state)) {
                codec = obtainStream(state, context, mgr);
                state.setResponseFilter(codec);
            }
        }

        boolean needReset = false;
        // A length of -1 means it is not known yet; it is saved in the timestamp, which applyQuota
        // reads for bypass funnels.
        long contentLength = remote.getLength(state);
        state.setTimestamp(contentLength);
        long memoryUsage = 0L;

        try {
            if (codec == null) {
                if (funnel.isBypass()) {
                    codec = streamSourceFactory.createStreamingHandler(null);
                } else {
                    codec = streamSourceFactory.acquireSimpleFilter();
                }
                needReset = true;
            }

            // With a known length, quota and memory are checked before the body is read, so an
            // oversized body is refused without reading it.
            if (contentLength != -1) {
                memoryUsage = reserveAndRead(codec, state, contentLength);
            }

            throwIfInterrupted();
            remote.unmarshall(state, funnel, codec, context);

            // Bypass content is not buffered, so no late reservation is made.
            if (funnel.isBypass()) {
                return memoryUsage;
            }

            // When the length was unknown or the codec could not estimate memory, the reservation
            // is made now from the funnel length, and the timestamp is updated to the real size; a
            // body without an announced length therefore reserves only after it is read.
            if (contentLength == -1 || memoryUsage == -1) {
                memoryUsage = reserveAndRead(codec, state, funnel.getLength());
                state.setTimestamp(funnel.getSize());
            }

            AttachmentList attachments = funnel.getMimeContent();
            if (attachments != null) {
                // The attachment count is checked against the MAX_ATTACHMENTS_COUNT criterion,
                // which may throw a ConstraintException.
                IdpManager.getInstance().recordCriterionValue(
                        IdpCriterion.MAX_ATTACHMENTS_COUNT.getId(), attachments.size(), "", state);
            }
        } catch (ConstraintException | AbortException e) {
            releaseMemory(memoryUsage, state);
            throw e;
        } catch (Throwable e) {
            releaseMemory(memoryUsage, state);
            throw new AbortException(e);
        } finally {
            // Only codecs taken from the pool in this method are returned; matched codecs stored
            // on the state are not.
            if (needReset) {
                streamSourceFactory.release(codec);
            }
        }

        return memoryUsage;
    }

    /**
     * An active context falls back to a pooled simple filter when no handler matches; an inactive
     * context may return null, which receiveData replaces with its own pooled codec.
     */
    private RequestHandler obtainStream(ProcessState state, RequestContext context, RequestManager mgr)
            throws ConstraintException, LowMemoryException {
        boolean handler = context.isActive();
        RequestHandler stream = mgr.matchHandler(context, state, handler);
        if (stream == null && handler) {
            stream = streamSourceFactory.acquireSimpleFilter();
        }
        return stream;
    }

    /**
     * Tries to reserve the amount in kilobytes and returns false when it cannot; the memory type
     * depends on whether the state is on the request side.
     */
    private boolean reserveMemory(long memorySize, ProcessState state) {
        String type;
        if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
            type = "";
        } else {
            type = "";
        }

        return SystemUtil.getSystemMemoryInfo().tryReserve(type, memorySize, BinaryDataUnit.KILOBYTES);
    }

    /**
     * The type is chosen from ProcessAs at release time, so ProcessAs must not change between
     * reservation and release; zero or negative amounts are ignored.
     */
    private void releaseMemory(long memorySize, ProcessState state) {
        if (memorySize > 0L) {
            String type;
            if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
                type = "";
            } else {
                type = "";
            }

            SystemUtil.getSystemMemoryInfo().release(type, memorySize, BinaryDataUnit.KILOBYTES);
        }
    }

    /**
     * Uses the explicit type name passed in, for the request and response totals kept by process.
     */
    private void releaseNamedMemory(String type, long memorySize) {
        if (memorySize > 0L) {
            SystemUtil.getSystemMemoryInfo().release(type, memorySize, BinaryDataUnit.KILOBYTES);
        }
    }

    /**
     * HTML is skipped from logs unless the funnel allows HTML.
     */
    private static boolean isSkippedContentType(DataFunnel funnel, String contentType) {
        return ContentTypeUtils.isHtmlType(contentType) && !funnel.isHtmlAllowed();
    }

    /**
     * Returns a text representation of the body suitable for logging.
     * Binary, HTML (unless the funnel allows it), CSS, and JavaScript are replaced with a length descriptor.
     */
    public static String getBodyText(DataFunnel funnel, ProcessState state)
            throws DataFunnelExportException {
        // Only text that is not binary, skipped HTML, CSS or JavaScript is decoded; everything
        // else is described by length. At most MAX_PREVIEW_BYTES are copied, a
        // LimitExceededException keeps the partial preview, and an IOException is logged at finer
        // with whatever was copied.
        String bodyText;
        String contentType = state.getContentType();
        boolean binary = ContentTypeUtils.isBinaryType(contentType);
        if (!binary && !isSkippedContentType(funnel, contentType)
                && !ContentTypeUtils.isCssType(contentType)
                && !ContentTypeUtils.isJavascriptType(contentType)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                InputStream rawStream = funnel.getStreamLimited(LogUtils.MAX_PREVIEW_BYTES);

                // Streaming content is read ahead and rewound so it can still be consumed
                if (funnel.isBypass() && rawStream.markSupported()) {
                    try {
                        // The mark limit is one over the preview size so reset stays valid after
                        // copying exactly that many bytes.
                        rawStream.mark(LogUtils.MAX_PREVIEW_BYTES + 1);
                        StreamUtils.copy(rawStream, baos, LogUtils.MAX_PREVIEW_BYTES);
                    } finally {
                        rawStream.reset();
                    }
                } else {
                    // Buffered content is read through a fresh limited stream, which is closed
                    // here.
                    try (InputStream input = rawStream; OutputStream output = baos) {
                        StreamUtils.copy(input, output, LogUtils.MAX_PREVIEW_BYTES);
                    }
                }
            } catch (LimitExceededException e) {
            } catch (IOException e) {
                errorLog.finer("Failed to obtain incoming document", e);
            }

            byte[] data = baos.toByteArray();
            // With no content type, a prefix that is not plain ASCII is described by length
            // instead of being decoded.
            if (StringUtils.isEmpty(contentType) && !isPlainText(data)) {
                bodyText = describeBodyLength(funnel, state);
            } else {
                String maskedText = StringUtils.newStringUtf8(data);
                // The UTF-8 text passes through HttpUtil.maskSensitiveBody before it reaches any
                // log.
                bodyText = HttpUtil.maskSensitiveBody(maskedText, state);
            }
        } else {
            bodyText = describeBodyLength(funnel, state);
        }
        return bodyText;
    }

    /**
     * Builds a descriptor such as "<application/pdf: length=2048>" for base type application/pdf
     * and a 2048-byte funnel; for bypass funnels no size is read from the funnel.
     */
    public static String describeBodyLength(DataFunnel funnel, ProcessState state)
            throws DataFunnelExportException {
        StringBuilder sb = new StringBuilder();
        String baseType = ContentTypeUtils.getBaseType(state.getContentType());
        sb.append("<").append(baseType).append(": length=");
        if (funnel.isBypass()) {
            sb.append("");
        } else {
            sb.append(funnel.getSize());
        }
        sb.append(">");
        return sb.toString();
    }

    // Heuristic: if the first 32 bytes (or body length) are all ASCII, it's plain text
    private static boolean isPlainText(byte[] data) {
        // Bytes are signed, so any byte of 0x80 or more is negative and stops the scan; for
        // example 0x48, 0x69, 0xC3 stops at index 2 and returns false, while empty data returns
        // true.
        int limit = Math.min(data.length, 32);
        int i = 0;
        while (i < limit && data[i] >= 0) {
            ++i;
        }
        return i >= limit;
    }

    /**
     * Asks the codec how many kilobytes the given length needs; -1 means it cannot tell and is
     * returned without quota checks or reservation. Otherwise quota criteria are updated (which
     * may throw), the length is stored as the file size attribute, and a failed reservation aborts
     * as too busy.
     */
    private long reserveAndRead(RequestHandler codec, ProcessState state, long contentLength)
            throws AbortException, ProcessException, ConstraintException, LowMemoryException {
        long requiredMemory = codec.getMemoryUsage(contentLength);
        if (requiredMemory == -1L) {
            return requiredMemory;
        }

        updateQuota(contentLength, state);
        state.setAttribute("file size", contentLength);

        if (!reserveMemory(requiredMemory, state)) {
            if (errorLog.isFineEnabled()) {
                long availableMemory = SystemUtil.getSystemMemoryInfo().getAvailable(BinaryDataUnit.KILOBYTES);
                errorLog.fine("FSRV_FAILED_TO_RESERVE_MEMORY", new Object[]{requiredMemory, availableMemory});
            }
            throw tooBusyAbort(state);
        }

        return requiredMemory;
    }

    /**
     * Builds a service-unavailable abort naming project, user and client host, with "-" for each
     * value that is missing; a null state leaves project and user empty and the host as "-".
     */
    public static final AbortException tooBusyAbort(ProcessState state) {
        String project;
        String userName;
        String clientHost;
        if (state == null) {
            project = "";
            userName = "";
            clientHost = "-";
        } else {
            Integer requestId = state.getRequestId();
            Node node = requestId == null ? null : NamespaceManager.getInstance().getNodeById(requestId);
            project = node == null ? "-" : node.getDisplayName();
            String username = state.getUsername();
            userName = StringUtils.isEmpty(username) ? "-" : username;
            String clientIp = state.getClientHost();
            clientHost = StringUtils.isEmpty(clientIp) ? "-" : clientIp;
        }

        Object[] params = new Object[]{project, userName, clientHost};
        String message = ResourceBundleWrapper.LOGGING.getString("FSRV_TOO_BUSY", params);
        ErrorInfo errorInfo = ErrorInfo.serviceUnavailable(message);
        return new AbortException(errorInfo);
    }

    /**
     * The request size is always recorded; the project size only when local errors count toward
     * quota or on the response side. On the request side the username, when present, and the
     * client host are also checked as new-user and new-source criteria.
     */
    public static void updateQuota(long size, ProcessState state)
            throws ProcessException, ConstraintException, LowMemoryException {
        IdpManager mgr = IdpManager.getInstance();
        boolean quotaIncludesErrors = mgr.getIdpConfig().isQuotaIncludesLocalErrors()
                || state.getProcessAs() != ProcessState.ProcessAs.REQUEST;
        mgr.recordRequestSize(size, state);
        if (quotaIncludesErrors) {
            mgr.recordProjectSize(size, state);
        }

        if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
            String username = state.getUsername();
            if (username != null) {
                mgr.recordNamedValue(IdpCriterion.NEW_USER.getId(), username, "", state);
            }

            mgr.recordNamedValue(IdpCriterion.NEW_SOURCE.getId(), state.getClientHost(), "", state);
        }
    }

    /**
     * Process failures and any other non-constraint throwable, including Errors, are converted to
     * aborts; ConstraintException passes through so process can build a constraint response.
     */
    private void runProcessing(ProcessState state, DataFunnel funnel)
            throws AbortException, ConstraintException {
        try {
            executeProcess(state, funnel);
        } catch (ProcessException e) {
            rethrowAsAbort(e);
        } catch (ConstraintException e) {
            throw e;
        } catch (Throwable t) {
            if (t instanceof Error) {
                errorLog.severe("FSRV_UNEXPECTED_PROCESSING_ERROR", t);
            } else {
                errorLog.warning("FSRV_UNEXPECTED_PROCESSING_ERROR", t);
            }
            rethrowAsAbort(t);
        }
    }

    /**
     * Overridable hook; by default runs document identification over the funnel.
     */
    protected void executeProcess(ProcessState state, DataFunnel funnel)
            throws ConstraintException, ProcessException {
        docIdentificationManager.process(funnel, state);
    }

    /**
     * Resolution order: a handler already on the state; with no remote policy, a new
     * LocalWebServiceListener for local web service operations or a server fault; a disabled
     * policy gives a forbidden response with a separate log reason; otherwise the active handler
     * registered under the policy's reference name, then the policy's own peer, else a server
     * fault.
     */
    private ProcessListener resolveRemotePeer(ProcessState state) throws AbortException {
        if (state.getProtocolHandler() != null) {
            return state.getProtocolHandler();
        } else {
            AbstractRemotePolicy remotePolicy = state.getRemotePolicy();
            if (remotePolicy == null) {
                if (isLocalWebService(state)) {
                    return new LocalWebServiceListener();
                } else {
                    String msg = ResourceBundleWrapper.LOGGING.getString("FSRV_NO_REMOTE_POLICY");
                    throw new AbortException(ErrorInfo.serverFault(msg));
                }
            } else if (!remotePolicy.isEnabled()) {
                String clientMsg = ResourceBundleWrapper.LOGGING.getString("FSRV_REMOTE_DISABLED_RESP");
                String logMsg = ResourceBundleWrapper.LOGGING.getString("FSRV_REMOTE_DISABLED_LOG", remotePolicy.getReferenceName());
                ErrorInfo errorInfo = ErrorInfo.forbiddenMessage(clientMsg);
                errorInfo.setReasonOverride(logMsg);
                throw new AbortException(errorInfo);
            } else {
                ProcessListener peer = (ProcessListener) CommunicationManager.getInstance()
                        .getActiveHandler(remotePolicy.getReferenceName());
                if (peer == null) {
                    peer = (ProcessListener) remotePolicy.getPeer();
                }

                if (peer == null) {
                    String msg = ResourceBundleWrapper.LOGGING.getString("FSRV_NO_REMOTE_PEER", remotePolicy.getReferenceName());
                    throw new AbortException(ErrorInfo.serverFault(msg));
                } else {
                    return peer;
                }
            }
        }
    }

    /**
     * Always throws; the original throwable stays attached as the cause.
     */
    private static void rethrowAsAbort(Throwable t) throws AbortException {
        if (errorLog.isFinerEnabled()) {
            errorLog.finer(t.getMessage());
        }

        ErrorInfo errorInfo = ErrorInfo.fromThrowable(t);
        throw new AbortException(errorInfo, t);
    }

    /**
     * Builds and sends an error response. The template for the state's charset is used, falling
     * back to the default. Status, text and content type come from the error info or, without one,
     * from template defaults. The template's own process may rewrite the body or request an abort,
     * whose error info then sets the status, and the after-error partner stage may change the
     * status again. Nothing is marshalled or sent once the thread is interrupted.
     */
    protected void sendErrorResponse(RequestReceiver listener, ProcessState state) {
        stateResetter.recordError(state);
        String charset = state.getCharset();
        ErrorManager errorMgr = ErrorManager.getInstance();
        Template template = errorMgr.getTemplate(charset);
        ErrorInfo errorInfo = state.getErrorState();

        // Partner fault handling runs before the template fallback and status resolution.
        partnerManager.processFaultState(state);
        if (template == null) {
            template = errorMgr.getDefaultTemplate();
        }

        int status;
        String text;
        String contentType;
        if (errorInfo != null) {
            status = errorInfo.resolveStatus(state, template);
            text = errorInfo.render(state, template);
            contentType = errorInfo.contentType(state, template);
        } else {
            status = template.getErrorCode();
            text = template.applyDefaultFormat(state);
            contentType = template.getContentType();
        }

        byte[] body = StringUtils.getUtf8Bytes(text);
        // The UTF-8 body is stored raw on the state before template processing, which works on a
        // separate funnel built from the same array.
        state.setRawBody(body);
        state.setHttpStatus(status);
        if (errorInfo != null && errorInfo.isErrorStatus()) {
            applyErrorInfo(state, errorInfo);
        }

        state.setContentType(contentType);
        applyRequestEncodingHeader(state);
        state.setRejected(true);
        state.setCached(true);
        // Complete follows the template's request-filter flag.
        state.setComplete(template.isUseRequestFilter());
        state.getResponseHeadersOrCreate();
        DataFunnel df = new DataFunnel(body, null);
        try {
            runTemplateProcess(df, state, template);
        } catch (Exception e) {
            status = handleTemplateError(state, template, status, e);
        }

        try {
            partnerManager.processStage(df, state, ProcessStage.AFTER_ERROR_TEMPLATE);
            // The partner stage may have changed the status on the state, so it is read back.
            status = state.getHttpStatus();
        } catch (ProcessException e) {
            status = handleTemplateError(state, template, status, e);
        }

        try {
            // Compared by reference: the text is re-decoded only when template processing replaced
            // the byte array, so the fine log shows the transformed body.
            if (errorLog.isFineEnabled() && df.getBytes() != body) {
                text = StringUtils.newStringUtf8(df.getBytes());
            }
        } catch (DataFunnelExportException e) {
            errorLog.warning("PXENG_PROCESS_ERROR_FAILED", e);
        }

        if (Thread.currentThread().isInterrupted()) {
            errorLog.warning("PXENG_INTERRUPTED_1");
        } else {
            try {
                listener.marshall(state, df);
            } catch (Exception e) {
                errorLog.warning("PXENG_MARSHALL_FAILED", e);
            }

            if (errorLog.isFineEnabled() && errorInfo != null && !errorInfo.isErrorStatus()) {
                errorLog.fine("PXENG_CLIENT_ERROR_RESPONSE", HttpUtil.formatResponseMessage(status, state.getMappedPath(), state.getResponseHeaders(), text));
            }

            if (Thread.currentThread().isInterrupted()) {
                errorLog.warning("PXENG_INTERRUPTED_2");
            } else {
                try {
                    throwIfInterrupted();
                    listener.sendToClient(state, df);
                } catch (Exception e) {
                    errorLog.warning("PXENG_SEND_FAILED", e);
                    // A failed send marks the state locked; processError still runs because a send
                    // was attempted.
                    state.setLocked(true);
                }

                partnerManager.processError(df, state);
            }
        }
    }

    /**
     * When ProcessRunner reports an abort request, the cause must be an AbortException; its error
     * info is applied and its resolved status wins. Any other failure keeps the earlier status and
     * is logged.
     */
    private int handleTemplateError(ProcessState state, Template template, int status, Exception e) {
        int result;
        if (ProcessRunner.isAbortRequested(e)) {
            ErrorInfo errorInfo = ((AbortException) e.getCause()).getErrorInfo();
            applyErrorInfo(state, errorInfo);
            result = errorInfo.resolveStatus(state, template);
            state.setHttpStatus(result);
        } else {
            result = status;
            errorLog.warning("PXENG_PROCESS_ERROR_FAILED", e);
        }

        return result;
    }

    private void applyErrorInfo(ProcessState state, ErrorInfo errorInfo) {
        // On the response side any Location header is removed; the error info's role is stored as
        // the query string.
        if (state.getProcessAs() == ProcessState.ProcessAs.RESPONSE) {
            state.getResponseHeaders().remove("Location");
        }

        state.setQueryString(errorInfo.getRole());
    }

    /**
     * Delegates with an empty reason.
     */
    public void checkAccess(ProcessState state, String role, int direction, String rolePolicyName)
            throws AbortException, ConstraintException, LowMemoryException {
        checkAccessDetailed(state, role, direction, rolePolicyName, "");
    }

    public void checkAccessDetailed(ProcessState state, String role, int direction,
                                    String rolePolicyName, String reason) throws AbortException, ConstraintException, LowMemoryException {
        enforceAccess(state, role, direction, rolePolicyName, reason);
    }

    // Checks if the current user has the required ACL role; throws AbortException on failure
    public static final void enforceAccess(ProcessState state, String role, int direction,
                                           String rolePolicyName, String reason) throws ConstraintException, LowMemoryException, AbortException {
        // An empty role skips the check entirely. A missing user is always denied, and the reason
        // argument then stands in as the user name. On denial the message comes from the
        // validation failure, else from the stored login exception (preferring its cause's
        // non-empty message), else stays empty; an authorization-error event is recorded, which
        // may throw a ConstraintException, and then an unauthorized abort is thrown.
        if (!StringUtils.isEmpty(role)) {
            boolean granted = false;
            AccessUser user = state.getAccessUser();
            String userName = user == null ? reason : user.getUsername();
            ValidationException caught = null;
            if (user == null) {
                errorLog.finest("CM_NO_USER_AUTHENTICATED", role);
            } else {
                try {
                    granted = AccessManager.getInstance().checkAclAccess(user, role,
                            state.getClientHost(), ProcessStateNames.targetNodeName(state), state.getHttpMethod(), state);
                    if (!granted) {
                        errorLog.info("CM_ACL_REJECT_USER", new Object[]{userName, role});
                    }
                } catch (ValidationException e) {
                    caught = e;
                    Object[] args = new Object[]{userName, role};
                    errorLog.warning("CM_ACL_REJECT_USER", args, e);
                }
            }

            if (!granted) {
                String msg = "";
                LoginException loginException = state.getLoginException();
                if (caught != null) {
                    msg = caught.getMessage();
                } else if (loginException != null) {
                    msg = loginException.getMessage();
                    // A non-empty cause message overrides the login exception's own message.
                    Throwable cause = loginException.getCause();
                    if (cause != null && !StringUtils.isEmpty(cause.getMessage())) {
                        msg = cause.getMessage();
                    }
                }

                IdpManager.getInstance().recordNamedValue(IdpCriterion.EVT_AUTHORIZATION_ERROR.getId(), msg, "", state);
                throw new AbortException(ErrorInfo.unauthorizedMessage(msg));
            } else {
                if (errorLog.isFineEnabled()) {
                    // Reached only when access was granted, so user is non-null here.
                    errorLog.fine("CM_ACL_ALLOW_USER", new Object[]{user.getUsername(), role});
                }

            }
        } else if (errorLog.isFineEnabled()) {
            errorLog.fine("", new Object[]{direction, rolePolicyName});
        }
    }

    /**
     * Thread.isInterrupted does not clear the flag, so later checks, including those in
     * sendErrorResponse, still see the interrupt.
     */
    public static void throwIfInterrupted() throws AbortException {
        if (Thread.currentThread().isInterrupted()) {
            throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("PXENG_INTERRUPTED")));
        }
    }

    /**
     * Used to keep funnel content during reception and to choose a local listener when no remote
     * policy exists.
     */
    private final boolean isLocalWebService(ProcessState state) {
        FSOperationNode opNode = state.getOperationNode();
        return opNode != null && opNode.isWebServiceLocallyImplemented();
    }

    /**
     * Overridable hook through which every fine-level body and message log passes.
     */
    protected void logDebugMessage(String resourceKey, String message) {
        errorLog.fine(resourceKey, message);
    }

    /**
     * Does nothing when the template names no process.
     */
    void runTemplateProcess(DataFunnel df, ProcessState state, Template template)
            throws ProcessException, ConstraintException {
        String processName = template.getProcessName();
        if (!StringUtils.isEmpty(processName)) {
            DocIdentificationManager.runTaskList(processName, template.getProcessType(), df, state, DebugProcessContext.TEMPLATE);
        }
    }

    private void logArtificialIntelligence(ProcessState state) {
        List<String> fields = collectLogFields(state);
        // The fields are joined into one record by TransactionRecordBean.join.
        recordLog.fine("ARTIFICIAL_INTELLIGENCE", TransactionRecordBean.join(fields.toArray(new String[0])));
    }

    /**
     * Returns 22 fields in a fixed order that consumers read by position: session, time, source
     * IP, client IP, destination IP, encoded URL, request and response headers, method, project
     * name, virtual directory, sizes, user and eight latency values. Header fields are null when a
     * map is absent, and the state must have a project node.
     */
    @Nonnull
    public static List<String> collectLogFields(ProcessState state) {
        TransactionRecord record = new TransactionRecord(state);
        String serializedRequestHeaders = serializeHeaders(state.getRequestHeaders());
        String serializedResponseHeaders = serializeHeaders(state.getResponseHeaders());
        List<String> fields = new ArrayList<>();
        fields.add(record.getSession());
        fields.add(Long.toString(record.getTime()));
        fields.add(record.getSrcIp());
        HttpServletRequest req = state.getRequest();
        // The client IP is taken from the servlet request when there is one, otherwise from the
        // state.
        fields.add(req != null ? HttpUtil.getClientIp(req) : state.getClientHost());
        fields.add(record.getDstIp());
        fields.add(UrlEncoder.encodeUtf8(Identify.getFullRequestUrl(state)));
        fields.add(serializedRequestHeaders);
        fields.add(serializedResponseHeaders);
        String method = record.getMethod();
        // Falls back to the state's method when the record has none.
        if (StringUtils.isEmpty(method)) {
            method = state.getHttpMethod();
        }
        fields.add(method);
        fields.add(state.getProjectNode().getDisplayName());
        fields.add(record.getVirtualDir());
        fields.add(Long.toString(record.getRequestSize()));
        fields.add(Long.toString(record.getResponseSize()));
        fields.add(record.getUser());
        fields.add(Long.toString(record.getSentryRequestLatency()));
        fields.add(Long.toString(record.getSentryResponseLatency()));
        // Queue time runs from the send stamp in elapsed to the queue stamp; for example elapsed
        // 1000 and queue 1180 give 180.
        long queueTime = TransactionRecord.subtractClamped(state.getQueueTime(), state.getElapsed());
        long processTime = TransactionRecord.subtractClamped(state.getEndTime(), state.getQueueTime());
        fields.add(Long.toString(queueTime));
        fields.add(Long.toString(processTime));
        fields.add(Long.toString(record.getClientRequestLatency()));
        fields.add(Long.toString(record.getClientResponseLatency()));
        fields.add(Long.toString(record.getIdentityLatency()));
        fields.add(Long.toString(record.getDbLatency()));
        return fields;
    }

    /**
     * Returns null for no headers. The headers are flattened into a map, so only one value per
     * name survives; the JSON is then escaped with backslashes using
     * TransactionRecordBean.ESCAPE_PIPE before being joined into the record.
     */
    private static String serializeHeaders(MultiMap headers) {
        if (headers == null) {
            return null;
        } else {
            Map<String, String> map = new HashMap<>();
            HttpUtil.forEachHeader(new HttpUtil.HeaderMapAdapter(headers),
                    (BiConsumer<Pair<String, String>, Boolean>) (header, isFirst) -> {
                        map.put(header.getFirst(), header.getSecond());
                    });
            JSONObject json = new JSONObject(map);
            return StringUtils.escape(json.toString(), '\\', StringUtils.EMPTY_CHAR_ARRAY, TransactionRecordBean.ESCAPE_PIPE);
        }
    }

    /**
     * Writes a JSON event for the failure when the logging config asks for it.
     */
    private void logErrorTrace(Throwable error, DataFunnel funnel, ProcessState state) {
        PolicyLogConfig logConfig = TypedLogger.getPolicyConfig();
        if (shouldLogEvent(logConfig, state)) {
            EventLogs.writeEventLog(EventLogs.buildEventJson(error, funnel, state));
        }
    }

    private boolean shouldLogEvent(PolicyLogConfig logConfig, ProcessState state) {
        // An enabled per-policy config decides; otherwise the global logging manager decides.
        if (logConfig != null && logConfig.isEnabled()) {
            return logConfig.isEventNeeded(state);
        } else {
            return logManager.isEventNeeded(state);
        }
    }

    // Enforces the thread limit; throws AbortException if exceeded
    private void enforceThreadLimit(ProcessState state) throws AbortException {
        // The limit is off when the request has no id or the configured maximum is zero or less.
        // With a maximum of 2, the third concurrent request with one id raises the counter to 3
        // and is refused; cleanup then decrements it back.
        Integer requestId = state.getRequestId();
        if (requestId == null) {
            return;
        }
        int maxThreads = userPreferences.getMaxThreadsPerPolicy();
        if (maxThreads <= 0) {
            return;
        }
        AtomicInteger counter;
        // The lock covers only the map lookup and insertion; the increment itself is atomic.
        synchronized (threadCounts) {
            counter = threadCounts.computeIfAbsent(requestId, k -> new AtomicInteger(0));
        }
        if (counter.incrementAndGet() > maxThreads) {
            throw new AbortException(ErrorInfo.serviceUnavailable(
                    ResourceBundleWrapper.LOGGING.getString("PXENG_THREAD_LIMIT_REACHED",
                            new String[]{String.valueOf(maxThreads), describeProjectNode(state)})));
        }
    }

    private String describeProjectNode(ProcessState state) {
        FSProjectNode node = state.getProjectNode();
        return node == null ? "" : ManagedObjectUtil.describeWithName(node);
    }

    /**
     * Decrements under the map lock and removes the entry at zero, so a concurrent
     * enforceThreadLimit cannot keep incrementing a counter that was already removed; ids with no
     * entry, such as those seen while the limit was off, are ignored.
     */
    private void releaseThreadSlot(ProcessState state) {
        Integer requestId = state.getRequestId();
        if (requestId == null) {
            return;
        }
        synchronized (threadCounts) {
            if (!threadCounts.containsKey(requestId)) {
                return;
            }
            if (threadCounts.get(requestId).decrementAndGet() == 0) {
                threadCounts.remove(requestId);
            }
        }
    }
}
