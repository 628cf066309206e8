// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP private key (a BouncyCastle OpenPGP private key).
package cryptix.openpgp;

import cryptix.openpgp.packet.PGPKeyPacket;
import cryptix.openpgp.packet.PGPSecretKeyPacket;

import java.security.PrivateKey;

/**
 * The private half of an OpenPGP key, unlocked.
 */
public class PGPPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final transient org.bouncycastle.openpgp.PGPPrivateKey key;
    private final transient org.bouncycastle.openpgp.PGPPublicKey publicKey;
    private final PGPSecretKeyPacket packet;

    /**
     * @param key  the unlocked private key
     * @param publicKey  its public key
     */
    public PGPPrivateKey(final org.bouncycastle.openpgp.PGPPrivateKey key,
            final org.bouncycastle.openpgp.PGPPublicKey publicKey) {
        this.key = key;
        this.publicKey = publicKey;
        this.packet = new PGPSecretKeyPacket(publicKey);
    }

    /**
     * @return the BouncyCastle OpenPGP form of the key
     */
    public org.bouncycastle.openpgp.PGPPrivateKey getKey() {
        return key;
    }

    /**
     * @return the BouncyCastle OpenPGP form of its public key
     */
    public org.bouncycastle.openpgp.PGPPublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the key packet
     */
    public PGPKeyPacket getPacket() {
        return packet;
    }

    @Override
    public String getAlgorithm() {
        return PGPPublicKey.of(publicKey).getAlgorithm();
    }

    @Override
    public String getFormat() {
        return "OpenPGP";
    }

    /**
     * @return the OpenPGP encoding of the secret key material
     */
    @Override
    public byte[] getEncoded() {
        return key.getPrivateKeyDataPacket().getEncoded();
    }
}
