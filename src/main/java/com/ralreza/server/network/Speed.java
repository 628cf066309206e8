/*
 * Defines three fixed link speeds. Each holds its megabit count as a string, which getValue
 * returns unchanged for callers to pass on.
 */
package com.ralreza.server.network;

/**
 * The link speed of a network interface, in megabits per second.
 */
public enum Speed
{
    TEN("10"), HUNDRED("100"), THOUSAND("1000");

    private final String value;

    Speed(String value)
    {
        this.value = value;
    }

    /**
     * @return the speed in megabits per second, as ethtool takes it.
     */
    public String getValue()
    {
        return value;
    }
}
