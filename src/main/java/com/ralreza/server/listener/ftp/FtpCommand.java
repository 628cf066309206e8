/*
 * Splits one FTP control line into an upper-case command name and a trimmed argument once, in the
 * constructor, and keeps the raw line for toString and getCommandLine.
 */
package com.ralreza.server.listener.ftp;

import java.util.Locale;

/**
 * A command line of the FTP control connection: the command name and its argument, e.g.
 * "STOR report.xml".
 */
public class FtpCommand
{
    private final String commandLine;
    private final String commandName;
    private final String argument;

    /**
     * @param commandLine the line as received, without its line end
     */
    public FtpCommand(String commandLine)
    {
        // The raw line is kept untrimmed; a null line throws NullPointerException at the trim
        // below.
        this.commandLine = commandLine;
        // Only the first space splits name from argument; Locale.ROOT keeps the upper-casing free
        // of locale rules.
        String line = commandLine.trim();
        int space = line.indexOf(' ');
        if (space < 0)
        {
            commandName = line.toUpperCase(Locale.ROOT);
            argument = "";
        }
        else
        {
            commandName = line.substring(0, space).toUpperCase(Locale.ROOT);
            // For example, "  stor  my file.xml " gives name STOR and argument "my file.xml".
            argument = line.substring(space + 1).trim();
        }
    }

    /**
     * @return the line as received
     */
    public String getCommandLine()
    {
        return commandLine;
    }

    /**
     * @return the command name in upper case, e.g. "STOR"
     */
    public String getCommandName()
    {
        return commandName;
    }

    /**
     * @return the argument, empty when there is none
     */
    public String getArgument()
    {
        return argument;
    }

    public boolean hasArgument()
    {
        // False for "STOR" and for "STOR   ", since the trailing spaces are trimmed away.
        return !argument.isEmpty();
    }

    @Override
    public String toString()
    {
        return commandLine;
    }
}
