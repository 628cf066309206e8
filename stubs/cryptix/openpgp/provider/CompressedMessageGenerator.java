// Stand-in for the Cryptix OpenPGP library (not served): builds a compressed message to be written.
package cryptix.openpgp.provider;

import cryptix.message.CompressedMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;

import java.io.OutputStream;

/**
 * Builds a {@link CompressedMessage} that writes to a stream.
 */
public class CompressedMessageGenerator {

    private final OutputStream target;
    private final int algorithm;
    private final boolean compatible;

    /**
     * @param algorithm  0 none, 1 ZIP, 2 ZLIB, 3 BZIP2
     * @param compatible  whether the packet is written in the old format with an indeterminate length
     */
    public CompressedMessageGenerator(final OutputStream target, final int algorithm, final boolean compatible) {
        this.target = target;
        this.algorithm = algorithm;
        this.compatible = compatible;
    }

    /**
     * @return a {@link CompressedMessage}
     */
    public Message build() throws MessageException {
        if (target == null) {
            throw new MessageException("No stream to write the compressed message to");
        }
        if (algorithm < 0 || algorithm > 3) {
            throw new MessageException("Unknown compression algorithm " + algorithm);
        }
        return new CompressedMessage(target, algorithm, compatible);
    }
}
