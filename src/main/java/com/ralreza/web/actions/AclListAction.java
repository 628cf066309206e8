/*
 * Supplies the ACL policy names for drop-downs.
 */
package com.ralreza.web.actions;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.struts.action.Action;

/**
 * Action of the list of ACL policies.
 */
public class AclListAction extends Action {

	/**
	 * @return the names of the ACL policies, in natural order
	 */
	public static List<String> getAclPolicyDropdown() {
		// The names are copied into an ArrayList, so sorting the list leaves the array the manager
		// returned untouched.
		List<String> names = new ArrayList<String>(Arrays.asList(AccessManager.getInstance().getAclPolicyNames()));
		// Natural order compares the digits in a name as numbers, so "acl2" sorts before "acl10".
		names.sort(NaturalOrderComparator.NATURAL);
		return names;
	}
}
