// Stand-in for the Cryptix OpenPGP library (not served): reads the OpenPGP messages of a stream one by one (BouncyCastle's object factory).
package cryptix.openpgp.provider;

import cryptix.message.CompressedMessage;
import cryptix.message.EncryptedMessage;
import cryptix.message.KeyBundleMessage;
import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.SignedMessage;
import cryptix.openpgp.PGPOnePassSignatureMessage;
import cryptix.openpgp.util.ArmoredInputStream;
import cryptix.openpgp.util.PGPUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;

/**
 * Reads messages from binary or ASCII-armoured OpenPGP data; several armoured blocks one after
 * the other are read in turn.
 */
public class FsPgpMessageFactory {

    private final InputStream source;
    private final boolean armoured;
    private JcaPGPObjectFactory objects;

    public FsPgpMessageFactory(final InputStream in) throws IOException {
        final InputStream raw = in instanceof ArmoredInputStream || in.markSupported() ? in : new BufferedInputStream(in);
        final InputStream decoded = PGPUtil.getDecoderStream(raw);
        this.armoured = decoded != raw;
        this.source = raw;
        this.objects = new JcaPGPObjectFactory(decoded);
    }

    /**
     * @return the next message: {@link EncryptedMessage}, {@link CompressedMessage},
     *         {@link LiteralMessage}, {@link PGPOnePassSignatureMessage}, {@link SignedMessage} or
     *         {@link KeyBundleMessage}; null at the end of the data
     * @throws MessageException if the next packets form no message
     * @throws IOException if the stream cannot be read
     */
    public Message generateMessage() throws MessageException, IOException {
        while (true) {
            final Object next;
            try {
                next = objects.nextObject();
            } catch (IOException | RuntimeException e) {
                throw new MessageException("Unreadable OpenPGP data: " + e.getMessage(), e);
            }
            if (next == null) {
                if (armoured && source.available() > 0 && nextArmouredBlock()) {
                    continue;
                }
                return null;
            }
            if (next instanceof PGPMarker) {
                continue;
            }
            if (next instanceof PGPEncryptedDataList) {
                return new EncryptedMessage((PGPEncryptedDataList) next);
            }
            if (next instanceof PGPCompressedData) {
                return new CompressedMessage((PGPCompressedData) next);
            }
            if (next instanceof PGPLiteralData) {
                return new LiteralMessage((PGPLiteralData) next);
            }
            if (next instanceof PGPOnePassSignatureList) {
                return new PGPOnePassSignatureMessage(((PGPOnePassSignatureList) next).get(0));
            }
            if (next instanceof PGPSignatureList) {
                return new SignedMessage(((PGPSignatureList) next).get(0));
            }
            if (next instanceof PGPPublicKeyRing) {
                return new KeyBundleMessage(new PGPKeyBundleImpl((PGPPublicKeyRing) next));
            }
            if (next instanceof PGPSecretKeyRing) {
                return new KeyBundleMessage(new PGPKeyBundleImpl((PGPSecretKeyRing) next));
            }
            throw new MessageException("Unsupported OpenPGP object " + next.getClass().getSimpleName());
        }
    }

    /**
     * Starts on the next armoured block after the current one.
     *
     * @return false if only blank text follows
     */
    private boolean nextArmouredBlock() {
        try {
            final ArmoredInputStream next = new ArmoredInputStream(source);
            objects = new JcaPGPObjectFactory(next);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
