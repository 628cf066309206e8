/*
 * Supplies the GDM agent groups as a sorted drop-down list.
 */
package com.ralreza.web.actions;

import com.ralreza.server.gdm.GdmManager;
import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;

import java.util.List;

import org.apache.struts.action.Action;

/**
 * Action of the list of GDM agent groups.
 */
public class AgentGroupListAction extends Action {

	/**
	 * @return the agent groups as (reference name, display name) pairs, sorted by reference name
	 */
	public static List<Pair<String, String>> getAgentGroupList() {
		List<Pair<String, String>> list = WebUtils.getDropdown(GdmManager.getInstance().getAgentGroups());
		// Sorts by the pair's first element, the reference name, not by what the user sees.
		WebUtils.sortByProperty(list, Pair.class, "first", true);
		return list;
	}
}
