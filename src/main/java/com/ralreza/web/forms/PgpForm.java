/*
 * Backs the edit page of a PGP policy. Name, type, comment, encoding and file extension describe
 * it, and key pair and certificate fields pick the keys to sign, verify, encrypt and decrypt with.
 * Four boolean flags cover ASCII armor, a new policy and naming the signer key. The two dropdown
 * lists are set by the caller for the selects, and reset clears only the four flags, so the lists
 * and text fields survive it.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class PgpForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _comment;
	private String _decryptKeyPair;
	private String _encodingType;
	/**
	 * The one multi-valued choice. A String[] lets Struts bind each selected value of a
	 * multi-select as one element, so several entries can be chosen for encryption, while sign,
	 * verify and decrypt hold one name each. The array is stored and returned uncopied.
	 */
	private String[] _encryptCertOrKeyPairArray;
	private String _fileExt;
	private String _name;
	private String _signKeyPair;
	private String _type;
	private String _verifyCertOrKeyPair;
	/**
	 * Armor is set per direction: encryption and signing each have their own flag.
	 */
	private boolean _encryptAsciiArmor;
	private boolean _newPolicy;
	private boolean _signAsciiArmor;
	/**
	 * Stored apart from _signKeyPair; the form does not clear _signKeyPair when this flag is
	 * false.
	 */
	private boolean _specifySignerKey;
	/**
	 * Kept separate from _keyPairDropdown; the form does not derive one list from the other.
	 */
	private List<String> _certAndKeyPairDropdown;
	private List<String> _keyPairDropdown;

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public String getDecryptKeyPair() {
		return _decryptKeyPair;
	}

	public void setDecryptKeyPair(String decryptKeyPair) {
		_decryptKeyPair = decryptKeyPair;
	}

	public String getEncodingType() {
		return _encodingType;
	}

	public void setEncodingType(String encodingType) {
		_encodingType = encodingType;
	}

	public String[] getEncryptCertOrKeyPairArray() {
		return _encryptCertOrKeyPairArray;
	}

	public void setEncryptCertOrKeyPairArray(String[] encryptCertOrKeyPairArray) {
		_encryptCertOrKeyPairArray = encryptCertOrKeyPairArray;
	}

	public String getFileExt() {
		return _fileExt;
	}

	public void setFileExt(String fileExt) {
		_fileExt = fileExt;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getSignKeyPair() {
		return _signKeyPair;
	}

	public void setSignKeyPair(String signKeyPair) {
		_signKeyPair = signKeyPair;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public String getVerifyCertOrKeyPair() {
		return _verifyCertOrKeyPair;
	}

	public void setVerifyCertOrKeyPair(String verifyCertOrKeyPair) {
		_verifyCertOrKeyPair = verifyCertOrKeyPair;
	}

	public boolean isEncryptAsciiArmor() {
		return _encryptAsciiArmor;
	}

	public void setEncryptAsciiArmor(boolean encryptAsciiArmor) {
		_encryptAsciiArmor = encryptAsciiArmor;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	public boolean isSignAsciiArmor() {
		return _signAsciiArmor;
	}

	public void setSignAsciiArmor(boolean signAsciiArmor) {
		_signAsciiArmor = signAsciiArmor;
	}

	public boolean isSpecifySignerKey() {
		return _specifySignerKey;
	}

	public void setSpecifySignerKey(boolean specifySignerKey) {
		_specifySignerKey = specifySignerKey;
	}

	public List<String> getCertAndKeyPairDropdown() {
		return _certAndKeyPairDropdown;
	}

	public void setCertAndKeyPairDropdown(List<String> certAndKeyPairDropdown) {
		_certAndKeyPairDropdown = certAndKeyPairDropdown;
	}

	public List<String> getKeyPairDropdown() {
		return _keyPairDropdown;
	}

	public void setKeyPairDropdown(List<String> keyPairDropdown) {
		_keyPairDropdown = keyPairDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_encryptAsciiArmor = false;
		_newPolicy = false;
		_signAsciiArmor = false;
		_specifySignerKey = false;
	}
}
