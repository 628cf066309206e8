/*
 * Shows the output of NetworkUtils.getNetstatOutput, but only on an appliance; on other systems
 * the CLI reports the error.notAppliance text.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Implementation of the CLI Display Gateway Connections commands.
 * 
 */
public class ShowConnectionsCommand extends CliCommand
{
    /**
     * Default no-arg constructor.
     */
    public ShowConnectionsCommand()
    {
        super((byte) 3, "show.connections", CliSession.COMMAND_MODE_END);
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        // The appliance check comes first, so the listing is never fetched on other systems.
        if (!SystemUtil.isAppliance()) {
            output.setError(ResourceBundleWrapper.CLI.getString("error.notAppliance"));
        }
        else {
            try {
                String str = com.ralreza.util.NetworkUtils.getNetstatOutput();
                output.getResponse().setMessage(str);
            }
            catch (Exception e) {
                // A failure while fetching sets the exception message as the error, and no listing
                // is shown.
                output.setError(e.getMessage());
            }
        }
    }
}
