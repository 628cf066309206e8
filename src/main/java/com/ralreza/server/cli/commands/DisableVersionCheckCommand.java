/*
 * Hidden CLI command that turns off the version check through VersionCheckManager, then runs the
 * base command behaviour and reports the .finalize text.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.management.VersionCheckManager;

/**
 * Hidden command that disables the version check
 * 
 */

public class DisableVersionCheckCommand extends CliCommand
{
    private static final String DISABLE_VERSION_CHECK_KEY = "disableVersionCheck";

    public DisableVersionCheckCommand()
    {
        // No parameter state is given: CliSession.COMMAND_MODE_END is passed where other commands
        // pass their first param state.
        super((byte) 1, DISABLE_VERSION_CHECK_KEY, CliSession.COMMAND_MODE_END);
        setHidden(true);
    }

    @Override
    public final void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        VersionCheckManager.disable();
        super.runCommand(output, handler);

        // The message is set after the base runCommand returns, so this text is the one left on
        // the response.
        output.getResponse().setMessage(getText(".finalize"));
    }
}
