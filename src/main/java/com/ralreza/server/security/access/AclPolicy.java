/*
 * An access-control policy that maps group names to Permissions, held in insertion order in a
 * LinkedHashMap. Changes made through addGroup, removeGroup and updateGroupPermissions are checked
 * against the AccessManager singleton: system groups are protected, and addGroup also requires a
 * known group policy. Stored entries are clones of the given Permissions, renamed to the group
 * name. Equality and hash code depend only on the reference name, and the display parameters list
 * the groups numbered in map order.
 */
package com.ralreza.server.security.access;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = AclPolicy.LINK_URL)
@ListLink(url = AclPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "ACL_POLICY_TYPE")
@TaskIcon(file = "aclPolicy.png")
public class AclPolicy extends AbstractManagedObject {

	public static final String LINK_URL = "/showAcl.do?name=%s";
	public static final String LIST_LINK_URL = "/showAclList.do";

	/**
	 * Keyed by group name; insertion order fixes the numbering in addGroups and the position kept
	 * by updateGroupName.
	 */
	private Map<String, Permissions> _groups = new LinkedHashMap<>();

	/**Deprecated in favor of setReferenceName and setDisplayName*/
	@Deprecated
	public void setPolicyName(String name) throws ValidationException {
		this.setReferenceName(name);
		this.setDisplayName(name);
		setMarkedToBeSaved(true);
	}

	public void addGroup(String groupName, Permissions permissions) throws ValidationException {
		AccessManager manager = AccessManager.getInstance();

		// A group can only be added if AccessManager knows a group policy by that name.
		if(manager.getGroupPolicy(groupName) == null) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ACL_POLICY_GROUP_NOT_EXISTS"));
		} 

		// A system group may be added once, but an existing entry for it cannot be replaced.
		if(manager.isSystemGroupName(groupName) && _groups.get(groupName) != null) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ACL_POLICY_SYSTEM_GROUP_CANNOT_BE_MODIFIED"));
		}

		// The stored copy is renamed to the key, so the entry's names always match the map key
		// whatever names the argument carried.
		Permissions perm = permissions.clone();
		perm.setReferenceName(groupName);
		perm.setDisplayName(groupName);
		_groups.put(groupName, perm);
	}

	public void removeGroup(String groupName) throws ValidationException {
		if(AccessManager.getInstance().isSystemGroupName(groupName)) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ACL_POLICY_SYSTEM_GROUP_CANNOT_BE_REMOVED"));
		}
		_groups.remove(groupName);
	}

	public void updateGroupPermissions(String groupName, Permissions permissions) throws ValidationException {
		// System groups are rejected here whether or not they are present, so their permissions
		// can't be changed or dropped.
		if(AccessManager.getInstance().isSystemGroupName(groupName)) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ACL_POLICY_SYSTEM_GROUP_CANNOT_BE_MODIFIED"));
		}

		// no permissions left: drop the group entry
		if(permissions.getPermissions() == 0) {
			_groups.remove(groupName);
		} else {
			Permissions perm = permissions.clone();
			perm.setReferenceName(groupName);
			perm.setDisplayName(groupName);
			_groups.put(groupName, perm);
		}
	}

	// renames a group key while keeping the insertion order
	public void updateGroupName(String oldGroupReferenceName, String newGroupName) {
		Map<String, Permissions> groupPolicies = new LinkedHashMap<>();
		// A LinkedHashMap can't rename a key in place, so the map is rebuilt to keep the renamed
		// entry at its old position. If newGroupName is already a key, the entries merge: for A, B
		// renamed B to A, the later put overwrites A's value with B's permissions and one entry
		// remains.
		_groups.forEach((referenceName, permissions) -> {
			if(referenceName.equals(oldGroupReferenceName)) {
				groupPolicies.put(newGroupName, permissions);
			} else {
				groupPolicies.put(referenceName, permissions);
			}
		});

		_groups = groupPolicies;
	}

	@Deprecated
	public void setAllowedGroups(ArrayList<String> groups) {
		for(String group : groups) {
			Permissions perm = new Permissions(4);
			// The setters declare no checked exception, so a naming failure is rethrown unchecked.
			try {
				perm.setReferenceName(group);
				perm.setDisplayName(group);
			} catch(ValidationException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			_groups.put(perm.getReferenceName(), perm);
		}
	}

	@Deprecated
	public void setDeniedGroups(ArrayList<String> groups) {
		for(String group : groups) {
			Permissions perm = new Permissions();
			try {
				perm.setReferenceName(group);
				perm.setDisplayName(group);
			} catch(ValidationException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			_groups.put(perm.getReferenceName(), perm);
		}
	}

	public void setGroupsPermissions(Map<String, Permissions> groups) {
		// The given map is stored as is, without copying, so later changes by the caller show up
		// in this policy.
		_groups = groups;		
	}

	public Permissions getPermissions(String groupName) {
		// An unknown group gets a fresh empty Permissions, which is not stored in the map.
		Permissions result = _groups.get(groupName);
		if(result == null) {
			result = new Permissions();
		}
		return result;			
	}

	public Map<String, Permissions> getGroupsPermissions() {
		// Read-only view of the live map, so later changes to the policy remain visible through
		// it.
		return Collections.unmodifiableMap(_groups);
	}

	/**
	 * @return the non-blank names of groups that have permissions
	 */
	@com.ralreza.annotation.DependsOn(type = GroupPolicy.class)
	public List<String> getDependencyGroups() {
		// Names are returned in map order.
		List<String> result = new ArrayList<>();
		for(String groupName : _groups.keySet()) {
			if(_groups.get(groupName).hasPermissions() && !StringUtils.isBlank(groupName)) {
				result.add(groupName);
			}
		}
		return result;
	}

	public Set<String> getGroups() {
		return Collections.unmodifiableSet(_groups.keySet());
	}

	/**
	 * Kept out of the XML form.
	 */
	@Override
	@XmlTransient
	public String getReferenceName() {
		return super.getReferenceName();
	}

	/**
	 * Kept out of the XML form.
	 */
	@Override
	@XmlTransient
	public String getDisplayName() {
		return super.getDisplayName();
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AclPolicy)) {
			return false;
		}

		AclPolicy otherPolicy = (AclPolicy) o;
		// Only the reference name is compared; two policies with different groups but the same
		// name are equal.
		return DeepObjects.deepEquals(otherPolicy.getReferenceName(), this.getReferenceName());
	}

	@Override
	public int hashCode() {
		return this.getReferenceName().hashCode();
	}

	@Override
	public String toString() {	
		StringBuilder result = new StringBuilder();
		result.append("          Policy Name = \t");
		result.append(this.getReferenceName()).append("\n");
		result.append("               Groups  \n");
		result.append("               --------\n");
		// Relies on the map's own toString for the group listing.
		result.append(_groups);
		result.append("\n");
		return result.toString();
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		Map<String, String> result = super.getDisplayParameterMap();
		addGroups(result);
		return result;
	}

	protected void addGroups(Map<String, String> params) {
		Set<String> groupNames = _groups.keySet();
		String groupsLabel = ResourceBundleWrapper.LOGGING.getString("ACL_POLICY_GROUPS");
		// A header entry with an empty value comes first, then keys such as "1. admin" and "2.
		// users" in map order, each valued with the Permissions text.
		params.put(groupsLabel, "");
		int i=1;
		for(String name : groupNames) {
			Permissions perm = _groups.get(name);
			params.put(i++ + ". " + name, perm.toString());
		}
	}

	@Override
	public AclPolicy clone() {
		AclPolicy result = (AclPolicy) super.clone();
		// The field copied by super.clone is replaced with a new ordered map of cloned
		// Permissions, so changes to the clone's groups don't reach this policy.
		if(_groups != null) {
			Set<String> groups = _groups.keySet();
			Map<String, Permissions> groupsMap = new LinkedHashMap<>();
			for(String group : groups) {
				Permissions perm = _groups.get(group);
				groupsMap.put(group, perm.clone());
			}
			result.setGroupsPermissions(groupsMap);
		}
		return result;
	}
}
