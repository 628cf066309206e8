package com.ralreza.web.actions;

import com.ralreza.server.process.task.IdentifyHeaderCondition;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Action of the filters of the identify task.
 */
public class TaskIdentifyFilterAction extends Action {

	/**
	 * @return the comparator of the given name; null, with an error on "comparator", for a name
	 *         of no comparator
	 */
	public static IdentifyHeaderCondition.Comparator getComparator(String name, ActionErrors errors) {
		try {
			return IdentifyHeaderCondition.Comparator.valueOf(name);
		} catch (RuntimeException e) {
			errors.add("comparator", new ActionMessage("common.error.invalidChoice"));
			return null;
		}
	}
}
