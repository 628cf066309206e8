// Stand-in for the Cryptix OpenPGP library (not served): OpenPGP data that cannot be read.
package cryptix.openpgp;

/**
 * OpenPGP data is malformed so that reading cannot go on (e.g. a broken packet header).
 */
public class PGPFatalDataFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public PGPFatalDataFormatException(final String message) {
        super(message);
    }

    public PGPFatalDataFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
