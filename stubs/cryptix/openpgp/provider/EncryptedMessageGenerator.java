// Stand-in for the Cryptix OpenPGP library (not served): builds a message encrypted to one or more key bundles.
package cryptix.openpgp.provider;

import cryptix.message.EncryptedMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.openpgp.PGPKeyBundle;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an {@link EncryptedMessage} that writes to a stream.
 */
public class EncryptedMessageGenerator {

    private final OutputStream target;
    private final List<PGPKeyBundle> recipients;
    private final boolean compatible;

    /**
     * @param compatible  whether the data is encrypted the way older readers expect
     */
    public EncryptedMessageGenerator(final OutputStream target, final PGPKeyBundle recipient, final boolean compatible) {
        this(target, new PGPKeyBundle[] {recipient}, compatible);
    }

    /**
     * @param compatible  whether the data is encrypted the way older readers expect
     */
    public EncryptedMessageGenerator(final OutputStream target, final PGPKeyBundle[] recipients, final boolean compatible) {
        this.target = target;
        this.recipients = Arrays.asList(recipients);
        this.compatible = compatible;
    }

    /**
     * @return an {@link EncryptedMessage}
     * @throws MessageException if there is no recipient or a recipient has no encryption key
     */
    public Message build() throws MessageException {
        if (target == null) {
            throw new MessageException("No stream to write the encrypted message to");
        }
        if (recipients.isEmpty() || recipients.contains(null)) {
            throw new MessageException("No key bundle to encrypt to");
        }
        for (PGPKeyBundle bundle : recipients) {
            if (bundle.getEncryptionKey() == null) {
                throw new MessageException("A key bundle has no encryption key");
            }
        }
        return new EncryptedMessage(target, recipients, compatible);
    }
}
