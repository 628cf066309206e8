/*
 * Holds one input line and a separate list of arguments; the arguments are added by the caller and
 * are not derived from the line.
 */
package com.ralreza.server.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of CLI input: the command path (its name) and the arguments that follow it.
 */
public class CommandLine
{
    /**
     * Starts as "" and setLine maps null to "", so getLine and getName never return null.
     */
    private String line = "";
    private final List<String> arguments = new ArrayList<String>();

    public String getLine()
    {
        return line;
    }

    public void setLine(String line)
    {
        this.line = line == null ? "" : line;
    }

    /**
     * @return the command path of the line.
     */
    public String getName()
    {
        // Returns the whole line, the same value as getLine.
        return line;
    }

    public List<String> getArguments()
    {
        return arguments;
    }

    public void addArgument(String argument)
    {
        arguments.add(argument);
    }
}
