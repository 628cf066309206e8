/*
 * Abort exception for a failed remote call. The public constructor has ErrorInfo build the client
 * error from the cause and the process state; the protected one lets subclasses supply their own
 * error info.
 */
package com.ralreza.server.listener;

import com.ralreza.server.listener.error.ErrorInfo;

/**
 * Thrown when the remote server fails a request; the error sent to the client is made from the
 * failure and the transaction's state.
 */
public class RemoteException extends AbortException
{
    public RemoteException(Exception cause, ProcessState state)
    {
        super(ErrorInfo.fromException(cause, state), cause);
    }

    protected RemoteException(ErrorInfo errorInfo, Throwable cause)
    {
        super(errorInfo, cause);
    }
}
