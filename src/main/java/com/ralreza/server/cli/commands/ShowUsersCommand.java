/*
 * Lists each user policy's name with its enabled state as a two-column table under a header.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.ConsoleFormatter;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the CLI show.users command.
 *
 */
public class ShowUsersCommand extends CliCommand {

    public ShowUsersCommand() {
        super((byte) 3, "show.users", CliSession.COMMAND_MODE_END);
    }

    @Override
    public void runCommand(final CommandOutput out, final CommandLineHandler handler) {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append(getText(".finalize"));
            final ConsoleFormatter cf = new ConsoleFormatter();
            // A single formatter, 40 wide with an indent of one, is reused for every user row.
            cf.setWidth(40);
            cf.setColumns(2);
            cf.setIndent(1);
            for (UserPolicy user : AccessManager.getInstance().getUserPolicies()) {
                final List<String> labelValues = new ArrayList<String>(2);
                // abbreviateEnd shortens long names to 21 with a trailing "..." marker so they fit
                // the first column.
                labelValues.add(StringUtils.abbreviateEnd(user.getReferenceName(), "...", 21));
                // The enabled column shows message texts, not raw booleans.
                labelValues.add(user.isEnabled() ? getText(".true") : getText(".false"));
                cf.format(labelValues);
                sb.append(cf.getOutput());
                sb.append(" \n");
            }
            // Printing waits until all rows are built, so any exception prints no partial list and
            // sets the error message instead.
            out.getWriter().print(sb.toString());
        } catch (Exception e) {
            out.setError(e.getMessage());
        }
    }

}
