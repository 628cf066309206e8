// Stand-in for the Cryptix OpenPGP library (not served): checks a signature over data fed to it, with a public key (BouncyCastle OpenPGP).
package cryptix.openpgp.algorithm;

import cryptix.openpgp.util.BouncyCastle;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * A signature check with one key: the signed data is fed with {@link #update(byte[], int, int)}
 * (and kept) until the signature is known, then {@link #verify(PGPSignature)} checks it.
 */
public class PGPSigner {

    private final org.bouncycastle.openpgp.PGPPublicKey key;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int hashAlgorithm = -1;

    public PGPSigner(final org.bouncycastle.openpgp.PGPPublicKey key) {
        this.key = key;
    }

    /**
     * Starts a check of a signature made with the given hash algorithm.
     */
    public void initVerify(final int hashAlgorithmId, final PGPAlgorithmFactory algorithms) {
        if (algorithms.getHashAlgorithmName(hashAlgorithmId) == null) {
            throw new IllegalArgumentException("Unknown hash algorithm " + hashAlgorithmId);
        }
        this.hashAlgorithm = hashAlgorithmId;
        data.reset();
    }

    public void update(final byte[] buf, final int off, final int len) {
        data.write(buf, off, len);
    }

    /**
     * @return whether the signature was made by the key over the data fed, with the hash algorithm
     *         given to {@link #initVerify(int, PGPAlgorithmFactory)}
     */
    public boolean verify(final PGPSignature signature) throws PGPException {
        if (hashAlgorithm < 0) {
            throw new IllegalStateException("initVerify was not called");
        }
        if (signature.getHashAlgorithm() != hashAlgorithm || signature.getKeyID() != key.getKeyID()) {
            return false;
        }
        signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BouncyCastle.provider()), key);
        signature.update(data.toByteArray());
        return signature.verify();
    }
}
