/*
 * Models a web admin user logged in through Okta whose rights are filled in after construction.
 * setPrivileged decides isSuperUser. addRolePolicy turns on menu restriction and fixes the ruling
 * role policy. addGroupPolicy records membership and sets the primary group once. The identity
 * server name is always the fixed web admin Okta policy name.
 */
package com.ralreza.auth.okta;

import com.ralreza.auth.AuthUser;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * An administrator logged in to the web admin through Okta. Its rights come from the claims of
 * the Okta policy: the privileged access claim, or the role and group policies the claims name.
 */
public class OktaUser
        extends AuthUser {

    /**
     * The user type code of Okta users.
     */
    public static final int USER_TYPE = 10;

    /**
     * Insertion order matters: index 0 is the role policy reported by getRolePolicyReferenceName.
     */
    private final List<String> rolePolicies = new ArrayList<>();
    /**
     * Every group added, consulted by isMember; because this is a list, duplicates are kept.
     */
    private final List<GroupPolicy> groupPolicies = new ArrayList<>();
    /**
     * Defaults to false, so a user is not a super user until setPrivileged(true) is called.
     */
    private boolean privileged;

    /**
     * Constructor.
     *
     * @param name The user name
     */
    public OktaUser(String name) {
        super(name, null);
    }

    /**
     * Sets whether the user has unrestricted administrative rights.
     *
     * @param privileged true for unrestricted rights
     */
    public void setPrivileged(boolean privileged) {
        this.privileged = privileged;
    }

    @Override
    public boolean isSuperUser() {
        return privileged;
    }

    /**
     * Adds a role policy whose menus the user sees; the first one added rules.
     *
     * @param rolePolicyName the reference name of the role policy
     */
    public void addRolePolicy(String rolePolicyName) {
        rolePolicies.add(rolePolicyName);
    }

    @Override
    public boolean isRestrictMenus() {
        // Turns true as soon as any role policy is added and stays false while none is.
        return !rolePolicies.isEmpty();
    }

    @Override
    public String getRolePolicyReferenceName() {
        // Null rather than an empty string when no role policy was added.
        return rolePolicies.isEmpty() ? null : rolePolicies.get(0);
    }

    /**
     * Adds a group the user belongs to; the first one added is the user's group.
     *
     * @param groupPolicy the group
     */
    public void addGroupPolicy(GroupPolicy groupPolicy) {
        groupPolicies.add(groupPolicy);
        // Only the first group becomes the user's group. For example, adding G1 and then G2 leaves
        // G1 as the group, while both count for isMember.
        if (getGroupPolicy() == null) {
            setGroupPolicy(groupPolicy);
        }
    }

    @Override
    public boolean isMember(GroupPolicy group) {
        // Uses List.contains and so the groups' equals; membership covers every added group, not
        // only the primary one.
        return groupPolicies.contains(group);
    }

    @Override
    public X509Certificate getUserCertificate() {
        return null;
    }

    @Override
    public String getSigningKey() {
        return "";
    }

    @Override
    public String getUserTypeDisplay() {
        return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_OKTA");
    }

    @Override
    public int getUserType() {
        return USER_TYPE;
    }

    @Override
    public String getIdentityServerName() {
        return OktaPolicyManager.WEB_ADMIN_OKTA_POLICY_NAME;
    }
}
