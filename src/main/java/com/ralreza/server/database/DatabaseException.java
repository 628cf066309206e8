/*
 * Checked exception for failed database operations, carrying a message, a cause or both; the
 * cause-only form takes its message from the cause.
 */
package com.ralreza.server.database;

/**
 * Thrown when a database operation fails.
 */
public class DatabaseException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message)
    {
        super(message);
    }

    public DatabaseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DatabaseException(Throwable cause)
    {
        super(cause);
    }
}
