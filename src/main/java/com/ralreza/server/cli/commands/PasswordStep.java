/*
 * Enable password part of the install wizard: applyEnablePassword takes the password stored in the
 * session and writes it through AccessManager. prepare and preExecute are empty hooks matching the
 * other steps.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.EnablePassword;

/**
 * The enable password step of the install wizard.
 */
public class PasswordStep
{
    /** Nothing needs preparing before the wizard asks for the password. */
    public void prepare(CommandLineHandler handler)
    {
    }

    /** Nothing needs doing before the password is applied. */
    public void preExecute(CommandOutput output, CommandLineHandler handler)
    {
    }

    /**
     * Sets the enable password to the one kept in the session under the given key. A failure is
     * put in the output's error.
     */
    public void applyEnablePassword(CommandOutput output, CliSession session, String passwordKey)
    {
        try
        {
            AccessManager accessManager = AccessManager.getInstance();
            // The existing EnablePassword is fetched, changed and passed back to
            // modifyEnablePassword.
            EnablePassword enablePassword = accessManager.getEnablePassword();
            // The session key comes from the caller; an absent value is set as null.
            enablePassword.setPassword((String) session.getAttribute(passwordKey));
            accessManager.modifyEnablePassword(enablePassword);
        }
        catch (Exception e)
        {
            // Any failure becomes the output's error instead of propagating.
            output.setError(e.getMessage());
        }
    }
}
