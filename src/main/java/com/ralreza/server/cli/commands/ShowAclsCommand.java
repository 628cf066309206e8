/*
 * Lists the reference names of all ACL policies from AccessManager under the .finalize heading,
 * one formatted row per policy. Any exception replaces the listing with an error message.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.util.ConsoleFormatter;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;

public class ShowAclsCommand extends CliCommand
{
    public ShowAclsCommand()
    {
        super((byte) 3, "show.acls", CliSession.COMMAND_MODE_END);
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        try {
            StringBuilder response = new StringBuilder();
            response.append(getText(".finalize"));
            ConsoleFormatter cFormat = new ConsoleFormatter();
            // One column 40 wide with an indent of 1. The same formatter is reused, and getOutput
            // is read right after each format call.
            cFormat.setWidth(40);
            cFormat.setColumns(1);
            cFormat.setIndent(1);
            AccessManager am = AccessManager.getInstance();
            for (AclPolicy policy : am.getAclPolicies()) {
                ArrayList<String> dataList = new ArrayList<>(2);
                // Long names are shortened by abbreviateEnd, with a limit of 21 and a "..."
                // marker, before formatting.
                dataList.add(StringUtils.abbreviateEnd(policy.getReferenceName(), "...", 21));
                cFormat.format(dataList);
                response.append(cFormat.getOutput());
                response.append(" \n");
            }
            output.getResponse().setMessage(response.toString());
        }
        catch (Exception e) {
            // With no policies the message is the heading alone; a failure sets only the error,
            // since the message is set last in the try.
            output.setError(e.getMessage());
        }
    }
}
