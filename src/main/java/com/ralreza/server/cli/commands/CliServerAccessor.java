/*
 * Typed view of the server address kept in a CLI session under SERVER_KEY; it stores nothing
 * itself, so every accessor of one session sees the same value.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliSession;

/**
 * Reads and sets the server address that a CLI command collects in its session.
 */
public final class CliServerAccessor
{
    /**
     * Session key of the server address.
     */
    public static final String SERVER_KEY = "server";

    private final CliSession session;

    private CliServerAccessor(CliSession session)
    {
        this.session = session;
    }

    public static CliServerAccessor forSession(CliSession session)
    {
        return new CliServerAccessor(session);
    }

    public String getServer()
    {
        // Null when no server was set; any non-String value under the key makes the cast fail.
        return (String) session.getAttribute(SERVER_KEY);
    }

    public void setServer(String server)
    {
        session.setAttribute(SERVER_KEY, server);
    }
}
