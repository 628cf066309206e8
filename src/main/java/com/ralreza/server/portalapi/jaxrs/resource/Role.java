/*
 * Describes a role as a JAXB-bound bean and supplies the fixed pair of roles that every
 * organization has. getOrganizationRoles builds new Role instances on each call through create.
 * create fills the id, name and description, and a URL built from the organization id and the role
 * id. getOrganizationRole scans that array by id. No state is shared between calls, so callers may
 * change the returned roles freely.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A role a user has in an organization (a user group). Every member of a group has the group's
 * member role; members who may administer the gateway also have its administrator role.
 */
@ManagedOperation
@XmlRootElement(name = "role")
public final class Role
{
    private String _id;
    private String _name;
    private String _description;
    private String _url;

    public Role()
    {
    }

    @ApiModelProperty
    @XmlElement
    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    @ApiModelProperty
    @XmlElement
    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    @ApiModelProperty
    @XmlElement
    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    @ApiModelProperty
    @XmlElement
    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        _url = url;
    }

    /** The id of the role every member of an organization has. */
    public static final String MEMBER_ROLE_ID = "member";

    /** The id of the role of members that are gateway administrators. */
    public static final String ADMIN_ROLE_ID = "admin";

    /**
     * Fills every field of a new role. The URL path is built from the segments orgs, the
     * organization id, roles and the role id, so the same role id gives a different URL for each
     * organization.
     */
    private static Role create(final String orgId, final String id, final String name, final String description)
    {
        final Role role = new Role();
        role.setId(id);
        role.setName(name);
        role.setDescription(description);
        role.setUrl(ResourceUtils.buildPath("orgs", orgId, "roles", id));
        return role;
    }

    /**
     * The roles of an organization: the member role and the administrator role.
     *
     * @param orgId an organization (group) id
     * @return the organization's roles
     */
    public static Role[] getOrganizationRoles(final String orgId)
    {
        final List<Role> roles = new ArrayList<Role>();
        // The member role is listed first and the administrator role second. The ids differ, so
        // this order affects only the listing, not which role getOrganizationRole finds.
        roles.add(create(orgId, MEMBER_ROLE_ID, "Member", "A member of the organization"));
        roles.add(create(orgId, ADMIN_ROLE_ID, "Administrator", "An administrator of the organization"));
        return roles.toArray(new Role[roles.size()]);
    }

    /**
     * @param orgId an organization (group) id
     * @param roleId a role id
     * @return the organization's role with that id, or null
     */
    public static Role getOrganizationRole(final String orgId, final String roleId)
    {
        for (Role role : getOrganizationRoles(orgId))
        {
            // Matching is exact and case-sensitive. A roleId of admin finds the administrator
            // role, while Admin or null matches nothing and the method returns null.
            if (role.getId().equals(roleId))
            {
                return role;
            }
        }
        return null;
    }
}
