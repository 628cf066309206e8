// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP key ring offered as a JCA KeyStore ("OpenPGP/KeyRing").
package cryptix.openpgp.provider;

import cryptix.openpgp.PGPCertificate;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPublicKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * A key ring as a key store: each alias is a key bundle; its key is the main private key, its
 * certificate the main key with its user ids. Bundles are added through {@link PGPKeyRing}.
 */
public class PGPKeyRingKeyStore extends KeyStoreSpi {

    private final PGPKeyRing ring = new PGPKeyRing();

    private PGPPublicKey mainKey(final String alias) {
        final PGPKeyBundle bundle = (PGPKeyBundle) ring.getKeyBundle(alias);
        if (bundle == null) {
            return null;
        }
        final Iterator<PublicKey> keys = bundle.getPublicKeys();
        return keys.hasNext() ? (PGPPublicKey) keys.next() : null;
    }

    @Override
    public Key engineGetKey(final String alias, final char[] password) throws UnrecoverableKeyException {
        final PGPPublicKey main = mainKey(alias);
        return main == null ? null : ((PGPKeyBundle) ring.getKeyBundle(alias)).getPrivateKey(main, password);
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        final Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        final PGPPublicKey main = mainKey(alias);
        return main == null ? null : new PGPCertificate(main.getKey());
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        final PGPPublicKey main = mainKey(alias);
        return main == null ? null : main.getKey().getCreationTime();
    }

    @Override
    public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("OpenPGP keys are added to a key ring as key bundles");
    }

    @Override
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("OpenPGP keys are added to a key ring as key bundles");
    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("OpenPGP keys are added to a key ring as key bundles");
    }

    @Override
    public void engineDeleteEntry(final String alias) {
        ring.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return ring.aliases();
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        return ring.containsAlias(alias);
    }

    @Override
    public int engineSize() {
        return ring.size();
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        return ring.isKeyEntry(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        return ring.containsAlias(alias) && !ring.isKeyEntry(alias);
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        if (cert instanceof PGPCertificate) {
            for (Enumeration<String> e = ring.aliases(); e.hasMoreElements();) {
                final String alias = e.nextElement();
                final PGPPublicKey main = mainKey(alias);
                if (main != null && main.getKey().getKeyID() == ((PGPCertificate) cert).getKey().getKeyID()) {
                    return alias;
                }
            }
        }
        return null;
    }

    @Override
    public void engineStore(final OutputStream stream, final char[] password) throws IOException {
        try {
            ring.store(stream, password);
        } catch (KeyStoreException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void engineLoad(final InputStream stream, final char[] password) throws IOException, CertificateException {
        ring.load(stream, password);
    }
}
