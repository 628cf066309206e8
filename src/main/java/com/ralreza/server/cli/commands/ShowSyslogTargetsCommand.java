/*
 * Lists every syslog destination known to DestinationManager under the .finalize heading, one row
 * per policy. Each row shows the reference name, "host : port", and the enabled state as localized
 * true or false text. An empty array leaves only the heading, and any exception sets the error
 * instead.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.logging.syslog.SyslogPolicy;
import com.ralreza.util.ConsoleFormatter;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;

public class ShowSyslogTargetsCommand extends CliCommand
{
    public ShowSyslogTargetsCommand()
    {
        super((byte) 3, "show.syslog-targets", CliSession.COMMAND_MODE_END);
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        try {
            DestinationManager manager = DestinationManager.getInstance();
            SyslogPolicy[] targets = manager.getSyslogPolicies();
            StringBuilder response = new StringBuilder();
            response.append(getText(".finalize"));
            ConsoleFormatter cFormat = new ConsoleFormatter();
            // Three columns across 69 characters with an indent of 1, matching the three values
            // added for each target.
            cFormat.setWidth(69);
            cFormat.setColumns(3);
            cFormat.setIndent(1);
            for (SyslogPolicy target : targets) {
                ArrayList<String> dataList = new ArrayList<>(2);
                dataList.add(StringUtils.abbreviateEnd(target.getReferenceName(), "...", 21));
                dataList.add(target.getHostName() + " : " + target.getPort());
                dataList.add(target.getEnabled() ? getText(".true") : getText(".false"));
                cFormat.format(dataList);
                response.append(cFormat.getOutput());
                // Each row ends with a space and a newline after the formatter output.
                response.append(" \n");
            }
            output.getResponse().setMessage(response.toString());
        }
        catch (Exception e) {
            output.setError(e.getMessage());
        }
    }
}
