package com.ralreza.server.cli;

import com.ralreza.server.cli.commands.LoginCommand;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.SystemUtil;

import java.util.List;

/**
 * Base class of CLI commands.
 * 
 * Commands supply an initial parser node, prepare their context before the parameters are processed and run once all
 * parameters have been collected.
 */
public abstract class Command implements Cloneable, CommandDispatcher {

  protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
  protected static final TypedLogger auditLogger = LoggingManager.getInstance().getAuditLogger();

  static {
    // The library is loaded only on an appliance. A load failure is logged and not rethrown, so
    // the class still initializes.
    try {
      if (SystemUtil.isAppliance())
        System.loadLibrary("aml");
    } catch (Throwable t) {
      logger.severe("CLI_COMMAND_STATE_ERROR_LOADING_AML", t);
    }
  }

  /**
   * Bundle key containing the modular messages.
   */
  private static final String COMMAND_STATE_KEY = "command.state";
  /**
   * Names shorter than this are padded to it. For example, "port" (4 chars) gets 16 spaces, so its
   * description starts at column 20; longer names get three spaces.
   */
  private static final int COLUMN_WIDTH = 20;

  /**
   * Called by the {@link CommandRegistrar} when the command is enabled.
   */
  public abstract void execute();

  /**
   * Sub-commands must implement this method to supply an initial parser node.
   */
  protected abstract CliCommandNode createInitialState(CliSession session);

  protected abstract void prepareContext(CommandLineHandler line);

  /**
   * Prepares the context of the command; the same as {@link #prepareContext}, for commands that
   * run other commands as steps.
   */
  public void prepare(CommandLineHandler line) {
    prepareContext(line);
  }

  /**
   * Called right before {@link #runCommand}, once all input is in; does nothing unless a command
   * needs it.
   */
  public void preExecute(CommandOutput out, CommandLineHandler line) {
  }

  /**
   * Runs the command once its parameters have been processed.
   * 
   * @param out
   *          A representation of the output to be viewed at the client in terms of response and/or error messages to be
   *          returned explicitly.
   * @param line
   *          A summary of inputs and outputs.
   */
  protected abstract void runCommand(CommandOutput out, CommandLineHandler line);

  /**
   * @param out
   *          A representation of the output in terms of feedback, errors and prompts to be sent as a response.
   * @param line
   *          A summary of inputs and outputs.
   */
  public abstract void completeInput(CommandOutput out, CommandLineHandler line);

  public abstract boolean isEnabled();

  public abstract boolean requiresLogin();

  public abstract boolean isReadOnly();

  public abstract List<String> getParameterNames();

  /**
   * No session means no command is in progress, so the next line starts a new one.
   */
  private boolean isUnset(CommandHandler session) {
    return (session.getCurrentSession() == null);
  }

  /**
   * Resolves all the arguments supplied on the command line against the parser nodes of the session and then executes
   * them. Errors are written to the output.
   * 
   * @param line
   * @param out
   * @param session
   */
  private void processParams(CommandLine line, CommandOutput out, CliSession session) {

    // A prompt status of 1 from the current node fails the whole line before any argument is
    // consumed.
    if (session.getCurrentNode() != CliSession.COMMAND_MODE_END) {
      CliResponse resp = new CliResponse();
      session.getCurrentNode().prepareResponse(resp, session);
      if (resp.getStatus() == 1) {
        out.setError(CliCommand.getText(COMMAND_STATE_KEY, ".fileExpected", true));
        return;
      }
    }

    // Since we are processing the command Tree ourselves we should check to make sure there are not too many args

    int argCount = 0;
    // Each argument resolves one node. An argument arriving at the end node, or at a node that
    // accepts parameters, is one too many.
    while (argCount < line.getArguments().size()) {
      CliCommandNode node = session.getCurrentNode();
      if (node != CliSession.COMMAND_MODE_END && !node.acceptsParameters()) {
        try {
          CliResponse resp = new CliResponse();
          session.getCurrentNode().prepareResponse(resp, session);
          session.setCurrentNode(session.getCurrentNode().handleInput(line.getArguments().get(argCount), session));

        } catch (CliException e) {
          out.setError(e.getMessage());
          session.setCurrentNode(e.getState());
          return;
        }
        argCount++;
        continue;

      } else {
        out.setError(CliCommand.getText(COMMAND_STATE_KEY, ".tooManyParams", true));
        return;
      }
    }

    // After all arguments are used, a pending node that does not accept parameters means an
    // argument is missing. One that does accept them is resolved with "".
    CliCommandNode node = session.getCurrentNode();
    if (node != CliSession.COMMAND_MODE_END) {
      if (!node.acceptsParameters()) {
        out.setError(CliCommand.getText(COMMAND_STATE_KEY, ".tooFewParams", true));
        return;
      }
      CliResponse resp = new CliResponse();
      session.getCurrentNode().prepareResponse(resp, session);
      try {
        // resolve the pending node with an empty argument
        session.setCurrentNode(session.getCurrentNode().handleInput("", session));

      } catch (CliException e) {
        out.setError(e.getMessage());
        session.setCurrentNode(e.getState());
        return;
      }
    }

    // Now reset the node

    session.setCurrentNode(createInitialState(session));

    // execute each param one by one without printing

    for (int x = 0; x < line.getArguments().size(); x++) {
      // The nodes are executed again from the initial state, one step per argument. A null node
      // skips the step.
      try {
        CliCommandNode next = session.getCurrentNode();
        if (next != null) {
          next = next.execute(session, out);
          session.setCurrentNode(next);
        }
      } catch (CliException e) {
        out.setError(e.getMessage());
        session.setCurrentNode(e.getState());
        return;
      }
    }

  }

  /**
   * Prompts for the next input unless the command structure has been exhausted.
   * 
   * @param out
   *          A representation of the output in terms of feedback, errors and prompts to be sent as a response.
   * @param session
   *          The context in which this is called.
   * @return False if no input is expected, true if a prompt was written.
   */
  private boolean executeNext(CommandOutput out, CliSession session) {
    if (session.getCurrentNode() == CliSession.COMMAND_MODE_END) {
      return false;
    }

    session.getCurrentNode().prepareResponse(out.getResponse(), session);
    return true;
  }

  private void checkArguments(CommandLine line, CommandOutput out, CliSession session) {
    CliCommandNode node = session.getCurrentNode();
    // On a follow-up line, a node that does not accept parameters takes exactly one argument.
    if (node != null && !node.acceptsParameters() && line.getArguments().size() != 1) {
      out.setError(CliCommand.getText(COMMAND_STATE_KEY, ".wrongNumberOfParameters", true));
      return;
    }
    try {
      String input = line.getArguments().isEmpty() ? "" : line.getArguments().get(0);
      CliCommandNode nxt = session.getCurrentNode().handleInput(input, session);

      session.setCurrentNode(nxt);
    } catch (CliException e) {
      out.setError(e.getMessage());
      session.setCurrentNode(e.getState());

      // After an error the session moves to the state carried by the exception and prompts from
      // there.
      if (session.getCurrentNode() != null) {
        session.getCurrentNode().prepareResponse(out.getResponse(), session);
      }

      return;
    }
    if (session.getCurrentNode() != CliSession.COMMAND_MODE_END) {
      executeNext(out, session);
    }

  }

  /**
   * Runs every node from the initial state up to the end node. The first error leaves the session
   * at the exception's state and stops.
   */
  private void processRemaining(CommandOutput out, CliSession session) {
    // now process for commands
    session.setCurrentNode(createInitialState(session));

    while (session.getCurrentNode() != CliSession.COMMAND_MODE_END) {
      try {
        CliCommandNode next = session.getCurrentNode().execute(session, out);

        session.setCurrentNode(next);
      } catch (CliException e) {
        out.setError(e.getMessage());
        session.setCurrentNode(e.getState());
        if (session.getCurrentNode() != CliSession.COMMAND_MODE_END) {
          session.getCurrentNode().prepareResponse(out.getResponse(), session);
        }

        return;
      }
    }

  }

  /**
   * Parses a command line and runs the command once all its parameters have been supplied, prompting for missing
   * ones.
   * 
   * @param line
   *          Represents a tokenized version of an input string line typed by the user including arguments.
   * @param out
   *          The output of the command.
   * @param commandLineHandler
   *          Holds the session that keeps the parameters of the command between calls.
   */
  @Override
  public void dispatch(final CommandLine line, final CommandOutput out, final CommandLineHandler commandLineHandler) {
    // On the first line of a command, login defaults are applied before the initial state is built
    // and before the arguments are counted, because they may append an argument.
    CliSession session = commandLineHandler.getSessions().getCurrentSession();

    if (isUnset(commandLineHandler.getSessions())) {
      session = new CliSession();

      applyLoginDefaults(line, session);

      // store markers for future calls
      commandLineHandler.getSessions().setCurrentSession(session);
      session.setCurrentNode(createInitialState(session));

      if (line.getArguments().size() > 0) {
        prepareContext(commandLineHandler);

        processParams(line, out, session);

        // Any error resets the handler, so the next line starts a new command.
        if (out.getError() != null) {
          commandLineHandler.getSessions().reset();
          // there was a parsing error - do not proceed
          return;
        }

        CliCommandNode next = session.getCurrentNode();

        // command struct was exhausted
        if (next == CliSession.COMMAND_MODE_END || !next.acceptsParameters()) {
          preExecute(out, commandLineHandler);
          runCommand(out, commandLineHandler);
          commandLineHandler.getSessions().reset();
          return;
        }
      } else {
        prepareContext(commandLineHandler);

        // A written prompt keeps the session, so the next line answers it.
        if (executeNext(out, session)) {
          // the input is requested on the next call
          return;
        }

        // this must be called last

        preExecute(out, commandLineHandler);
          runCommand(out, commandLineHandler);

        // allow for other sub-commands

        commandLineHandler.getSessions().reset();
      }
    }
    {
      // This block is also reached in the same call when the first-line branch above did not
      // return.
      final CliCommandNode node = session.getCurrentNode();
      if (node != null) {

        final List<String> args = line.getArguments();
        // EXIT cancels most commands. At the login user or password step it only flags an exit and
        // keeps processing the line.
        if (args.size() > 0 && args.get(0).equalsIgnoreCase("EXIT")) {
          // login command can exit entirely. Others cancel.
          if (!(node instanceof LoginCommand.LoginUserParam) && !(node instanceof LoginCommand.LoginPasswordParam)) {
            node.cancel(session, out);
            completeInput(out, commandLineHandler);
            commandLineHandler.getSessions().reset();
            out.getResponse().write(CliCommand.getText(COMMAND_STATE_KEY, ".operationCancelled", true));
            return;
          } else {
            out.setExitRequested(true);
          }
        }

        // step2 commands
        checkArguments(line, out, session);

        // A null current node after checkArguments means all input is in, so the command runs.
        if (session.getCurrentNode() == null) {
          processRemaining(out, session);

          // this must be called last
          preExecute(out, commandLineHandler);
          runCommand(out, commandLineHandler);

          // allow for other sub-commands
          commandLineHandler.getSessions().reset();
        }
      } else {
        // With no current node there is nothing to continue, so the handler is reset.
        commandLineHandler.getSessions().reset();
      }

    }
  }

  /**
   * Describe parameters.
   * 
   * @param line
   *          A representation of the command message in terms of arguments.
   * @param out
   * @param commandLineHandler
   */
  @Override
  public void describeParameters(CommandLine line, CommandOutput out, CommandLineHandler commandLineHandler) {
    CliSession session = commandLineHandler.getSessions().getCurrentSession();

    // With no command in progress, every node is walked and described and only the named segments
    // are listed; the handler is then reset. Otherwise only the current node is described and its
    // prompt is repeated.
    if (isUnset(commandLineHandler.getSessions())) {
      session = new CliSession();
      // store markers for future calls
      session.setCurrentNode(createInitialState(session));
      commandLineHandler.getSessions().setCurrentSession(session);
      final CliArgument arg = new CliArgument();

      final StringBuilder sb = new StringBuilder();

      CliCommandNode node = session.getCurrentNode();
      while (node != CliSession.COMMAND_MODE_END) {
        node = session.getCurrentNode().describe(arg, session);

        session.setCurrentNode(node);

        final String name = arg.getName();
        if (name == null) {
          // ignore this segment
        } else {
          appendLine(sb, arg, name);
        }
      }

      // An empty listing means no node has a name.
      if (sb.toString().length() < 1) {
        sb.append(CliCommand.getText(COMMAND_STATE_KEY, ".noParameters", true));
      }

      out.getResponse().write(sb.toString());

      commandLineHandler.getSessions().reset();
    } else {
      final StringBuilder sb = new StringBuilder();

      final CliArgument arg = new CliArgument();
      session.getCurrentNode().describe(arg, session);

      if (arg.getName() != null) {
        appendLine(sb, arg, arg.getName());
      }

      out.getResponse().write(sb.toString());

      executeNext(out, session);
    }
  }

  /**
   * Builds one line as name, padding to COLUMN_WIDTH, description and a newline.
   */
  private void appendLine(final StringBuilder sb, final CliArgument arg, final String name) {
    sb.append(name);

    if (name.length() >= COLUMN_WIDTH) {
      sb.append("   ");
    } else {
      for (int x = 0; x < (COLUMN_WIDTH - name.length()); x++) {
        sb.append(" ");
      }
    }
    sb.append(arg.getDescription()).append("\n");
  }

  @Override
  public final Command clone() {
    // Command implements Cloneable, so super.clone does not throw here. The copy is shallow.
    Command clone = null;
    try {
      clone = (Command) super.clone();
    } catch (CloneNotSupportedException e) {
      // this will never be tossed
      e.printStackTrace();
    }
    return clone;
  }

  private void applyLoginDefaults(CommandLine line, CliSession session) {
    final String name = line.getName();
    // login commands load their default params into the session
    if (name.startsWith("login")) {
      LoginCommand.loadLoginArgs(name, session);

      // For a serial login outside FIPS mode, one literal argument is appended, so the line
      // carries one more argument than was typed.
      if ("serial".equals((String) session.getAttribute("type")) && !FipsManager.getInstance().isFipsMode()) {
        line.addArgument("fakePassword");
      }
    }
  }

}
