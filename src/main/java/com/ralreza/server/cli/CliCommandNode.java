package com.ralreza.server.cli;

/**
 * One step of a CLI command: it prompts for a value, takes the user's input, runs once all input
 * is in and describes itself for help. Each method returns the node that comes next;
 * {@link CliSession#COMMAND_MODE_END} ends the command.
 */
public interface CliCommandNode
{
    /**
     * @return the key under which the node keeps its value in the session and finds its texts.
     */
    String getKey();

    /**
     * @return true when the node is only answered interactively and takes no argument on the
     * command line.
     */
    boolean acceptsParameters();

    /**
     * Fills the response with the prompt of this node.
     */
    void prepareResponse(CliResponse response, CliSession session);

    /**
     * Takes one input of the user.
     */
    CliCommandNode handleInput(String input, CliSession session) throws CliException;

    /**
     * Runs the node once all input is in.
     */
    CliCommandNode execute(CliSession session, CommandOutput output) throws CliException;

    /**
     * Describes the node in the argument for help listings.
     */
    CliCommandNode describe(CliArgument argument, CliSession session);

    /**
     * Leaves the node when the user cancels the command.
     */
    CliCommandNode cancel(CliSession session, CommandOutput output);
}
