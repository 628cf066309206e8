/*
 * Prints the current backup configuration as a parameter summary table built by ManagedObjectUtil
 * and inserted into the command's .finalize text.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.repository.BackupConfiguration;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.util.ManagedObjectUtil;

public class ShowBackupSettingsCommand extends CliCommand {
   /**
    * The command has no prompts and goes straight to COMMAND_MODE_END; the configuration is read
    * fresh on every run.
    */
   public ShowBackupSettingsCommand() {
      super((byte) 3, "show.backup-settings", CliSession.COMMAND_MODE_END);
   }

   @Override
   public final void runCommand(CommandOutput output, CommandLineHandler cmdHandler) {
      BackupConfiguration config = BackupManager.getInstance().getBackupConfiguration();
      CliResponse response = output.getResponse();
      String summaryTable = ManagedObjectUtil.getParameterSummary(config);
      response.write(getText(".finalize", new String[] {summaryTable}));
   }
}
