/*
 * One process-wide flag; it is reset only by a restart, because no method sets it back to false.
 */
package com.ralreza.server.management;

/**
 * Keeps whether the version check of imported configurations is on. It can be turned off (hidden
 * CLI command) until the server restarts, to import a configuration of a version the check would
 * refuse.
 */
public final class VersionCheckManager
{
    /**
     * volatile so that a call to disable on one thread is seen by checks running on other threads.
     */
    private static volatile boolean disabled;

    private VersionCheckManager()
    {
    }

    /** Turns the version check off until the server restarts. */
    public static void disable()
    {
        disabled = true;
    }

    /**
     * @return true if the version check has been turned off.
     */
    public static boolean isDisabled()
    {
        return disabled;
    }
}
