/*
 * Holds the filters and results of an operation monitoring page. Field, gateway id, policy and a
 * central-console flag select what to show, the gateway, policy and timespan lists feed the
 * selects, and _operations holds the Operation objects to display. Only _centralConsole is cleared
 * by reset.
 */
package com.ralreza.web.forms;

import com.ralreza.server.monitoring.Operation;
import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class OperationMonitoringForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _field;
	/**
	 * A primitive int, so an unset gateway reads as 0 rather than null.
	 */
	private int _gateway;
	private String _policy;
	private boolean _centralConsole;
	/**
	 * The wildcard accepts a list of any Pair subtype with a String first element and any second
	 * element, for example a List<Pair<String,Integer>>. Callers can read elements through this
	 * type but cannot add any.
	 */
	private List<? extends Pair<String, ?>> _policies;

	public String getField() {
		return _field;
	}

	public void setField(String field) {
		_field = field;
	}

	public int getGateway() {
		return _gateway;
	}

	public void setGateway(int gateway) {
		_gateway = gateway;
	}

	public String getPolicy() {
		return _policy;
	}

	public void setPolicy(String policy) {
		_policy = policy;
	}

	public boolean isCentralConsole() {
		return _centralConsole;
	}

	public void setCentralConsole(boolean centralConsole) {
		_centralConsole = centralConsole;
	}

	public List<? extends Pair<String, ?>> getPolicies() {
		return _policies;
	}

	public void setPolicies(List<? extends Pair<String, ?>> policies) {
		_policies = policies;
	}

	private List<Pair<String,Integer>> _gateways;

	public List<Pair<String,Integer>> getGateways() {
		return _gateways;
	}

	public void setGateways(List<Pair<String,Integer>> gateways) {
		_gateways = gateways;
	}

	private List<Pair<String,Integer>> _timespanDropdown;

	public List<Pair<String,Integer>> getTimespanDropdown() {
		return _timespanDropdown;
	}

	public void setTimespanDropdown(List<Pair<String,Integer>> timespanDropdown) {
		_timespanDropdown = timespanDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_centralConsole = false;
	}

	private List<Operation> _operations;

	public List<Operation> getOperations() {
		return _operations;
	}

	public void setOperations(List<Operation> operations) {
		_operations = operations;
	}
}
