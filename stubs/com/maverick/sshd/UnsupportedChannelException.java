// Stand-in for the Maverick SSH server (not served): a channel or subsystem the server does not offer.
package com.maverick.sshd;

/**
 * The client asked for a channel or subsystem that this server does not offer.
 */
public class UnsupportedChannelException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedChannelException() {
        super("Channel not supported");
    }
}
