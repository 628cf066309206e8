// Stand-in for the Cryptix OpenPGP library (not served): a key bundle as an ASCII-armoured key block.
package cryptix.openpgp;

import cryptix.message.MessageException;
import cryptix.openpgp.util.ArmoredOutputStream;
import cryptix.pki.KeyBundleException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The armoured text of a key bundle ("BEGIN PGP PUBLIC KEY BLOCK" or "BEGIN PGP PRIVATE KEY BLOCK").
 */
public class PGPArmouredMessage {

    private final PGPKeyBundle bundle;

    public PGPArmouredMessage(final PGPKeyBundle bundle) {
        this.bundle = bundle;
    }

    public byte[] getEncoded() throws MessageException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(text)) {
            out.write(bundle.getEncoded());
        } catch (IOException | KeyBundleException e) {
            throw new MessageException("Cannot armour the key: " + e.getMessage(), e);
        }
        return text.toByteArray();
    }
}
