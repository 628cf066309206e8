/*
 * Holds the values shown and edited for one SSH key on a Struts admin page: name, labels, key
 * length, algorithm, digests, fingerprint and a private flag. Each is read or written by a plain
 * getter and setter with no checks.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SshKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _labels;
	private String _name;
	private String _md5;
	private String _sha1;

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

	public String getMd5() {
		return _md5;
	}

	public void setMd5(String md5) {
		_md5 = md5;
	}

	public String getSha1() {
		return _sha1;
	}

	public void setSha1(String sha1) {
		_sha1 = sha1;
	}

	/**
	 * Defaults to 0 and is not touched by reset.
	 */
	private int _length;

	public int getLength() {
		return _length;
	}

	public void setLength(int length) {
		_length = length;
	}

	private boolean _private;

	public boolean isPrivate() {
		return _private;
	}

	public void setPrivate(boolean privateKey) {
		_private = privateKey;
	}

	private String _algorithm;

	public String getAlgorithm() {
		return _algorithm;
	}

	public void setAlgorithm(String algorithm) {
		_algorithm = algorithm;
	}

	private String _fingerprint;

	public String getFingerprint() {
		return _fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		_fingerprint = fingerprint;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// _private is the only boolean, so it is the only field reset clears. The text fields and
		// _length keep their earlier values when a request leaves them out.
		_private = false;
	}
}
