/*
 * Holds an IDP group for its page: names, a numeric type, a reference id, and the ids of the
 * request and response rules picked on the page. Next to the submitted fields it carries UiIdpRule
 * objects, a display type string and a system-default flag, all set through setters.
 * IDP_GROUP_TYPE_MAP lets a page turn the stored int type into a message key without going through
 * the enum.
 */
package com.ralreza.web.forms;

import com.ralreza.server.idp.IdpGroupType;
import com.ralreza.web.uiobjects.UiIdpRule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IdpGroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The message key of the display name of each IDP group type, by the type's id:
	 * "idpGroup.type." and the type's name.
	 */
	public static final Map<Integer, String> IDP_GROUP_TYPE_MAP;

	static {
		// The map is built once, when the class loads, from every IdpGroupType constant. For a
		// constant named T with id 2 the entry is 2 -> "idpGroup.type.T". If two constants shared
		// an id, only the later one would remain, since put replaces. The result is wrapped
		// unmodifiable, so callers can read it but cannot add entries.
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (IdpGroupType type : IdpGroupType.values()) {
			map.put(type.getId(), "idpGroup.type." + type.name());
		}
		IDP_GROUP_TYPE_MAP = Collections.unmodifiableMap(map);
	}

	private String _description;
	private String _displayName;
	private int _idpGroupType;
	private String _referenceId;
	/**
	 * Submitted rule ids kept as strings, one array for request rules and one for response rules.
	 * Both start null.
	 */
	private String[] _selectedRequestIdpRules;
	private String[] _selectedResponseIdpRules;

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

	public String[] getSelectedRequestIdpRules() {
		return _selectedRequestIdpRules;
	}

	public void setSelectedRequestIdpRules(String[] selectedRequestIdpRules) {
		_selectedRequestIdpRules = selectedRequestIdpRules;
	}

	public String[] getSelectedResponseIdpRules() {
		return _selectedResponseIdpRules;
	}

	public void setSelectedResponseIdpRules(String[] selectedResponseIdpRules) {
		_selectedResponseIdpRules = selectedResponseIdpRules;
	}

	private UiIdpRule[] _uiIdpRules;

	public UiIdpRule[] getUiIdpRules() {
		return _uiIdpRules;
	}

	public void setUiIdpRules(UiIdpRule[] uiIdpRules) {
		_uiIdpRules = uiIdpRules;
	}

	private String _idpGroupDisplayType;

	public String getIdpGroupDisplayType() {
		return _idpGroupDisplayType;
	}

	public void setIdpGroupDisplayType(String idpGroupDisplayType) {
		_idpGroupDisplayType = idpGroupDisplayType;
	}

	private boolean _systemDefault;

	public boolean isSystemDefault() {
		return _systemDefault;
	}

	public void setSystemDefault(boolean systemDefault) {
		_systemDefault = systemDefault;
	}
}
