/*
 * Narrows DatabaseException to archiving, so code that catches DatabaseException also receives it;
 * its three constructors pass a message, a cause or both straight to the parent.
 */
package com.ralreza.server.archive;

import com.ralreza.server.database.DatabaseException;

/**
 * Thrown when a document cannot be archived.
 */
public class ArchiveException extends DatabaseException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public ArchiveException(String message)
    {
        super(message);
    }

    public ArchiveException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ArchiveException(Throwable cause)
    {
        super(cause);
    }
}
