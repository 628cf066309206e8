package com.ralreza.server.restapi.jaxrs.resource;

import com.ralreza.web.menus.MenuId;

/**
 * A resource of the management REST API: the menu whose access rights govern it, whether only
 * privileged users may call it, and its description in the API documentation.
 */
public interface AdminResource
{
    /**
     * @return the menu whose access right a user needs to call the resource
     */
    MenuId getMenuId();

    /**
     * @return true when only privileged users may call the resource
     */
    boolean isPrivilegedAccessOnly();

    /**
     * @return the description of the resource in the API documentation
     */
    String getDescription();
}
