// Stand-in for the Cryptix OpenPGP library (not served): signs data with the main key of a private key bundle (BouncyCastle OpenPGP).
package cryptix.openpgp.provider;

import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.SignedMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.util.BouncyCastle;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

/**
 * Makes a one-pass signature (SHA-256, binary document): the one-pass packet goes before the data,
 * the data is fed with {@link #update(byte[], int, int)}, and {@link #build()} gives the signature
 * that goes after it. The caller writes the packets to the message stream.
 */
public class SignedMessageGenerator {

    private final PGPSignatureGenerator generator;

    /**
     * @param target  the stream the signed message is written to (by the caller)
     * @param bundle  a private key bundle
     * @param passphrase  unlocks its main key
     * @throws MessageException if the bundle has no main secret key or the passphrase does not unlock it
     */
    public SignedMessageGenerator(final OutputStream target, final PGPKeyBundle bundle, final char[] passphrase)
            throws MessageException {
        final Iterator<PublicKey> keys = bundle.getPublicKeys();
        if (!keys.hasNext()) {
            throw new MessageException("The key bundle holds no key");
        }
        final PGPPrivateKey key;
        try {
            key = (PGPPrivateKey) bundle.getPrivateKey(keys.next(), passphrase);
        } catch (UnrecoverableKeyException e) {
            throw new MessageException(e.getMessage(), e);
        }
        if (key == null) {
            throw new MessageException("The key bundle holds no secret main key");
        }
        generator = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(),
                HashAlgorithmTags.SHA256).setProvider(BouncyCastle.provider()));
        try {
            generator.init(PGPSignature.BINARY_DOCUMENT, key.getKey());
        } catch (PGPException e) {
            throw new MessageException("Cannot sign with the key: " + e.getMessage(), e);
        }
    }

    /**
     * @return the one-pass signature packet that goes before the data
     */
    public byte[] getEncodedOnePassSignature() throws MessageException {
        try {
            return generator.generateOnePassVersion(false).getEncoded();
        } catch (PGPException | IOException e) {
            throw new MessageException("Cannot make the one-pass signature packet: " + e.getMessage(), e);
        }
    }

    public void update(final byte[] buf, final int off, final int len) {
        generator.update(buf, off, len);
    }

    /**
     * @return the {@link SignedMessage} over the data fed
     */
    public Message build() throws MessageException {
        try {
            return new SignedMessage(generator.generate());
        } catch (PGPException e) {
            throw new MessageException("Cannot make the signature: " + e.getMessage(), e);
        }
    }
}
