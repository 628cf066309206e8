/*
 * Supplies the IP ACL policies from AclManager as UI objects for a dropdown.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.AclManager;
import com.ralreza.web.uiobjects.UiIpAclPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.struts.action.Action;

/**
 * Action of the list of IP ACL policies.
 */
public class IpAclListAction extends Action {

	/**
	 * @return the views of the IP ACL policies, system defaults first, then by display name
	 */
	public static List<UiIpAclPolicy> getIpAclDropdown() {
		UiIpAclPolicy[] policies = UiManagedObjectFactory.createUiManagedObjects(
			AclManager.getInstance().getIpAclPolicies(), null, null, new UiIpAclPolicy[0]);
		// Copying into an ArrayList gives callers a list they can add to or remove from. The
		// fixed-size Arrays.asList view does not allow that.
		return new ArrayList<UiIpAclPolicy>(Arrays.asList(policies));
	}
}
