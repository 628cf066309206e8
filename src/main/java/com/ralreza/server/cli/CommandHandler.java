/*
 * Holds the command in progress for one CLI connection, together with its session. Both execute
 * and handleInput first pick the command, creating it from the current mode on the first line,
 * then pass the line to it with the line handler. The command stays until reset, so later lines go
 * to it whatever name they carry.
 */
package com.ralreza.server.cli;

/**
 * Keeps the command in progress of one CLI connection with its session, and hands the lines of
 * the user to it.
 */
public class CommandHandler
{
    private final CommandLineHandler lineHandler;
    private Command command;
    private CliSession currentSession;

    public CommandHandler(CommandLineHandler lineHandler)
    {
        this.lineHandler = lineHandler;
    }

    public Command getCommand()
    {
        return command;
    }

    public CliSession getCurrentSession()
    {
        return currentSession;
    }

    public void setCurrentSession(CliSession currentSession)
    {
        this.currentSession = currentSession;
    }

    /**
     * Runs the line: with no command in progress, the command named by the line is made by the
     * current mode; the line then goes to the command.
     */
    public void execute(CommandLine commandLine, CommandOutput out)
    {
        // If the mode knows no command by the line's name, nothing runs and out stays as it was.
        if (!select(commandLine))
        {
            return;
        }
        command.dispatch(commandLine, out, lineHandler);
    }

    /**
     * Answers a help request for the command named by the line (or the one in progress).
     */
    public void handleInput(CommandLine commandLine, CommandOutput out)
    {
        if (!select(commandLine))
        {
            return;
        }
        command.describeParameters(commandLine, out, lineHandler);
    }

    private boolean select(CommandLine commandLine)
    {
        if (command == null)
        {
            // Only the first line of a command is looked up by name; afterwards the name is
            // ignored.
            command = lineHandler.getCurrentMode().createCommand(commandLine.getName());
        }
        return command != null;
    }

    /**
     * Ends the command in progress.
     */
    public void reset()
    {
        // Both are cleared together, so the next line starts a fresh lookup and no session of the
        // finished command stays reachable.
        command = null;
        currentSession = null;
    }
}
