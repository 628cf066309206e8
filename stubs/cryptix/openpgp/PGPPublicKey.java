// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP public key, a BouncyCastle OpenPGP key with its JCA form.
package cryptix.openpgp;

import cryptix.openpgp.packet.PGPKeyPacket;
import cryptix.openpgp.packet.PGPPublicKeyPacket;
import cryptix.openpgp.util.BouncyCastle;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;

/**
 * An OpenPGP public key (a main key or a subkey). The key of an RSA, DSA, ElGamal or EC key is
 * also an {@link RSAPublicKey}, {@link DSAPublicKey}, {@link DHPublicKey} or {@link ECPublicKey}.
 */
public class PGPPublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final transient org.bouncycastle.openpgp.PGPPublicKey key;
    private final PublicKey jcaKey;
    private final PGPPublicKeyPacket packet;

    PGPPublicKey(final org.bouncycastle.openpgp.PGPPublicKey key, final PublicKey jcaKey) {
        this.key = key;
        this.jcaKey = jcaKey;
        this.packet = new PGPPublicKeyPacket(key);
    }

    /**
     * @return the key for a BouncyCastle OpenPGP public key
     * @throws IllegalArgumentException if the key material cannot be read
     */
    public static PGPPublicKey of(final org.bouncycastle.openpgp.PGPPublicKey key) {
        final PublicKey jca;
        try {
            jca = new JcaPGPKeyConverter().setProvider(BouncyCastle.provider()).getPublicKey(key);
        } catch (PGPException e) {
            throw new IllegalArgumentException("Unreadable OpenPGP key " + Long.toHexString(key.getKeyID()), e);
        }
        if (jca instanceof RSAPublicKey) {
            return new Rsa(key, (RSAPublicKey) jca);
        }
        if (jca instanceof DSAPublicKey) {
            return new Dsa(key, (DSAPublicKey) jca);
        }
        if (jca instanceof DHPublicKey) {
            return new ElGamal(key, (DHPublicKey) jca);
        }
        if (jca instanceof ECPublicKey) {
            return new Ec(key, (ECPublicKey) jca);
        }
        return new PGPPublicKey(key, jca);
    }

    /**
     * @return the BouncyCastle OpenPGP form of the key
     */
    public org.bouncycastle.openpgp.PGPPublicKey getKey() {
        return key;
    }

    /**
     * @return the key packet
     */
    public PGPKeyPacket getPacket() {
        return packet;
    }

    /**
     * @return the JCA name of the algorithm ("RSA", "DSA", "ElGamal", "EC", ...)
     */
    @Override
    public String getAlgorithm() {
        return jcaKey.getAlgorithm();
    }

    /**
     * @return "OpenPGP"
     */
    @Override
    public String getFormat() {
        return "OpenPGP";
    }

    /**
     * @return the OpenPGP encoding of the key with its signatures; null if it cannot be encoded
     */
    @Override
    public byte[] getEncoded() {
        try {
            return key.getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PGPPublicKey && Arrays.equals(((PGPPublicKey) o).key.getFingerprint(), key.getFingerprint());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(key.getKeyID());
    }

    static final class Rsa extends PGPPublicKey implements RSAPublicKey {
        private static final long serialVersionUID = 1L;
        private final RSAPublicKey jca;

        Rsa(final org.bouncycastle.openpgp.PGPPublicKey key, final RSAPublicKey jca) {
            super(key, jca);
            this.jca = jca;
        }

        @Override
        public BigInteger getModulus() {
            return jca.getModulus();
        }

        @Override
        public BigInteger getPublicExponent() {
            return jca.getPublicExponent();
        }
    }

    static final class Dsa extends PGPPublicKey implements DSAPublicKey {
        private static final long serialVersionUID = 1L;
        private final DSAPublicKey jca;

        Dsa(final org.bouncycastle.openpgp.PGPPublicKey key, final DSAPublicKey jca) {
            super(key, jca);
            this.jca = jca;
        }

        @Override
        public DSAParams getParams() {
            return jca.getParams();
        }

        @Override
        public BigInteger getY() {
            return jca.getY();
        }
    }

    static final class ElGamal extends PGPPublicKey implements DHPublicKey {
        private static final long serialVersionUID = 1L;
        private final DHPublicKey jca;

        ElGamal(final org.bouncycastle.openpgp.PGPPublicKey key, final DHPublicKey jca) {
            super(key, jca);
            this.jca = jca;
        }

        @Override
        public DHParameterSpec getParams() {
            return jca.getParams();
        }

        @Override
        public BigInteger getY() {
            return jca.getY();
        }
    }

    static final class Ec extends PGPPublicKey implements ECPublicKey {
        private static final long serialVersionUID = 1L;
        private final ECPublicKey jca;

        Ec(final org.bouncycastle.openpgp.PGPPublicKey key, final ECPublicKey jca) {
            super(key, jca);
            this.jca = jca;
        }

        @Override
        public ECParameterSpec getParams() {
            return jca.getParams();
        }

        @Override
        public ECPoint getW() {
            return jca.getW();
        }
    }
}
