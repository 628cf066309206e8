/*
 * A CLI command that prints every full command path of the current mode, one per line, by walking
 * the mode's parameter tree from its root. It also offers two static helpers used elsewhere: the
 * localised label of this command and the text that points to the HSM setup after the install
 * wizard.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.server.cli.ParameterEntry;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Lists the full paths of the commands of the current mode, one a line.
 */
public class CommandNames extends CliCommand
{
    private static final String COMMANDS_KEY = "commands";

    public CommandNames()
    {
        // The next node is COMMAND_MODE_END, so the command asks for no further input.
        super((byte) 3, COMMANDS_KEY, CliSession.COMMAND_MODE_END);
    }

    /**
     * @return the localised label of the command that lists the command names
     */
    public static String getDefaultCommandName()
    {
        return ResourceBundleWrapper.CLI.getString(COMMANDS_KEY);
    }

    /**
     * Tells the administrator to set up the HSM, which the install wizard cannot finish without:
     * the HSM setup ("hsm new-world") is a command of its own, run after the wizard.
     */
    public static void runHsmSetup(CommandOutput out, CommandLineHandler handler)
    {
        out.writeLine(CliCommand.getText("install-wizard", ".hsm.setup", true));
    }

    @Override
    protected void runCommand(CommandOutput out, CommandLineHandler handler)
    {
        StringBuilder sb = new StringBuilder();
        appendPaths(sb, "", handler.getCurrentMode().getRoot());
        // setText replaces any body already written for this line.
        out.getResponse().setText(sb.toString());
    }

    private static void appendPaths(StringBuilder sb, String prefix, CommandParameters params)
    {
        for (ParameterEntry entry : params.values())
        {
            String path = prefix + entry.getName();
            CommandParameters children = entry.getChildren();
            // Only leaves are printed; an entry with children adds its name and a space to the
            // prefix and is not listed itself. Example: "show" with children "users" and "groups",
            // followed by "exit" with none, gives the lines show users, show groups and exit, in
            // the iteration order of values().
            if (children == null || children.isEmpty())
            {
                sb.append(path).append("\n");
            }
            else
            {
                appendPaths(sb, path + " ", children);
            }
        }
    }
}
