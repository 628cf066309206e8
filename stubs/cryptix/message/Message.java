// Stand-in for the Cryptix message classes (not served): an OpenPGP message read from a stream or being written (BouncyCastle OpenPGP).
package cryptix.message;

import java.io.InputStream;

/**
 * A message. A message read from a stream may carry data, which {@link #setupInputStream()} opens.
 */
public abstract class Message {

    /**
     * @return the data the message carries
     * @throws MessageException if this kind of message carries no data, or it cannot be opened
     */
    public InputStream setupInputStream() throws MessageException {
        throw new MessageException("A " + getClass().getSimpleName() + " carries no data");
    }
}
