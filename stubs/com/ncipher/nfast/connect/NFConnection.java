// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.connect;

import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.MarshallTypeError;
import com.ncipher.nfast.marshall.M_Reply;

/**
 * Connection to the HSM server. No HSM server runs beside the stand-in, so no connection is ever
 * opened: the constructor fails with {@link ConnectionFailed}.
 */
public class NFConnection {

    private boolean open;

    /**
     * @param priority the connection priority asked for
     * @throws ConnectionFailed always: no module is present
     */
    public NFConnection(final int priority) throws ConnectionFailed, ClientException {
        // Always throws in this stub, unlike the nCipher library, whose constructor opens a
        // connection to the module's server.
        throw new ConnectionFailed("No hardware security module is present (connection priority " + priority + ")");
    }

    /**
     * Sends a command to the module and waits for its reply.
     */
    public M_Reply transact(final M_Command command) throws MarshallTypeError, ConnectionClosed, ClientException, CommandTooBig {
        if (!open) {
            throw new ConnectionClosed("Connection to the hardware security module is closed");
        }
        throw new ClientException("No hardware security module answers command " + command.cmd);
    }

    /**
     * Closes the connection.
     *
     * @param now close without waiting for outstanding requests
     */
    public void close(final boolean now) throws HaveOutstandingRequests {
        open = false;
    }
}
