/*
 * Holds a PGP key pair's editable name, comment and labels together with its details: algorithm
 * and length, subkey values, key id, fingerprint, dates, signers and validity. It also has flags
 * for private-key export, write access, encryption, disabled state, subkey and public-key-only.
 * reset clears all six booleans before each Struts bind. Flags such as _canEncrypt and
 * _publicKeyOnly therefore read false after binding unless the request resends them or code sets
 * them again.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class PgpKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _comment;
	/**
	 * All labels as a single string; any splitting is left to whoever reads the value.
	 */
	private String _labels;
	private String _name;
	private boolean _exportPrivateKey;
	private boolean _hasWriteAccess;
	/**
	 * Key pair names for a select; reset does not touch this list.
	 */
	private List<String> _keyPairDropdown;

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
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

	public boolean isExportPrivateKey() {
		return _exportPrivateKey;
	}

	public void setExportPrivateKey(boolean exportPrivateKey) {
		_exportPrivateKey = exportPrivateKey;
	}

	public boolean isHasWriteAccess() {
		return _hasWriteAccess;
	}

	public void setHasWriteAccess(boolean hasWriteAccess) {
		_hasWriteAccess = hasWriteAccess;
	}

	public List<String> getKeyPairDropdown() {
		return _keyPairDropdown;
	}

	public void setKeyPairDropdown(List<String> keyPairDropdown) {
		_keyPairDropdown = keyPairDropdown;
	}

	/**
	 * Algorithm and length here, and the _subKeyAlgorithm and _subKeyLength values, are set
	 * independently; nothing ties them to _hasSubKey.
	 */
	private String _algorithm;

	public String getAlgorithm() {
		return _algorithm;
	}

	public void setAlgorithm(String algorithm) {
		_algorithm = algorithm;
	}

	private boolean _canEncrypt;

	public boolean isCanEncrypt() {
		return _canEncrypt;
	}

	public void setCanEncrypt(boolean canEncrypt) {
		_canEncrypt = canEncrypt;
	}

	/**
	 * The created, expires, imported and last-used values are ready-made strings; no date parsing
	 * happens in this form.
	 */
	private String _created;

	public String getCreated() {
		return _created;
	}

	public void setCreated(String created) {
		_created = created;
	}

	private boolean _disabled;

	public boolean isDisabled() {
		return _disabled;
	}

	public void setDisabled(boolean disabled) {
		_disabled = disabled;
	}

	private String _expires;

	public String getExpires() {
		return _expires;
	}

	public void setExpires(String expires) {
		_expires = expires;
	}

	private String _fingerprint;

	public String getFingerprint() {
		return _fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		_fingerprint = fingerprint;
	}

	private boolean _hasSubKey;

	public boolean isHasSubKey() {
		return _hasSubKey;
	}

	public void setHasSubKey(boolean hasSubKey) {
		_hasSubKey = hasSubKey;
	}

	private String _imported;

	public String getImported() {
		return _imported;
	}

	public void setImported(String imported) {
		_imported = imported;
	}

	private String _keyId;

	public String getKeyId() {
		return _keyId;
	}

	public void setKeyId(String keyId) {
		_keyId = keyId;
	}

	private String _keyLastUsed;

	public String getKeyLastUsed() {
		return _keyLastUsed;
	}

	public void setKeyLastUsed(String keyLastUsed) {
		_keyLastUsed = keyLastUsed;
	}

	/**
	 * A primitive int, so an unset length reads 0 rather than null; the same holds for
	 * _subKeyLength.
	 */
	private int _length;

	public int getLength() {
		return _length;
	}

	public void setLength(int length) {
		_length = length;
	}

	private boolean _publicKeyOnly;

	public boolean isPublicKeyOnly() {
		return _publicKeyOnly;
	}

	public void setPublicKeyOnly(boolean publicKeyOnly) {
		_publicKeyOnly = publicKeyOnly;
	}

	/**
	 * Signers are held as one string, not a list.
	 */
	private String _signers;

	public String getSigners() {
		return _signers;
	}

	public void setSigners(String signers) {
		_signers = signers;
	}

	private String _subKeyAlgorithm;

	public String getSubKeyAlgorithm() {
		return _subKeyAlgorithm;
	}

	public void setSubKeyAlgorithm(String subKeyAlgorithm) {
		_subKeyAlgorithm = subKeyAlgorithm;
	}

	private int _subKeyLength;

	public int getSubKeyLength() {
		return _subKeyLength;
	}

	public void setSubKeyLength(int subKeyLength) {
		_subKeyLength = subKeyLength;
	}

	private String _validity;

	public String getValidity() {
		return _validity;
	}

	public void setValidity(String validity) {
		_validity = validity;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_exportPrivateKey = false;
		_hasWriteAccess = false;
		_canEncrypt = false;
		_disabled = false;
		_hasSubKey = false;
		_publicKeyOnly = false;
	}
}
