/*
 * Carries a failure of the remote server in a proxied FTP session, with two flags for the handler:
 * whether the message is already a complete reply, and whether the client connection must be
 * dropped.
 */
package com.ralreza.server.listener.ftp;

/**
 * Thrown when the remote FTP server of a proxied session fails. The message is sent to the FTP
 * client; it may already be a complete FTP reply.
 */
public class ProxyException extends Exception
{
    private final boolean preFormatted;
    private final boolean killConnection;

    /**
     * @param message the reply text
     * @param preFormatted whether the message is already a complete FTP reply
     */
    public ProxyException(String message, boolean preFormatted)
    {
        // Without the flag, the client connection is kept open.
        this(message, preFormatted, false);
    }

    /**
     * @param message the reply text
     * @param preFormatted whether the message is already a complete FTP reply
     * @param killConnection whether the client connection must be closed
     */
    public ProxyException(String message, boolean preFormatted, boolean killConnection)
    {
        super(message);
        this.preFormatted = preFormatted;
        this.killConnection = killConnection;
    }

    public ProxyException(String message, Throwable cause, boolean preFormatted)
    {
        super(message, cause);
        this.preFormatted = preFormatted;
        // A failure built with a cause never asks for the connection to be closed.
        this.killConnection = false;
    }

    public boolean isPreFormatted()
    {
        return preFormatted;
    }

    public boolean isKillConnection()
    {
        return killConnection;
    }
}
