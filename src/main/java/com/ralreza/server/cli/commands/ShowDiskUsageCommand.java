/*
 * Shows disk usage by running df with human-readable sizes and printing its output unchanged.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.util.ProcessExecutor;

import java.io.IOException;

/**
 * Implements the CLI show.df command.
 *
 */
public class ShowDiskUsageCommand extends CliCommand {

    /**
     * Constructs an instance of this command.
     */
    public ShowDiskUsageCommand() {
        super((byte) 1, "show.df", CliSession.COMMAND_MODE_END);
    }

    /** {@inheritDoc} */
    @Override
    public void runCommand(final CommandOutput out, final CommandLineHandler handler) {
        try {
            // The command path is absolute, so this works only where df is at /bin/df. An
            // IOException from running it becomes the command's error text.
            final String output =
                ProcessExecutor.runForOutput(new String[] {"/bin/df", "-h"});
            out.getWriter().print(output);
        } catch (IOException e) {
            out.setError(e.getMessage());
        }
    }
}
