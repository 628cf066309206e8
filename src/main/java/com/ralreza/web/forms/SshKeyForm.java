package com.ralreza.web.forms;

import java.util.List;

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
}
