package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.modes.TransitMode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * CLI command that leaves the current session, or closes the connection when already in
 * transit mode.
 * 
 */
public class ExitCommand extends CliCommand
{
    private static final String EXIT_KEY = "exit";

    public ExitCommand()
    {
        super((byte) 3, EXIT_KEY, CliSession.COMMAND_MODE_END);
    }

    /**
     * Returns the localised label of the exit command.
     * 
     * @return the exit label
     */
    public static String getExitLabel()
    {
        return ResourceBundleWrapper.CLI.getString(EXIT_KEY);
    }

    /**
     * Exit is never repeated.
     */
    @Override
    public final boolean isRepeatable()
    {
        return false;
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        AccessManager accessManager = AccessManager.getInstance();
        // In transit mode, exit closes the connection and logs the session out. Otherwise it
        // finishes the session and drops back to the default transit mode.
        if (handler.getCurrentMode() instanceof TransitMode) {
            output.setStopped(true);
            accessManager.logout(accessManager.getCurrentSessionId());
        }
        else {
            // exit with a session
            output.setFinished(true);
            // The mode switches before logging; getCurrentSession() must still return a session
            // with a user here.
            handler.setCurrentMode(TransitMode.getDefaultMode());
            auditLogger.info("ACCMGR_ENABLE_LOGOUT", accessManager.getCurrentSession().getUser()
                .getUsername());

            output.getResponse().setMessage(ResourceBundleWrapper.CLI.getString("exit.finalize"));
        }
    }
}
