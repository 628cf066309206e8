/*
 * Backs a page that sets up, runs and shows a performance test against a remote policy or path.
 * Test settings arrive as text fields, and the remote choices are Remote rows in
 * _remotePolicyDropdown. After a run, the captured request, response, headers and Results are set
 * for display. reset clears five flags before Struts binds a submit. Numeric-looking inputs stay
 * strings, so parsing and validation fall to whoever reads them.
 */
package com.ralreza.web.forms;

import com.ralreza.server.testing.Results;
import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class PerfUtilityForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _displayName;
	private String _document;
	/**
	 * Duration, iterations and virtual clients are all kept as submitted text; an empty or
	 * non-numeric value is stored as is.
	 */
	private String _duration;
	private String _iterations;
	private String _referenceName;
	private String _remotePath;
	private String _remotePolicy;
	private String _taskList;
	private String _testMode;
	private String _virtualClients;
	private boolean _newTest;
	private boolean _showResults;
	private boolean _testRunning;
	private boolean _usePolicyValues;
	/**
	 * The options for the remote policy select, each a Remote with a name, reference name and link
	 * URL; reset does not clear this list.
	 */
	private List<Remote> _remotePolicyDropdown;
	private String _request;
	/**
	 * Header names and values as ordered pairs in a List, so repeated header names stay as
	 * separate entries.
	 */
	private List<Pair<String, String>> _requestHeaders;
	private String _response;
	private List<Pair<String, String>> _responseHeaders;
	/**
	 * Null until a caller sets the outcome of a run.
	 */
	private Results _results;
	/**
	 * _test and _testRunning are separate flags; nothing here keeps them in step.
	 */
	private boolean _test;

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getDocument() {
		return _document;
	}

	public void setDocument(String document) {
		_document = document;
	}

	public String getDuration() {
		return _duration;
	}

	public void setDuration(String duration) {
		_duration = duration;
	}

	public String getIterations() {
		return _iterations;
	}

	public void setIterations(String iterations) {
		_iterations = iterations;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getRemotePath() {
		return _remotePath;
	}

	public void setRemotePath(String remotePath) {
		_remotePath = remotePath;
	}

	public String getRemotePolicy() {
		return _remotePolicy;
	}

	public void setRemotePolicy(String remotePolicy) {
		_remotePolicy = remotePolicy;
	}

	public String getTaskList() {
		return _taskList;
	}

	public void setTaskList(String taskList) {
		_taskList = taskList;
	}

	public String getTestMode() {
		return _testMode;
	}

	public void setTestMode(String testMode) {
		_testMode = testMode;
	}

	public String getVirtualClients() {
		return _virtualClients;
	}

	public void setVirtualClients(String virtualClients) {
		_virtualClients = virtualClients;
	}

	public boolean isNewTest() {
		return _newTest;
	}

	public void setNewTest(boolean newTest) {
		_newTest = newTest;
	}

	public boolean isShowResults() {
		return _showResults;
	}

	public void setShowResults(boolean showResults) {
		_showResults = showResults;
	}

	public boolean isTestRunning() {
		return _testRunning;
	}

	public void setTestRunning(boolean testRunning) {
		_testRunning = testRunning;
	}

	public boolean isUsePolicyValues() {
		return _usePolicyValues;
	}

	public void setUsePolicyValues(boolean usePolicyValues) {
		_usePolicyValues = usePolicyValues;
	}

	public List<Remote> getRemotePolicyDropdown() {
		return _remotePolicyDropdown;
	}

	public void setRemotePolicyDropdown(List<Remote> remotePolicyDropdown) {
		_remotePolicyDropdown = remotePolicyDropdown;
	}

	public String getRequest() {
		return _request;
	}

	public void setRequest(String request) {
		_request = request;
	}

	public List<Pair<String, String>> getRequestHeaders() {
		return _requestHeaders;
	}

	public void setRequestHeaders(List<Pair<String, String>> requestHeaders) {
		_requestHeaders = requestHeaders;
	}

	public String getResponse() {
		return _response;
	}

	public void setResponse(String response) {
		_response = response;
	}

	public List<Pair<String, String>> getResponseHeaders() {
		return _responseHeaders;
	}

	public void setResponseHeaders(List<Pair<String, String>> responseHeaders) {
		_responseHeaders = responseHeaders;
	}

	public Results getResults() {
		return _results;
	}

	public void setResults(Results results) {
		_results = results;
	}

	public boolean isTest() {
		return _test;
	}

	public void setTest(boolean test) {
		_test = test;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_newTest = false;
		_showResults = false;
		_testRunning = false;
		_usePolicyValues = false;
		_test = false;
	}

	/**
	 * One remote policy choice for the dropdown; name, reference name and link URL are stored
	 * independently.
	 */
	public static class Remote {
		private String _name;
		private String _referenceName;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public String getReferenceName() {
			return _referenceName;
		}

		public void setReferenceName(String referenceName) {
			_referenceName = referenceName;
		}

		/**
		 * Stored as given; this class builds no URL from the other fields.
		 */
		private String _linkUrl;

		public String getLinkUrl() {
			return _linkUrl;
		}

		public void setLinkUrl(String linkUrl) {
			_linkUrl = linkUrl;
		}
	}

	/**
	 * Kept alongside _remotePath and _remotePolicy; the form stores all three without choosing
	 * between them.
	 */
	private String _remoteUri;

	public String getRemoteUri() {
		return _remoteUri;
	}

	public void setRemoteUri(String remoteUri) {
		_remoteUri = remoteUri;
	}

	/**
	 * Unlike _test and the other flags, this one is left out of reset; it changes only through
	 * setResult.
	 */
	private boolean _result;

	public boolean isResult() {
		return _result;
	}

	public void setResult(boolean result) {
		_result = result;
	}
}
