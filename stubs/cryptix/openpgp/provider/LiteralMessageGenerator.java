// Stand-in for the Cryptix OpenPGP library (not served): builds a literal data message to be written.
package cryptix.openpgp.provider;

import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;

import java.io.OutputStream;

/**
 * Builds a {@link LiteralMessage} that writes to a stream.
 */
public class LiteralMessageGenerator {

    private final OutputStream target;
    private final boolean compatible;
    private final String fileName;

    /**
     * @param compatible  whether the packet is written in the old format with its length
     * @param fileName  the file name stored with the data; null for none
     */
    public LiteralMessageGenerator(final OutputStream target, final boolean compatible, final String fileName) {
        this.target = target;
        this.compatible = compatible;
        this.fileName = fileName;
    }

    /**
     * @return a {@link LiteralMessage}
     */
    public Message build() throws MessageException {
        if (target == null) {
            throw new MessageException("No stream to write the literal message to");
        }
        return new LiteralMessage(target, compatible, fileName);
    }
}
