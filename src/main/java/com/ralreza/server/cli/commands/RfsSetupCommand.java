/*
 * Asks for the RFS host and runs the RFS tool with --setup against it. RfsSetupParam validates the
 * host and keeps it in the session under "rfs". runCommand reads it back and runs the tool,
 * reporting success, the command's error text for an empty value, or the I/O error.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;

/**
 * Configure a virtualized appliance to join an RFS configuration.
 *
 */
public final class RfsSetupCommand extends CliCommand {

  private static final String SETUP_COMMAND = "nethsm.rfs.setup";
  private static final String SETUP_PARAM_NAME = "nethsm.rfs.setup.param";
  private static final String RFS_KEY = "rfs";
  /**
   * Built from the nfast bin directory; RfsRemoveCommand and RfsUpdateCommand run the same tool.
   */
  public static final String RFS_TOOL_PATH = SecurityWorldManager.NFAST_BIN_DIR + File.separator
      + "forum-rfs-sync";

  public RfsSetupCommand() {
    super((byte) 1, SETUP_COMMAND, new RfsSetupParam());
    // Enabled only on VMware, as decided when the command is built.
    setEnabled(LinuxUtils.isVMware());
  }

  @Override
  public void runCommand(final CommandOutput output, final CommandLineHandler handler) {
    final String ip = (String)handler.getSession().getAttribute(RFS_KEY);
    try {
      // An empty value skips the tool and sets the command's own error text.
      if (StringUtils.isEmpty(ip)) {
        output.setError(getText(".error"));
      }
      else {
        ProcessExecutor.runForOutputChecked(new String[]{RFS_TOOL_PATH, "--setup",
            "--no-authenticate", ip}, true);
        output.writeLine(getText(".success"));
      }
    }
    catch (final IOException e) {
      output.setError(e.getMessage());
    }
  }

  private static final class RfsSetupParam extends BaseCliState {

    public RfsSetupParam() {
      super(SETUP_PARAM_NAME, CliSession.COMMAND_MODE_END);
    }

    @Override
    public CliCommandNode handleInput(final String s, final CliSession session)
        throws CliException {
      // Input that AddressValidator.isValidHost rejects raises the invalid IP message and stores
      // nothing.
      if (!AddressValidator.isValidHost(s)) {
        throw new CliException(ResourceBundleWrapper.CLI.getString("error.invalidIp"),
            this);
      }
      session.setAttribute(RFS_KEY, s);
      return getNextState();
    }
  }
}
