// Stand-in for the Cryptix OpenPGP library (not served): the OpenPGP algorithm ids and their names.
package cryptix.openpgp.algorithm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of the OpenPGP public key and hash algorithms. More hash algorithms can be registered.
 */
public class PGPAlgorithmFactory {

    private static final PGPAlgorithmFactory DEFAULT = new PGPAlgorithmFactory();

    private final Map<String, Integer> hashIdsByTextName = new ConcurrentHashMap<>();
    private final Map<Integer, String> hashJcaNames = new ConcurrentHashMap<>();

    private PGPAlgorithmFactory() {
        registerHashAlgorithm(1, "MD5", "MD5");
        registerHashAlgorithm(2, "SHA-1", "SHA1");
        registerHashAlgorithm(3, "RIPEMD160", "RIPEMD160");
    }

    /**
     * @return the factory shared by all users
     */
    public static PGPAlgorithmFactory getDefaultInstance() {
        return DEFAULT;
    }

    /**
     * @param id  the OpenPGP hash algorithm id
     * @param jcaName  the JCA name of the digest
     * @param textName  the name used in armor headers ("Hash: SHA256")
     */
    public void registerHashAlgorithm(final int id, final String jcaName, final String textName) {
        hashIdsByTextName.put(textName.toUpperCase(), id);
        hashJcaNames.put(id, jcaName);
    }

    /**
     * @return the id of a hash algorithm named as in armor headers
     * @throws IllegalArgumentException for an unknown name
     */
    public int getHashAlgorithmIDFromTextName(final String textName) {
        final Integer id = hashIdsByTextName.get(textName.trim().toUpperCase());
        if (id == null) {
            throw new IllegalArgumentException("Unknown hash algorithm " + textName);
        }
        return id;
    }

    /**
     * @return the JCA digest name of a hash algorithm id; null if unknown
     */
    public String getHashAlgorithmName(final int id) {
        return hashJcaNames.get(id);
    }

    /**
     * @return the name of an OpenPGP public key algorithm id
     */
    public String getPublicKeyName(final int id) {
        switch (id) {
            case 1:
            case 2:
            case 3:
                return "RSA";
            case 16:
            case 20:
                return "ElGamal";
            case 17:
                return "DSA";
            case 18:
                return "ECDH";
            case 19:
                return "ECDSA";
            case 22:
                return "EdDSA";
            default:
                return "Unknown(" + id + ")";
        }
    }
}
