/*
 * Implementations run a line into a CommandOutput or describe what may follow it, both using the
 * connection's line handler.
 */
package com.ralreza.server.cli;

/**
 * Something that runs CLI lines (a mode or a command) and describes what may follow them.
 */
public interface CommandDispatcher
{
    void dispatch(CommandLine commandLine, CommandOutput out, CommandLineHandler handler);

    void describeParameters(CommandLine commandLine, CommandOutput out, CommandLineHandler handler);
}
