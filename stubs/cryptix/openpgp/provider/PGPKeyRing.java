// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP key ring file (key bundles read and written through BouncyCastle OpenPGP).
package cryptix.openpgp.provider;

import cryptix.message.KeyBundleMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPublicKey;
import cryptix.pki.ExtendedKeyStore;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyBundleException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The key bundles of a key ring, by the short key id of their main key ("0x" and eight upper-case
 * hex digits, e.g. "0x12ABCDEF"); aliases are compared ignoring case. A ring is stored as the
 * binary key blocks one after the other.
 */
public class PGPKeyRing extends ExtendedKeyStore {

    private final Map<String, PGPKeyBundle> bundles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public PGPKeyRing() {
    }

    /**
     * @return the alias of a bundle: the short key id of its main key
     */
    static String aliasOf(final KeyBundle bundle) throws KeyStoreException {
        final Iterator<PublicKey> keys = bundle.getPublicKeys();
        if (!keys.hasNext()) {
            throw new KeyStoreException("The key bundle holds no key");
        }
        return String.format("0x%08X", ((PGPPublicKey) keys.next()).getKey().getKeyID() & 0xFFFFFFFFL);
    }

    @Override
    public void load(final InputStream in, final char[] password) throws IOException, CertificateException {
        bundles.clear();
        if (in == null) {
            return;
        }
        final FsPgpMessageFactory messages = new FsPgpMessageFactory(in);
        try {
            for (Message m = messages.generateMessage(); m != null; m = messages.generateMessage()) {
                if (!(m instanceof KeyBundleMessage)) {
                    throw new CertificateException("The key ring holds a " + m.getClass().getSimpleName());
                }
                setKeyBundleEntry(((KeyBundleMessage) m).getKeyBundle());
            }
        } catch (MessageException | KeyStoreException e) {
            throw new CertificateException("Unreadable key ring: " + e.getMessage(), e);
        }
    }

    @Override
    public void store(final OutputStream out, final char[] password) throws KeyStoreException, IOException {
        for (PGPKeyBundle bundle : bundles.values()) {
            try {
                out.write(bundle.getEncoded());
            } catch (KeyBundleException e) {
                throw new KeyStoreException(e.getMessage(), e);
            }
        }
        out.flush();
    }

    @Override
    public Enumeration<String> aliases() {
        return Collections.enumeration(bundles.keySet());
    }

    @Override
    public boolean containsAlias(final String alias) {
        return bundles.containsKey(alias);
    }

    @Override
    public int size() {
        return bundles.size();
    }

    @Override
    public KeyBundle getKeyBundle(final String alias) {
        return bundles.get(alias);
    }

    @Override
    public boolean isKeyEntry(final String alias) {
        final PGPKeyBundle bundle = bundles.get(alias);
        return bundle != null && bundle.containsPrivateKey();
    }

    @Override
    public void setKeyBundleEntry(final KeyBundle bundle) throws KeyStoreException {
        if (!(bundle instanceof PGPKeyBundle)) {
            throw new KeyStoreException("Not an OpenPGP key bundle");
        }
        bundles.put(aliasOf(bundle), (PGPKeyBundle) bundle);
    }

    @Override
    public void deleteEntry(final String alias) {
        bundles.remove(alias);
    }
}
