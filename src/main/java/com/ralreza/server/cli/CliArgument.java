/*
 * Plain mutable holder that a node's describe method fills in for help listings; BaseCliState sets
 * the name, description and default value from its texts. Every field starts null, and value is an
 * Object that BaseCliState leaves unset.
 */
package com.ralreza.server.cli;

/**
 * The description of one argument of a command, filled in by its node for help listings.
 */
public class CliArgument
{
    private String name;
    private String description;
    private Object value;
    private String defaultValue;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }
}
