/*
 * A checked exception that carries the refused administrator along with the reason message.
 */
package com.ralreza.server.rbac;

import com.ralreza.server.security.access.AccessUser;

/**
 * Thrown when an administrator lacks the permission for an operation on an object.
 */
public class AccessException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the user is not serialized, and getUser returns null on a deserialized
     * exception.
     */
    private final transient AccessUser _user;

    /**
     * @param user the administrator who was refused
     * @param message the localized reason
     */
    public AccessException(AccessUser user, String message)
    {
        super(message);
        _user = user;
    }

    /**
     * Returns the administrator who was refused.
     */
    public AccessUser getUser()
    {
        return _user;
    }
}
