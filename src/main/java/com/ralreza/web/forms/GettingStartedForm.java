/*
 * Holds the first getting-started page: an action string, an uploaded credential file, entries for
 * a new cloud policy (name, server, port) with access and secret keys, the selected policy name,
 * and the list of existing cloud policies to show.
 */
package com.ralreza.web.forms;

import java.util.List;

import org.apache.struts.upload.FormFile;

public class GettingStartedForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The form has no boolean fields and defines no reset of its own.
	 */
	private String _action;
	private FormFile _credentialFile;
	private String _newAccessKey;
	private String _newCloudPolicyName;
	/**
	 * The port is held as submitted text; nothing here checks that it is a number.
	 */
	private String _newCloudPort;
	private String _newCloudServer;
	private String _newSecretKey;
	private String _policyName;
	private List<CloudPolicy> _cloudPolicies;

	public String getAction() {
		return _action;
	}

	public void setAction(String action) {
		_action = action;
	}

	public FormFile getCredentialFile() {
		return _credentialFile;
	}

	public void setCredentialFile(FormFile credentialFile) {
		_credentialFile = credentialFile;
	}

	public String getNewAccessKey() {
		return _newAccessKey;
	}

	public void setNewAccessKey(String newAccessKey) {
		_newAccessKey = newAccessKey;
	}

	public String getNewCloudPolicyName() {
		return _newCloudPolicyName;
	}

	public void setNewCloudPolicyName(String newCloudPolicyName) {
		_newCloudPolicyName = newCloudPolicyName;
	}

	public String getNewCloudPort() {
		return _newCloudPort;
	}

	public void setNewCloudPort(String newCloudPort) {
		_newCloudPort = newCloudPort;
	}

	public String getNewCloudServer() {
		return _newCloudServer;
	}

	public void setNewCloudServer(String newCloudServer) {
		_newCloudServer = newCloudServer;
	}

	public String getNewSecretKey() {
		return _newSecretKey;
	}

	public void setNewSecretKey(String newSecretKey) {
		_newSecretKey = newSecretKey;
	}

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public List<CloudPolicy> getCloudPolicies() {
		return _cloudPolicies;
	}

	public void setCloudPolicies(List<CloudPolicy> cloudPolicies) {
		_cloudPolicies = cloudPolicies;
	}

	/**
	 * A read-only row of the cloud policy list: name and server are fixed at construction and have
	 * no setters.
	 */
	public static class CloudPolicy {
		private String _name;
		private String _server;

		public CloudPolicy(String name, String server) {
			_name = name;
			_server = server;
		}


		public String getName() {
			return _name;
		}

		public String getServer() {
			return _server;
		}
	}
}
