/*
 * Lets a CLI user trigger a configuration backup on demand. The command is turned off when it is
 * built if FIPS mode is on. When run, it creates the backup only if backups are enabled, then
 * prints the success text or reports the failure message.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.BackupTask;

public class BackupTestCommand extends CliCommand {

    public BackupTestCommand() {
        super((byte) 1, "system.config.backup-test", CliSession.COMMAND_MODE_END);
        // The FIPS check runs once, when the command object is built, so a later mode change does
        // not affect it.
        setEnabled(!FipsManager.getInstance().isFipsMode());
    }

    @Override
    public void runCommand(CommandOutput out, CommandLineHandler handler) {
        if (BackupManager.getInstance().getBackupConfiguration().isEnabled()) {
            try {
                BackupTask.createConfigBackup();
                out.getWriter().print(getText(".finalize"));
            } catch (Exception e) {
                out.setError(getText(".error.backup", new Object[] {e.getMessage()}));
            }
        } else {
            out.setError(getText(".error.enabled"));
        }
    }

}
