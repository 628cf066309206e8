/*
 * Shows the network interface settings. The NetworkInterfacePolicy is turned into a parameter
 * summary with ManagedObjectUtil, and that summary is filled into the .finalize text. The command
 * also answers to the alias "show.interfaces".
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.util.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowNetworkSettingsCommand extends CliCommand
{
    public ShowNetworkSettingsCommand()
    {
        super((byte) 3, "show.network.settings", CliSession.COMMAND_MODE_END);
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        NetworkInterfacePolicy msp = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        String ifAddressString = ManagedObjectUtil.getParameterSummary(msp);
        // The summary is the only argument of the .finalize text.
        output.getResponse().setMessage(getText(".finalize", new String[] { ifAddressString }));
    }

    // Add to the normal name an alias
    @Override
    public List<String> getAliases()
    {
        // The list holds one alias and is built fresh on every call.
        List<String> list = new ArrayList<>();
        list.add("show.interfaces");

        return list;
    }
}
