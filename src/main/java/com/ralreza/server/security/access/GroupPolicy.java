package com.ralreza.server.security.access;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A group security policy combines a set of user accounts.
 */
@TaskLink(url = "/showGroup.do?fullName=%s")
@ListLink(url = "/showGroupList.do")
@ObjectType(displayKey = "GROUP_POLICY_TYPE")
public class GroupPolicy extends AbstractManagedObject {
    /**
     * Link URL to a group policy
     */
    public static final String LINK_URL = "/showGroup.do?fullName=%s";

    /**
     * Link URL to the list of group policies
     */
    public static final String LIST_LINK_URL = "/showGroupList.do";

    // ------------------------------ PROPERTIES ------------------------------

    private ArrayList<String> _users = new ArrayList<>();

    /**
     * Set the policy name
     *
     * @param name the policy name
     */
    @Deprecated
    public void setPolicyName(String name) throws ValidationException {
        setReferenceName(name);
        setDisplayName(name);
        setMarkedToBeSaved(true);
    }

    /**
     * Add a user to the policy
     *
     * @param alias the user to add.
     * @throws ValidationException
     */
    public void addUser(String alias)
            throws ValidationException {
        if (AccessManager.getInstance().getUserPolicy(alias) == null) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GROUP_POLICY_USER_NOT_EXISTS"));
        }

        addUser(AccessManager.getInstance().getUserPolicy(alias));
    }

    /**
     * Add a user to the policy
     *
     * @param usr the user to add.
     * @throws ValidationException
     */
    public void addUser(UserPolicy usr)
            throws ValidationException {
        if (_users.contains(usr.getReferenceName())) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GROUP_POLICY_USER_ALREADY_EXISTS"));
        }
        validAssociation(usr);

        _users.add(usr.getReferenceName());
    }

    /**
     * Remove a user to the policy. The current user may not remove themselves
     * from a group if they are: <ul> <li>not a superuser</li> <li>an associate
     * of the group </ul>
     *
     * @param alias the user to remove.
     * @throws ValidationException
     */
    public void removeUser(String alias)
            throws ValidationException {
        SessionContext ctx = AccessManager.getInstance().getCurrentSession();

        if (ctx != null) {
            AccessUser currUser = ctx.getUser();

            if (!currUser.isSuperUser()) {
                if (alias.equals(currUser.getUsername())) {
                    if (getReferenceName().equals(currUser.getActiveGroup(1))) {
                        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GROUP_POLICY_CANNOT_REMOVE_GRANTING_ACCESS", new Object[]{alias, getReferenceName()}));
                    }
                }
            }
        }

        _users.remove(alias);
    }

    /**
     * Checks if the specified user is a member of this group.
     *
     * @param alias The user to check.
     * @return If true, the user is included in the group.
     */
    public boolean userIsMember(String alias) {
        return _users.contains(alias);
    }

    /**
     * Fetch a list of the users aliases asasociated with this group
     *
     * @return the list
     */
    public String[] getUserAliases() {
        return _users.toArray(new String[0]);
    }

    /**
     * Get the internal list of users.
     *
     * @return the list
     */
    @DependsOn(type = UserPolicy.class)
    public ArrayList<String> getUsers() {
        return _users;
    }

    /**
     * Set the internal list of users
     *
     * @param users The list to set
     */
    public void setUsers(ArrayList<String> users) {
        _users = users;
    }

    /**
     * Pre-Condition: must implement correctly for group type
     *
     * @param usr the UserPolicy to check
     * @throws com.ralreza.server.ValidationException
     */
    public void validAssociation(UserPolicy usr)
            throws ValidationException {
    }

    /**
     * Checks two policies for equality.
     *
     * @param other the object to compare
     * @return if true, the objects are equal
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GroupPolicy)) {
            return false;
        }

        GroupPolicy that = (GroupPolicy) other;

        return DeepObjects.deepEquals(that.getReferenceName(), this.getReferenceName())
                && DeepObjects.deepEquals(that.getUsers(), this.getUsers());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return getReferenceName().hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("          Policy Name = \t");
        b.append(getReferenceName()).append("\n");

        b.append("                Users  \n");
        b.append("");
        b.append(getUsers().toString()).append("\n");

        return b.toString();
    }

    @Override
    @XmlTransient
    public String getReferenceName() {
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> parms = super.getDisplayParameterMap();
        parms.put(ResourceBundleWrapper.LOGGING.getString("GROUP_POLICY_USERS"), getUsers().toString());
        return parms;
    }

    @Override
    public GroupPolicy clone() {
        GroupPolicy copy = (GroupPolicy) super.clone();

        if (_users != null) {
            copy._users = new ArrayList<>();
            copy._users.addAll(_users);
        }

        return copy;
    }

    public boolean isUserMember(UserPolicy user) {
        return _users.contains(user.getReferenceName());
    }

    public boolean isMember(String username) {
        return _users.contains(username);
    }

    public String getExternalReferenceName() {
        return null;
    }

    public boolean isExternal() {
        return false;
    }

    public String getGroupPrefix() {
        return "LocalGroup";
    }

}
