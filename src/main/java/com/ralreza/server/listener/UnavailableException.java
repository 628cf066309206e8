/*
 * Remote exception whose client error is always service unavailable.
 */
package com.ralreza.server.listener;

import com.ralreza.server.listener.error.ErrorInfo;

/**
 * Thrown when the remote server cannot be reached. A group or a reliable-messaging remote may try
 * again or another member; otherwise the client gets a service-unavailable error.
 */
public class UnavailableException extends RemoteException
{
    public UnavailableException(Throwable cause, ProcessState state)
    {
        // The error carries only the cause's message text; the cause itself is still attached as
        // this exception's cause.
        super(ErrorInfo.serviceUnavailable(cause.getMessage()), cause);
    }
}
