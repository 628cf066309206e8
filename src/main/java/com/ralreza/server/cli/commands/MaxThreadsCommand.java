/*
 * Prompts for the maximum number of listener threads, offering the current value as default and
 * accepting only whole numbers from 8 to ListenerDefaults.DEFAULT_BUFFER_SIZE. The accepted string
 * is kept in the session under "maxSize". runCommand applies it, audits the change and restarts
 * the listeners only when the value differs.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerDefaults;

/**
 * Provides a CLI interface for setting the maximum number of listener threads.
 *
 */
public class MaxThreadsCommand extends CliCommand {

  public MaxThreadsCommand() {
    super((byte) 1, "system.config.maxThreads", new MaxThreadsParam());
  }

  @Override
  public final void runCommand(final CommandOutput output, final CommandLineHandler handler) {
    // Parsing succeeds here because handleInput stores only strings that parsed.
    final int newValue = Integer.parseInt((String)handler.getSession().getAttribute("maxSize"));
    final int oldValue = ListenerDefaults.getMaxThreads();
    // An unchanged value skips the update, the audit record and the listener restart.
    if (newValue != oldValue) {
      ListenerDefaults.setMaxThreads(newValue);
      auditLogger.info("CLI_MAXTHREAD_CHANGED", new Object[]{oldValue, newValue});
      CommunicationManager.getInstance().restartListeners();
    }
    output.writeLine(getText(".finalize"));
  }

  private static class MaxThreadsParam extends BaseParam {
    public MaxThreadsParam() {
      super("system.config.maxThreads.max.param", CliSession.COMMAND_MODE_END);
    }

    @Override
    public final CliCommandNode handleInput(final String value,
        final CliSession session) throws CliException {
      final Object[] args =
          {Integer.toString(8), Integer.toString(ListenerDefaults.DEFAULT_BUFFER_SIZE)};

      try {
        final int num = Integer.parseInt(value);
        // Both bounds are inclusive: 8 is accepted and 7 is rejected.
        if (num < 8
            || num > ListenerDefaults.DEFAULT_BUFFER_SIZE) {
          throw new CliException(getText(".error", args), this);
        }

        // The original text is stored; for example, "016" is kept as typed and parses to 16 again
        // in runCommand.
        session.setAttribute("maxSize", value);
      }
      catch (final NumberFormatException nfe) {
        // Non-numeric input gets the same range message as out-of-range input.
        throw new CliException(getText(".error", args), this);
      }

      return getNextState();
    }

    @Override
    public final String getDefaultValue(final CliSession session) {
      return Integer.toString(ListenerDefaults.getMaxThreads());
    }
  }
}
