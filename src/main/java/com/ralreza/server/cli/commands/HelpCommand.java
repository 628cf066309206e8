/*
 * A command with no parameters that asks the current mode for its help text and returns it as the
 * response body; getHelpLabel gives the localised name of the command.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Lists the commands of the current mode with their help texts.
 */
public class HelpCommand extends CliCommand
{
    private static final String HELP_KEY = "help";

    public HelpCommand()
    {
        super((byte) 3, HELP_KEY, CliSession.COMMAND_MODE_END);
    }

    /**
     * @return the localised label of the help command
     */
    public static String getHelpLabel()
    {
        return ResourceBundleWrapper.CLI.getString(HELP_KEY);
    }

    @Override
    protected void runCommand(CommandOutput out, CommandLineHandler handler)
    {
        // Replaces any body already written, so the help text is the whole response.
        out.getResponse().setText(handler.getCurrentMode().getHelp(""));
    }
}
