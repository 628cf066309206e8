// Stand-in for the Cryptix OpenPGP library (not served): a JCA CertStore ("OpenPGP/KeyRing") over a collection of OpenPGP key certificates.
package cryptix.openpgp.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds certificates in the collection it is given; OpenPGP has no revocation lists of this
 * kind, so none are found.
 */
public class PGPKeyRingCertStore extends CertStoreSpi {

    private final Collection<?> certificates;

    public PGPKeyRingCertStore(final CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        if (!(params instanceof CollectionCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("CollectionCertStoreParameters expected");
        }
        this.certificates = ((CollectionCertStoreParameters) params).getCollection();
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(final CertSelector selector) {
        final List<Certificate> found = new ArrayList<>();
        for (Object o : certificates) {
            if (o instanceof Certificate && (selector == null || selector.match((Certificate) o))) {
                found.add((Certificate) o);
            }
        }
        return found;
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(final CRLSelector selector) {
        return Collections.emptyList();
    }
}
