/*
 * Holds the settings a web form edits for a message-enrichment task, on top of the common task
 * fields inherited from TaskForm. These are the remote policy and path to call, switches for
 * propagating headers, propagating query parameters and ignoring HTTP errors, and a process name
 * with a process type for each of the request and response sides. Two list fields carry the
 * choices a page offers for the policy and for task-list groups. Every accessor just reads or
 * writes its field with no checks or conversion, and validation comes from TaskForm, which reports
 * no errors.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

public class TaskEnrichMessageForm
        extends TaskForm {
    private static final long serialVersionUID = 1L;

    private String _remotePolicy;
    private String _remotePath;
    private boolean _propagateHeaders;
    private boolean _propagateQueryParameters;
    private boolean _ignoreHttpErrors;
    /**
     * Each side keeps its process name apart from its process type, and the setters are
     * independent, so setting one never clears or checks the other.
     */
    private String _requestProcess;
    private String _responseProcess;
    private String _requestProcessType;
    private String _responseProcessType;
    /**
     * Policy choices reuse the Remote type nested in TaskRouteForm; the list reference is stored
     * and returned as given, so a caller that changes the returned list changes the form's own
     * list.
     */
    private List<TaskRouteForm.Remote> _remotePolicyDropdown;
    private List<Pair<String, String>> _taskListGroupDropdown;

    public final String getRemotePolicy() {
        return _remotePolicy;
    }

    public final void setRemotePolicy(String remotePolicy) {
        _remotePolicy = remotePolicy;
    }

    public final String getRemotePath() {
        return _remotePath;
    }

    public final void setRemotePath(String remotePath) {
        _remotePath = remotePath;
    }

    public final String getRequestProcess() {
        return _requestProcess;
    }

    public final boolean isPropagateHeaders() {
        return _propagateHeaders;
    }

    public final void setPropagateHeaders(boolean propagateHeaders) {
        _propagateHeaders = propagateHeaders;
    }

    /**
     * Accessors here mix final and non-final; a subclass can override only the non-final ones,
     * such as this pair, the remote policy dropdown and the process-type accessors.
     */
    public boolean isIgnoreHttpErrors() {
        return _ignoreHttpErrors;
    }

    public void setIgnoreHttpErrors(boolean ignoreHttpErrors) {
        _ignoreHttpErrors = ignoreHttpErrors;
    }

    public final void setRequestProcess(String requestProcess) {
        _requestProcess = requestProcess;
    }

    public final String getResponseProcess() {
        return _responseProcess;
    }

    public final void setResponseProcess(String responseProcess) {
        _responseProcess = responseProcess;
    }

    public final List<Pair<String, String>> getTaskListGroupDropdown() {
        return _taskListGroupDropdown;
    }

    public final void setTaskListGroupDropdown(List<Pair<String, String>> taskListGroupDropdown) {
        _taskListGroupDropdown = taskListGroupDropdown;
    }

    public List<TaskRouteForm.Remote> getRemotePolicyDropdown() {
        return _remotePolicyDropdown;
    }

    public String getRequestProcessType() {
        return _requestProcessType;
    }

    public void setRequestProcessType(String requestProcessType) {
        _requestProcessType = requestProcessType;
    }

    public String getResponseProcessType() {
        return _responseProcessType;
    }

    public void setResponseProcessType(String responseProcessType) {
        _responseProcessType = responseProcessType;
    }

    public void setRemotePolicyDropdown(List<TaskRouteForm.Remote> remotePolicyDropdown) {
        _remotePolicyDropdown = remotePolicyDropdown;
    }

    public void setPropagateQueryParameters(boolean propagateQueryParameters) {
        _propagateQueryParameters = propagateQueryParameters;
    }

    public boolean isPropagateQueryParameters() {
        return _propagateQueryParameters;
    }
}
