// Stand-in for the Maverick SSH library (not served): an SFTP status reply other than OK, as Apache MINA SSHD's SFTP client reports it.
package com.maverick.sftp;

/**
 * The SFTP server answered a request with an error status (the SSH_FX_* codes of the protocol).
 */
public class SftpStatusException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final String[] TEXTS = {
        "OK", "End of file", "No such file", "Permission denied", "Failure", "Bad message",
        "No connection", "Connection lost", "Operation unsupported", "Invalid handle",
        "No such path", "File already exists", "Write protect", "No media"
    };

    private final int status;

    public SftpStatusException(final int status, final String message) {
        super(message == null || message.isEmpty() ? getStatusText(status) : message);
        this.status = status;
    }

    /**
     * @return the status code of the reply
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the text of a status code
     */
    public static String getStatusText(final int status) {
        if (status >= 0 && status < TEXTS.length) {
            return TEXTS[status];
        }
        return "Status " + status;
    }
}
