/*
 * Builds the choice lists that several forms share, reading the current policies from the server's
 * managers on each call.
 */
package com.ralreza.web;

import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.HostAclPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Choice lists shared by several forms.
 */
public final class FormUtils {
	private FormUtils() {
	}

	/**
	 * The host ACL policies for a drop-down, sorted by reference name.
	 */
	public static List<HostAclPolicy> getHostAclDropdown() {
		// The manager's array is copied into an ArrayList, so sorting it leaves that array in its
		// own order.
		List<HostAclPolicy> list = new ArrayList<>(Arrays.asList(AclManager.getInstance().getHostAclPolicies()));
		WebUtils.sortByProperty(list, HostAclPolicy.class, "referenceName", true);
		return list;
	}
}
