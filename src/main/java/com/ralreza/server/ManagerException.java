package com.ralreza.server;

/**
 * Thrown when a manager cannot carry out an operation on the objects it keeps.
 */
public class ManagerException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public ManagerException()
    {
        super();
    }

    public ManagerException(String message)
    {
        super(message);
    }

    public ManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ManagerException(Throwable cause)
    {
        super(cause);
    }
}
