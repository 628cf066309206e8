// Stand-in for the Cryptix OpenPGP library (not served): the one-pass signature packet that comes before signed data (BouncyCastle OpenPGP).
package cryptix.openpgp;

import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.SignedMessage;
import cryptix.openpgp.util.BouncyCastle;
import cryptix.pki.KeyBundle;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Announces a signature that follows the data: the data is fed while it is read, then the
 * signature that follows is checked with {@link #verify(SignedMessage)}.
 */
public class PGPOnePassSignatureMessage extends Message {

    private final PGPOnePassSignature signature;

    public PGPOnePassSignatureMessage(final PGPOnePassSignature signature) {
        this.signature = signature;
    }

    /**
     * @return the 8-byte key id of the signing key
     */
    public byte[] getSignerKeyId() {
        final long id = signature.getKeyID();
        final byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (id >>> (56 - 8 * i));
        }
        return bytes;
    }

    /**
     * Starts the check with the signer's key from the bundle.
     */
    public void initVerify(final KeyBundle bundle) throws MessageException {
        try {
            signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BouncyCastle.provider()),
                    SignedMessage.signerKey(bundle, signature.getKeyID()));
        } catch (PGPException e) {
            throw new MessageException("Cannot check the signature: " + e.getMessage(), e);
        }
    }

    public void update(final byte[] buf, final int off, final int len) {
        signature.update(buf, off, len);
    }

    /**
     * @param trailer  the signature that followed the data
     * @return whether it matches the data
     */
    public boolean verify(final SignedMessage trailer) throws MessageException {
        try {
            return signature.verify(trailer.getSignature());
        } catch (PGPException e) {
            throw new MessageException("Cannot check the signature: " + e.getMessage(), e);
        }
    }
}
