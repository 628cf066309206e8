// Stand-in for the Cryptix message classes (not served): an OpenPGP message cannot be built, read or checked.
package cryptix.message;

/**
 * A message could not be built, read, decrypted or verified.
 */
public class MessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageException(final String message) {
        super(message);
    }

    public MessageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
