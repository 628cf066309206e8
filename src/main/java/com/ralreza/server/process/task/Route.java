/*
 * Routes a request moving through a task pipeline to a remote policy, in one of five modes chosen
 * by the Action enum. execute dispatches on the action. OVERRIDE rewrites the remote policy and
 * context path on the live request, DONT_PROXY only marks the request async, and the three copy
 * modes build a fresh response state and hand the data to sendCopy, either inline or on a daemon
 * AsyncCopyThread. sendCopy is static and shared by both paths: it normalizes the path, calls the
 * request processor, and turns captured failures or a remote error phase into ProcessException.
 * validate is where a null action or a missing or wrongly typed remote policy is rejected; execute
 * does not check these itself.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RemoteException;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * A task to route an incoming request to a remote policy.
 */
@TaskLink(url = Route.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/route.png")
public class Route
        extends AbstractTask
{
    /** The link to the page that edits the settings of this task. */
    public static final String LINK_URL =
            "/showTaskRoute.do?taskListReferenceName=%s&index=%s";

    /**
     * The route action.
     */
    public enum Action
    {
        /**
         * OVERRIDE is also what execute falls back to in its default branch. COPY_ASYNC, COPY_SYNC
         * and REPLACE always require a remote policy name in validate, whatever the enabled flag
         * says.
         */
        OVERRIDE, COPY_ASYNC, COPY_SYNC, REPLACE, DONT_PROXY;
    }

    /** The name of the remote policy to route to. */
    private String   _remotePolicyName;

    /** Whether the remote policy is enabled. A value of false means the
     * remote policy is found in the request.
     */
    private boolean _isRemotePolicyEnabled;

    /** The remote context path to route to. */
    private String   _remotePath;

    /** Whether the remote path is enabled. A value of false means the
     * remote path is found in the request.
     */
    private boolean _isRemotePathEnabled;

    /** The action to take. */
    private Action _action = Action.OVERRIDE;

    /**
     * Constructs a default route instance.
     */
    public Route()
    {
        // Both flags start false, so a new task takes the remote policy and path from the request.
        // With the default OVERRIDE action, routeOverride then changes nothing.
        _remotePolicyName     = "";
        _isRemotePolicyEnabled = false;

        _remotePath           = "";
        _isRemotePathEnabled  = false;
    }

    /**
     * Gets the route action.
     *
     * @return The route action.
     */
    public Action getAction()
    {
        return _action;
    }

    /**
     * Sets the route action.
     *
     * @param action The route action.
     */
    public void setAction(final Action action)
    {
        // A null action is accepted here. validate rejects it, while execute and
        // getDisplayParameterMap would throw NullPointerException when switching on it or reading
        // its name.
        this._action = action;
    }

    /**
     * Gets the name of the remote policy this route is to.
     *
     * @return The remote policy.
     */
    @DependsOn(type = AbstractNetworkPolicy.class,
            methodName = "isRemotePolicyEnabled")
    public String getRemotePolicyName()
    {
        return _remotePolicyName;
    }

    /**
     * Sets the name of the remote policy this route is to.
     *
     * @param name The new remote policy name.
     */
    public void setRemotePolicyName(final String name)
    {
        this._remotePolicyName = name;
    }

    /**
     * Gets whether the remote policy is enabled. A value of false means the
     * remote policy is found in the request.
     *
     * @return true, if the remote policy is enabled.
     */
    public boolean isRemotePolicyEnabled()
    {
        return _isRemotePolicyEnabled;
    }

    /**
     * Sets whether the remote policy is enabled. A value of false means the
     * remote policy is found in the request.
     *
     * @param enabled the new value for the enabled flag.
     */
    public void setRemotePolicyEnabled(final boolean enabled)
    {
        this._isRemotePolicyEnabled = enabled;
    }

    /**
     * Gets the context path this route is mapped to.
     *
     * @return The context path.
     */
    public String getRemotePath()
    {
        return _remotePath;
    }

    /**
     * Sets the context path to route to.
     * @param remotePath The new context path.
     */
    public void setRemotePath(final String remotePath)
    {
        this._remotePath = remotePath;
    }

    /**
     * Gets whether the remote path is enabled. A value of false means the
     * remote path is found in the request.
     *
     * @return true, if the remote path is enabled.
     */
    public boolean isRemotePathEnabled()
    {
        return _isRemotePathEnabled;
    }

    /**
     * Sets whether the remote path is enabled. A value of false means the
     * remote path is found in the request.
     *
     * @param enabled the new value for the enabled flag.
     */
    public void setRemotePathEnabled(final boolean enabled)
    {
        this._isRemotePathEnabled = enabled;
    }

    /**
     * Validates that a policy name has been set if needed.
     * @throws ValidationException If the policy is not set when it should be.
     */
    public void validate()
            throws ValidationException
    {
        // Checked first because the switch below would throw NullPointerException on a null enum.
        if (_action == null) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING
                    .getString("TASK_ROUTE_MISSING_ACTION"));
        }
        // For OVERRIDE and DONT_PROXY the enabled flag alone decides; the copy and replace actions
        // force a policy because sendCopy is always given one. Example: REPLACE with the flag
        // false and an empty name still fails with TASK_ROUTE_NEED_REMOTE_POLICY.
        boolean needNetworkPolicy = _isRemotePolicyEnabled;
        switch (_action) {
            case COPY_ASYNC:
            case COPY_SYNC:
            case REPLACE:
                // Falls through into default, which only breaks, so the three cases share this
                // assignment.
                needNetworkPolicy = true;
            default:
                break;
        }
        if (needNetworkPolicy) {
            if (StringUtils.isBlank(_remotePolicyName)) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING
                                .getString("TASK_ROUTE_NEED_REMOTE_POLICY"));
            }
            try {
                // Confirms that the named policy exists and is an AbstractRemotePolicy. A lookup
                // failure is reported with the name in the message.
                CommunicationManager.getInstance().requirePolicyOfType(
                        _remotePolicyName, AbstractRemotePolicy.class);
            }
            catch (PolicyNotFoundException e) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING
                        .getString("TASK_ROUTE_BAD_REMOTE_POLICY",
                                _remotePolicyName));
            }
        }
    }

    /**
     * Gets a naming Map for this task, mapping internationalized field names
     * to values held by this instance.
     *
     * @return A mapping of names to values.
     */
    @Override
    public final Map<String, String> getDisplayParameterMap()
    {
        // Starts from the superclass entries and adds five more. The action label is looked up
        // under TASK_ROUTE_ACTION_ plus the enum name, for example TASK_ROUTE_ACTION_COPY_SYNC, so
        // every Action value needs a matching bundle entry.
        final Map<String, String> params = super.getDisplayParameterMap();

        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_ROUTE_ACTION"), ResourceBundleWrapper.LOGGING
                .getString("TASK_ROUTE_ACTION_" + _action.name()));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_ROUTE_REMOTE_POLICY_ENABLED"),
                LogUtils.yesNo(_isRemotePolicyEnabled));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_ROUTE_REMOTE_POLICY_NAME"), _remotePolicyName);
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_ROUTE_REMOTE_PATH_ENABLED"),
                LogUtils.yesNo(_isRemotePathEnabled));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_ROUTE_REMOTE_PATH"), _remotePath);

        return params;
    }

    /**
     * Executes the task in the pipeline.
     *
     * @param funnel A data funnel containing the data being processed.
     * @param request The <code>ProcessState</code> object containing
     * information about the process - headers, remote policies, etc.
     * @throws ProcessException If there is an unrecoverable error in processing
     * the data.
     */
    @Override
    public void execute(final DataFunnel funnel,
                        final ProcessState request)
            throws ProcessException
    {
        // A separate state for the outbound copy, carrying the caller's user and request
        // attributes. It is passed to sendCopy as the request state, so the pipeline's own request
        // object is never handed to the remote call.
        final ProcessState           response = new ProcessState();

        response.setAccessUser(request.getAccessUser());
        response.setRequestAttributes(request.getRequestAttributes());
        switch (getAction()) {
            case COPY_ASYNC: {
                // The data and headers are copied before the thread starts because the worker runs
                // on after execute returns. The worker therefore holds its own bytes and its own
                // header map.
                final DataFunnel copy = routeGetDataCopy(funnel);
                final MultiMap headers = routeGetHeaders(
                        request);
                // The document context and policy log config are read here on the pipeline thread
                // and handed to the worker, which installs the config itself in run.
                final Route.AsyncCopyThread act = new Route.AsyncCopyThread(
                        copy, headers, this, response,
                        DocIdentificationManager.getContext(),
                        TypedLogger.getPolicyConfig());

                // execute returns without waiting. A failure of this copy is only logged by the
                // worker and never reaches the pipeline.
                act.start();
                break;
            }
            case COPY_SYNC:
                // Blocks until the remote call finishes. Only a byte copy is sent, so the pipeline
                // keeps its own funnel, and a failure throws ProcessException out of execute.
                sendCopy(routeGetDataCopy(funnel), routeGetHeaders(request),
                        getRemotePolicyName(),
                        getRemotePath(), getDisplayName(), response,
                        new ProcessState());
                break;
            case REPLACE:
                // Unlike COPY_SYNC, this sends the live funnel itself rather than a byte copy.
                sendCopy(funnel, routeGetHeaders(request), getRemotePolicyName(),
                        getRemotePath(), getDisplayName(), response,
                        new ProcessState());
                break;
            case DONT_PROXY:
                // Only flags the request async; no remote call is made here.
                request.setAsync(true);
                break;
            default:
                // OVERRIDE, and any other value, ends up here.
                routeOverride(request);
        }
    }

    /**
     * Execute handles OVERRIDE behavior here.
     * @param request The request in progress.
     */
    private void routeOverride(final ProcessState request)
            throws ProcessException
    {
        try {
            // Each setting is applied only when its enabled flag is true; a disabled one leaves
            // whatever value the request already carries. Example: with the policy enabled and the
            // path disabled, only the remote policy is set.
            final String finalRemotePolicyName = getRemotePolicyName();
            final String finalRemotePath = getRemotePath();
            final boolean remotePathEnabled = isRemotePathEnabled();

            if (isRemotePolicyEnabled()) {
                request.setRemotePolicy(CommunicationManager.getInstance()
                        .getPolicyOfType(finalRemotePolicyName,
                                AbstractRemotePolicy.class));
            }
            if (remotePathEnabled) {
                request.setContextPath(finalRemotePath);
            }
        }
        catch (Exception e) {
            // Any failure, including a missing policy, is wrapped so that execute only ever throws
            // ProcessException from this path.
            throw new ProcessException(e);
        }
    }

    /**
     * A thread for async copy operations.
     */
    private static final class AsyncCopyThread
            extends Thread
    {
        /** The copy of the data being routed. */
        private final DataFunnel funnel;

        /** The headers. */
        private final MultiMap headers;

        /** The route task being executed. */
        private final Route route;

        /** The process state. */
        private final ProcessState state;

        /** The document identifier. */
        private final String docId;

        /** The policy configuration. */
        private final PolicyLogConfig config;

        /**
         * Constructs a Thread to do an Async copy.
         *
         * @param newFunnel funnel containing data to send.
         * @param newHeaders The headers to include.
         * @param newRoute The route that owns this thread.
         * @param newState The process state.
         * @param docId The document identifier.
         * @param config The policy configuration.
         */
        public AsyncCopyThread(final DataFunnel newFunnel,
                               final MultiMap newHeaders,
                               final Route newRoute,
                               final ProcessState newState,
                               final String docId,
                               final PolicyLogConfig config)
        {
            // The thread name carries the docId so the copy can be tied to its document.
            super("Route Async Copy for docId " + docId);
            // Daemon, so a pending copy does not keep the JVM from exiting.
            setDaemon(true);
            this.funnel  = newFunnel;
            this.headers = newHeaders;
            this.route   = newRoute;
            this.state   = newState;
            this.docId   = docId;
            this.config  = config;
        }

        /**
         * Does the actual work.
         */
        @Override
        public void run()
        {
            // advanceKey runs first, before any logging on this thread. The finally block clears
            // both the document context and the policy config whatever the outcome.
            DocIdentificationManager.getInstance().advanceKey();
            TypedLogger.setPolicyConfig(config);
            try {
                if (AbstractManagedObject.SYSTEM_LOG.isFineEnabled()) {
                    AbstractManagedObject.SYSTEM_LOG.fine(
                            "FSP_ROUTE_ASYNC_START",
                            new Object[] { route.getDisplayName(), docId });
                }
                // The route's policy name and path are read when the thread runs, not when it was
                // created. A change to the task after execute can therefore affect a copy that is
                // still pending.
                sendCopy(funnel, headers, route.getRemotePolicyName(),
                        route.getRemotePath(),
                        route.getDisplayName(), state, new ProcessState());
            }
            catch (ProcessException e) {
                // Failures are logged as a warning with the task name and docId and are not
                // rethrown, since this thread has no caller to receive them.
                AbstractManagedObject.SYSTEM_LOG.warning(
                        "FSP_ROUTE_ASYNC_FAILURE",
                        new Object[] { route.getDisplayName(), docId }, e);
            }
            finally {
                DocIdentificationManager.clearContext();
                TypedLogger.clearPolicyConfig();
            }
        }
    }

    /**
     * Sends the data to the remote policy and fails if the sending fails or
     * the remote side reports an error.
     *
     * @param funnel The data to send.
     * @param headers The headers to convey to the remote operation.
     * @param remotePolicyName The name of the remote policy this copy of the data
     * is being sent to.
     * @param remotePath The name of the remote context path for this copy
     * operation.
     * @param displayName The display name for this route task
     * @param requestState The state to copy the incoming request data from.
     * @param responseState The state to copy the response data to.
     * @throws ProcessException If the process failed.
     */
    public static void sendCopy(final DataFunnel funnel,
                                final MultiMap headers,
                                final String remotePolicyName,
                                final String remotePath,
                                final String displayName,
                                final ProcessState requestState,
                                final ProcessState responseState)
            throws ProcessException
    {
        // Only the four exception types in the catch are captured. Anything else thrown by
        // processRequest propagates unchanged.
        Exception caught = null;
        String finalRemotePath = remotePath;

        try {
            // Prefixes a slash when one is missing: svc becomes /svc, /svc is kept as is, and an
            // empty path is passed on unchanged.
            if (!(StringUtils.isEmpty(remotePath)) &&
                    !remotePath.startsWith("/")) {
                finalRemotePath = "/" + remotePath;
            }
            // The path is passed as the listener name. requestState supplies the outbound request
            // and responseState receives the reply, which is checked below.
            RequestProcessor.getInstance()
                    .processRequest(new ListenerSettings.Builder()
                    .setRemotePolicyName(remotePolicyName)
                    .setName(finalRemotePath).setFunnel(funnel)
                    .setParameters(headers).setRequestState(requestState)
                    .setResponseState(responseState).build());
        }
        catch (LowMemoryException | PolicyNotFoundException | AbortException | ConstraintException e) {
            caught = e;
        }
        if (caught != null) {
            StringBuilder msgBuf = new StringBuilder();
            String msgKey = "FSP_ROUTE_RESP_PROC_ERROR";

            // A RemoteException selects the IO error message; every other captured exception uses
            // the generic response-processing message.
            if (caught instanceof RemoteException) {
                msgKey = "FSP_ROUTE_IO_ERROR";
            }
            msgBuf.append(ResourceBundleWrapper.LOGGING
                    .getString(msgKey, displayName));
            final String additionalInfo = caught.getMessage();

            // The exception's own message is appended after a colon separator, but only when it is
            // non-empty.
            if (!(StringUtils.isEmpty(additionalInfo))) {
                msgBuf.append(" : ");
                msgBuf.append(additionalInfo);
            }
            throw new ProcessException(msgBuf.toString());
        }
        else if (responseState.isErrorPhase()) {
            // Reached only when the call itself did not throw: the remote side answered, but the
            // response state is in the error phase.
            throw new ProcessException(ResourceBundleWrapper.LOGGING
                    .getString("FSP_ROUTE_REMOTE_ERROR", displayName));
        }
    }

    /**
     * Gets a copy of the data funnel being routed with this instance.
     *
     * @param original The original funnel.
     * @return A copy of the funnel.
     * @throws ProcessException If the data of the funnel cannot be exported.
     */
    public static DataFunnel routeGetDataCopy(final DataFunnel original)
            throws ProcessException
    {
        try {
            // Builds a new funnel over the bytes exported from the original, with null as the
            // second argument. An export failure is wrapped as ProcessException.
            return new DataFunnel(original.getBytes(), null);
        }
        catch (DataFunnelExportException e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Gets a copy of the headers for copying.
     *
     * @param request The original request.
     * @return A copy of the headers, or null if the request has none.
     */
    public static MultiMap routeGetHeaders(final ProcessState request)
    {
        final ProcessState state = request;
        // A clone is returned rather than the request's own map. A request without headers yields
        // null, which is then passed on as the parameters.
        MultiMap headers = state.getHeadersForRead();

        if (headers != null) {
            headers = headers.clone();
        }
        return headers;
    }

    /**
     * Gets a printable name for the task.
     *
     * @return Gets a printable name for the task.
     */
    @Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_ROUTE");
    }

    /**
     * Indicates whether this task supports streaming data.
     *
     * @return true, if streaming is supported.  Not all tasks support streaming.
     */
    @Override
    public boolean supportsStreaming()
    {
        return true;
    }

    /**
     * Narrows the return type. The fields are Strings, booleans and an enum, so no field needs a
     * deeper copy here.
     */
    @Override
    public Route clone()
    {
        return (Route)super.clone();
    }
}
