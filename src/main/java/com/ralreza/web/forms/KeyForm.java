/*
 * Holds one key's page: name, labels, CDP and OCSP URIs with their override flags, and details
 * such as algorithm, size, two public key fingerprints, whether the private and public parts are
 * present, a status message key and a UiFSTrusted object. reset clears all six boolean flags
 * before binding. Any of them must therefore come back in the request on a submit, or it reads
 * false afterwards.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiFSTrusted;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class KeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The URI fields are plain strings; nothing in this form checks their syntax.
	 */
	private String _cdpUri;
	private String _labels;
	private String _name;
	private String _ocspUri;
	/**
	 * The override flags go with _cdpUri and _ocspUri. Each is cleared by reset and is set again
	 * only when the request sends it.
	 */
	private boolean _cdpOverride;
	private boolean _ocspOverride;
	private String _algorithm;
	/**
	 * An int with no range check here; 0 until set.
	 */
	private int _keySize;
	/**
	 * Both fingerprints are stored exactly as set; the form does not compute them from any key.
	 */
	private String _md5PublicKeyFingerprint;
	private boolean _privateKeyPresent;
	private boolean _publicKeyPresent;
	private String _sha1PublicKeyFingerprint;
	private String _statusMessageKey;
	private boolean _systemDefault;
	private UiFSTrusted _uiFSTrusted;
	/**
	 * Cleared by reset along with the other flags, so, like _systemDefault, it must be sent with
	 * each request to stay true.
	 */
	private boolean _usedByWebAdminListener;

	public String getCdpUri() {
		return _cdpUri;
	}

	public void setCdpUri(String cdpUri) {
		_cdpUri = cdpUri;
	}

	public String getLabels() {
		return _labels;
	}

	public void setLabels(String labels) {
		_labels = labels;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getOcspUri() {
		return _ocspUri;
	}

	public void setOcspUri(String ocspUri) {
		_ocspUri = ocspUri;
	}

	public boolean isCdpOverride() {
		return _cdpOverride;
	}

	public void setCdpOverride(boolean cdpOverride) {
		_cdpOverride = cdpOverride;
	}

	public boolean isOcspOverride() {
		return _ocspOverride;
	}

	public void setOcspOverride(boolean ocspOverride) {
		_ocspOverride = ocspOverride;
	}

	public String getAlgorithm() {
		return _algorithm;
	}

	public void setAlgorithm(String algorithm) {
		_algorithm = algorithm;
	}

	public int getKeySize() {
		return _keySize;
	}

	public void setKeySize(int keySize) {
		_keySize = keySize;
	}

	public String getMd5PublicKeyFingerprint() {
		return _md5PublicKeyFingerprint;
	}

	public void setMd5PublicKeyFingerprint(String md5PublicKeyFingerprint) {
		_md5PublicKeyFingerprint = md5PublicKeyFingerprint;
	}

	public boolean isPrivateKeyPresent() {
		return _privateKeyPresent;
	}

	public void setPrivateKeyPresent(boolean privateKeyPresent) {
		_privateKeyPresent = privateKeyPresent;
	}

	public boolean isPublicKeyPresent() {
		return _publicKeyPresent;
	}

	public void setPublicKeyPresent(boolean publicKeyPresent) {
		_publicKeyPresent = publicKeyPresent;
	}

	public String getSha1PublicKeyFingerprint() {
		return _sha1PublicKeyFingerprint;
	}

	public void setSha1PublicKeyFingerprint(String sha1PublicKeyFingerprint) {
		_sha1PublicKeyFingerprint = sha1PublicKeyFingerprint;
	}

	public String getStatusMessageKey() {
		return _statusMessageKey;
	}

	public void setStatusMessageKey(String statusMessageKey) {
		_statusMessageKey = statusMessageKey;
	}

	public boolean isSystemDefault() {
		return _systemDefault;
	}

	public void setSystemDefault(boolean systemDefault) {
		_systemDefault = systemDefault;
	}

	public UiFSTrusted getUiFSTrusted() {
		return _uiFSTrusted;
	}

	public void setUiFSTrusted(UiFSTrusted uiFSTrusted) {
		_uiFSTrusted = uiFSTrusted;
	}

	public boolean isUsedByWebAdminListener() {
		return _usedByWebAdminListener;
	}

	public void setUsedByWebAdminListener(boolean usedByWebAdminListener) {
		_usedByWebAdminListener = usedByWebAdminListener;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_cdpOverride = false;
		_ocspOverride = false;
		_privateKeyPresent = false;
		_publicKeyPresent = false;
		_systemDefault = false;
		_usedByWebAdminListener = false;
	}
}
