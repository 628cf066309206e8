// Stand-in for the Cryptix OpenPGP library (not served): OpenPGP data that cannot be read.
package cryptix.openpgp;

/**
 * The content of an OpenPGP packet is malformed.
 */
public class PGPDataFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public PGPDataFormatException(final String message) {
        super(message);
    }

    public PGPDataFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
