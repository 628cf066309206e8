/*
 * JAXB and Swagger bean for a user as the portal shows it. create fills id, name, e-mail and URL
 * from an AccessUser. createMember looks the alias up in AccessManager, falls back to the bare
 * alias when no user is found, and then attaches organization roles through Role. Roles are set
 * only by createMember, so create leaves them null.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A gateway user as the portal shows it: id (the user name), name, e-mail address, and the
 * roles the user has in an organization when listed as its member.
 */
@ManagedOperation
@XmlRootElement(name = "user")
public final class PortalUser
{
    private String _id;
    private String _name;
    private String _email;
    private String _url;
    /**
     * Null unless createMember or a caller sets it.
     */
    private Role[] _roles;

    public PortalUser()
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
    public String getEmail()
    {
        return _email;
    }

    public void setEmail(String email)
    {
        _email = email;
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

    @ApiModelProperty
    @XmlElement
    public Role[] getRoles()
    {
        return _roles;
    }

    public void setRoles(Role[] roles)
    {
        _roles = roles;
    }

    /**
     * @param user an authenticated user
     * @return the portal view of the user
     */
    public static PortalUser create(final AccessUser user)
    {
        final PortalUser portalUser = new PortalUser();
        final String username = user.getUsername();
        portalUser.setId(username);
        // Falls back to the user name when the user has no DN alias.
        portalUser.setName(user.getDnAlias() != null ? user.getDnAlias() : username);
        // May be null; it is copied as the AccessUser reports it.
        portalUser.setEmail(user.getEmail());
        portalUser.setUrl(ResourceUtils.buildPath("users", username));
        return portalUser;
    }

    /**
     * A member of an organization. Members known as local users get their details; every member
     * has the member role, and super users the administrator role too.
     *
     * @param org an organization
     * @param alias the member's user name
     * @return the portal view of the member
     */
    public static PortalUser createMember(final Organization org, final String alias)
    {
        // Returns null for an alias with no user policy, which sends the member down the
        // alias-only branch.
        final AccessUser user = AccessManager.getInstance().getUserPolicy(alias);
        final PortalUser member;
        if (user != null)
        {
            member = create(user);
        }
        else
        {
            // Without a user policy, the e-mail stays null and the alias serves as both id and
            // name.
            member = new PortalUser();
            member.setId(alias);
            member.setName(alias);
            member.setUrl(ResourceUtils.buildPath("users", alias));
        }
        // Only a found user who is a super user counts as admin; an unknown alias never does.
        final boolean admin = user != null && user.isSuperUser();
        // An admin gets every role of the organization, while anyone else gets only the member
        // role; for example, a found non-super user gets a single-element array.
        member.setRoles(admin
                ? Role.getOrganizationRoles(org.getId())
                : new Role[] { Role.getOrganizationRole(org.getId(), Role.MEMBER_ROLE_ID) });
        return member;
    }
}
