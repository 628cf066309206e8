package com.ralreza.web.forms;

public class NewKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _type;
	private boolean _caKeyPairsExist;

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public boolean isCaKeyPairsExist() {
		return _caKeyPairsExist;
	}

	public void setCaKeyPairsExist(boolean caKeyPairsExist) {
		_caKeyPairsExist = caKeyPairsExist;
	}
}
