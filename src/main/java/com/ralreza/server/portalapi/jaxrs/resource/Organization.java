package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.UserPolicy;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Portal API model for user-group information.
 */
@ManagedOperation
@XmlRootElement(name="org")
public final class Organization {
	/** Portal API model for user-group information. */
	public Organization() {
		// blank constructor
	}

	private String _id;
	
	@ApiModelProperty
	@XmlElement
	public String getId() {
		return _id;
	}
	public void setId(final String id) {
		_id = id;
	}
	
	private String _name;
	
	@ApiModelProperty
	@XmlElement
	public String getName() {
		return _name;
	}
	public void setName(final String name) {
		_name = name;
	}
	
	private String _url;
	
	@ApiModelProperty
	@XmlElement
	public String getUrl() {
		return _url;
	}
	public void setUrl(final String url) {
		_url = url;
	}
	
	private boolean _owner;
	
	@ApiModelProperty
	@XmlElement
	public boolean isOwner() {
		return _owner;
	}
	public void setOwner(final boolean owner) {
		_owner = owner;
	}
	
	private Role[] _roles;
	
	@ApiModelProperty
	@XmlElement
	public Role[] getRoles() {
		return _roles;
	}
	public void setRoles(final Role[] roles) {
		_roles = roles;
	}

	/**
	 * Returns groups for the given user. For users without a user policy, the user's
	 * active group is used.
	 * 
	 * @param user an access user
	 * @return organizations for the given user
	 */
	private static Map<String, Organization> getOrganizations(final AccessUser user) {
		final Map<String, Organization> organizationMap = new LinkedHashMap<String, Organization>();
		final String[] groupNames;

		// user policy -- get the user's groups
		if (user instanceof UserPolicy) {
			final AccessManager accessManager = AccessManager.getInstance();
			
			groupNames = accessManager.getGroupNamesForUser((UserPolicy)user);
		}
		else {
			groupNames = new String[] { user.getActiveGroup(1) };
		}
		
		Arrays.sort(groupNames);
		
		for (String groupName : groupNames) {
			final Organization org = new Organization();
			
			org.setId(groupName);
			org.setName(groupName);
			org.setRoles(Role.getOrganizationRoles(groupName));
			
			organizationMap.put(groupName, org);
		}

		return organizationMap;
	}
	
	/**
	 * Returns user organizations.
	 * 
	 * @param user an access user
	 * @return an array of a user's organizations
	 */
	public static Organization[] getUserOrganizations(final AccessUser user) {
		final Map<String, Organization> organizationMap = getOrganizations(user);
		
		return organizationMap.values().toArray(new Organization[organizationMap.size()]);
	}

	/**
	 * Returns a specific organization for the current user.
	 * 
	 * @param id a group ID
	 * @return an organization for the current user
	 */
	public static Organization getOrganization(final String id) {
		final AccessManager accessManager = AccessManager.getInstance();
		final AccessUser user = accessManager.getCurrentSession().getUser();
		final Map<String, Organization> orgs = getOrganizations(user);
		
		return orgs.get(id);
	}
}
