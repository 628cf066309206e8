// Stand-in for the Cryptix OpenPGP library (not served): the packet of an OpenPGP key (read through BouncyCastle OpenPGP).
package cryptix.openpgp.packet;

import cryptix.openpgp.algorithm.PGPSigner;

import java.util.Date;

import org.bouncycastle.bcpg.PacketTags;

/**
 * The key packet of a public or secret key.
 */
public class PGPKeyPacket extends PGPPacket {

    private final org.bouncycastle.openpgp.PGPPublicKey key;
    private Integer v23ExpirationDays;

    PGPKeyPacket(final int tag, final org.bouncycastle.openpgp.PGPPublicKey key) {
        super(tag);
        this.key = key;
    }

    static int tagOf(final org.bouncycastle.openpgp.PGPPublicKey key, final boolean secret) {
        if (secret) {
            return key.isMasterKey() ? PacketTags.SECRET_KEY : PacketTags.SECRET_SUBKEY;
        }
        return key.isMasterKey() ? PacketTags.PUBLIC_KEY : PacketTags.PUBLIC_SUBKEY;
    }

    /**
     * @return the packet version (2, 3 or 4)
     */
    public int getVersion() {
        return key.getVersion();
    }

    public Date getCreationDate() {
        return key.getCreationTime();
    }

    /**
     * @return the OpenPGP public key algorithm id (1 RSA, 16 ElGamal, 17 DSA, ...)
     */
    public int getAlgorithmID() {
        return key.getAlgorithm();
    }

    /**
     * @return the validity in days of a version 2 or 3 key (0 for no limit); as set by
     *         {@link #setV23ExpirationDate(int)} when it was set
     */
    public int getV23ExpirationDate() {
        return v23ExpirationDays != null ? v23ExpirationDays : key.getValidDays();
    }

    /**
     * Sets the validity a version 2 or 3 key packet carries; version 4 packets carry it in their
     * self-signature instead, so for them the value is only kept here.
     */
    public void setV23ExpirationDate(final int days) {
        this.v23ExpirationDays = days;
    }

    /**
     * @return a verifier of signatures made by this key
     */
    public PGPSigner getAlgorithm() {
        return new PGPSigner(key);
    }
}
