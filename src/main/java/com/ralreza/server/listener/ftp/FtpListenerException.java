/*
 * Signals that an FTP listener cannot start, passing only a message to its ListenerException base.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.server.listener.ListenerException;

/**
 * Thrown when an FTP listener may not start.
 */
public class FtpListenerException extends ListenerException
{
    public FtpListenerException(String message)
    {
        super(message);
    }
}
