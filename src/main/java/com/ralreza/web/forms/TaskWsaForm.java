/*
 * Holds the task's bound settings as named: allowed destination and reply address text, a mode, a
 * reply host, port and protocol, an action string, a timeout in seconds, database and listener
 * policy names with the listener policy list, and seven flags. Several values come paired with a
 * flag: the timeout with useAsynchronousTimeout, the database policy with useDatabasePolicy and
 * the listener policy with useListenerPolicy. Each value is stored whether or not its flag is on.
 * All seven flags are cleared before each bind, leaving the text and numbers as last set.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskWsaForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Both address fields are single strings, and nothing here splits them into separate addresses
	 * or checks their form.
	 */
	private String _allowedDestinationAddresses;
	private String _allowedReplyAddresses;
	/**
	 * This int reads 0 until a value is bound, and no range is enforced, so 0 or a negative count
	 * is stored as given.
	 */
	private int _asynchronousTimeoutSecs;
	private String _databasePolicy;
	private String _listenerPolicy;
	/**
	 * The mode is free text, and no set of allowed values is enforced here.
	 */
	private String _mode;
	private String _replyHost;
	/**
	 * Like the timeout, any int is accepted here, including 0 or values above 65535, with no check
	 * in this form.
	 */
	private int _replyPort;
	private String _replyProtocol;
	private String _wsaAction;
	private boolean _allowAnonymous;
	private boolean _asynchronousMessagingEnabled;
	private boolean _requiresWsa;
	private boolean _routeToDestination;
	/**
	 * Kept apart from _asynchronousTimeoutSecs, so clearing this flag leaves the seconds value in
	 * place.
	 */
	private boolean _useAsynchronousTimeout;
	private boolean _useDatabasePolicy;
	private boolean _useListenerPolicy;
	/**
	 * This is a raw List of choices for _listenerPolicy; the chosen name is not checked against
	 * it.
	 */
	private List _listenerPolicies;

	public String getAllowedDestinationAddresses() {
		return _allowedDestinationAddresses;
	}

	public void setAllowedDestinationAddresses(String allowedDestinationAddresses) {
		_allowedDestinationAddresses = allowedDestinationAddresses;
	}

	public String getAllowedReplyAddresses() {
		return _allowedReplyAddresses;
	}

	public void setAllowedReplyAddresses(String allowedReplyAddresses) {
		_allowedReplyAddresses = allowedReplyAddresses;
	}

	public int getAsynchronousTimeoutSecs() {
		return _asynchronousTimeoutSecs;
	}

	public void setAsynchronousTimeoutSecs(int asynchronousTimeoutSecs) {
		_asynchronousTimeoutSecs = asynchronousTimeoutSecs;
	}

	public String getDatabasePolicy() {
		return _databasePolicy;
	}

	public void setDatabasePolicy(String databasePolicy) {
		_databasePolicy = databasePolicy;
	}

	public String getListenerPolicy() {
		return _listenerPolicy;
	}

	public void setListenerPolicy(String listenerPolicy) {
		_listenerPolicy = listenerPolicy;
	}

	public String getMode() {
		return _mode;
	}

	public void setMode(String mode) {
		_mode = mode;
	}

	public String getReplyHost() {
		return _replyHost;
	}

	public void setReplyHost(String replyHost) {
		_replyHost = replyHost;
	}

	public int getReplyPort() {
		return _replyPort;
	}

	public void setReplyPort(int replyPort) {
		_replyPort = replyPort;
	}

	public String getReplyProtocol() {
		return _replyProtocol;
	}

	public void setReplyProtocol(String replyProtocol) {
		_replyProtocol = replyProtocol;
	}

	public String getWsaAction() {
		return _wsaAction;
	}

	public void setWsaAction(String wsaAction) {
		_wsaAction = wsaAction;
	}

	public boolean isAllowAnonymous() {
		return _allowAnonymous;
	}

	public void setAllowAnonymous(boolean allowAnonymous) {
		_allowAnonymous = allowAnonymous;
	}

	public boolean isAsynchronousMessagingEnabled() {
		return _asynchronousMessagingEnabled;
	}

	public void setAsynchronousMessagingEnabled(boolean asynchronousMessagingEnabled) {
		_asynchronousMessagingEnabled = asynchronousMessagingEnabled;
	}

	public boolean isRequiresWsa() {
		return _requiresWsa;
	}

	public void setRequiresWsa(boolean requiresWsa) {
		_requiresWsa = requiresWsa;
	}

	public boolean isRouteToDestination() {
		return _routeToDestination;
	}

	public void setRouteToDestination(boolean routeToDestination) {
		_routeToDestination = routeToDestination;
	}

	public boolean isUseAsynchronousTimeout() {
		return _useAsynchronousTimeout;
	}

	public void setUseAsynchronousTimeout(boolean useAsynchronousTimeout) {
		_useAsynchronousTimeout = useAsynchronousTimeout;
	}

	public boolean isUseDatabasePolicy() {
		return _useDatabasePolicy;
	}

	public void setUseDatabasePolicy(boolean useDatabasePolicy) {
		_useDatabasePolicy = useDatabasePolicy;
	}

	public boolean isUseListenerPolicy() {
		return _useListenerPolicy;
	}

	public void setUseListenerPolicy(boolean useListenerPolicy) {
		_useListenerPolicy = useListenerPolicy;
	}

	public List getListenerPolicies() {
		return _listenerPolicies;
	}

	public void setListenerPolicies(List listenerPolicies) {
		_listenerPolicies = listenerPolicies;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_allowAnonymous = false;
		_asynchronousMessagingEnabled = false;
		_requiresWsa = false;
		_routeToDestination = false;
		_useAsynchronousTimeout = false;
		_useDatabasePolicy = false;
		_useListenerPolicy = false;
	}
}
