/*
 * Holds the four strings of one new header mapper entry, a source type and name and a target type
 * and name, exactly as the page posts them. Nothing here checks these values or resets them
 * between requests.
 */
package com.ralreza.web.forms;

/**
 * A new entry of a header mapper task: where its value is read (source type and name) and where
 * it is written (target type and name).
 */
public class TaskHeaderMapperEntryForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	private String _sourceType;
	private String _sourceName;
	/**
	 * The type strings are not checked against any list here.
	 */
	private String _targetType;
	private String _targetName;

	public String getSourceType() {
		return _sourceType;
	}

	public void setSourceType(String sourceType) {
		_sourceType = sourceType;
	}

	public String getSourceName() {
		return _sourceName;
	}

	public void setSourceName(String sourceName) {
		_sourceName = sourceName;
	}

	public String getTargetType() {
		return _targetType;
	}

	public void setTargetType(String targetType) {
		_targetType = targetType;
	}

	public String getTargetName() {
		return _targetName;
	}

	public void setTargetName(String targetName) {
		_targetName = targetName;
	}
}
