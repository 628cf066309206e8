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

    /**
     * Tells whether the message is laid out over several lines, so that its layout must be kept
     * when it is shown.
     *
     * @return true if the message holds a line break.
     */
    public boolean isMessageFormatted()
    {
        String message = getMessage();
        return message != null && message.indexOf('\n') >= 0;
    }
}
