/*
 * Holds the single TransitMode router, created when the class loads. The private constructor
 * leaves getDefaultMode as the only way to reach it.
 */
package com.ralreza.server.cli.modes;

import com.ralreza.server.cli.CommandRouter;

/**
 * The mode a CLI connection starts in: login and the commands that only read.
 */
public final class TransitMode extends CommandRouter
{
    private static final TransitMode DEFAULT_MODE = new TransitMode();

    private TransitMode()
    {
    }

    public static TransitMode getDefaultMode()
    {
        return DEFAULT_MODE;
    }
}
