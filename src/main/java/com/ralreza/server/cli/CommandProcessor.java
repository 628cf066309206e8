/*
 * Receives parsed lines and writes either their result or a help answer into the output.
 */
package com.ralreza.server.cli;

/**
 * Takes parsed CLI lines: runs them or answers a help request.
 */
public interface CommandProcessor
{
    void dispatch(CommandLine commandLine, CommandOutput output);

    void handle(CommandLine commandLine, CommandOutput output);
}
