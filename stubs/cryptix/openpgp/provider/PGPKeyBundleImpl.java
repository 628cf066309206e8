// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP key bundle kept as BouncyCastle OpenPGP keys.
package cryptix.openpgp.provider;

import cryptix.openpgp.PGPCertificate;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPrincipal;
import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.util.BouncyCastle;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyBundleException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicSubkeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/**
 * A key bundle: the main key (with its user ids and self-signatures), the subkeys (with their
 * binding signatures) and, in a private bundle, the secret keys locked with a passphrase.
 */
public class PGPKeyBundleImpl extends PGPKeyBundle {

    private org.bouncycastle.openpgp.PGPPublicKey master;
    private final List<org.bouncycastle.openpgp.PGPPublicKey> subKeys = new ArrayList<>();
    private final Map<Long, PGPSecretKey> secretKeys = new LinkedHashMap<>();

    /**
     * An empty bundle.
     */
    public PGPKeyBundleImpl() {
    }

    /**
     * The bundle of a public key ring.
     */
    public PGPKeyBundleImpl(final PGPPublicKeyRing ring) {
        for (org.bouncycastle.openpgp.PGPPublicKey key : ring) {
            addKey(key);
        }
    }

    /**
     * The bundle of a secret key ring.
     */
    public PGPKeyBundleImpl(final PGPSecretKeyRing ring) {
        for (PGPSecretKey secret : ring) {
            addKey(secret.getPublicKey());
            secretKeys.put(secret.getKeyID(), secret);
        }
        for (Iterator<org.bouncycastle.openpgp.PGPPublicKey> it = ring.getExtraPublicKeys(); it.hasNext();) {
            addKey(it.next());
        }
    }

    private void addKey(final org.bouncycastle.openpgp.PGPPublicKey key) {
        if (key.isMasterKey() && master == null) {
            master = key;
        } else {
            subKeys.removeIf(k -> k.getKeyID() == key.getKeyID());
            subKeys.add(key);
        }
    }

    @Override
    public Iterator<PublicKey> getPublicKeys() {
        final List<PublicKey> keys = new ArrayList<>(1);
        if (master != null) {
            keys.add(PGPPublicKey.of(master));
        }
        return keys.iterator();
    }

    @Override
    public Iterator<PublicKey> getPublicSubKeys() {
        final List<PublicKey> keys = new ArrayList<>(subKeys.size());
        for (org.bouncycastle.openpgp.PGPPublicKey key : subKeys) {
            keys.add(PGPPublicKey.of(key));
        }
        return keys.iterator();
    }

    @Override
    public Iterator<PGPPrincipal> getPrincipals() {
        if (master == null) {
            return Collections.emptyIterator();
        }
        final List<PGPPrincipal> principals = new ArrayList<>();
        for (Iterator<String> ids = master.getUserIDs(); ids.hasNext();) {
            principals.add(new PGPPrincipal(ids.next()));
        }
        return principals.iterator();
    }

    @Override
    public boolean containsPrivateKey() {
        return !secretKeys.isEmpty();
    }

    @Override
    public PGPSecretKey getSecretKey(final long keyId) {
        return secretKeys.get(keyId);
    }

    @Override
    public org.bouncycastle.openpgp.PGPPublicKey getEncryptionKey() {
        for (int i = subKeys.size() - 1; i >= 0; i--) {
            if (subKeys.get(i).isEncryptionKey()) {
                return subKeys.get(i);
            }
        }
        return master != null && master.isEncryptionKey() ? master : null;
    }

    @Override
    public PrivateKey getPrivateKey(final PublicKey key, final char[] passphrase) throws UnrecoverableKeyException {
        final PGPSecretKey secret = secretKeys.get(keyIdOf(key));
        if (secret == null) {
            return null;
        }
        try {
            final org.bouncycastle.openpgp.PGPPrivateKey privateKey = secret.extractPrivateKey(
                    new JcePBESecretKeyDecryptorBuilder(new JcaPGPDigestCalculatorProviderBuilder()
                            .setProvider(BouncyCastle.provider()).build())
                            .setProvider(BouncyCastle.provider()).build(passphrase == null ? new char[0] : passphrase));
            return new PGPPrivateKey(privateKey, secret.getPublicKey());
        } catch (PGPException e) {
            final UnrecoverableKeyException u = new UnrecoverableKeyException("The passphrase does not unlock the key: " + e.getMessage());
            u.initCause(e);
            throw u;
        }
    }

    private static long keyIdOf(final PublicKey key) {
        if (!(key instanceof PGPPublicKey)) {
            throw new IllegalArgumentException("Not an OpenPGP key: " + key);
        }
        return ((PGPPublicKey) key).getKey().getKeyID();
    }

    @Override
    public byte[] getEncoded() throws KeyBundleException {
        if (master == null) {
            throw new KeyBundleException("The key bundle holds no key");
        }
        try {
            if (secretKeys.isEmpty()) {
                final List<org.bouncycastle.openpgp.PGPPublicKey> keys = new ArrayList<>();
                keys.add(master);
                keys.addAll(subKeys);
                return new PGPPublicKeyRing(keys).getEncoded();
            }
            final List<PGPSecretKey> secrets = new ArrayList<>(secretKeys.values());
            secrets.sort((a, b) -> Boolean.compare(b.isMasterKey(), a.isMasterKey()));
            PGPSecretKeyRing ring = new PGPSecretKeyRing(secrets);
            for (org.bouncycastle.openpgp.PGPPublicKey sub : subKeys) {
                if (!secretKeys.containsKey(sub.getKeyID())) {
                    ring = PGPSecretKeyRing.insertOrReplacePublicKey(ring, sub);
                }
            }
            return ring.getEncoded();
        } catch (IOException | IllegalArgumentException e) {
            throw new KeyBundleException("Cannot encode the key bundle: " + e.getMessage(), e);
        }
    }

    @Override
    public void addCertificate(final Certificate certificate) throws KeyBundleException {
        if (!(certificate instanceof PGPCertificate)) {
            throw new KeyBundleException("Not an OpenPGP certificate");
        }
        final org.bouncycastle.openpgp.PGPPublicKey certified = ((PGPCertificate) certificate).getKey();
        if (master == null) {
            master = certified;
            return;
        }
        if (master.getKeyID() != certified.getKeyID()) {
            throw new KeyBundleException("The certificate is for another main key");
        }
        for (Iterator<String> ids = certified.getUserIDs(); ids.hasNext();) {
            final String id = ids.next();
            for (Iterator<PGPSignature> sigs = certified.getSignaturesForID(id); sigs.hasNext();) {
                master = org.bouncycastle.openpgp.PGPPublicKey.addCertification(master, id, sigs.next());
            }
        }
    }

    @Override
    public void addPrivateKey(final PrivateKey key, final PublicKey publicKey, final char[] passphrase,
            final SecureRandom random) throws KeyBundleException {
        final org.bouncycastle.openpgp.PGPPublicKey pub = master != null && master.getKeyID() == keyIdOf(publicKey)
                ? master : ((PGPPublicKey) publicKey).getKey();
        secretKeys.put(pub.getKeyID(), lock(key, pub, true, passphrase, random));
        if (master == null) {
            master = pub;
        }
    }

    @Override
    public void addPublicSubKey(final PublicKey subKey, final PrivateKey mainPrivateKey, final Date expiration)
            throws KeyBundleException {
        if (master == null) {
            throw new KeyBundleException("The key bundle has no main key to bind the subkey to");
        }
        if (!(mainPrivateKey instanceof PGPPrivateKey)) {
            throw new KeyBundleException("Not an OpenPGP private key");
        }
        final org.bouncycastle.openpgp.PGPPublicKey sub = asSubkey(((PGPPublicKey) subKey).getKey());
        try {
            final PGPSignatureGenerator generator = new PGPSignatureGenerator(
                    new JcaPGPContentSignerBuilder(master.getAlgorithm(), HashAlgorithmTags.SHA256)
                            .setProvider(BouncyCastle.provider()));
            generator.init(PGPSignature.SUBKEY_BINDING, ((PGPPrivateKey) mainPrivateKey).getKey());
            final PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
            hashed.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
            if (expiration != null) {
                final long seconds = (expiration.getTime() - sub.getCreationTime().getTime()) / 1000L;
                if (seconds > 0) {
                    hashed.setKeyExpirationTime(false, seconds);
                }
            }
            generator.setHashedSubpackets(hashed.generate());
            final PGPSignature binding = generator.generateCertification(master, sub);
            addKey(org.bouncycastle.openpgp.PGPPublicKey.addCertification(sub, binding));
        } catch (PGPException e) {
            throw new KeyBundleException("Cannot bind the subkey: " + e.getMessage(), e);
        }
    }

    @Override
    public void addPublicSubKey(final PublicKey subKey, final KeyBundle source) throws KeyBundleException {
        final long id = keyIdOf(subKey);
        if (source instanceof PGPKeyBundleImpl) {
            for (org.bouncycastle.openpgp.PGPPublicKey key : ((PGPKeyBundleImpl) source).subKeys) {
                if (key.getKeyID() == id) {
                    addKey(key);
                    return;
                }
            }
        }
        throw new KeyBundleException("The subkey is not in the given key bundle");
    }

    @Override
    public void addPrivateSubKey(final PrivateKey key, final PublicKey publicKey, final char[] passphrase,
            final SecureRandom random) throws KeyBundleException {
        final long id = keyIdOf(publicKey);
        org.bouncycastle.openpgp.PGPPublicKey pub = null;
        for (org.bouncycastle.openpgp.PGPPublicKey sub : subKeys) {
            if (sub.getKeyID() == id) {
                pub = sub;
            }
        }
        if (pub == null) {
            pub = asSubkey(((PGPPublicKey) publicKey).getKey());
            addKey(pub);
        }
        secretKeys.put(id, lock(key, pub, false, passphrase, random));
    }

    private static org.bouncycastle.openpgp.PGPPublicKey asSubkey(final org.bouncycastle.openpgp.PGPPublicKey key)
            throws KeyBundleException {
        if (!key.isMasterKey()) {
            return key;
        }
        try {
            return new org.bouncycastle.openpgp.PGPPublicKey(new PublicSubkeyPacket(key.getVersion(), key.getAlgorithm(),
                    key.getCreationTime(), key.getPublicKeyPacket().getKey()), new JcaKeyFingerprintCalculator());
        } catch (PGPException e) {
            throw new KeyBundleException("Cannot make a subkey: " + e.getMessage(), e);
        }
    }

    private static PGPSecretKey lock(final PrivateKey key, final org.bouncycastle.openpgp.PGPPublicKey pub,
            final boolean isMaster, final char[] passphrase, final SecureRandom random) throws KeyBundleException {
        if (!(key instanceof PGPPrivateKey)) {
            throw new KeyBundleException("Not an OpenPGP private key");
        }
        try {
            final PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder()
                    .setProvider(BouncyCastle.provider()).build().get(HashAlgorithmTags.SHA1);
            PBESecretKeyEncryptor encryptor = null;
            if (passphrase != null && passphrase.length > 0) {
                encryptor = new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1)
                        .setProvider(BouncyCastle.provider())
                        .setSecureRandom(random == null ? new SecureRandom() : random).build(passphrase);
            }
            return new PGPSecretKey(((PGPPrivateKey) key).getKey(), pub, sha1, isMaster, encryptor);
        } catch (PGPException e) {
            throw new KeyBundleException("Cannot lock the secret key: " + e.getMessage(), e);
        }
    }
}
