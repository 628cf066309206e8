/*
 * Adds a host name and a new-entry flag to the paged list form of KnownHost rows used by the SSH
 * known hosts page.
 */
package com.ralreza.web.forms;

import com.ralreza.server.security.ssh.KnownHost;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class KnownHostsForm extends BasePagedListForm<KnownHost> {
	private static final long serialVersionUID = 1L;

	private String _name;
	private boolean _new;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean newValue) {
		_new = newValue;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The paged list form's reset runs first, then the one flag this form adds is cleared.
		super.reset(mapping, request);
		_new = false;
	}
}
