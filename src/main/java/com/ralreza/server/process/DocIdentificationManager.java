/*
 * Decides, for each document passing through the server, which task lists or task list groups run
 * on it, and then runs them. process drives one document through several steps in order: partner
 * stage hooks, system tasks, either the deferred WSDL path (pre-processing, reliable-messaging
 * handling, message node lookup) or the XML path (project, virtual directory and, for closed
 * states, OpenAPI nodes), a virus scan, then each collected node's task list and any post-process.
 * Each selection becomes a ProcessTarget through resolveTarget. runTargetSafely turns match
 * failures into criterion events recorded through IdpManager, and recording an event may raise
 * ConstraintException. Asynchronous task lists go to an executor and are tracked in the
 * ProcessState until drained; a synchronous list first waits for earlier asynchronous work. The
 * singleton also keeps per-operation message registries and a persisted counter that names each
 * thread's document context.
 */
package com.ralreza.server.process;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.ProcessStage;
import com.ralreza.server.process.node.FSFolderNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.openapi.OpenApiProcessor;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.Route;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.server.process.wsdl.RuntimeOperation;
import com.ralreza.server.process.wsdl.WsdlMessageProcessor;
import com.ralreza.server.process.wsrm.ReliableMessagingManager;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.util.EntityExpansionException;
import com.ralreza.util.ExternalEntityException;
import com.ralreza.util.HexUtils;
import com.ralreza.util.LimitExceededException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.Pair;
import com.ralreza.util.Stage;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

import org.jaxen.JaxenException;
import org.xml.sax.SAXException;

/**
 * The Document Identification Manager is used to determine how to process each incoming or
 * outgoing document.
 */
@ManagedOperation(enabled = false)
public final class DocIdentificationManager extends ManagerBase {

    /**
     * Shared partner manager used for stage hooks, XML processing and virus scanning; it is
     * fetched once, when the class loads.
     */
    private static final PartnerManager partnerManager = PartnerManager.getInstance();

    /**
     * Preference key under which the context key counter is stored.
     */
    static final String KEY_NEXT_KEY = "nextKey";
    /**
     * Counter behind context keys. It is read from preferences when the singleton is built and
     * starts at 0 if nothing was saved; it outlives a restart only through saveKeyCounter.
     */
    private long keyCounter = new PreferencesWrapper(DocIdentificationManager.class).getLong(KEY_NEXT_KEY, 0);
    /**
     * Last value written to preferences; saveKeyCounter compares against it and skips the write
     * when the counter has not moved.
     */
    private long savedKeyCounter = keyCounter;

    /**
     * To keep track of the current context key (unique for each document flow) in a thread.
     */
    private static final ThreadLocal<String> contextKey = new ThreadLocal<>();

    /**
     * Maximum number of bytes of the incoming document that readIncomingPreview copies into a log
     * message.
     */
    private static final int PREVIEW_LIMIT = 250;

    /**
     * Shared empty payload that handleProcessError places in the funnel.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Names returned by getReservedNames; they are cloned there so callers cannot alter this
     * array.
     */
    private static final String[] SERVICE_NAMES = new String[] {
        "task",
        "webservice",
        "wsrm"
    };

    /**
     * Fallback key for per-fault responses. A response message whose display name is not an
     * integer is stored under 0, and getResponseMessage falls back to 0 when the requested fault
     * id has no entry.
     */
    private static final Integer DEFAULT_RESPONSE_KEY = 0;

    /**
     * Request message per operation id, filled by both registerMessage and registerResponse.
     */
    private final Map<Integer, FSMessageNode> requestMessages = new ConcurrentHashMap<>();
    /**
     * Response message per operation id, filled only by registerMessage for message type 1.
     */
    private final Map<Integer, FSMessageNode> responseMessages = new ConcurrentHashMap<>();
    /**
     * Type 2 messages per operation id, indexed by qualified name; unregisterMessage drops an
     * inner map once it is empty, so no operation keeps an empty entry.
     */
    private final Map<Integer, Map<QName, Node>> namedMessages = new ConcurrentHashMap<>();
    /**
     * Non-request messages per operation id, indexed by the integer that parseResponseKey derives
     * from the display name.
     */
    private final Map<Integer, ResponseMap> operationResponses = new ConcurrentHashMap<>();

    /**
     * Used by process on the deferred path to produce the node for a message the reliable
     * messaging manager did not handle.
     */
    private final WsdlMessageProcessor wsdlRequestBuilder = new WsdlMessageProcessor();

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static DocIdentificationManager instance;

    /**
     * Named map type for per-fault responses, which keeps the operationResponses value type short.
     */
    private static final class ResponseMap extends ConcurrentHashMap<Integer, FSMessageNode> {}

    /**
     * Private, so instances come only from getInstance.
     */
    private DocIdentificationManager() {
        super("PSC_DOC_ID_MANAGER_NAME", 4);
    }

    /**
     * Runs the full identification flow for one document. A ConstraintException always passes
     * through unchanged. A ProcessException goes to handleProcessError, which may rethrow or only
     * record an event. Any other exception is logged as DIM_PROCESS_ERROR, wrapped, and given the
     * same handling.
     */
    public void process(DataFunnel funnel, ProcessState state) throws ProcessException, ConstraintException {
        try {
            // Nodes whose task lists run later, in insertion order, after the global tasks are
            // done.
            final List< Node > nodes = new ArrayList< >();

            // Both flags are read once up front; the deferred flag also decides later whether
            // post-processing runs.
            final boolean deferred = state.isDeferred();
            final boolean closed = state.isClosed();

            // Partner hook that runs before anything else touches the document.
            partnerManager.processStage(funnel, state, ProcessStage.BEFORE_ALL_TASKS);

            // The system task list group runs first for every document; see processSystemTasks.
            processSystemTasks(funnel, state);

            // Deferred path: WSDL pre-processing runs first, then the reliable messaging manager
            // gets the message. A message node is resolved and queued only when that manager
            // returns false.
            if (deferred) {
                WsdlMessageProcessor.runPreProcess((FSWsdlProjectNode) state.getProjectNode(),
                        state.getProcessAs(), funnel, state);

                // RM Processing
                if (!ReliableMessagingManager.handleMessage(funnel, state)) {
                    // non-RM messaging
                    nodes.add(wsdlRequestBuilder.processMessage(funnel, state));
                }
            } else {
                // xml service Processing
                partnerManager.processXml(funnel, state);

                // xml service node
                nodes.add(state.getProjectNode());
                // The project node is queued before the virtual directory node, so project tasks
                // run before directory tasks.
                nodes.add(state.getVirtualDirectoryNode());

                // The OpenAPI node is added only for closed states, after the other two nodes.
                if (closed) {
                    // openapi service node
                    nodes.add(OpenApiProcessor.process(funnel, state));
                }
            }

            // The virus scan runs after node selection and before any node task list, so a virus
            // criterion can fire before node processing starts.
            scanForVirus(funnel, state);

            // Global funnel processing runs next, and the AFTER_GLOBAL_TASKS hook follows it.
            funnel.process(state);

            partnerManager.processStage(funnel, state, ProcessStage.AFTER_GLOBAL_TASKS);

            // For an asynchronous state, neither the collected nodes nor the post-process run
            // here; only the stage hook and the final wait happen.
            if (!state.isAsync()) {
                for (final Node node : nodes) {
                    runNode(node, funnel, state);
                }

                if (deferred) {
                    // Post-processing applies only on the deferred WSDL path and runs after every
                    // node task list.
                    processPostProcess(funnel, state);
                }
            }
            // Final partner hook, then a blocking wait for every asynchronous task list started
            // during this flow, so their failures surface from this call.
            partnerManager.processStage(funnel, state, ProcessStage.AFTER_ALL_TASKS);

            // wait for all asynchronous task lists
            awaitAsyncTasks(state);

        } catch (final ConstraintException ex) {
            // Constraint violations keep their type, so callers see the criterion that fired.
            throw ex;
        }
        catch (final ProcessException ex) {
            handleProcessError(ex, funnel, state);
        } catch (final Exception ex) {
            systemLog.warning("DIM_PROCESS_ERROR", ex);
            // Unexpected exceptions are wrapped so that handleProcessError can search their cause
            // chain.
            handleProcessError(new ProcessException(ex), funnel, state);
        }
    }

    /**
     * Process system tasks
     */
    private static void processSystemTasks(final DataFunnel funnel, final ProcessState state)
            throws ProcessException, ConstraintException {
        // REQUEST uses SYSTEM_REQUEST, while RESPONSE and ERROR share SYSTEM_RESPONSE. Any other
        // value leaves the name and context null, and a target is still resolved from that null
        // name.
        final ProcessState.ProcessAs processAs = state.getProcessAs();
        String processName = null;
        DebugProcessContext processContext = null;

        switch (processAs) {
        case REQUEST:
            processName = "SYSTEM_REQUEST";
            processContext = DebugProcessContext.SYSTEM_REQUEST;
            break;
        case ERROR:
        case RESPONSE:
            processName = "SYSTEM_RESPONSE";
            processContext = DebugProcessContext.SYSTEM_RESPONSE;
            break;
        default:
            break;
        }
        // Passing true means a system group that does not match is never reported as a doc-id
        // failure.
        final boolean mayBeMissing = true;
        runTaskList(processName, ProcessType.TASK_LIST_GROUP, funnel, state, mayBeMissing, processContext);
    }

    /**
     * Process post process
     */
    private static void processPostProcess(final DataFunnel funnel,
            final ProcessState state) throws ProcessException, ConstraintException {
        // The project node is cast to the WSDL type; process calls this only on the deferred path,
        // where pre-processing makes the same cast.
        final FSWsdlProjectNode projectNode = (FSWsdlProjectNode) state.getProjectNode();
        final ProcessState.ProcessAs processAs = state.getProcessAs();
        String processName = null;
        // Defaults for when the switch selects nothing; nothing runs unless hasPostProcess is set.
        ProcessType processType = ProcessType.TASK_LIST_GROUP;
        boolean hasPostProcess = false;
        DebugProcessContext processContext = null;

        switch (processAs) {
        case REQUEST:
            if (projectNode.isPostProcessRequest()) {
                processName = projectNode.getPostRequestProcessName();
                processType = projectNode.getPostRequestProcessType();
                hasPostProcess = true;
                processContext = DebugProcessContext.WSDL_REQUEST_POST_PROCESS;
            }
            break;

        case ERROR:   //  ERROR is also post response
        case RESPONSE:
            if (projectNode.isPostProcessResponse()) {
                processName = projectNode.getPostResponseProcessName();
                processType = projectNode.getPostResponseProcessType();
                hasPostProcess = true;
                processContext = DebugProcessContext.WSDL_RESPONSE_POST_PROCESS;
            }
            break;

        default:
            break;

        }

        // Runs with mayBeMissing false, so a configured post-process that does not match is
        // reported.
        if (hasPostProcess) {
            runTaskList(processName, processType, funnel, state, processContext);
        }
    }

    /**
     * Public entry that always reports a target that does not match, because mayBeMissing is
     * false.
     */
    public static void runTaskList(final String itemName, final ProcessType type,
            final DataFunnel funnel, final ProcessState state, final DebugProcessContext context)
            throws ConstraintException, ProcessException {
        runTaskList(itemName, type, funnel, state, false, context);
    }

    /**
     * Goes through the singleton, so static callers get the same exception translation as instance
     * callers.
     */
    public static void runTarget(final DataFunnel funnel, final ProcessState state,
            final ProcessTarget target, final boolean mayBeMissing) throws ProcessException, ConstraintException {
        getInstance().runTargetSafely(target, funnel, state, mayBeMissing);
    }

    /**
     * Run task list provided an item name and type
     *
     * @param itemName name of task list or task list group
     * @param type task list or task list group
     * @param mayBeMissing true if no match is not reported as a failure
     */
    private static void runTaskList(final String itemName, final ProcessType type,
            final DataFunnel funnel, final ProcessState state, final boolean mayBeMissing,
            final DebugProcessContext context) throws ConstraintException, ProcessException {
        // Resolution and execution are separate steps: resolveTarget picks the kind of target, and
        // runTarget runs it with failure translation.
        runTarget(funnel, state, resolveTarget(itemName, type, context), mayBeMissing);
    }

    /**
     * Resolves a given target
     */
    public static ProcessTarget resolveTarget(final String processName, final ProcessType type,
            final DebugProcessContext processContext) {
        // TASK_LIST uses the cached task list; TASK_LIST_GROUP and any other type fall through to
        // a group lookup. If the lookup returns null, the target holds null and runs without
        // reporting a failure.
        final TaskListManager taskListManager = TaskListManager.getInstance();
        final ProcessTarget target;
        switch (type) {
        case TASK_LIST:
            final TaskList taskList = taskListManager.getCachedTaskList(processName);
            target = new TaskListTarget(taskList, processContext);
            break;
        case TASK_LIST_GROUP:
        default:
            final TaskListGroup taskListGroup = taskListManager.getTaskListGroup(processName);
            target = new TaskListGroupTarget(taskListGroup, processContext);
            break;
        }
        return target;
    }

    public void runTaskListGroup(final TaskListGroup taskListGroup,
            final DataFunnel funnel, final ProcessState state,
            final DebugProcessContext context) throws ConstraintException, ProcessException {
        // A group passed in directly must match; a miss is reported.
        final boolean mayBeMissing = false;
        final ProcessTarget target = new TaskListGroupTarget(taskListGroup, context);

        runTargetSafely(target, funnel, state, mayBeMissing);
    }

    /**
     * Run target
     */
    private void runTargetSafely(final ProcessTarget target, final DataFunnel funnel,
            final ProcessState state, final boolean mayBeMissing) throws ConstraintException, ProcessException {
        // The outer try catches DocIdFailedException from the target and from the inner handlers,
        // so every translated failure ends in reportDocIdFailure.
        try {
            try {
                target.runTarget(funnel, state, mayBeMissing);
            } catch (final EntityExpansionException ex) {
                // Recording the criterion may raise ConstraintException, which escapes; otherwise
                // both entity handlers always end by throwing DocIdFailedException.
                handleEntityExpansion(state, ex);
            } catch (final ExternalEntityException ex) {
                handleExternalEntity(state, ex);
            } catch (final SAXException | JaxenException ex) { //NOSONAR
                // Parse and XPath errors become a doc-id failure rather than a process error.
                throw new DocIdFailedException(ex);
            } catch (final DataFunnelExportException ex) {
                // A constraint raised while exporting funnel data is unwrapped so it keeps its
                // type; any other export failure becomes a doc-id failure.
                final Throwable cause = ex.getCause();
                if (cause instanceof ConstraintException) {
                    throw (ConstraintException) cause;
                }
                throw new DocIdFailedException(ex);
            }
        } catch (final DocIdFailedException ex) {
            // Only DocIdFailedException reaches this point; ProcessException and
            // ConstraintException thrown by the target pass through unchanged.
            reportDocIdFailure(ex, funnel, state);
        }
    }

    /**
     * Records the external-reference event on the state, then always throws; low memory during
     * recording is wrapped in the same exception type.
     */
    private void handleExternalEntity(final ProcessState state, final ExternalEntityException ex)
            throws ConstraintException, DocIdFailedException {
        try {
            IdpManager.getInstance().recordNamedValue(
                IdpCriterion.EVT_EXTERNAL_REFERENCE.getId(), "", "", state
            );
        } catch (final LowMemoryException lowMemory) {
            throw new DocIdFailedException(lowMemory);
        }
        throw new DocIdFailedException(ex);
    }

    /**
     * Same pattern as handleExternalEntity, but it records the internal entity expansion event.
     */
    private void handleEntityExpansion(final ProcessState state, final EntityExpansionException ex)
            throws ConstraintException, DocIdFailedException {
        try {
            IdpManager.getInstance().recordNamedValue(
                IdpCriterion.EVT_INT_REF_EXPANSION.getId(), "", "", state
            );
        }
        catch (final LowMemoryException lowMemory) {
            throw new DocIdFailedException(lowMemory);
        }
        throw new DocIdFailedException(ex);
    }

    /**
     * Run node
     */
    public static void runNode(final Node node, final DataFunnel funnel, final ProcessState state)
            throws ConstraintException, ProcessException {
        // Chooses the node's task list by its concrete type, and the first branch whose type
        // matches wins. For an unmatched node type, including null, the name and context stay null
        // and the default group type is resolved from a null name.
        String processName = null;
        ProcessType processType = ProcessType.TASK_LIST_GROUP;
        DebugProcessContext processContext = null;

        if (node instanceof FSWsdlProjectNode) {
            // deprecated WSDL Project
            final FSWsdlProjectNode projectNode = (FSWsdlProjectNode) node;
            // isRequestOrNone sends states that are neither request nor response to the request
            // side.
            if (state.isRequestOrNone()) {
                processName = projectNode.getRequestProcessName();
                processType = projectNode.getRequestProcessType();
                processContext = DebugProcessContext.DEPRECATED_WSDL_PROJECT_REQUEST;
            } else {
                processName = projectNode.getResponseProcessName();
                processType = projectNode.getResponseProcessType();
                processContext = DebugProcessContext.DEPRECATED_WSDL_PROJECT_RESPONSE;
            }
        } else if (node instanceof FSProjectNode) {
            final FSProjectNode projectNode = (FSProjectNode) node;
            if (state.isRequestOrNone()) {
                processName = projectNode.getRequestProcessName();
                processType = projectNode.getRequestProcessType();
                processContext = DebugProcessContext.PROJECT_REQUEST;
            } else {
                processName = projectNode.getResponseProcessName();
                processType = projectNode.getResponseProcessType();
                processContext = DebugProcessContext.PROJECT_RESPONSE;
            }
        } else if (node instanceof VirtualDirectory) {
            // gateway virtual directory
            final VirtualDirectory vd = (VirtualDirectory) node;
            // The deferred flag changes only the debug context, not which task list is chosen.
            final boolean deferred = state.isDeferred();
            if (state.isRequestOrNone()) {
                processName = vd.getRequestProcessName();
                processType = vd.getRequestProcessType();
                processContext = deferred
                    ? DebugProcessContext.DEPRECATED_VIRTUAL_DIRECTORY_REQUEST
                    : DebugProcessContext.XML_VIRTUAL_DIRECTORY_REQUEST;
            } else {
                processName = vd.getResponseProcessName();
                processType = vd.getResponseProcessType();
                processContext = deferred
                    ? DebugProcessContext.DEPRECATED_VIRTUAL_DIRECTORY_RESPONSE
                    : DebugProcessContext.XML_VIRTUAL_DIRECTORY_RESPONSE;
            }
        } else if (node instanceof FSOperationNode) {
            // Operation and message nodes have a single process name, used in both directions.
            final FSOperationNode operationNode = (FSOperationNode) node;
            processName = operationNode.getProcessName();
            processType = operationNode.getProcessType();
            processContext = DebugProcessContext.DEPRECATED_WSDL_OPERATION;
        } else if (node instanceof FSMessageNode) {
            final FSMessageNode messageNode = (FSMessageNode) node;
            processName = messageNode.getProcessName();
            processType = messageNode.getProcessType();
            processContext = DebugProcessContext.WSDL_MESSAGE;
        }

        // Runs with mayBeMissing false, so a node task list that exists but does not match is
        // reported.
        runTaskList(processName, processType, funnel, state, processContext);
    }

    /**
     * Records the no-match event. If recording raises no constraint, the failure is absorbed and
     * processing continues, and low memory during recording is ignored too. If recording raises
     * ConstraintException, the start of the document is logged and a cause is attached before the
     * constraint is rethrown: the original failure, or, when ex is null, a ProcessException
     * holding the preview text.
     */
    private static void reportDocIdFailure(final DocIdFailedException ex, final DataFunnel funnel,
            final ProcessState state) throws ConstraintException {
        //  Notice: no matching task list was found
        try {
            final IdpManager idpManager = IdpManager.getInstance();
            try {
                idpManager.recordNamedValue(
                    IdpCriterion.EVT_NO_DOCQUERY_MATCH.getId(), "", "", state
                );
            } catch (final LowMemoryException ee) {
                //  ignored
            }
        } catch (final ConstraintException ce) {
            // The preview is built only when a constraint fires, so the normal path never reads
            // the funnel stream here.
            final String msg = readIncomingPreview(funnel);
            if (ex == null) {
                systemLog.warning("DIM_ERROR", msg);
            } else {
                systemLog.warning("DIM_ERROR", msg, ex);
            }
            if (ex != null) {
                ce.initCause(ex);
            } else {
                ce.initCause(new ProcessException(msg));
            }
            throw ce;
        }
    }

    /**
     * Clears the funnel, then rethrows any constraint or error-status abort found in the cause
     * chain, and otherwise records EVT_PROCESS_ERROR. When recording raises no constraint, this
     * returns normally and process completes without throwing.
     */
    private void handleProcessError(final ProcessException ex,
            final DataFunnel funnel, final ProcessState state)
            throws ConstraintException, ProcessException {
        // The funnel is emptied first, so the document body is gone however this method ends.
        funnel.setBytes(EMPTY_BYTES);
        // rethrow a constraint or abort found among the causes
        rethrowCause(ex);

        // no real constraint exception
        try {
            final IdpManager manager = IdpManager.getInstance();
            final String message = ex.getMessage();
            // A null message is recorded as an empty string.
            manager.recordNamedValue(IdpCriterion.EVT_PROCESS_ERROR.getId(),
                message == null ? "" : message, "", state);
        } catch (final LowMemoryException ee) {
            throw new ProcessException(ee);
        } catch (final ConstraintException cons) {
            // The original failure becomes the cause of the constraint that recording raised.
            cons.initCause(ex);
            throw cons;
        }
    }

    /**
     * Walks the cause chain starting at ex.getCause(). A ConstraintException met before any
     * AbortException is thrown as it is; one met after an abort throws ex itself. An
     * AbortException whose error info has error status throws ex at once. Example: chain Abort(no
     * error status) then Constraint throws ex, while chain Constraint then Abort throws the
     * Constraint. With neither in the chain, the method returns normally.
     */
    private void rethrowCause(final ProcessException ex) throws ProcessException, ConstraintException {
        boolean abort = false;
        Throwable cause = ex.getCause();
        while (cause != null) {
            if (cause instanceof ConstraintException) {
                if (abort) {
                    throw ex;
                }
                throw (ConstraintException) cause;
            }
            if (cause instanceof AbortException) {
                abort = true;
                if (((AbortException) cause).getErrorInfo().isErrorStatus()) {
                    throw ex;
                }
            }
            cause = cause.getCause();
        }
    }

    /**
     * Run data funnel directly
     */
    public void processDirectly(final DataFunnel funnel, final ProcessState state) throws ProcessException {
        // Runs the process on the funnel with no identification, stage hooks or virus scan.
        ProcessRunner.runProcess(funnel, state);
    }

    @Override
    public void execute() throws Exception {
        // After the base execution, the registries are cleared and the key counter is persisted if
        // it moved.
        super.execute();
        onReset();
        saveKeyCounter();
    }

    @Override
    public Stage advance() {
        // Exceptions from the base advance are swallowed, and the singleton is returned as the
        // next stage.
        try {
            super.advance();
        } catch (final Exception ex) {
            // ignored
        }
        return instance;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  Singleton
    //////////////////////////////////////////////////////////////////////////////////////////////

    @ManagedOperation
    public static synchronized DocIdentificationManager getInstance() {
        // Synchronized, so two threads cannot each build an instance.
        if (instance == null) {
            instance = new DocIdentificationManager();
        }
        return instance;
    }

    //  Naming context for documents
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Increment the key counter and update for the current thread (by setting context).
     */
    public synchronized void advanceKey() {
        // Wraps instead of overflowing. At Long.MAX_VALUE - 1 the next key is Long.MAX_VALUE, and
        // at Long.MAX_VALUE it is 0 + 1 = 1, so from a non-negative start keys stay positive. The
        // lock keeps two concurrent calls from taking the same value.
        keyCounter = (keyCounter % Long.MAX_VALUE) + 1;
        // The new key is stored only for the calling thread.
        setContextKey(keyCounter);
    }

    private synchronized void saveKeyCounter() {
        // Writes only when the value changed since the last save; both fields are updated under
        // the same lock that advanceKey uses.
        if (keyCounter != savedKeyCounter) {
            new PreferencesWrapper(DocIdentificationManager.class).putLong(KEY_NEXT_KEY, keyCounter);
            savedKeyCounter = keyCounter;
        }
    }

    /**
     * Ensure that the current thread has a context identifier.
     */
    public void ensureContext() {
        // Keeps an existing key, so repeated calls on one thread share a context; a fresh key is
        // taken only when none is set.
        if (getContext() == null) {
            advanceKey();
        }
    }

    /**
     * Clean up thread's context identifier
     */
    public static void clearContext() {
        // Removes the thread's value entirely; runAsync calls this in its finally block.
        contextKey.remove();
    }

    /**
     * @return String identifying context for this thread
     */
    public static String getContext() {
        // Null when the calling thread has no context.
        return contextKey.get();
    }

    /**
     * Establish new request or response context for current thread
     *
     * @param requestKey is the count to identify the request
     */
    public static void setContextKey(final long requestKey) {
        // The key is X followed by the counter in padded hex; for 26 that is X then 1a, padded by
        // HexUtils.
        contextKey.set("X" + HexUtils.toPaddedHex(requestKey));
    }

    /**
     * Establish new request or response context for current thread
     *
     * @param context to be used as an identifier
     */
    public static void setContext(final String context) {
        // Carries an existing context string to another thread, as runAsync does.
        contextKey.set(context);
    }

    //  Resolving Messages from Operation or Request/Response Message Nodes
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void registerMessage(final FSFolderNode operation, final FSMessageNode message) {
        // Type 0 replaces the operation's request and type 1 its response; type 2 is added under
        // its QName, and other types are not registered. An operation therefore holds at most one
        // request and one response here.
        final int type = message.getMessageType();
        final Integer operationId = operation.getId();
        if (type == 0) {
            requestMessages.put(operationId, message);
        } else if (type == 1) {
            responseMessages.put(operationId, message);
        } else if (type == 2) {
            // computeIfAbsent creates the inner map atomically, so concurrent registrations for
            // one operation share the same map.
            namedMessages.computeIfAbsent(
                operationId,
                integer -> new ConcurrentHashMap<>()
            ).put(message.getQName(), message);
        }
    }

    private void unregisterMessage(final FSFolderNode operation,
            final FSMessageNode message) {
        final int type = message.getMessageType();
        final Integer operationId = operation.getId();
        if (type == 0) {
            requestMessages.remove(operationId);
        } else if (type == 1) {
            responseMessages.remove(operationId);
        } else if (type == 2) {
            final Map<QName, Node> messages = namedMessages.get(operationId);
            if (messages != null) {
                messages.remove(message.getQName());
                if (messages.isEmpty()) {
                    namedMessages.remove(operationId);
                }
            }
        }
    }

    /**
     * Any type other than 0 goes into operationResponses rather than responseMessages, so only
     * getResponseMessage sees it, not getResponseNode or hasNoResponse. A second registration with
     * the same parsed key replaces the earlier message.
     */
    public void registerResponse(final FSOperationNode operation, final FSMessageNode message) {
        final Integer operationId = operation.getId();
        if (message.getMessageType() == 0) {
            requestMessages.put(operationId, message);
        } else {
            operationResponses.computeIfAbsent(
                operationId,
                integer -> new ResponseMap()
            ).put(parseResponseKey(message), message);
        }
    }

    public void unregisterResponse(final FSFolderNode operation, final FSMessageNode message) {
        final Integer operationId = operation.getId();
        if (message.getMessageType() == 0) {
            requestMessages.remove(operationId);
        } else {
            // The per-operation map is dropped when its last response is removed.
            final ResponseMap byFault = operationResponses.get(operationId);
            if (byFault != null) {
                byFault.remove(parseResponseKey(message));
                if (byFault.isEmpty()) {
                    operationResponses.remove(operationId);
                }
            }
        }
    }

    /**
     * A display name of 500 gives 500. A name such as Fault, an empty name or null fails parsing
     * and gives 0, and so does a name with surrounding spaces, since Integer.valueOf does not
     * trim.
     */
    private static Integer parseResponseKey(final FSMessageNode message) {
        Integer key = DEFAULT_RESPONSE_KEY;
        try {
            key = Integer.valueOf(message.getDisplayName());
        } catch (final NumberFormatException ignore) { //NOSONAR
            // use default
        }
        return key;
    }

    public void registerRuntimeMessage(final FSVirtualDirectoryNode virtualDirectory,
            final FSOperationNode operation, final FSMessageNode message) {
        // Registers in this manager first, then updates RuntimeOperation's runtime map for the
        // virtual directory.
        registerMessage(operation, message);
        RuntimeOperation.updateRuntimeMap(virtualDirectory, operation, message);
    }

    public void unregisterRuntimeMessage(final FSVirtualDirectoryNode virtualDirectory,
            final FSOperationNode operation, final FSMessageNode message) {
        // Mirrors registerRuntimeMessage: local registries first, then the QName entry in
        // RuntimeOperation.
        unregisterMessage(operation, message);
        RuntimeOperation.removeQNameOpMap(virtualDirectory, message);
    }

    /**
     * A null operation node returns null without a lookup.
     */
    public Node getRequestNode(final Node operationNode) {
        Node requestMessage = null;
        if (operationNode != null) {
            requestMessage = requestMessages.get(operationNode.getId());
        }
        return requestMessage;
    }

    public Node getResponseNode(final Node operationNode) {
        Node responseMessage = null;
        if (operationNode != null) {
            responseMessage = responseMessages.get(operationNode.getId());
        }
        return responseMessage;
    }

    /**
     * Also true for a null node; only responseMessages is consulted.
     */
    public boolean hasNoResponse(final Node operationNode) {
        Node responseMessage = null;
        if (operationNode != null) {
            responseMessage = responseMessages.get(operationNode.getId());
        }
        return responseMessage == null;
    }

    /**
     * A null messageName makes ConcurrentHashMap.get throw NullPointerException, which is caught
     * and logged as WS_EXCEPTION_MESSAGE before null is returned.
     */
    public Node getNamedMessage(final Node operationNode, final QName messageName) {
        Node namedMessage = null;
        try {
            if (operationNode != null) {
                final Map<QName, Node> messages = namedMessages.get(operationNode.getId());
                if (messages != null) {
                    namedMessage = messages.get(messageName);
                }
            }
        } catch (final Exception ex) {
            systemLog.warning("WS_EXCEPTION_MESSAGE", ex);
        }
        return namedMessage;
    }

    public FSMessageNode getRequestMessage(final Node operationNode) {
        FSMessageNode requestMessage = null;
        if (operationNode != null) {
            requestMessage = requestMessages.get(operationNode.getId());
        }
        return requestMessage;
    }

    /**
     * Example: with responses stored under 0 and 500, fault 500 returns its own entry and fault
     * 404 falls back to the entry under 0. Without an entry under 0, fault 404 returns null.
     */
    public FSMessageNode getResponseMessage(final Node operationNode, final int faultId) {
        FSMessageNode responseMessage = null;
        if (operationNode != null) {
            final ResponseMap byFault = operationResponses.get(operationNode.getId());
            if (byFault != null) {
                responseMessage = byFault.get(faultId);
                if (responseMessage == null) {
                    responseMessage = byFault.get(DEFAULT_RESPONSE_KEY);
                }
            }
        }
        return responseMessage;
    }

    @Override
    protected String[] getDirectoryNames() {
        return new String[0];  // no directories
    }

    @Override
    protected String[] getReservedNames() {
        return SERVICE_NAMES.clone();
    }

    @Override
    public Set< ConfigurationParameter<?> > getDependencies() {
        return new LinkedHashSet< ConfigurationParameter<?> >();  // nothing to do
    }

    @Override
    public void onDirectoryLoading(final String fullDirectoryPath) {
        // no directories
    }

    @Override
    public void onObjectsLoaded(final String fullDirectoryPath, final ManagedObject[] items) {
        // no objects
    }

    @Override
    protected synchronized void onReset() {
        // Clears all four registries and the runtime map together, so lookups after a reset find
        // nothing until messages are registered again.
        requestMessages.clear();
        responseMessages.clear();
        namedMessages.clear();
        operationResponses.clear();
        RuntimeOperation.clearRuntimeMap();
    }

    @Override
    public boolean isFinished() {
        // Saving here as well as in execute persists the counter whenever the base reports
        // completion.
        final boolean finished = super.isFinished();
        if (finished) {
            saveKeyCounter();
        }
        return finished;
    }

    /**
     * Reads the start of the incoming document for logging.
     */
    private static String readIncomingPreview(final DataFunnel funnel) {
        // Builds a log line from at most PREVIEW_LIMIT bytes, adding a trailing ellipsis when the
        // copy ends with LimitExceededException. An IOException returns its own message instead,
        // and so does an export failure from getStream.
        try {
            final InputStream input = funnel.getStream();
            final ByteArrayOutputStream output = new ByteArrayOutputStream(PREVIEW_LIMIT);
            boolean complete = false;
            try {
                copyPreview(input, output);
                complete = true;
            } catch (final LimitExceededException eof) { //NOSONAR
                //  Ignored. Complete remains false.
            } catch (final IOException ex) {
                systemLog.error("error obtaining part of the incoming document", ex);
                return ex.getMessage();
            }
            // Bytes are decoded with the platform default charset, so a multi-byte character cut
            // at the limit may show as a replacement character.
            final String content = output.toString();
            final String text = complete ? content : content + "...";
            return ResourceBundleWrapper.LOGGING.getString("DIM_INCOMING_DOC", text);
        } catch (final DataFunnelExportException ex) {
            return ex.getMessage();
        }
    }

    private static void copyPreview(final InputStream src, final ByteArrayOutputStream dest)
            throws IOException {
        // Both streams are closed here, including the funnel's input stream.
        try (InputStream input = src; OutputStream output = dest) {
            StreamUtils.copy(input, output, PREVIEW_LIMIT);
        }
    }

    /**
     * Scan for virus and raise a criterion violation
     */
    public void scanForVirus(final DataFunnel funnel, final ProcessState state)
            throws ConstraintException, ProcessException {
        // Scans only when shouldScan finds the virus criterion triggered. A non-null message from
        // the partner manager is recorded as EVT_VIRUS, which can raise ConstraintException; low
        // memory during recording becomes a ProcessException.
        if (shouldScan(state)) {
            final String violationMessage = partnerManager.scanForVirus(funnel, state, (VirusScan) null);
            if (violationMessage != null) {
                try {
                    IdpManager.getInstance().recordNamedValue(
                        IdpCriterion.EVT_VIRUS.getId(), violationMessage, "", state
                    );

                } catch (final LowMemoryException ex) {
                    throw new ProcessException(ex);
                }
            }
        }
    }

    /**
     * Should run virus scan
     */
    private boolean shouldScan(final ProcessState state) {
        // When no scanner is enabled, the method returns before any criterion lookup.
        if (partnerManager.noVirusScannerEnabled()) {
            return false;
        }

        // Only REQUEST counts as a request; RESPONSE, ERROR and any other value check the response
        // side.
        boolean isRequest = false;
        if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
            isRequest = true;
        }

        final IdpManager idpManager = IdpManager.getInstance();
        // Checks the system node, then the state's request id, then the operation node, stopping
        // at the first where the criterion is triggered. A missing operation node skips only the
        // last check.
        boolean shouldCheck = idpManager.isCriterionTriggered(IdpManager.SYSTEM_NODE_ID,
                isRequest, IdpCriterion.EVT_VIRUS.getId());
        if (!shouldCheck) {
            shouldCheck = idpManager.isCriterionTriggered(state.getRequestId(),
                    isRequest, IdpCriterion.EVT_VIRUS.getId());
            if (!shouldCheck) {
                final Node operation = state.getOperationNode();
                if (operation != null) {
                    shouldCheck = idpManager.isCriterionTriggered(operation.getId(),
                            isRequest, IdpCriterion.EVT_VIRUS.getId());
                }
            }
        }
        return shouldCheck;
    }

    /**
     * Target for one named task list. Its runTarget matches the document against the list; on a
     * match it names the funnel and state after the list and runs it.
     */
    private static final class TaskListTarget implements ProcessTarget {
        private final TaskList taskList;
        private final DebugProcessContext context;

        private TaskListTarget(final TaskList taskList, final DebugProcessContext context) {
            this.taskList = taskList;
            this.context = context;
        }

        @Override
        public void runTarget(final DataFunnel funnel, final ProcessState state,
                final boolean mayBeMissing) throws DataFunnelExportException, JaxenException,
                ProcessException, ConstraintException {
            final boolean matched;
            final String itemName;

            if (systemLog.isFineEnabled()) {
                systemLog.fine("DIM_PROCESSING_TASKLIST_CONTEXT", context);
            }

            // A null list counts as unmatched, but the final test never reports it as a failure.
            if (taskList == null) {
                matched = false;
                itemName = "";
                if (systemLog.isFineEnabled()) {
                    systemLog.finer("DIM_NO_TASKLIST");
                }
            } else {
                itemName = taskList.getDisplayName();
                final TaskListManager taskListManager = TaskListManager.getInstance();
                // A disabled list never matches, and its miss is still reported unless
                // mayBeMissing is set.
                if (taskList.isEnabled()) {
                    matched = taskListManager.matchesTaskList(funnel, state, taskList);
                    if (!matched && systemLog.isFineEnabled()) {
                        systemLog.fine("DIM_NO_TASKLIST_MATCH", itemName);
                    }
                } else {
                    matched = false;
                    if (systemLog.isFineEnabled()) {
                        systemLog.fine("DIM_TASKLIST_DISABLED", itemName);
                    }
                }
            }
            if (matched) {
                if (systemLog.isFineEnabled()) {
                    systemLog.fine("DIM_MATCH_FOUND_TWO", itemName);
                }
                // The funnel and servlet name take the list's display name before the list runs,
                // so the process sees them.
                funnel.setTaskList(taskList);
                funnel.setName(itemName);

                state.setServletName(itemName);
                processTaskList(funnel, state, taskList);
            } else if (taskList != null && !mayBeMissing) {
                // only report failure if an actual TaskList exists and no match is not allowed
                reportDocIdFailure(null, funnel, state);
            }
        }

        @Override
        public boolean isEmpty() {
            // Empty when there is no list or when the list holds no tasks.
            return taskList == null || taskList.getTasks().isEmpty();
        }
    }

    /**
     * Target for a task list group; matching walks the group's pseudo groups through
     * matchTaskListGroup.
     */
    private static final class TaskListGroupTarget implements ProcessTarget {
        private final TaskListGroup taskListGroup;
        private final DebugProcessContext context;

        private TaskListGroupTarget(final TaskListGroup taskListGroup,
                final DebugProcessContext context) {
            this.taskListGroup = taskListGroup;
            this.context = context;
        }

        @Override
        public void runTarget(final DataFunnel funnel, final ProcessState state, final boolean mayBeMissing) throws DataFunnelExportException, JaxenException,
                ProcessException, ConstraintException {
            // A group whose reference name counts as empty returns before any matching, so it
            // never reports a failure.
            if (taskListGroup != null && ProcessDisplay.isEmptyReference(taskListGroup.getReferenceName())) {
                return;  // nothing to do
            }
            final boolean matched;
            if (taskListGroup == null) {
                matched = false;
                if (systemLog.isFinerEnabled()) {
                    systemLog.finer("DIM_NO_TASKLIST_GROUP");
                }
            } else {
                if (systemLog.isFineEnabled()) {
                    systemLog.fine("DIM_PROCESSING_TASKLIST_GROUP_CONTEXT", context);
                }
                matched = matchTaskListGroup(taskListGroup, funnel, state);
                if (systemLog.isFineEnabled() && !matched) {
                    systemLog.fine("DIM_NO_MATCH_FOUND", taskListGroup.getDisplayName());
                }
            }
            // As with single lists, a null group is never reported; an existing group with no
            // matching member is reported unless mayBeMissing is set.
            if (taskListGroup != null && !matched && !mayBeMissing) {
                reportDocIdFailure(null, funnel, state);
            }
        }

        @Override
        public boolean isEmpty() {
            return ProcessDisplay.isEmpty(taskListGroup);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  static members
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static void processTaskList(final DataFunnel funnel, final ProcessState state,
            final TaskList namedQueue) throws ProcessException {

        // Finished asynchronous work is collected first, which releases it and surfaces its
        // failure before this list starts.
        pollAsyncTasks(state);

        // An asynchronous list runs on a copy of the funnel. A synchronous list first waits for
        // all earlier asynchronous lists and then runs on the live funnel, which keeps the two
        // kinds in order.
        if (namedQueue.isAsynchronous()) {
            // async
            runAsync(namedQueue.getDisplayString(), funnel, state);
        } else {
            // all async should complete before actual process
            awaitAsyncTasks(state);

            // sync
            ProcessRunner.runProcess(funnel, state);
        }
    }

    /**
     * Collect async tasks that have already finished so that their memory is freed earlier. It
     * also reports their exceptions earlier.
     */
    private static void pollAsyncTasks(final ProcessState state) throws ProcessException {
        drainAsyncTasks(state, false);
    }

    /**
     * Wait and ensure all async tasks finished.
     */
    public static void awaitAsyncTasks(final ProcessState state) throws ProcessException {
        drainAsyncTasks(state, true);
    }

    /**
     * Drain finished or all async tasks and throw the first ProcessException.
     *
     * @param waitAll true to collect all tasks, false for finished ones only
     */
    static void drainAsyncTasks(final ProcessState state, final boolean waitAll)
            throws ProcessException {
        // The list belongs to the state. It is scanned and trimmed while holding its monitor; a
        // null or empty list leaves nothing to collect.
        final LinkedList<Pair<String, Future<Void>>> asyncTaskList =
                state.getStateValue(ProcessStateKey.ASYNCHRONOUS_TASKS);

        // collect finished (or all) async tasks
        final List<Pair<String, Future<Void>>> completedAsyncTasks = new ArrayList<>();
        if (asyncTaskList != null && !asyncTaskList.isEmpty()) {
            synchronized (asyncTaskList) {
                final Iterator<Pair<String, Future<Void>>> asyncTasks = asyncTaskList.iterator();

                while (asyncTasks.hasNext()) {
                    final Pair<String, Future<Void>> pair = asyncTasks.next();
                    final Future<Void> task = pair.getSecond();

                    // skip unfinished tasks if not waitAll
                    if (waitAll || task.isDone()) {
                        // With waitAll every entry is taken; otherwise only entries that are
                        // already done.
                        completedAsyncTasks.add(pair);
                        asyncTasks.remove();
                    }
                }
            }
        }

        // get the results after releasing lock
        for (final Pair<String, Future<Void>> pair : completedAsyncTasks) {
            if (systemLog.isFineEnabled()) {
                final String key = waitAll ? "DIM_PROCESSING_GET_ASYNC_RESULT"
                        : "DIM_PROCESSING_ASYNC_COMPLETED";
                systemLog.fine(key, pair.getFirst());
            }
            // Results are read after the lock is released, so a blocking get in waitAll mode does
            // not hold the list. The first failure ends the method; entries collected after it are
            // already out of the state's list and are not read here.
            try {
                pair.getSecond().get();
            } catch (final InterruptedException e) {
                throw new ProcessException(e);
            } catch (final ExecutionException ex) {
                // real process error
                final Throwable cause = ex.getCause();
                // A ProcessException thrown inside the task is rethrown as it is; any other cause
                // is wrapped.
                if (cause instanceof ProcessException) {
                    throw (ProcessException) cause;
                }
                throw new ProcessException(cause);
            }
        }
    }

    /**
     * The thread context and the policy log config are captured here and set inside the task,
     * because the task runs on another thread. The task runs on a copy of the funnel and a clone
     * of the state, so the caller keeps using the originals.
     */
    private static void runAsync(final String displayString, final DataFunnel funnel,
            final ProcessState state) throws ProcessException {
        if (systemLog.isFineEnabled()) {
            systemLog.fine("DIM_PROCESSING_ASYNCHRONOUSLY", displayString);
        }
        final String context = getContext();
        final PolicyLogConfig policyConfig = TypedLogger.getPolicyConfig();

        final DataFunnel funnelCopy = Route.routeGetDataCopy(funnel);
        // The copy is given the current task list, so the asynchronous process sees the list that
        // matched.
        funnelCopy.setTaskList(funnel.getTaskList());

        // ensure session and request attributes
        state.ensureRequestAttributes();

        final Future<Void> asyncTaskResult = TaskListManager.getInstance().submitTask(() -> {
            // set context of this asynchronous executer
            setContext(context);
            // set policy log
            TypedLogger.setPolicyConfig(policyConfig);

            try {
                // state.clone() runs on the executing thread when the task starts, not at
                // submission time.
                ProcessRunner.runProcess(funnelCopy, state.clone());
                return null;
            } finally {
                // clear context
                clearContext();
                // clear policy log configuration
                TypedLogger.clearPolicyConfig();
            }
        });
        // Stored so that the next pollAsyncTasks or awaitAsyncTasks on this state collects the
        // result.
        state.addAsyncTask(new Pair<>(displayString, asyncTaskResult));
    }

    private static boolean matchTaskListGroup(final TaskListGroup group,
            final DataFunnel funnel, final ProcessState state)
                    throws DataFunnelExportException, ProcessException, JaxenException {
        // Same empty-reference test as TaskListGroupTarget, so an empty group counts as a
        // non-match here.
        if (ProcessDisplay.isEmptyReference(group.getReferenceName())) {
            return false;  // do nothing
        }
        final String itemName = group.getDisplayName();
        if (systemLog.isFineEnabled()) {
            systemLog.fine("DIM_PROCESSING_TASKLIST_GROUP", itemName);
        }
        return matchTaskListGroupNamed(group, funnel, state, itemName);
    }

    private static boolean matchTaskListGroupNamed(final TaskListGroup group,
                final DataFunnel funnel, final ProcessState state,
                final String itemName)
            throws JaxenException, DataFunnelExportException, ProcessException {
        // Starts the walk at the group's top-level pseudo groups, using the group's processAll
        // flag.
        return matchPseudoGroups(funnel, state, itemName, group.getPseudoTaskListGroup(), group.isProcessAll());
    }

    private static boolean matchPseudoGroups(final DataFunnel funnel,
                final ProcessState state, final String itemName,
                final PseudoTaskListGroup[] pseudoTaskListGroups,
                final boolean processAll)
            throws JaxenException, DataFunnelExportException, ProcessException {
        // Walks pseudo groups in order. Each member whose list exists, is enabled and matches runs
        // at once, and then its nested pseudo groups are walked the same way. Example: with
        // members A (no match), B (match) and C (match), processAll false runs only B, while true
        // runs B and then C.
        final TaskListManager taskListManager = TaskListManager.getInstance();
        boolean hasMatched = false;
        for (final PseudoTaskListGroup pseudoTaskListGroup : pseudoTaskListGroups) {
            final TaskList namedQueue = taskListManager.getCachedTaskList(
                pseudoTaskListGroup.getTaskListReferenceName()
            );
            // A reference to a list that is not in the cache is skipped silently.
            if (namedQueue == null) {
                continue;
            }
            final String taskListName = namedQueue.getDisplayName();
            if (namedQueue.isEnabled()) {
                if (matchTaskList(funnel, state, itemName, taskListManager, namedQueue, taskListName)) {
                    if (!hasMatched) {
                        hasMatched = true;
                    }
                    if (systemLog.isFineEnabled()) {
                        systemLog.fine("DIM_MATCH_FOUND", new Object[] {taskListName, itemName});
                    }
                    funnel.setTaskList(namedQueue);
                    funnel.setName(taskListName);

                    state.setServletName(taskListName);
                    processTaskList(funnel, state, namedQueue);
                    final List<?> nestedGroups =
                            pseudoTaskListGroup.getTaskListReferenceNames();
                    if (nestedGroups != null && !nestedGroups.isEmpty()) {
                        // Nested groups use their own processAll flag, and their result can only
                        // add a match, never clear one.
                        hasMatched |= matchPseudoGroup(pseudoTaskListGroup, funnel, state, itemName);
                    }
                    // The break comes after nested processing, so the first match still runs its
                    // nested lists.
                    if (!processAll) {
                        break;
                    }
                }
            } else {
                if (systemLog.isFineEnabled()) {
                    systemLog.fine("DIM_TASKLIST_DISABLED", taskListName);
                }
            }
        }
        return hasMatched;
    }

    private static boolean matchTaskList(final DataFunnel funnel, final ProcessState state,
            final String itemName, final TaskListManager taskListManager,
            final TaskList namedQueue, final String taskListName)
            throws JaxenException, DataFunnelExportException {
        // An export failure whose cause, or cause's cause, is a SAXException counts as a plain
        // non-match logged at fine level. Any other export failure is logged as a warning and
        // rethrown.
        boolean matched;
        try {
            matched = taskListManager.matchesTaskList(funnel, state, namedQueue);
        } catch (final DataFunnelExportException ex) {
            matched = false;
            final String message = ex.getMessage();
            if (!isSaxFailure(ex)) {
                systemLog.warning("DIM_TASKLIST_FAILED", new Object[] {taskListName, itemName, message});
                throw ex;
            }
            systemLog.fine("DIM_TASKLIST_FAILED", new Object[] {taskListName, itemName, message});
        }
        return matched;
    }

    private static boolean matchPseudoGroup(final PseudoTaskListGroup group,
                final DataFunnel funnel, final ProcessState state, final String itemName)
            throws DataFunnelExportException, ProcessException, JaxenException {
        // The nested reference list is copied into a PseudoTaskListGroup array, so its elements
        // must be PseudoTaskListGroup instances or toArray throws ArrayStoreException. A null list
        // gives false.
        boolean hasMatched = false;
        final List<?> nestedGroups = group.getTaskListReferenceNames();
        if (nestedGroups != null) {
            final PseudoTaskListGroup[] pseudoTaskListGroups =
                new PseudoTaskListGroup[nestedGroups.size()];
            nestedGroups.toArray(pseudoTaskListGroups);
            hasMatched = matchPseudoGroups(funnel, state, itemName, pseudoTaskListGroups, group.isProcessAll());
        }
        return hasMatched;
    }

    /**
     * check if the cause or the cause's cause is a SAXException
     */
    private static boolean isSaxFailure(final DataFunnelExportException ex) {
        final Throwable cause = ex.getCause();
        // && binds tighter than ||, so this reads: the cause is a SAXException, or the cause is
        // non-null and its own cause is one. Example: export(IOException(SAXException)) is true,
        // but export(IOException(IOException(SAXException))) is false, because only two levels are
        // checked.
        return cause instanceof SAXException
                || cause != null && cause.getCause() instanceof SAXException;
    }
}
