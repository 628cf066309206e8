/*
 * Carries only a message; unlike RequestManagerException it has no constructor taking a cause.
 */
package com.ralreza.server.listener.http.filter;

/**
 * Thrown when two request filters of one set share a name.
 */
public class DuplicateRequestFilterException extends Exception
{
    public DuplicateRequestFilterException(String message)
    {
        super(message);
    }
}
