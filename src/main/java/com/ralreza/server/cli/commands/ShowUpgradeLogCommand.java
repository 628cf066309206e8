/*
 * Prints the text of the upgrade log file to the CLI, or nothing if the file does not exist. The
 * public constructor registers it as a hidden command.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.util.FileUtils2;

import java.io.File;

/**
 * Implements the CLI show.log.upgrade command and is hidden from most command lists.
 *
 */
public class ShowUpgradeLogCommand extends CliCommand {

    /**
     * Constructs an instance of this command.
     */
    public ShowUpgradeLogCommand() {
        this("show.log.upgrade", CliSession.COMMAND_MODE_END);
        setHidden(true);
    }

    /**
     * Lets a subclass reuse this behavior under another key and next node. It does not mark the
     * command hidden.
     */
    protected ShowUpgradeLogCommand(final String key, final CliCommandNode nextNode) {
        super((byte) 3, key, nextNode);
    }

    /** @{inheritDoc} */
    @Override
    public void runCommand(final CommandOutput out, final CommandLineHandler handler) {
        try {
            final File f = new File("/tmp/upgrade.log");
            String b;
            if (f.exists()) {
                b = FileUtils2.readText(f);
            } else {
                b = "";
            }
            out.getWriter().print(b);
            // Finished is set only after a successful print. Any read failure becomes the error
            // message instead.
            out.setFinished(true);
        } catch (Exception e) {
            out.setError(e.getMessage());
        }
    }
}
