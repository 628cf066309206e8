// Stand-in for the Cryptix message classes (not served): an OpenPGP signature, checked or made through BouncyCastle OpenPGP.
package cryptix.message;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.algorithm.PGPSigner;
import cryptix.openpgp.util.BouncyCastle;
import cryptix.pki.KeyBundle;

import java.io.IOException;
import java.security.MessageDigest;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * A signature over data: one read from a stream (to check) or one just made.
 */
public class SignedMessage extends Message {

    private final PGPSignature signature;
    private LiteralMessage contents;

    public SignedMessage(final PGPSignature signature) {
        this.signature = signature;
    }

    /**
     * @return the BouncyCastle form of the signature
     */
    public PGPSignature getSignature() {
        return signature;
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
     * Names the literal message whose data the signature covers (a signature that comes before its data).
     */
    public void setContents(final LiteralMessage message) throws MessageException {
        if (message == null) {
            throw new MessageException("No literal message for the signature");
        }
        this.contents = message;
    }

    /**
     * @return the literal message set by {@link #setContents(LiteralMessage)}; null if none
     */
    public LiteralMessage getContents() {
        return contents;
    }

    /**
     * Starts checking the signature with the signer's key from the bundle; the signed data follows
     * with {@link #update(byte[], int, int)}.
     */
    public void initVerify(final KeyBundle bundle) throws MessageException {
        final PGPPublicKey key = signerKey(bundle, signature.getKeyID());
        try {
            signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BouncyCastle.provider()), key);
        } catch (PGPException e) {
            throw new MessageException("Cannot check the signature: " + e.getMessage(), e);
        }
    }

    /**
     * @return the key of the bundle (main key or subkey) with the key id
     */
    public static PGPPublicKey signerKey(final KeyBundle bundle, final long keyId) throws MessageException {
        if (bundle instanceof PGPKeyBundle) {
            final PGPKeyBundle pgp = (PGPKeyBundle) bundle;
            for (java.util.Iterator<java.security.PublicKey> it = pgp.getPublicKeys(); it.hasNext();) {
                final PGPPublicKey key = ((cryptix.openpgp.PGPPublicKey) it.next()).getKey();
                if (key.getKeyID() == keyId) {
                    return key;
                }
            }
            for (java.util.Iterator<java.security.PublicKey> it = pgp.getPublicSubKeys(); it.hasNext();) {
                final PGPPublicKey key = ((cryptix.openpgp.PGPPublicKey) it.next()).getKey();
                if (key.getKeyID() == keyId) {
                    return key;
                }
            }
        }
        throw new MessageException("The key " + Long.toHexString(keyId).toUpperCase() + " that made the signature is not in the key bundle");
    }

    public void update(final byte[] buf, final int off, final int len) {
        signature.update(buf, off, len);
    }

    /**
     * @return whether the signature matches the data given since {@link #initVerify(KeyBundle)}
     */
    public boolean verify() throws MessageException {
        try {
            return signature.verify();
        } catch (PGPException e) {
            throw new MessageException("Cannot check the signature: " + e.getMessage(), e);
        }
    }

    /**
     * Checks the signature over data fed to a signer (a clear-signed text).
     *
     * @param digest  the digest that saw the same data
     * @param signer  the signer that saw the data, with the signer's key
     */
    public boolean verify(final MessageDigest digest, final PGPSigner signer) throws MessageException {
        try {
            return signer.verify(signature);
        } catch (PGPException e) {
            throw new MessageException("Cannot check the signature: " + e.getMessage(), e);
        }
    }

    /**
     * @return the signature packet
     */
    public byte[] getEncoded() throws MessageException {
        try {
            return signature.getEncoded();
        } catch (IOException e) {
            throw new MessageException("Cannot encode the signature: " + e.getMessage(), e);
        }
    }
}
