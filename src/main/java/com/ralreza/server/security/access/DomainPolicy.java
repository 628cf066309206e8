package com.ralreza.server.security.access;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * A domain security policy, optionally linked to a role policy.
 */
@TaskLink(url = "/showDomain.do?name=%s")
@ListLink(url = "/showDomainList.do")
@ObjectType(displayKey = "DOMAIN_POLICY_TYPE")
public class DomainPolicy extends AclPolicy {
    /**
     * Link URL to a domain policy
     */
    public static final String LINK_URL = "/showDomain.do?name=%s";

    /**
     * Link URL to the list of domain policies
     */
    public static final String LIST_LINK_URL = "/showDomainList.do";

    // ------------------------------ PROPERTIES ------------------------------

    private boolean _restrictMenus;
    private String _rolePolicyReferenceName = "";

    // -------------------------- getters and setters -------------------------

    /**
     * Getter for property 'restrictMenus'.
     *
     * @return Value for property 'restrictMenus'.
     */
    public final boolean isRestrictMenus() {
        return _restrictMenus;
    }

    /**
     * Setter for property 'restrictMenus'.
     *
     * @param enableRolePolicy Enable or disable
     */
    public final void setRestrictMenus(boolean enableRolePolicy) {
        _restrictMenus = enableRolePolicy;
    }

    @DependsOn(type = RolePolicy.class, methodName = "isRestrictMenus")
    public final String getRolePolicyReferenceName() {
        return _rolePolicyReferenceName;
    }

    public final void setRolePolicyReferenceName(String rolePolicyReferenceName) {
        _rolePolicyReferenceName = rolePolicyReferenceName;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> parms = ManagedObjectUtil.getDisplayParameters(this);
        parms.put(ResourceBundleWrapper.LOGGING.getString("DOMAIN_POLICY_RESTRICT_MENUS"),
                LogUtils.yesNo(isRestrictMenus()));
        parms.put(ResourceBundleWrapper.LOGGING.getString("DOMAIN_POLICY_ROLE_POLICY"), getRolePolicyReferenceName());

        addGroups(parms);
        return parms;
    }

    @Override
    public DomainPolicy clone() {
        return (DomainPolicy) super.clone();
    }
}
