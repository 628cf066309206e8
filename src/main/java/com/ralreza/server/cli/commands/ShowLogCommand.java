/*
 * Reads the antivirus scan log and writes it as one paged block, or sets the error message if
 * reading fails.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.partner.ClamAVModule;

/**
 * Shows the default antivirus log.
 *
 */
public class ShowLogCommand extends CliCommand {

  public ShowLogCommand() {
    this("show.log.defaultav", CliSession.COMMAND_MODE_END);
  }

  /**
   * Lets subclasses reuse runCommand under another key and next node.
   */
  protected ShowLogCommand(final String key, final CliCommandNode nextState) {
    super((byte) 3, key, nextState);
  }

  @Override
  public void runCommand(final CommandOutput output, final CommandLineHandler handler) {
    try {
      final byte[] b = ClamAVModule.readScanLog();
      // The bytes are decoded with the platform default charset.
      output.writeLine(new String(b));
      output.setPaged(true);
    }
    catch (final Exception e) {
      output.setError(e.getMessage());
    }
  }
}
