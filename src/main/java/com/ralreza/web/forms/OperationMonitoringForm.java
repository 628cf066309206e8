package com.ralreza.web.forms;

public class OperationMonitoringForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _field;
	private String _gateway;
	private String _policy;
	private boolean _centralConsole;
	private String _policies;

	public String getField() {
		return _field;
	}

	public void setField(String field) {
		_field = field;
	}

	public String getGateway() {
		return _gateway;
	}

	public void setGateway(String gateway) {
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

	public String getPolicies() {
		return _policies;
	}

	public void setPolicies(String policies) {
		_policies = policies;
	}
}
