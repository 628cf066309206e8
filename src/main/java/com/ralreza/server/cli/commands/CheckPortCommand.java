/*
 * Asks for a host and then a port, and reports whether the appliance can open a connection to that
 * port. CheckPortParam is the command's first node and hands off to PortParam. PortParam validates
 * and stores the port, then on execution reads the "host" and port session attributes, checks them
 * through SocketUtil and writes a success or failure line.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.HostParam;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a CLI mechanism to determine whether a server/port is accessible from the
 * appliance.
 *
 */
public class CheckPortCommand extends CliCommand {

  public CheckPortCommand() {
    super((byte) 3, "network.utils.checkport", new CheckPortParam());
  }

  @Override
  public List<String> getAliases() {
    // A new list is built on each call, so a caller that changes it does not affect later calls.
    final List<String> l = new ArrayList<>();
    l.add("checkport");
    return l;
  }

  /**
   * The host parameter.
   */
  static class CheckPortParam extends HostParam {

    /**
     * Default Constructor.
     */
    public CheckPortParam() {
      // The port node passes COMMAND_MODE_END as its next node, so input is taken as host, then
      // port.
      super("network.utils.checkport.ip.param", new PortParam("network.utils.checkport.port" +
          ".param", CliSession.COMMAND_MODE_END));
    }
  }

  /**
   * The port parameter.
   */
  static class PortParam extends BaseCliState {

    /**
     * Hash container key.
     */
    public static final String PORT_KEY = "port";

    /**
     * Constructor.
     *
     * @param key  Resource key.
     * @param next Next node.
     */
    public PortParam(final String key, final CliCommandNode next) {
      super(key, next);
    }

    @Override
    public CliCommandNode handleInput(final String s, final CliSession session)
        throws CliException {
      // Bad input raises an exception naming this node, and nothing is stored.
      if (!AddressValidator.isValidPortString(s)) {
        throw new CliException(ResourceBundleWrapper.CLI.getString("error.portCannotBeBlank"),
            this);
      }
      session.setAttribute(PORT_KEY, s);
      return getNextState();
    }

    @Override
    public CliCommandNode execute(final CliSession session,
        final CommandOutput output) throws CliException {
      final String host = (String)session.getAttribute("host");
      final String port = (String)session.getAttribute(PORT_KEY);
      try {
        // The port was checked as a string in handleInput; any failure from parsing it or from the
        // socket check lands in the catch below.
        if (SocketUtil.isOpenTracked(host, Integer.parseInt(port))) {
          output.writeLine(getText(".finalize"));
        }
        else {
          output.writeLine(getText(".error2"));
        }
      }
      catch (final Exception e) {
        throw new CliException(getText(".error", new Object[]{e.getMessage()}), this);
      }
      return getNextState();
    }
  }
}
