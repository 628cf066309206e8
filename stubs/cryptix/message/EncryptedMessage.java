// Stand-in for the Cryptix message classes (not served): an OpenPGP public-key encrypted message, decrypted and made through BouncyCastle OpenPGP.
package cryptix.message;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.util.BouncyCastle;
import cryptix.pki.KeyBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.List;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * Data encrypted to the keys of one or more recipients. A message read from a stream is decrypted
 * with the recipient's secret key ({@link #setKeyBundle(KeyBundle)}, {@link #setPassphrase(char[])},
 * {@link #setupInputStream()}); a message to be written encrypts what is written to
 * {@link #setupOutputStream()}.
 */
public class EncryptedMessage extends Message {

    private static final int BUFFER_SIZE = 1 << 16;

    private final PGPEncryptedDataList encrypted;
    private final OutputStream target;
    private final List<PGPKeyBundle> recipients;
    private final boolean compatible;
    private PGPKeyBundle keyBundle;
    private char[] passphrase = new char[0];
    private PGPPublicKeyEncryptedData opened;

    /**
     * An encrypted message read from a stream.
     */
    public EncryptedMessage(final PGPEncryptedDataList encrypted) {
        this.encrypted = encrypted;
        this.target = null;
        this.recipients = null;
        this.compatible = false;
    }

    /**
     * An encrypted message to be written.
     *
     * @param recipients  the bundles whose encryption keys may decrypt it
     * @param compatible  whether the data is encrypted the way older readers expect (CAST5, no
     *        integrity packet, written with its length once closed); otherwise AES-256 with an
     *        integrity packet, written in chunks
     */
    public EncryptedMessage(final OutputStream target, final List<PGPKeyBundle> recipients, final boolean compatible) {
        this.encrypted = null;
        this.target = target;
        this.recipients = recipients;
        this.compatible = compatible;
    }

    public void setKeyBundle(final KeyBundle bundle) throws MessageException {
        if (!(bundle instanceof PGPKeyBundle)) {
            throw new MessageException("Not an OpenPGP key bundle");
        }
        this.keyBundle = (PGPKeyBundle) bundle;
    }

    public void setPassphrase(final char[] passphrase) {
        this.passphrase = passphrase == null ? new char[0] : passphrase.clone();
    }

    /**
     * @return the decrypted packets
     * @throws MessageException if the message is not encrypted to a secret key of the bundle, or the
     *         passphrase does not unlock it
     */
    @Override
    public InputStream setupInputStream() throws MessageException {
        if (encrypted == null) {
            return super.setupInputStream();
        }
        if (keyBundle == null) {
            throw new MessageException("No key bundle to decrypt with");
        }
        for (PGPEncryptedData data : encrypted) {
            if (!(data instanceof PGPPublicKeyEncryptedData)) {
                continue;
            }
            final PGPPublicKeyEncryptedData candidate = (PGPPublicKeyEncryptedData) data;
            final PGPSecretKey secret = keyBundle.getSecretKey(candidate.getKeyID());
            if (secret == null) {
                continue;
            }
            try {
                final PGPPrivateKey key = secret.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder(
                        new JcaPGPDigestCalculatorProviderBuilder().setProvider(BouncyCastle.provider()).build())
                        .setProvider(BouncyCastle.provider()).build(passphrase));
                final InputStream in = candidate.getDataStream(
                        new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(BouncyCastle.provider()).build(key));
                opened = candidate;
                return in;
            } catch (PGPException e) {
                throw new MessageException("Cannot decrypt with key " + Long.toHexString(candidate.getKeyID()).toUpperCase()
                        + ": " + e.getMessage(), e);
            }
        }
        throw new MessageException("The message is not encrypted to a secret key of the key bundle");
    }

    /**
     * @return whether the decrypted data carries an integrity check (MDC)
     */
    public boolean isIntegrityProtected() {
        return opened != null && opened.isIntegrityProtected();
    }

    /**
     * @return whether the integrity check matches; to be called once the data was read to its end
     */
    public boolean verifyMDC() throws MessageException {
        if (opened == null) {
            throw new MessageException("The message was not decrypted");
        }
        try {
            return opened.verify();
        } catch (PGPException | IOException e) {
            throw new MessageException("Cannot check the integrity: " + e.getMessage(), e);
        }
    }

    /**
     * @return the stream the packets to encrypt are written to; closing it ends the encrypted
     *         packet (the target stays open)
     */
    public OutputStream setupOutputStream() throws MessageException {
        if (target == null) {
            throw new MessageException("An encrypted message read from a stream cannot be written");
        }
        final PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(compatible ? SymmetricKeyAlgorithmTags.CAST5 : SymmetricKeyAlgorithmTags.AES_256)
                        .setWithIntegrityPacket(!compatible).setSecureRandom(new SecureRandom())
                        .setProvider(BouncyCastle.provider()));
        for (PGPKeyBundle bundle : recipients) {
            final PGPPublicKey key = bundle.getEncryptionKey();
            if (key == null) {
                throw new MessageException("A key bundle has no encryption key");
            }
            generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(BouncyCastle.provider()));
        }
        if (compatible) {
            return new BufferedPacketOutputStream() {
                @Override
                protected void emit(final byte[] body) throws IOException {
                    try (OutputStream out = generator.open(target, body.length)) {
                        out.write(body);
                    } catch (PGPException e) {
                        throw new IOException("Cannot encrypt: " + e.getMessage(), e);
                    }
                }
            };
        }
        try {
            return generator.open(target, new byte[BUFFER_SIZE]);
        } catch (IOException | PGPException e) {
            throw new MessageException("Cannot start the encrypted packet: " + e.getMessage(), e);
        }
    }
}
