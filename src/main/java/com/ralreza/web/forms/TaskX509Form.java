/*
 * Adds a chosen signer group and the list of choices for it to the fields inherited from
 * XmlChooserForm, each as a plain getter and setter pair.
 */
package com.ralreza.web.forms;

import java.util.List;

public class TaskX509Form extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	private String _signerGroup;
	/**
	 * A raw List, so its elements come back as Object and readers must cast them.
	 */
	private List _signerGroupDropdown;

	public String getSignerGroup() {
		return _signerGroup;
	}

	public void setSignerGroup(String signerGroup) {
		_signerGroup = signerGroup;
	}

	public List getSignerGroupDropdown() {
		return _signerGroupDropdown;
	}

	public void setSignerGroupDropdown(List signerGroupDropdown) {
		_signerGroupDropdown = signerGroupDropdown;
	}
}
