/*
 * Turns encryption policies into dropdown entries; the class has no request handling of its own.
 */
package com.ralreza.web.actions;

import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.web.forms.XmlChooserForm;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.Action;

/**
 * Action of the encryption task.
 */
public class TaskEncryptAction extends Action {

	/**
	 * One entry per policy, in array order and unsorted, named by its reference name; callers
	 * sort the list by displayName.
	 */
	public static List<XmlChooserForm.Policy> getDropdown(EncryptionPolicy[] policies) {
		// Sized to the array; a null array throws here.
		List<XmlChooserForm.Policy> list = new ArrayList<XmlChooserForm.Policy>(policies.length);
		for (EncryptionPolicy policy : policies) {
			// The reference name fills both fields of the entry.
			list.add(new XmlChooserForm.Policy(policy.getReferenceName(), policy.getReferenceName()));
		}
		return list;
	}
}
