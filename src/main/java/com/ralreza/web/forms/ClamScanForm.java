/*
 * Pairs an uploaded test file with a result string that can be set for the page to show. No reset
 * override exists, so neither field is cleared between uses.
 */
package com.ralreza.web.forms;

import org.apache.struts.upload.FormFile;

public class ClamScanForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private FormFile _testFile;
	private String _testResult;

	public FormFile getTestFile() {
		return _testFile;
	}

	public void setTestFile(FormFile testFile) {
		_testFile = testFile;
	}

	public String getTestResult() {
		return _testResult;
	}

	public void setTestResult(String testResult) {
		_testResult = testResult;
	}
}
