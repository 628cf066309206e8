/*
 * Static helpers that pass a message key, optional arguments and a Throwable to the system logger.
 * The logger is fetched once when the class loads, and the private constructor prevents instances.
 */
package com.ralreza.server.listener;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * Reports to the system log a failure that is handled where it happens instead of being thrown.
 */
public final class ErrorReporter
{
    /**
     * Looked up once during class initialization, not on each call; all three methods share this
     * logger.
     */
    private static final TypedLogger systemLog = LoggingManager.getInstance().getSystemLogger();

    private ErrorReporter()
    {
    }

    /**
     * @param key the message key
     * @param e the failure
     */
    public static void error(String key, Throwable e)
    {
        // Each method forwards at once and returns nothing, so the caller carries on after
        // reporting.
        systemLog.error(key, e);
    }

    /**
     * @param key the message key
     * @param arg the argument of the message
     * @param e the failure
     */
    public static void errorWithArg(String key, Object arg, Throwable e)
    {
        systemLog.error(key, arg, e);
    }

    /**
     * @param key the message key
     * @param args the arguments of the message
     * @param e the failure
     */
    public static void errorWithArgs(String key, Object[] args, Throwable e)
    {
        systemLog.error(key, args, e);
    }
}
