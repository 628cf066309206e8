/*
 * Carries three uploaded files, named main, daily and byte code, from the request to the action.
 * The form overrides neither reset nor validation, so each field keeps whatever the last binding
 * or setter put there.
 */
package com.ralreza.web.forms;

import org.apache.struts.upload.FormFile;

public class ClamFileForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private FormFile _byteCodeFile;
	private FormFile _dailyFile;
	private FormFile _mainFile;

	public FormFile getByteCodeFile() {
		return _byteCodeFile;
	}

	public void setByteCodeFile(FormFile byteCodeFile) {
		_byteCodeFile = byteCodeFile;
	}

	public FormFile getDailyFile() {
		return _dailyFile;
	}

	public void setDailyFile(FormFile dailyFile) {
		_dailyFile = dailyFile;
	}

	public FormFile getMainFile() {
		return _mainFile;
	}

	public void setMainFile(FormFile mainFile) {
		_mainFile = mainFile;
	}
}
