/*
 * Wraps an AccessUser and reports its username as the name, also from toString; the user must not
 * be null, as getName reads it on every call.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.security.access.AccessUser;

import java.security.Principal;

/**
 * The principal of a request whose user the gateway has authenticated.
 */
public class UserPrincipal implements Principal
{
    private final AccessUser _user;

    public UserPrincipal(AccessUser user)
    {
        _user = user;
    }

    /**
     * @return the authenticated user
     */
    public AccessUser getUser()
    {
        return _user;
    }

    @Override
    public String getName()
    {
        return _user.getUsername();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
