package com.ralreza.web.forms;

import java.util.List;

public class PgpKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _comment;
	private String _labels;
	private String _name;
	private boolean _exportPrivateKey;
	private boolean _hasWriteAccess;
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
}
