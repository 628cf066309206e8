/*
 * Holds the single EnableMode router, created when the class loads. The private constructor leaves
 * getInstance as the only way to reach it.
 */
package com.ralreza.server.cli.modes;

import com.ralreza.server.cli.CommandRouter;

/**
 * The mode of a signed-in administrator: the commands that change the configuration.
 */
public final class EnableMode extends CommandRouter
{
    private static final EnableMode INSTANCE = new EnableMode();

    private EnableMode()
    {
    }

    public static EnableMode getInstance()
    {
        return INSTANCE;
    }
}
