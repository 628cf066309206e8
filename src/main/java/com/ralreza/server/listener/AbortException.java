/*
 * Stops a transaction and carries the ErrorInfo for the client, together with a flag that tells
 * whether the stop was unexpected. The message is always the error's reason, or null when no error
 * is given. Only the constructor that takes a bare Throwable sets the flag, and it derives the
 * error through ErrorInfo.fromThrowable.
 */
package com.ralreza.server.listener;

import com.ralreza.server.listener.error.ErrorInfo;

/**
 * Ends the processing of a transaction. It carries the error that is sent back to the client.
 */
public class AbortException extends Exception
{
    private final ErrorInfo errorInfo;
    /** True when the transaction ended on an exception that no error was made for. */
    private final boolean unexpected;

    public AbortException()
    {
        // The cast picks the ErrorInfo constructor. Without it, null would match both the
        // ErrorInfo and the Throwable constructors, and the call would not compile.
        this((ErrorInfo) null);
    }

    public AbortException(ErrorInfo errorInfo)
    {
        super(errorInfo == null ? null : errorInfo.getReason());
        this.errorInfo = errorInfo;
        this.unexpected = false;
    }

    public AbortException(ErrorInfo errorInfo, Throwable cause)
    {
        this(errorInfo, cause, false);
    }

    /**
     * This private constructor is the only place unexpected can become true; the public
     * constructors that take an ErrorInfo pass false.
     */
    private AbortException(ErrorInfo errorInfo, Throwable cause, boolean unexpected)
    {
        super(errorInfo == null ? null : errorInfo.getReason(), cause);
        this.errorInfo = errorInfo;
        this.unexpected = unexpected;
    }

    /**
     * The error is the one the cause carries, or a server fault describing it.
     * @param cause what ended the transaction
     */
    public AbortException(Throwable cause)
    {
        // The error is derived from the cause before the super constructor runs, so the message is
        // that derived error's reason.
        this(ErrorInfo.fromThrowable(cause), cause, true);
    }

    /**
     * @return the error sent back to the client, or null when none was given
     */
    public ErrorInfo getErrorInfo()
    {
        return errorInfo;
    }

    /**
     * @return true when the transaction ended on an exception that no error was made for
     */
    public boolean isUnexpected()
    {
        return unexpected;
    }
}
