/*
 * AbstractListener is a base request receiver that binds to a virtual directory node through
 * setHandler and copies that binding into each request's ProcessState in initProcessState. A
 * request that arrives before binding blocks on this instance's monitor for up to 20 seconds, and
 * setHandler wakes it with notifyAll. configure clears the binding, so later requests wait again
 * until the next setHandler. Most of the other hooks are pass-through or no-op defaults for
 * subclasses to override, and cleanup returns the request filter to the shared codec pool.
 */
package com.ralreza.server.listener;

import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.quarantine.QuarantineException;
import com.ralreza.server.quarantine.QuarantineManager;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.concurrent.TimeUnit;

/**
 * Base implementation of RequestReceiver
 */
public abstract class AbstractListener implements RequestReceiver, ListenerConfigurable {

    /**
     * Shared pool that the request filters are handed back to in cleanup.
     */
    private static final CodecPool codecPool = CodecPool.getInstance();
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /**
     * 20 seconds, or 20000 ms, is the longest a request waits in initProcessState for setHandler
     * to bind a directory.
     */
    private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20);

    /**
     * Holds the ID of the project that owns the bound directory. It is null after configure, and
     * setHandler sets it only when the project lookup succeeds.
     */
    private Integer policyNodeId;
    private boolean protectVirtualResource;
    private boolean protectRootResource;
    private boolean proxyMode;
    private boolean isWsdl;
    private String soapVersion;

    /**
     * Both node and virtualDirectory must be non-null before initProcessState proceeds. setHandler
     * assigns node only after the project lookup succeeds, so a directory without a project still
     * makes requests wait and then abort.
     */
    private Node node;
    private boolean hasRemotePolicy;
    private String policyName = "";
    private String remotePath;

    private String errorTemplate;

    private boolean useDocId;

    /**
     * Fixed at construction and reported unchanged by protocolHandlesDocId.
     */
    private final boolean protocolDocId;

    private FSVirtualDirectoryNode virtualDirectory;

    private final AbstractListenerPolicy policy;

    /**
     * Constructor
     * @param protocolDocId whether the protocol handles document IDs
     * @param policy listener policy
     */
    protected AbstractListener(final boolean protocolDocId, final AbstractListenerPolicy policy) {
        this.protocolDocId = protocolDocId;
        this.policy = policy;
    }

    @Override
    public final PolicyLogConfig getPolicyLogConfig() {
        return buildPolicyLogConfig(policyNodeId);
    }

    @Override
    public final boolean isProxyMode() {
        return proxyMode;
    }

    /**
     * Return latest version of the virtual directory node.
     * @return FSVirtualDirectoryNode
     */
    public FSVirtualDirectoryNode getVirtualDirectory() {
        // Looks the node up again by ID so callers get the instance the NamespaceManager holds now
        // rather than the one stored at binding time. If nothing is bound, the result is null.
        FSVirtualDirectoryNode dir = virtualDirectory;
        if (dir != null) {
            NamespaceManager nsm = NamespaceManager.getInstance();
            dir = (FSVirtualDirectoryNode) nsm.findNode(dir.getId(), false, false);
        }
        return dir;
    }

    /** {@inheritDoc} */
    @Override
    public void initProcessState(final ProcessState state) throws AbortException {
        // A request that arrives before binding waits on this object's monitor until setHandler
        // binds the directory and notifies, an interrupt comes or the timeout runs out.
        if (virtualDirectory == null || node == null) {
            synchronized (this) {
                // The remaining time is recomputed on each pass because wait can return early. For
                // example, a wake-up at 5 s leaves left at about 15000 ms, and the loop waits
                // again only while the binding is incomplete.
                long deadline = System.currentTimeMillis() + TIMEOUT_MS;
                long left = TIMEOUT_MS;
                try {
                    while ((virtualDirectory == null || node == null) && left > 0) {
                        // wait releases the monitor, which lets setHandler enter its synchronized
                        // block and call notifyAll.
                        wait(left);
                        left = deadline - System.currentTimeMillis();
                    }
                } catch (InterruptedException ex) {
                }
            }

            // This point is reached once the binding is complete, the deadline has passed or an
            // interrupt ended the wait. A binding that is still incomplete aborts the request with
            // a server fault that names the policy.
            if (virtualDirectory == null || node == null) {
                String policyDisplayName = policy.getDisplayString();
                String msg = ResourceBundleWrapper.LOGGING.getString("PXSRV_NO_VIRTUAL_DIR",
                        policyDisplayName);
                logger.warning("PXSRV_NO_VIRTUAL_DIR", policyDisplayName);
                throw new AbortException(ErrorInfo.serverFault(msg));
            }
        }
        // Copies the binding fields into the state exactly as the setters below receive them. The
        // directory comes from getVirtualDirectory, so the state gets the node's current instance.
        state.setListenerPolicy(policy);
        state.setCharset(errorTemplate);
        state.setTargetId(node.getId());
        state.setRequestId(getPolicyNodeId());
        state.setVirtualDirectoryNode(getVirtualDirectory());
        state.setDeferred(isWsdl);
        state.setRecoverable(protectVirtualResource);
        state.setSessionless(protectRootResource);
        state.setContentLanguage(soapVersion);
        // The remote policy is looked up by name on every request. If no policy has that name, a
        // warning is logged and the request continues without a remote policy or context path.
        if (hasRemotePolicy) {
            try {
                AbstractRemotePolicy policyDef = CommunicationManager.getInstance().getPolicyOfType(
                        policyName, AbstractRemotePolicy.class);
                state.setRemotePolicy(policyDef);
                state.setContextPath(remotePath);
            } catch (PolicyNotFoundException ex) {
                logger.warning("PXSRV_POL_NOT_EXIST", policyName);
            }
        }
    }

    @Override
    public void setHandler(final ContextDefinition contextDef) {
        // All fields are assigned before the synchronized notifyAll below, so waiters that
        // reacquire the monitor see the new values when they recheck.
        proxyMode = contextDef.isProxyMode();
        hasRemotePolicy = contextDef.isUseRemotePolicy();
        policyName = contextDef.getRemotePolicyName();
        remotePath = contextDef.getRemotePath();
        useDocId = contextDef.isDiscardResponse();
        errorTemplate = contextDef.getErrorTemplate();
        // An empty template from the context falls back to the policy's default template name.
        if (StringUtils.isEmpty(errorTemplate)) {
            errorTemplate = policy.getErrorTemplateName();
        }

        Integer targetId = contextDef.getNodeId();
        NamespaceManager nsm = NamespaceManager.getInstance();
        // Returns null when no node has this ID, which leaves node unchanged and the listener
        // still unbound.
        virtualDirectory = (FSVirtualDirectoryNode) nsm.getNodeById(targetId);
        if (virtualDirectory != null) {
            try {
                // If getProjectOf throws UnboundNodeException, node, the policy ID and the
                // protection flags keep their previous values.
                FSProjectNode policyDirectory = nsm.getProjectOf(virtualDirectory);
                setPolicyNodeId(policyDirectory.getId());

                node = virtualDirectory;
                protectVirtualResource = policyDirectory.isProtectVirtualResource();
                protectRootResource = policyDirectory.isProtectRootResource();

                NodeType policyType = policyDirectory.getType();
                // Only WSDL and web-service project types set isWsdl and soapVersion. Other types
                // leave both unchanged.
                if (policyType == NodeType.FS_WSDL_PROJECT_NODE
                        || policyType == NodeType.FS_WEB_SERVICE_PROJECT_NODE) {
                    isWsdl = true;
                    soapVersion = virtualDirectory.getSoapVersion();
                }
            } catch (UnboundNodeException ex) {
            }
        }
        // Requests waiting in initProcessState check the binding again.
        synchronized (this) {
            // Wakes every waiting request, and each one rechecks the binding itself.
            notifyAll();
        }
    }

    @Override
    public void configure(final String um, final boolean chunkingEnabled,
            final String errorTemplate) {
        // Clears the binding so that requests block in initProcessState until setHandler runs
        // again.
        setPolicyNodeId((Integer) null);
        virtualDirectory = null;
        node = null;
        policyName = null;
        remotePath = null;
    }

    /**
     * Returns logging configuration object that is based upon project node
     * information.
     * @param policyNodeId The policy node ID
     * @return PolicyLogConfig
     */
    public static PolicyLogConfig buildPolicyLogConfig(final Integer policyNodeId) {
        NamespaceManager nsm = NamespaceManager.getInstance();
        // The node is cast to a project, so the ID is expected to refer to a project node.
        FSProjectNode project = (FSProjectNode) nsm.getNodeById(policyNodeId, true);

        // Stays null when no project node has this ID, so getPolicyLogConfig can return null.
        PolicyLogConfig cfg = null;
        if (project != null) {
            String displayName = project.getDisplayName();
            cfg = project.getPolicyLogConfig();
            cfg.setPolicyDisplayName(displayName);
            cfg.setPolicyType(project.getType().getId());
            cfg.setPolicyId(project.getId());
            cfg.setEnabled(project.isOverrideLogSettings());
            cfg.setEventLogEnabled(project.isEventLogEnabled());
            cfg.setFilterEvents(project.isFilterEvents());
            // If the HTTP codes fail validation, the codes already held by the config are kept,
            // and the rest of the config is still returned.
            try {
                cfg.setHttpCodes(project.getHttpCodes());
            } catch (ValidationException ex) {
            }
        }
        return cfg;
    }

    /**
     * Sets the policy node ID.
     * @param nodeId the policy node ID
     */
    protected void setPolicyNodeId(final Integer nodeId) {
        policyNodeId = nodeId;
    }

    /**
     * Get the project node ID.
     * @return the project node ID, or null
     */
    protected Integer getPolicyNodeId() {
        return policyNodeId;
    }

    @Override
    public boolean canProcess(final ProcessState state) {
        return true;
    }

    @Override
    public boolean isIpAllowed(final ProcessState state) {
        return true;
    }

    @Override
    public boolean isHostAllowed(final ProcessState state) {
        return true;
    }

    @Override
    public RequestContext getMatchable(final ProcessState state) {
        return null;
    }

    @Override
    public void marshall(final ProcessState state, final DataFunnel dataFunnel) throws AbortException {
        // do nothing by default
    }

    @Override
    public long getLength(final ProcessState state) {
        // no content length by default
        return -1;
    }

    @Override
    public boolean shortCircuit(final ProcessState state) {
        return false;
    }

    @Override
    public void useCache(final ProcessState state, final DataFunnel dataFunnel) {
        // do nothing by default
    }

    @Override
    public void cleanup(final ProcessState state) {
        // Returns the filter to the pool and clears the reference, so a second cleanup on the same
        // state does not release it again.
        if (state.getRequestFilter() != null) {
            codecPool.release(state.getRequestFilter());
            state.setRequestFilter((RequestHandler) null);
        }
        // Locks the state while the flag is written, since the state may be shared with other
        // threads.
        synchronized (state) {
            state.putState(ProcessStateKey.SFTP_DONE, true);  // mark the SFTP transfer as done
        }
    }

    @Override
    public void quarantineRequest(final ProcessState state) {
        // Requests with no primary or secondary identity providers are never quarantined.
        if (state.getIdentityProviders().isEmpty() && state.getSecondaryProviders().isEmpty()) {
            return;
        }

        try {
            QuarantineManager qm = QuarantineManager.getInstance();
            qm.quarantine(state);
        } catch (QuarantineException ex) {
            // Quarantine failures are not passed to the caller and are logged only when fine
            // logging is enabled.
            if (logger.isFineEnabled()) {
                logger.fine("FSRV_QUARANTINE_FAILED", ex);
            }
        }
    }

    @Override
    public void closeWithStealth(final ProcessState state) {
        // do nothing by default
    }

    @Override
    public ListenerLifecycle getListener() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void checkAuthentication(final ProcessState state, final DataFunnel dataFunnel)
            throws ConstraintException, AbortException, LowMemoryException {
        // do nothing by default
    }

    @Override
    public void unmarshall(final ProcessState state, final DataFunnel dataFunnel,
            final RequestHandler requestFilter, final RequestContext ctx)
            throws AbortException, ConstraintException {
        // Delegates all parsing to the filter, which reads from the context and fills the state
        // and funnel.
        requestFilter.process(ctx, state, dataFunnel);
    }

    @Override
    public void sendToClient(final ProcessState state, final DataFunnel dataFunnel)
            throws AbortException {
        // Clears the funnel only outside the error phase, so error responses keep their content.
        if (useDocId && !state.isErrorPhase()) {
            dataFunnel.clear();
        }
    }

    @Override
    public final boolean protocolHandlesDocId() {
        return protocolDocId;
    }

    @Override
    public void removeHeaders(final ProcessState state) throws AbortException {
        // do nothing by default
    }

}
