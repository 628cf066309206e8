package com.ralreza.web.forms;

public class IdpGroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _description;
	private String _displayName;
	private int _idpGroupType;
	private String _referenceId;
	private String _selectedRequestIdpRules;
	private String _selectedResponseIdpRules;

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public int getIdpGroupType() {
		return _idpGroupType;
	}

	public void setIdpGroupType(int idpGroupType) {
		_idpGroupType = idpGroupType;
	}

	public String getReferenceId() {
		return _referenceId;
	}

	public void setReferenceId(String referenceId) {
		_referenceId = referenceId;
	}

	public String getSelectedRequestIdpRules() {
		return _selectedRequestIdpRules;
	}

	public void setSelectedRequestIdpRules(String selectedRequestIdpRules) {
		_selectedRequestIdpRules = selectedRequestIdpRules;
	}

	public String getSelectedResponseIdpRules() {
		return _selectedResponseIdpRules;
	}

	public void setSelectedResponseIdpRules(String selectedResponseIdpRules) {
		_selectedResponseIdpRules = selectedResponseIdpRules;
	}
}
