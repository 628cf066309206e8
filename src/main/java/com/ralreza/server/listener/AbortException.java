package com.ralreza.server.listener;

import com.ralreza.server.listener.error.ErrorInfo;

/**
 * Ends the processing of a transaction. It carries the error that is sent back to the client.
 */
public class AbortException extends Exception
{
    private final ErrorInfo errorInfo;

    public AbortException()
    {
        this((ErrorInfo) null);
    }

    public AbortException(ErrorInfo errorInfo)
    {
        super(errorInfo == null ? null : errorInfo.getReason());
        this.errorInfo = errorInfo;
    }

    public AbortException(ErrorInfo errorInfo, Throwable cause)
    {
        super(errorInfo == null ? null : errorInfo.getReason(), cause);
        this.errorInfo = errorInfo;
    }

    /**
     * The error is the one the cause carries, or a server fault describing it.
     * @param cause what ended the transaction
     */
    public AbortException(Throwable cause)
    {
        this(ErrorInfo.fromThrowable(cause), cause);
    }

    /**
     * @return the error sent back to the client, or null when none was given
     */
    public ErrorInfo getErrorInfo()
    {
        return errorInfo;
    }
}
