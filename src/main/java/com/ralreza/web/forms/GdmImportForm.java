/*
 * Carries a GDM import request: a target domain and configuration id, an uploaded file as a Struts
 * FormFile, an import password, a source string and a remove-orphans flag. Values are only stored
 * and returned; nothing here checks or reads them.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class GdmImportForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _domain;
	private String _gdmConfigurationId;
	private FormFile _gdmFile;
	private String _gdmImportPassword;
	private boolean _gdmRemoveOrphans;
	private String _gdmSource;

	public String getDomain() {
		return _domain;
	}

	public void setDomain(String domain) {
		_domain = domain;
	}

	public String getGdmConfigurationId() {
		return _gdmConfigurationId;
	}

	public void setGdmConfigurationId(String gdmConfigurationId) {
		_gdmConfigurationId = gdmConfigurationId;
	}

	public FormFile getGdmFile() {
		return _gdmFile;
	}

	public void setGdmFile(FormFile gdmFile) {
		_gdmFile = gdmFile;
	}

	public String getGdmImportPassword() {
		return _gdmImportPassword;
	}

	public void setGdmImportPassword(String gdmImportPassword) {
		_gdmImportPassword = gdmImportPassword;
	}

	/**
	 * The boolean property uses a get accessor rather than is, which JavaBeans introspection
	 * accepts, so the property name stays gdmRemoveOrphans.
	 */
	public boolean getGdmRemoveOrphans() {
		return _gdmRemoveOrphans;
	}

	public void setGdmRemoveOrphans(boolean gdmRemoveOrphans) {
		_gdmRemoveOrphans = gdmRemoveOrphans;
	}

	public String getGdmSource() {
		return _gdmSource;
	}

	public void setGdmSource(String gdmSource) {
		_gdmSource = gdmSource;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the flag is cleared; the text fields and the file keep their values until the
		// request or a setter replaces them.
		_gdmRemoveOrphans = false;
	}
}
