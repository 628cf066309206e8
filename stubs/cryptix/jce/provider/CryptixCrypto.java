// Stand-in for the Cryptix JCE provider (not served): registers as "CryptixCrypto" and offers its ciphers, digests, MACs and signatures through BouncyCastle's implementations.
package cryptix.jce.provider;

import cryptix.openpgp.util.BouncyCastle;

import java.security.Provider;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * The algorithms the code takes from this provider, each carried out by the BouncyCastle class
 * that implements it.
 */
public class CryptixCrypto extends Provider {

    private static final long serialVersionUID = 1L;

    public CryptixCrypto() {
        super("CryptixCrypto", "1.0", "Cryptix algorithms (BouncyCastle implementations)");
        final Provider bc = BouncyCastle.provider();
        offer(bc, "Cipher", "RSA/ECB/PKCS#1", "RSA/PKCS1");
        offer(bc, "Cipher", "RSAES-OAEP-SHA1", "RSA/OAEP");
        put("Cipher.RSAES-OAEP-SHA256", OaepSha256.class.getName());
        offer(bc, "Cipher", "ElGamal/ECB/PKCS#1", "ELGAMAL/PKCS1");
        offer(bc, "Cipher", "CAST5", "CAST5");
        offer(bc, "Cipher", "Twofish", "Twofish");
        offer(bc, "KeyGenerator", "HMAC", "HMACSHA1");
        offer(bc, "KeyPairGenerator", "ElGamal", "ElGamal");
        offer(bc, "Mac", "HMAC-RIPEMD160", "HMACRIPEMD160");
        offer(bc, "MessageDigest", "RIPEMD160", "RIPEMD160");
        offer(bc, "Signature", "MD5withRSA", "MD5withRSA");
        offer(bc, "Signature", "SHA1withRSA", "SHA1withRSA");
        offer(bc, "Signature", "SHA-256/RSA/PKCS#1", "SHA256withRSA");
        offer(bc, "Signature", "SHA-384/RSA/PKCS#1", "SHA384withRSA");
        offer(bc, "Signature", "SHA-512/RSA/PKCS#1", "SHA512withRSA");
        offer(bc, "Signature", "RawDSA", "NONEwithDSA");
    }

    private void offer(final Provider bc, final String type, final String name, final String bcName) {
        final Provider.Service service = bc.getService(type, bcName);
        if (service == null) {
            throw new IllegalStateException("BouncyCastle offers no " + type + " " + bcName);
        }
        put(type + "." + name, service.getClassName());
    }

    /**
     * RSA with OAEP padding, SHA-256 and MGF1 with SHA-256.
     */
    public static final class OaepSha256 extends org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi {
        public OaepSha256() {
            super(new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        }
    }
}
