package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 The EnrichMessage task forwards requests to a remote web service and place its results in the output stream.
 <br><br>
 A remote policy must be used for this task to work. The EnrichMessage task will forward the message and will read back the result.
 */
@TaskLink(url = EnrichMessage.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/enrichMessage.png")
public class EnrichMessage extends AbstractTask
{
//--------------------------------------------------------------- Constants

	public static final String LINK_URL = "/showTaskEnrichMessage.do?taskListReferenceName=%s&index=%s";

//------------------------------------------------- Member variables

	/**
	 The remote policy name to get message from.
	 */
	private String _remotePolicyName = "";

	/**
	 The remote path to get message from.
	 */
	private String _remotePath = "";

	/**
	 * the name of the task list to use for request handling (see {@link #_requestProcessType}).
	 *
	 * @see #_requestProcessType
	 */
	private String							_requestProcessName = "";

	/**
	 * the name of the task list to use for response handling (see {@link #_responseProcessType}).
	 * If empty, no response processing is run.
	 */
	private String							_responseProcessName = "";

	/**
	 Whether or not there is header propagation from the initial request and between the request and enrich task.
	 */
	private boolean _propagateHeaders;

	/**
	 Whether or not the query parameters of the initial request will be propagated in the enriched one.
	 */
	private boolean _propagateQueryParameters;

	/**
	 * where or not, when an HTTP error is received, this will be considered as a successful response with the HTTP
	 * status as the response code.
	 *
	 * If false (default), such errors will be thrown.
	 */
	private boolean _ignoreHttpErrors;

	/**
	 * The process type of the Task List Group to use for request handling.
	 */
	private ProcessType						_requestProcessType = ProcessType.TASK_LIST_GROUP;

	/**
	 * The process type of the Task List Group to use for response handling.
	 */
	private ProcessType						_responseProcessType = ProcessType.TASK_LIST_GROUP;

//---------------------------------------------------------------- Methods

	/**
	 Get the remote policy name to get the message from.
	 @return The remote policy name to get message from.
	 */
	@DependsOn(type=AbstractNetworkPolicy.class)
	public final String getRemotePolicyName()
	{
		return _remotePolicyName;
	}

	/**
	 Set the remote policy name to get the message from.
	 @param remotePolicyName	The remote policy name to get message from.
	 */
	public final void setRemotePolicyName(String remotePolicyName)
	{
		this._remotePolicyName = remotePolicyName;
	}

	public final String getRemotePath()
	{
		return _remotePath;
	}

	public final void setRemotePath(String remotePath)
	{
		this._remotePath = remotePath;
	}

	/**
	 * Set the name of the task-list to use for the response handling.
	 * @param processName			The task list name to use.
	 * @deprecated Use the setter of the property "responseProcessName" instead.
	 */
	@Deprecated
	public final void setResponseTaskListGroupName(String processName)
	{
		// Unlike setResponseProcessName, this also marks the task to be saved.
		setResponseProcessName(processName);
		setMarkedToBeSaved(true);
	}

	/**
	 * Sets the name of the task-list to use for the request handling.
	 *
	 * @param processName			The task list name to use.
	 * @deprecated Use the setter of the property "requestProcessName" instead.
	 */
	@Deprecated
	public final void setRequestTaskListGroupName(String processName)
	{
		// Unlike setRequestProcessName, this also marks the task to be saved.
		setRequestProcessName(processName);
		setMarkedToBeSaved(true);
	}

	/**
	 Whether or not there is header propagation from the initial request and between the request and enrich task.
	 @return	True if the headers are propagated, false otherwise.
	 */
	public final boolean isPropagateHeaders()
	{
		return _propagateHeaders;
	}

	/**
	 Set whether or not there is header propagation from the initial request and between the request and enrich task.
	 @param propagateHeaders	True if the headers are to be propagated, false otherwise.
	 */
	public final void setPropagateHeaders(boolean propagateHeaders)
	{
		this._propagateHeaders = propagateHeaders;
	}

	/**
	 Whether or not the query parameters of the initial request will be propagated in the enriched one.
	 @return	True if the query parameters will be propagated, false otherwise.
	 */
	public boolean isPropagateQueryParameters()
	{
		return _propagateQueryParameters;
	}

	/**
	 Set whether or not the query parameters of the initial request will be propagated in the enriched one.
	 @param propagateQueryParameters	True for propagating the query parameters, false otherwise.
	 */
	public void setPropagateQueryParameters(boolean propagateQueryParameters)
	{
		this._propagateQueryParameters = propagateQueryParameters;
	}

	/**
	 * where or not, when an HTTP error is received, this will be considered as a successful response with the HTTP
	 * status as the response code.
	 *
	 * If false (default), such errors will be thrown.
	 *
	 * @return      true if errors are ignored.
	 */
	public boolean isIgnoreHttpErrors()
	{
		return _ignoreHttpErrors;
	}

	/**
	 * Set whether or not, when an HTTP error is received, this will be considered as a successful response with the
	 * HTTP status as the response code.
	 *
	 * If false (default), such errors will be thrown.
	 *
	 * @param ignoreHttpErrors  true or false.
	 */
	public void setIgnoreHttpErrors(boolean ignoreHttpErrors)
	{
		this._ignoreHttpErrors = ignoreHttpErrors;
	}

	/**
	 * Returns the name of the task list or task list group to execute before the sending of the request.
	 * @return			The name of the task list or task list group to use (see {@link #getRequestProcessType()}), or an empty string if there is none.
	 *
	 * @see com.ralreza.server.process.task.ProcessType#getProcessTypeClass()
	 * @see #getRequestProcessType()
	 */
	@DependsOn(accessor = "getRequestProcessTypeClass")
	public final String getRequestProcessName()
	{
		return this._requestProcessName;
	}

	/**
	 * Set the name of the task list or task list group to execute before the sending of the request.
	 * @param processName		The name of the task list or task list group to use, or null for none.
	 *
	 * @see #getRequestProcessName()
	 */
	public final void setRequestProcessName(String processName)
	{
		this._requestProcessName = processName;
	}

	/**
	 * Returns the name of the task list or task list group to execute after that the reception of a response.
	 * @return			The name of the task list or task list group to use (see {@link #getResponseProcessType()}), or an empty string if there is none.
	 *
	 * @see com.ralreza.server.process.task.ProcessType#getProcessTypeClass()
	 * @see #getResponseProcessType()
	 */
	@DependsOn(accessor = "getResponseProcessTypeClass")
	public final String getResponseProcessName()
	{
		return this._responseProcessName;
	}

	/**
	 * Set the name of the task list or task list group to execute after that the reception of a response.
	 * @param processName		The name of the task list or task list group to use, or null for none.
	 *
	 * @see #getResponseProcessName()
	 */
	public final void setResponseProcessName(String processName)
	{
		this._responseProcessName = processName;
	}

	/**
	 * Returns the process type of the task list used for the request handling.
	 *
	 * @return     the process type.
	 */
	public final ProcessType getRequestProcessType()
	{
		return _requestProcessType;
	}

	/**
	 * Sets the process type of the task list used for the request handling.
	 *
	 * @param processType     the process type.
	 */
	public final void setRequestProcessType(ProcessType processType)
	{
		_requestProcessType = processType;
	}

	/**
	 * Returns the process type of the task list used for the response handling.
	 *
	 * @return     the process type.
	 */
	public final ProcessType getResponseProcessType()
	{
		return _responseProcessType;
	}

	/**
	 * Sets the process type of the task list used for the response handling.
	 * @param responseProcessType     the process type.
	 */
	public final void setResponseProcessType(ProcessType responseProcessType)
	{
		_responseProcessType = responseProcessType;
	}

	/**
	 @see AbstractTask#validate()
	 */
	public void validate()
		throws ValidationException
	{
		String policyName = getRemotePolicyName();
		// A blank name and a name that does not resolve to an AbstractRemotePolicy fail with
		// different messages.
		if (StringUtils.isBlank(policyName))
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_NEED_REMOTE_POLICY"));
		try
		{
			CommunicationManager.getInstance().requirePolicyOfType(policyName, AbstractRemotePolicy.class);
		}
		catch (PolicyNotFoundException e)
		{
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_BAD_REMOTE_POLICY", policyName));
		}
	}

	/**
	 @see Task#getDisplayParameterMap()
	 */
	@Override
	public final Map<String, String> getDisplayParameterMap()
	{
		Map<String, String> map = super.getDisplayParameterMap();
		map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
		String errorTemplateName = getErrorTemplateName();
		// An empty error template is shown as taken from the policy.
		if (StringUtils.isEmpty(errorTemplateName))
			errorTemplateName = ResourceBundleWrapper.LOGGING.getString("TASK_FROM_POLICY");
		map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ERROR_TEMPLATE"), errorTemplateName);
		map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_REMOTE_POLICY_NAME"), getRemotePolicyName());
		map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_REMOTE_PATH"), getRemotePath());
		map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_PROPAGATE_HEADERS"), LogUtils.yesNo(isPropagateHeaders()));
		map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_PROPAGATE_QUERY_PARAMETERS"), LogUtils.yesNo(isPropagateQueryParameters()));
		map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_IGNORE_HTTP_ERRORS"), LogUtils.yesNo(isIgnoreHttpErrors()));
		ProcessDisplay.addProcessEntry(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_REQUEST_PROCESSING"),
				getRequestProcessName(), getRequestProcessType(), map);
		ProcessDisplay.addProcessEntry(ResourceBundleWrapper.LOGGING.getString("TASK_ENRICH_MESSAGE_RESPONSE_PROCESSING"),
				getResponseProcessName(), getResponseProcessType(), map);
		return map;
	}

	/**
	 @see AbstractTask#execute(DataFunnel, ProcessState)
	 */
	@Override
	public void execute(final DataFunnel dataFunnel, final ProcessState state)
			throws ProcessException, ConstraintException
	{
		// Request processing and sending work on preDataFunnel; the incoming dataFunnel is not
		// passed on.
		final DataFunnel preDataFunnel = Route.routeGetDataCopy(dataFunnel);
		final ProcessState preProcessState = new ProcessState();

		// preProcess
		String taskListGroupName = getRequestProcessName();
		preProcessState.setRequestAttributes(state.getRequestAttributes());
		preProcessState.setAccessUser(state.getAccessUser());
		// The remote path becomes the sub-process's context path.
		preProcessState.setContextPath(getRemotePath());
		// ensure that no asynchronous tasks are propagated
		Map<ProcessStateKey, Object> oldMap = state.getAttributes();
		if (oldMap != null)
		{
			final Map<ProcessStateKey, Object> newMap = new HashMap<>(oldMap);
			newMap.remove(ProcessStateKey.ASYNCHRONOUS_TASKS);
			preProcessState.setAttributes(newMap);
		}
		if (isPropagateHeaders())
		{
			MultiMap requestHeaders = state.getRequestHeaders();
			MultiMap responseHeaders = state.getResponseHeaders();
			if (requestHeaders != null)
			{
				// Headers are cloned so that request processing cannot change the caller's
				// headers. The Host header becomes the original URI.
				preProcessState.setRequestHeaders(requestHeaders.clone());
				preProcessState.setOriginalUri(requestHeaders.get("Host"));
			}
			if (responseHeaders != null)
				preProcessState.setResponseHeaders(responseHeaders.clone());
			preProcessState.setRequest(state.getRequest());
		}
		else
			preProcessState.addRequestHeader("Content-Type", state.getContentType());
		if (isPropagateQueryParameters())
			propagateParameters(state, preProcessState);
		// The HTTP method and ready flag carry over only when the copied funnel is direct and the
		// caller's state is ready.
		if (preDataFunnel.isInMemoryOnly() && state.isReady())
		{
			preProcessState.setHttpMethod(state.getHttpMethod());
			preProcessState.setReady(true);
		}

		// An empty or null name skips request processing; the message is sent as is.
		if (! StringUtils.isEmpty(taskListGroupName))
			DocIdentificationManager.runTaskList(taskListGroupName, getRequestProcessType(), preDataFunnel,
					preProcessState, DebugProcessContext.ENRICH_MESSAGE_REQUEST);
		// send
		MultiMap headerValues = preProcessState.getRequestHeaders();
		// sendCopy always receives a non-null header map, empty if nothing was set.
		if (headerValues == null)
			headerValues = new MultiMap();
		Map<String, String[]> feedbackValues = preProcessState.getHeaderValues();
		String url = preProcessState.getContextAndServletPath();
		// Values added by propagateParameters or by request processing are merged into the URL's
		// query. The URL is left untouched when there are none.
		if (feedbackValues != null && ! feedbackValues.isEmpty())
			url = HttpUtil.replaceQueryParams(url, feedbackValues);
		// This is a fresh state for the response. It receives preProcessState's attributes only if
		// response processing runs.
		final ProcessState routeSendProcess = new ProcessState();

		Throwable throwable = null;
		try
		{
			Route.sendCopy(preDataFunnel, headerValues,
					getRemotePolicyName(), url, getDisplayName(), preProcessState, routeSendProcess);
		}
		catch (Throwable t)
		{
			throwable = t;
			// Returning here does not hide the failure: runPostProcess decides whether to rethrow
			// it, and a throw from the finally block replaces this return.
			return;
		}
		finally
		{
			// The finally block runs after the catch has stored the send failure in throwable, so
			// runPostProcess always sees it. It also runs when sending succeeds, with throwable
			// still null.
			runPostProcess(state, routeSendProcess, preProcessState, preDataFunnel, throwable);
		}
	}

	private void runPostProcess(ProcessState state, ProcessState routeSendProcess, ProcessState preProcessState, DataFunnel preDataFunnel, Throwable thrown)
			throws ProcessException, ConstraintException
	{
		try
		{
			// post process
			if (! StringUtils.isEmpty(getResponseProcessName()))
			{
				routeSendProcess.setAttributes(preProcessState.getAttributes());
				DocIdentificationManager.runTaskList(getResponseProcessName(), getResponseProcessType(), preDataFunnel,
						routeSendProcess, DebugProcessContext.ENRICH_MESSAGE_RESPONSE);
			}
		}
		catch (ConstraintException | ProcessException e)
		{
			// With no send failure, a response-processing error always propagates. After a send
			// failure, it also propagates if that failure is an ignored HTTP error. Otherwise it
			// is dropped and the send failure is rethrown in the finally block.
			if (thrown == null || ! canThrowException(routeSendProcess))
				throw e;
		}
		finally
		{
			// These steps run on every path, including failures. Content is cleared, async tasks
			// started by the sub-processes are awaited, and request attributes are copied back to
			// the caller's state.
			preDataFunnel.clearContent();
			DocIdentificationManager.awaitAsyncTasks(routeSendProcess);
			state.setRequestAttributes(routeSendProcess.getRequestAttributes());
			// A throw here replaces any exception leaving the catch block above, so a send failure
			// wins over a response-processing failure.
			if (canThrowException(routeSendProcess))
				rethrowExceptionIfNeeded(thrown);
		}
	}

	private boolean canThrowException(ProcessState routeSendProcess)
	{
		// An error is ignored only when all three hold: ignoreHttpErrors is set, the state has an
		// error, and HttpUtil.isErrorStatus accepts getHttpStatus(). In every other case
		// exceptions may be thrown.
		return ! (isIgnoreHttpErrors() && routeSendProcess.hasError() && HttpUtil.isErrorStatus(routeSendProcess.getHttpStatus()));
	}

	public void propagateParameters(ProcessState oldProcess, ProcessState newProcess)
	{
		HttpServletRequest httpServletRequest = oldProcess.getRequest();
		// Without a servlet request there is nothing to propagate.
		if (httpServletRequest == null)
			return;
		for (final java.util.Enumeration<?> e = httpServletRequest.getParameterNames(); e.hasMoreElements();)
		{
			final Object n = e.nextElement();
			if (n instanceof String)
			{
				final String parameterName = (String) n;
				// addHeaderValue is called once for each value, so a repeated parameter is added
				// several times. Names that are not Strings are skipped.
				for (final String parameterValue : httpServletRequest.getParameterValues(parameterName))
					newProcess.addHeaderValue(parameterName, parameterValue);
			}
		}
	}

	public void rethrowExceptionIfNeeded(Throwable thrown) throws ProcessException
	{
		// A null argument, or a checked Throwable other than ProcessException, returns normally
		// without throwing.
		if (thrown instanceof ProcessException)
			throw (ProcessException) thrown;
		if (thrown instanceof RuntimeException)
			throw (RuntimeException) thrown;
		if (thrown instanceof Error)
			throw (Error) thrown;
	}

	/**
	 @see com.ralreza.server.process.task.Task#getTaskName()
	 */
	@Override
	public String getTaskName()
	{
		return ResourceBundleWrapper.LOGGING.getString("TL_TASK_ENRICH_MESSAGE");
	}

	/**
	 @see AbstractTask#supportsStreaming()
	 */
	@Override
	public boolean supportsStreaming()
	{
		return false;
	}

	/**
	 * the Java type of {@link #getRequestProcessType()}.
	 *
	 * @return     the process type.
	 * @see com.ralreza.server.process.task.ProcessType#getProcessTypeClass()
	 */
	public Class<? extends ManagedObject> getRequestProcessTypeClass()
	{
		// getRequestProcessName names this method in its @DependsOn annotation, so a rename must
		// update that string.
		return _requestProcessType.getProcessTypeClass();
	}

	/**
	 * the Java type of {@link #getResponseProcessType()}.
	 *
	 * @return     the process type.
	 * @see com.ralreza.server.process.task.ProcessType#getProcessTypeClass()
	 */
	public Class<? extends ManagedObject> getResponseProcessTypeClass()
	{
		// getResponseProcessName names this method in its @DependsOn annotation, so a rename must
		// update that string.
		return _responseProcessType.getProcessTypeClass();
	}

	/**
	 * see {@link Task#referencesTaskListGroup}.
	 *
	 * @param taskListGroupName			the name of the Task List Group to test.
	 * @return							true if this task list references this task list group, false otherwise.
	 */
	@Override
	public boolean referencesTaskListGroup(String taskListGroupName)
	{
		// Only names whose process type is TASK_LIST_GROUP count as references. taskListGroupName
		// must not be null.
		return (_requestProcessType == ProcessType.TASK_LIST_GROUP && taskListGroupName.equals(_requestProcessName))
				|| (_responseProcessType == ProcessType.TASK_LIST_GROUP && taskListGroupName.equals(_responseProcessName));
	}

	public EnrichMessage()
	{
		// Header propagation defaults to on, while query propagation and ignoring HTTP errors
		// default to off.
		_propagateHeaders = true;
	}

	@Override
	public EnrichMessage clone()
	{
		return (EnrichMessage) super.clone();
	}
}
