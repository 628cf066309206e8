/*
 * Carries a key generation request from its page: the algorithm, a chosen key size and a custom
 * one, labels, a name and a seed entry, all as plain strings. Nothing here parses the sizes or
 * checks any field.
 */
package com.ralreza.web.forms;

public class KeyGenerationForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _algorithm;
	/**
	 * A string rather than an int, so a non-numeric value binds without error and must be checked
	 * wherever it is read.
	 */
	private String _keySize;
	private String _keySizeCustom;
	private String _labels;
	private String _name;
	private String _seedEntry;

	public String getAlgorithm() {
		return _algorithm;
	}

	public void setAlgorithm(String algorithm) {
		_algorithm = algorithm;
	}

	public String getKeySize() {
		return _keySize;
	}

	public void setKeySize(String keySize) {
		_keySize = keySize;
	}

	public String getKeySizeCustom() {
		return _keySizeCustom;
	}

	public void setKeySizeCustom(String keySizeCustom) {
		_keySizeCustom = keySizeCustom;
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

	public String getSeedEntry() {
		return _seedEntry;
	}

	public void setSeedEntry(String seedEntry) {
		_seedEntry = seedEntry;
	}
}
