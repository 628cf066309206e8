/*
 * A checked exception for failed manager operations. Besides the usual message and cause, it
 * carries a flag telling display code whether the line layout of the message must be preserved.
 * Only the (String, boolean) constructor can set that flag; every other constructor leaves it
 * false.
 */
package com.ralreza.server;

/**
 * Thrown when a manager cannot carry out an operation on the objects it keeps.
 */
public class ManagerException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /**
     * The flag is final and set in every constructor, so it cannot change after construction.
     */
    private final boolean messageFormatted;

    public ManagerException()
    {
        super();
        this.messageFormatted = false;
    }

    public ManagerException(String message)
    {
        super(message);
        this.messageFormatted = false;
    }

    /**
     * @param message the message
     * @param messageFormatted true if the message is laid out over several lines, so that its
     *            layout must be kept when it is shown
     */
    public ManagerException(String message, boolean messageFormatted)
    {
        super(message);
        this.messageFormatted = messageFormatted;
    }

    public ManagerException(String message, Throwable cause)
    {
        super(message, cause);
        this.messageFormatted = false;
    }

    public ManagerException(Throwable cause)
    {
        // With a cause alone, Throwable derives the message from the toString of the cause, and
        // the flag stays false.
        super(cause);
        this.messageFormatted = false;
    }

    /**
     * Tells whether the message is laid out over several lines, so that its layout must be kept
     * when it is shown.
     *
     * @return true if the exception was made with the message marked as formatted.
     */
    public boolean isMessageFormatted()
    {
        return messageFormatted;
    }
}
