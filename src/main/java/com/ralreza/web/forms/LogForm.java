/*
 * Backs the log pages. It holds filters for gateway, policy, level, date, interval and start and
 * end times, flags choosing which logs to read and how, and the dropdown data for gateways and
 * policies. It also holds the ids of selected transactions and a displaytag PaginatedList with the
 * current page of entries. reset runs the list form's reset and then clears all nine flags, so
 * each request states its own choice.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.displaytag.pagination.PaginatedList;

public class LogForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _endTime;
	private String _fileName;
	private String _gateway;
	/**
	 * Gateway choices as pairs of a string and an Integer, while _gateway holds the chosen value
	 * as a string.
	 */
	private List<Pair<String,Integer>> _gateways;
	/**
	 * _interval, _startTime, _endTime and _logDate are all kept as text; nothing here parses or
	 * orders them.
	 */
	private String _interval;
	// the links to the viewer may leave the level out: then every level is shown
	private String _logLevel = java.util.logging.Level.ALL.getName();
	/**
	 * Policy choices as string pairs; _policy holds the chosen one as a single string.
	 */
	private List<Pair<String,String>> _policies;
	private String _policy;
	/**
	 * Null until the request sends at least one transaction id; reset does not clear it.
	 */
	private String[] _selectedTransactions;
	private String _startTime;
	/**
	 * The nine boolean flags, from _audit to _system, are all cleared in reset. None of them
	 * excludes another in this form, so several can be true at once.
	 */
	private boolean _audit;
	private boolean _compress;
	private boolean _local;
	private boolean _today;
	private boolean _access;
	private boolean _ai;
	private boolean _fips;
	private String _logDate;
	private boolean _monitoringEnabled;
	private boolean _system;

	public String getEndTime() {
		return _endTime;
	}

	public void setEndTime(String endTime) {
		_endTime = endTime;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public String getGateway() {
		return _gateway;
	}

	public void setGateway(String gateway) {
		_gateway = gateway;
	}

	public List<Pair<String,Integer>> getGateways() {
		return _gateways;
	}

	public void setGateways(List<Pair<String,Integer>> gateways) {
		_gateways = gateways;
	}

	public String getInterval() {
		return _interval;
	}

	public void setInterval(String interval) {
		_interval = interval;
	}

	public String getLogLevel() {
		return _logLevel;
	}

	public void setLogLevel(String logLevel) {
		_logLevel = logLevel;
	}

	public List<Pair<String,String>> getPolicies() {
		return _policies;
	}

	public void setPolicies(List<Pair<String,String>> policies) {
		_policies = policies;
	}

	public String getPolicy() {
		return _policy;
	}

	public void setPolicy(String policy) {
		_policy = policy;
	}

	public String[] getSelectedTransactions() {
		return _selectedTransactions;
	}

	public void setSelectedTransactions(String[] selectedTransactions) {
		_selectedTransactions = selectedTransactions;
	}

	public String getStartTime() {
		return _startTime;
	}

	public void setStartTime(String startTime) {
		_startTime = startTime;
	}

	public boolean isAudit() {
		return _audit;
	}

	public void setAudit(boolean audit) {
		_audit = audit;
	}

	public boolean isCompress() {
		return _compress;
	}

	public void setCompress(boolean compress) {
		_compress = compress;
	}

	public boolean isLocal() {
		return _local;
	}

	public void setLocal(boolean local) {
		_local = local;
	}

	public boolean isToday() {
		return _today;
	}

	public void setToday(boolean today) {
		_today = today;
	}

	public boolean isAccess() {
		return _access;
	}

	public void setAccess(boolean access) {
		_access = access;
	}

	public boolean isAi() {
		return _ai;
	}

	public void setAi(boolean ai) {
		_ai = ai;
	}

	public boolean isFips() {
		return _fips;
	}

	public void setFips(boolean fips) {
		_fips = fips;
	}

	public String getLogDate() {
		return _logDate;
	}

	public void setLogDate(String logDate) {
		_logDate = logDate;
	}

	public boolean isMonitoringEnabled() {
		return _monitoringEnabled;
	}

	public void setMonitoringEnabled(boolean monitoringEnabled) {
		_monitoringEnabled = monitoringEnabled;
	}

	public boolean isSystem() {
		return _system;
	}

	public void setSystem(boolean system) {
		_system = system;
	}

	/**
	 * Holds one page of entries together with the size, page and sort data displaytag needs; set
	 * by the caller.
	 */
	private PaginatedList _paginatedList;

	public PaginatedList getPaginatedList() {
		return _paginatedList;
	}

	public void setPaginatedList(PaginatedList paginatedList) {
		_paginatedList = paginatedList;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs BaseListForm's reset before clearing the flags; _logLevel, the text filters and the
		// lists keep their values.
		super.reset(mapping, request);
		_audit = false;
		_compress = false;
		_local = false;
		_today = false;
		_access = false;
		_ai = false;
		_fips = false;
		_monitoringEnabled = false;
		_system = false;
	}
}
