/*
 * Runs the RFS tool with --update and reports success, or the I/O error message when the run
 * fails.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ProcessExecutor;

import java.io.IOException;

/**
 * Update a virtualized appliance in an RFS configuration
 *
 */
public final class RfsUpdateCommand extends CliCommand {

  public RfsUpdateCommand() {
    super((byte) 1, "nethsm.rfs.update", CliSession.COMMAND_MODE_END);
    // The command is available only on VMware, as checked once in the constructor.
    setEnabled(LinuxUtils.isVMware());
  }

  @Override
  public void runCommand(final CommandOutput output, final CommandLineHandler handler) {
    try {
      ProcessExecutor.runForOutputChecked(new String[]{RfsSetupCommand.RFS_TOOL_PATH, "--update"}, true);
      // Success is written only when runForOutputChecked returns without throwing.
      output.writeLine(getText(".success"));
    }
    catch (final IOException e) {
      output.setError(e.getMessage());
    }
  }

}
