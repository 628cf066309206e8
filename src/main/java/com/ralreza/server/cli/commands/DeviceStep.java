/*
 * The user part of the install wizard: the wizard's prompts store the user name and password in
 * the session under the two keys, and applyUserPolicy reads them to create an enabled super user
 * in the default domain through AccessManager. prepare, preExecute and applyDevice do nothing and
 * give the step the same hooks as the other wizard steps.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;

/**
 * The device step of the install wizard: it creates the first administrator of the appliance
 * from the user name and password entered in the wizard.
 */
public class DeviceStep
{
    /** The session attribute holding the user name (the key of the user policy prompt). */
    public static final String USER_NAME_KEY = "install-wizard.policy.add.param";

    /** The session attribute holding the user's password (the key of the password prompt). */
    public static final String PASSWORD_KEY = "install-wizard.user.password.param";

    /** Nothing needs preparing before the wizard asks for the user. */
    public void prepare(CommandLineHandler handler)
    {
    }

    /** Nothing needs doing before the user is created. */
    public void preExecute(CommandOutput output, CommandLineHandler handler)
    {
    }

    /**
     * The appliance itself needs no settings beyond the network and the users; kept as the
     * step's first action so that a failure of it is handled like the others.
     */
    public void applyDevice(CommandOutput output, CliSession session)
    {
    }

    /**
     * Creates the entered user as a super user. Nothing is done when no user name was entered; a
     * failure is put in the output's error.
     */
    public void applyUserPolicy(CommandOutput output, CliSession session)
    {
        String userName = (String) session.getAttribute(USER_NAME_KEY);
        // A missing or empty name skips the step silently; no error is set.
        if (userName == null || userName.isEmpty())
        {
            return;
        }
        try
        {
            UserPolicy user = new UserPolicy();
            // The name serves as both the reference name and the display name.
            user.setReferenceName(userName);
            user.setDisplayName(userName);
            // Passed as stored; a missing password reaches the policy as null.
            user.setPassword((String) session.getAttribute(PASSWORD_KEY));
            user.setSuperUser(true);
            user.setEnabled(true);
            user.setActiveDomainName(AccessManager.DEFAULT_DOMAIN);
            AccessManager.getInstance().addUserPolicy(user);
        }
        catch (Exception e)
        {
            // Any failure, including one from addUserPolicy, becomes the output's error text
            // instead of propagating; the message itself may be null.
            output.setError(e.getMessage());
        }
    }
}
