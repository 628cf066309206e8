/*
 * Holds the transform task's settings as bound fields: names, a source, stylesheet text, a URL, an
 * uploaded FormFile, a list of external files and one flag. Nothing here chooses among the
 * source-like fields; all are kept side by side, and the reader of the form decides which one
 * applies. Only the flag is cleared before binding.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class TaskTransformForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	private String _documentName;
	private String _externalFilename;
	/**
	 * Struts fills this from a multipart upload. It is not cleared before binding, so it keeps the
	 * last bound file until a new one replaces it.
	 */
	private FormFile _file;
	private String _filename;
	private String _source;
	private String _stylesheet;
	private String _url;
	private boolean _convertToXml;
	/**
	 * This is a raw List, so no element type is enforced here.
	 */
	private List _externalFiles;

	public String getDocumentName() {
		return _documentName;
	}

	public void setDocumentName(String documentName) {
		_documentName = documentName;
	}

	public String getExternalFilename() {
		return _externalFilename;
	}

	public void setExternalFilename(String externalFilename) {
		_externalFilename = externalFilename;
	}

	public FormFile getFile() {
		return _file;
	}

	public void setFile(FormFile file) {
		_file = file;
	}

	public String getFilename() {
		return _filename;
	}

	public void setFilename(String filename) {
		_filename = filename;
	}

	public String getSource() {
		return _source;
	}

	public void setSource(String source) {
		_source = source;
	}

	public String getStylesheet() {
		return _stylesheet;
	}

	public void setStylesheet(String stylesheet) {
		_stylesheet = stylesheet;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public boolean isConvertToXml() {
		return _convertToXml;
	}

	public void setConvertToXml(boolean convertToXml) {
		_convertToXml = convertToXml;
	}

	public List getExternalFiles() {
		return _externalFiles;
	}

	public void setExternalFiles(List externalFiles) {
		_externalFiles = externalFiles;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_convertToXml = false;
	}
}
