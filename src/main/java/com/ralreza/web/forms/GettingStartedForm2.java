/*
 * Holds the state of a multi-step getting-started page: the current step and the steps done,
 * entries for new NFS, storage and cloud settings, an uploaded credential file, and lists of
 * existing credentials, storage and transport policies to display. Four nested row types carry
 * those lists; some take all values in their constructor and expose only getters, others allow
 * later changes. Fields are declared both at the top and between the nested classes, but all are
 * plain instance fields of the form. Only encryptBucket is cleared in reset.
 */
package com.ralreza.web.forms;

import com.ralreza.server.security.EncryptionPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class GettingStartedForm2 extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The raw action value posted with the request; this class does not interpret it.
	 */
	private String _action;
	private String _bucket;
	private FormFile _credentialFile;
	private String _newAccessKey;
	private String _newAlgorithm;
	private String _newNfsIpAddress;
	private String _newNfsPolicyName;
	/**
	 * Ports here and in NfsPolicy stay as text; no number check is done in this class.
	 */
	private String _newNfsPort;
	private String _newSecretKey;
	/**
	 * Held as plain submitted text, like the access and secret keys, and returned as is by its
	 * getter.
	 */
	private String _newSymmetricKey;
	private String _newTarget;
	private String _policyName;
	/**
	 * The current step and the list in _stepsCompleted are independent fields; the form does not
	 * add the step to the completed list on its own.
	 */
	private String _step;
	private List<String> _algorithms;
	private boolean _encryptBucket;
	private String _newBucket;
	private NfsPolicy _nfsPolicy;
	private String _remoteUrl;
	/**
	 * Each Storage row pairs a target with an EncryptionPolicy; the plain string lists _algorithms
	 * and _targets sit beside it, with no link kept between them.
	 */
	private List<Storage> _storagePolicies;
	private List<String> _targets;

	public String getAction() {
		return _action;
	}

	public void setAction(String action) {
		_action = action;
	}

	public String getBucket() {
		return _bucket;
	}

	public void setBucket(String bucket) {
		_bucket = bucket;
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

	public String getNewAlgorithm() {
		return _newAlgorithm;
	}

	public void setNewAlgorithm(String newAlgorithm) {
		_newAlgorithm = newAlgorithm;
	}

	public String getNewNfsIpAddress() {
		return _newNfsIpAddress;
	}

	public void setNewNfsIpAddress(String newNfsIpAddress) {
		_newNfsIpAddress = newNfsIpAddress;
	}

	public String getNewNfsPolicyName() {
		return _newNfsPolicyName;
	}

	public void setNewNfsPolicyName(String newNfsPolicyName) {
		_newNfsPolicyName = newNfsPolicyName;
	}

	public String getNewNfsPort() {
		return _newNfsPort;
	}

	public void setNewNfsPort(String newNfsPort) {
		_newNfsPort = newNfsPort;
	}

	public String getNewSecretKey() {
		return _newSecretKey;
	}

	public void setNewSecretKey(String newSecretKey) {
		_newSecretKey = newSecretKey;
	}

	public String getNewSymmetricKey() {
		return _newSymmetricKey;
	}

	public void setNewSymmetricKey(String newSymmetricKey) {
		_newSymmetricKey = newSymmetricKey;
	}

	public String getNewTarget() {
		return _newTarget;
	}

	public void setNewTarget(String newTarget) {
		_newTarget = newTarget;
	}

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getStep() {
		return _step;
	}

	public void setStep(String step) {
		_step = step;
	}

	public List<String> getAlgorithms() {
		return _algorithms;
	}

	public void setAlgorithms(List<String> algorithms) {
		_algorithms = algorithms;
	}

	public boolean isEncryptBucket() {
		return _encryptBucket;
	}

	public void setEncryptBucket(boolean encryptBucket) {
		_encryptBucket = encryptBucket;
	}

	public String getNewBucket() {
		return _newBucket;
	}

	public void setNewBucket(String newBucket) {
		_newBucket = newBucket;
	}

	public NfsPolicy getNfsPolicy() {
		return _nfsPolicy;
	}

	public void setNfsPolicy(NfsPolicy nfsPolicy) {
		_nfsPolicy = nfsPolicy;
	}

	public String getRemoteUrl() {
		return _remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		_remoteUrl = remoteUrl;
	}

	public List<Storage> getStoragePolicies() {
		return _storagePolicies;
	}

	public void setStoragePolicies(List<Storage> storagePolicies) {
		_storagePolicies = storagePolicies;
	}

	public List<String> getTargets() {
		return _targets;
	}

	public void setTargets(List<String> targets) {
		_targets = targets;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Every other field, text and list alike, keeps its value through reset until the request
		// or a setter replaces it.
		_encryptBucket = false;
	}

	/**
	 * One access and secret key pair with an active flag; the keys can be changed after
	 * construction, the flag cannot, since it has no setter.
	 */
	public static class Credential {
		private String _accessKey;
		private String _secretKey;
		private boolean _active;

		public Credential(String accessKey, String secretKey, boolean active) {
			_accessKey = accessKey;
			_secretKey = secretKey;
			_active = active;
		}

		public String getAccessKey() {
			return _accessKey;
		}

		public void setAccessKey(String accessKey) {
			_accessKey = accessKey;
		}

		public String getSecretKey() {
			return _secretKey;
		}

		public void setSecretKey(String secretKey) {
			_secretKey = secretKey;
		}

		public boolean isActive() {
			return _active;
		}
	}

	/**
	 * An NFS policy row. Name, address and port can be changed later; the IP ACL, the enabled flag
	 * and the link URL are fixed when the row is made.
	 */
	public static class NfsPolicy {
		private String _ipAddress;
		private String _name;
		private String _port;
		private String _ipAcl;
		private boolean _enabled;
		private String _linkUrl;

		public NfsPolicy(String name, String ipAddress, String port, String ipAcl, boolean enabled, String linkUrl) {
			_name = name;
			_ipAddress = ipAddress;
			_port = port;
			_ipAcl = ipAcl;
			_enabled = enabled;
			_linkUrl = linkUrl;
		}

		public String getIpAddress() {
			return _ipAddress;
		}

		public void setIpAddress(String ipAddress) {
			_ipAddress = ipAddress;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public String getPort() {
			return _port;
		}

		public void setPort(String port) {
			_port = port;
		}

		public String getIpAcl() {
			return _ipAcl;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public String getLinkUrl() {
			return _linkUrl;
		}
	}

	/**
	 * A storage policy row whose EncryptionPolicy has no setter and stays the one passed to the
	 * constructor.
	 */
	public static class Storage {
		private String _algorithm;
		private String _target;
		private boolean _active;
		private EncryptionPolicy _encryptionPolicy;

		/**
		 * The algorithm is not a constructor argument, so getAlgorithm returns null until
		 * setAlgorithm is called.
		 */
		public Storage(String target, EncryptionPolicy encryptionPolicy, boolean active) {
			_target = target;
			_encryptionPolicy = encryptionPolicy;
			_active = active;
		}

		public String getAlgorithm() {
			return _algorithm;
		}

		public void setAlgorithm(String algorithm) {
			_algorithm = algorithm;
		}

		public String getTarget() {
			return _target;
		}

		public void setTarget(String target) {
			_target = target;
		}

		public boolean isActive() {
			return _active;
		}

		public void setActive(boolean active) {
			_active = active;
		}

		public EncryptionPolicy getEncryptionPolicy() {
			return _encryptionPolicy;
		}
	}

	/**
	 * A transport policy row whose four values are all fixed at construction; it has no setters.
	 */
	public static class Transport {
		private String _policyName;
		private String _signerGroup;
		private boolean _active;
		private String _linkUrl;

		public Transport(String policyName, String signerGroup, boolean active, String linkUrl) {
			_policyName = policyName;
			_signerGroup = signerGroup;
			_active = active;
			_linkUrl = linkUrl;
		}


		public String getPolicyName() {
			return _policyName;
		}

		public String getSignerGroup() {
			return _signerGroup;
		}

		public boolean isActive() {
			return _active;
		}

		public String getLinkUrl() {
			return _linkUrl;
		}
	}

	/**
	 * List of Credential rows; each row's active flag is fixed once built, so changing it means
	 * building a new row.
	 */
	private List<Credential> _credentials;

	public List<Credential> getCredentials() {
		return _credentials;
	}

	public void setCredentials(List<Credential> credentials) {
		_credentials = credentials;
	}

	private String _linkUrl;

	public String getLinkUrl() {
		return _linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		_linkUrl = linkUrl;
	}

	/**
	 * Same names as the cloud policy fields of GettingStartedForm, but a separate field; the two
	 * forms do not share values.
	 */
	private String _newCloudPolicyName;

	public String getNewCloudPolicyName() {
		return _newCloudPolicyName;
	}

	public void setNewCloudPolicyName(String newCloudPolicyName) {
		_newCloudPolicyName = newCloudPolicyName;
	}

	private String _newCloudPort;

	public String getNewCloudPort() {
		return _newCloudPort;
	}

	public void setNewCloudPort(String newCloudPort) {
		_newCloudPort = newCloudPort;
	}

	private String _newCloudServer;

	public String getNewCloudServer() {
		return _newCloudServer;
	}

	public void setNewCloudServer(String newCloudServer) {
		_newCloudServer = newCloudServer;
	}

	private List<String> _stepsCompleted;

	public List<String> getStepsCompleted() {
		return _stepsCompleted;
	}

	public void setStepsCompleted(List<String> stepsCompleted) {
		_stepsCompleted = stepsCompleted;
	}

	private List<Transport> _transportPolicies;

	public List<Transport> getTransportPolicies() {
		return _transportPolicies;
	}

	public void setTransportPolicies(List<Transport> transportPolicies) {
		_transportPolicies = transportPolicies;
	}
}
