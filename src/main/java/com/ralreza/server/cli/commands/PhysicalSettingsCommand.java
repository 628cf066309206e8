/*
 * Shows the current link status of the network interfaces, passed through
 * RoutePolicy.getUserFriendlyIfaces before it is written.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.SystemUtil;

import java.io.IOException;

/**
 * Provide a CLI command to show the network interface settings.
 *
 */
public class PhysicalSettingsCommand extends CliCommand {

  public PhysicalSettingsCommand() {
    super((byte) 1, "show.network.phy-settings", CliSession.COMMAND_MODE_END);
    // Evaluated once at construction: the command is enabled when the OS version number is at
    // least 4.0 or the system is a virtual machine.
    setEnabled(SystemUtil.getOsVersionNumber() >= 4.0 || LinuxUtils.isVirtualMachine());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void runCommand(final CommandOutput output, final CommandLineHandler handler) {
    super.runCommand(output, handler);
    try {
      final String s = NetworkUtils.getLinkStatus();
      output.writeLine(RoutePolicy.getUserFriendlyIfaces(s, false));
    }
    catch (final IOException e) {
      // A failure reading the link status is reported as the output error instead of text.
      output.setError(e.getMessage());
    }
  }

}
