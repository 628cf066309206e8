/*
 * Holds the XML encryption policy page: algorithm, key wrap algorithm, certificate and certificate
 * attribute name, signer group, encryption mode and a symmetric key. Each choice has a dropdown
 * list that the action fills. The new-policy, create-decryption and show-key flags are check
 * boxes, and reset clears them before each binding.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class XmlEncryptionForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _algorithm;
	private String _certificate;
	private String _certificateAttributeName;
	private String _encryptionMode;
	private String _keyWrapAlgorithm;
	private String _name;
	private String _signerGroup;
	/**
	 * The key moves as a plain String in both directions. Reset does not clear it; reset only
	 * clears the flag that controls showing it.
	 */
	private String _symmetricKey;
	private boolean _createDecryption;
	private boolean _newPolicy;
	/**
	 * Four separate dropdown lists, each null until the action sets it. The chosen value binds
	 * into the matching String field above.
	 */
	private List<String> _algorithmDropdown;
	private List<String> _certificateDropdown;
	private List<String> _keyWrapAlgorithmDropdown;
	private List<String> _signerGroupDropdown;

	public String getAlgorithm() {
		return _algorithm;
	}

	public void setAlgorithm(String algorithm) {
		_algorithm = algorithm;
	}

	public String getCertificate() {
		return _certificate;
	}

	public void setCertificate(String certificate) {
		_certificate = certificate;
	}

	public String getCertificateAttributeName() {
		return _certificateAttributeName;
	}

	public void setCertificateAttributeName(String certificateAttributeName) {
		_certificateAttributeName = certificateAttributeName;
	}

	public String getEncryptionMode() {
		return _encryptionMode;
	}

	public void setEncryptionMode(String encryptionMode) {
		_encryptionMode = encryptionMode;
	}

	public String getKeyWrapAlgorithm() {
		return _keyWrapAlgorithm;
	}

	public void setKeyWrapAlgorithm(String keyWrapAlgorithm) {
		_keyWrapAlgorithm = keyWrapAlgorithm;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getSignerGroup() {
		return _signerGroup;
	}

	public void setSignerGroup(String signerGroup) {
		_signerGroup = signerGroup;
	}

	public String getSymmetricKey() {
		return _symmetricKey;
	}

	public void setSymmetricKey(String symmetricKey) {
		_symmetricKey = symmetricKey;
	}

	public boolean isCreateDecryption() {
		return _createDecryption;
	}

	public void setCreateDecryption(boolean createDecryption) {
		_createDecryption = createDecryption;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	public List<String> getAlgorithmDropdown() {
		return _algorithmDropdown;
	}

	public void setAlgorithmDropdown(List<String> algorithmDropdown) {
		_algorithmDropdown = algorithmDropdown;
	}

	public List<String> getCertificateDropdown() {
		return _certificateDropdown;
	}

	public void setCertificateDropdown(List<String> certificateDropdown) {
		_certificateDropdown = certificateDropdown;
	}

	public List<String> getKeyWrapAlgorithmDropdown() {
		return _keyWrapAlgorithmDropdown;
	}

	public void setKeyWrapAlgorithmDropdown(List<String> keyWrapAlgorithmDropdown) {
		_keyWrapAlgorithmDropdown = keyWrapAlgorithmDropdown;
	}

	public List<String> getSignerGroupDropdown() {
		return _signerGroupDropdown;
	}

	public void setSignerGroupDropdown(List<String> signerGroupDropdown) {
		_signerGroupDropdown = signerGroupDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_createDecryption = false;
		_newPolicy = false;
		// _showKey is declared below this method, but Java field order does not matter, so this
		// assignment reaches it. Clearing it here means the key is shown only when the box is
		// posted again.
		_showKey = false;
	}

	/** The page's check box that shows the symmetric key in clear. */
	private boolean _showKey;

	public boolean isShowKey() {
		return _showKey;
	}

	public void setShowKey(boolean showKey) {
		_showKey = showKey;
	}
}
