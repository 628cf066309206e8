// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP key certified for a user id (a BouncyCastle OpenPGP key with its self-signature).
package cryptix.openpgp;

import cryptix.openpgp.util.BouncyCastle;

import java.io.IOException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * A main key with the signatures that bind its user ids to it.
 */
public class PGPCertificate extends Certificate {

    private static final long serialVersionUID = 1L;

    private final transient org.bouncycastle.openpgp.PGPPublicKey key;

    public PGPCertificate(final org.bouncycastle.openpgp.PGPPublicKey certifiedKey) {
        super("OpenPGP");
        this.key = certifiedKey;
    }

    /**
     * @return the BouncyCastle form of the key with its certifications
     */
    public org.bouncycastle.openpgp.PGPPublicKey getKey() {
        return key;
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return key.getEncoded();
        } catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage(), e);
        }
    }

    /**
     * Checks every user id certification against the given (signer's) key.
     */
    @Override
    public void verify(final PublicKey signer) throws SignatureException {
        if (!(signer instanceof PGPPublicKey)) {
            throw new SignatureException("Not an OpenPGP key");
        }
        final org.bouncycastle.openpgp.PGPPublicKey signingKey = ((PGPPublicKey) signer).getKey();
        for (Iterator<String> ids = key.getUserIDs(); ids.hasNext();) {
            final String id = ids.next();
            for (Iterator<PGPSignature> sigs = key.getSignaturesForID(id); sigs.hasNext();) {
                final PGPSignature sig = sigs.next();
                try {
                    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BouncyCastle.provider()), signingKey);
                    if (!sig.verifyCertification(id, key)) {
                        throw new SignatureException("Bad certification of " + id);
                    }
                } catch (PGPException e) {
                    throw new SignatureException(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void verify(final PublicKey signer, final String sigProvider) throws SignatureException {
        // The provider name is ignored here and the check runs exactly as the one-argument verify
        // does, whereas java.security.cert.Certificate documents this overload as using the
        // signature engine of the named provider.
        verify(signer);
    }

    @Override
    public String toString() {
        final Iterator<String> ids = key.getUserIDs();
        return "OpenPGP key " + Long.toHexString(key.getKeyID()).toUpperCase() + (ids.hasNext() ? " " + ids.next() : "");
    }

    @Override
    public PublicKey getPublicKey() {
        return PGPPublicKey.of(key);
    }
}
