/*
 * Moves a filter policy between page and server. It holds the name and earlier name, the mode text
 * with the choices from _modeStrings, two flags and the rows of expressions, and for the list page
 * the policies in _list with the values ticked in _selected. reset clears the flags and the
 * selection so each submit binds them fresh.
 */
package com.ralreza.web.forms;

import com.ralreza.server.filter.RegexFilterPolicy;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the pattern match (regular expression filter) policy list and edit pages. The
 * expressions and their replacements stand in two parallel arrays, one row each; an empty
 * replacement means the expression only matches.
 */
public class FilterPolicyForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private String _name;
	private String _oldName;
	private boolean _newPolicy;
	private String _mode;
	private boolean _attachments;
	private boolean _deny;
	/**
	 * Starts as an empty array, as do the replacements and the selection, so these getters return
	 * an array rather than null until a setter stores null.
	 */
	private String[] _regex = new String[0];
	private String[] _replacement = new String[0];
	private String[] _modeStrings;
	private String[] _selected = new String[0];
	private RegexFilterPolicy[] _list;

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public String getOldName() { return _oldName; }
	public void setOldName(String oldName) { _oldName = oldName; }
	public boolean isNewPolicy() { return _newPolicy; }
	public void setNewPolicy(boolean newPolicy) { _newPolicy = newPolicy; }
	public String getMode() { return _mode; }
	public void setMode(String mode) { _mode = mode; }
	public boolean isAttachments() { return _attachments; }
	public void setAttachments(boolean attachments) { _attachments = attachments; }
	public boolean isDeny() { return _deny; }
	public void setDeny(boolean deny) { _deny = deny; }
	public String[] getRegex() { return _regex; }
	/**
	 * Set independently of setReplacement, and nothing here keeps the two lengths equal, so code
	 * that pairs rows by index must check them.
	 */
	public void setRegex(String[] regex) { _regex = regex; }
	public String[] getReplacement() { return _replacement; }
	public void setReplacement(String[] replacement) { _replacement = replacement; }
	public String[] getModeStrings() { return _modeStrings; }
	public void setModeStrings(String[] modeStrings) { _modeStrings = modeStrings; }
	public String[] getSelected() { return _selected; }
	public void setSelected(String[] selected) { _selected = selected; }
	public RegexFilterPolicy[] getList() { return _list; }
	public void setList(RegexFilterPolicy[] list) { _list = list; }

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		_attachments = false;
		_deny = false;
		// A fresh empty array, so a submit with no row ticked yields zero selected rather than the
		// previous selection.
		_selected = new String[0];
	}
}
