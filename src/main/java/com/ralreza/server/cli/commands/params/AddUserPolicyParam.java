/*
 * Reads the name of a user to add and trims it. The name is refused when it fails the default name
 * rules or when a user policy of that name already exists. Only then does the base parameter
 * handling take it, and the accepted name is recorded in userName.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * The name of a new user. The name must be a valid policy name that no user has yet. The last
 * accepted name is also kept here, so a command can undo the user after its session is gone.
 */
public class AddUserPolicyParam extends BaseParam
{
    /**
     * Volatile, so a thread other than the one handling input sees the latest accepted name.
     */
    private volatile String userName;

    public AddUserPolicyParam(String key, CliCommandNode next)
    {
        super(key, next);
    }

    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        String name = input == null ? "" : input.trim();
        try
        {
            ManagedObjectUtil.validateDefaultName(name);
        }
        catch (ValidationException e)
        {
            throw new CliException(e.getMessage(), this);
        }
        if (AccessManager.getInstance().getUserPolicy(name) != null)
        {
            throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_USER_EXISTS", name), this);
        }
        // The base call runs before userName is written. A name the base handling refuses
        // therefore never becomes the recorded user name.
        CliCommandNode next = super.handleInput(name, session);
        userName = name;
        return next;
    }

    /** @return the last accepted user name, or null */
    public String getUserName()
    {
        return userName;
    }
}
