/*
 * Holds the settings of one key generation. Alias, size and algorithm are fixed at construction,
 * while the user id parts, passphrase, labels and expiry are set afterwards. The getters derive
 * the subkey settings from the master settings and turn the expiration string into a Date on each
 * call, so a bad date only fails when getExpiryDate is read.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.util.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * The settings of an OpenPGP key generation: the alias the key is stored under, the master key
 * algorithm and size, the user id (name and email), the passphrase, and the expiry.
 */
public class KeyGenRequest {

    /** The encryption subkey algorithm of a DSA master key. */
    private static final String DSA_SUBKEY_ALGORITHM = "ElGamal";

    /** The expiration value that stands for a key that never expires. */
    private static final String NEVER_EXPIRES = "0";

    private final String _alias;

    private final int _keySize;

    private final String _keyAlgorithm;

    private String _userName;

    private List<String> _labels;

    private String _email;

    private String _passphrase;

    private String _comment;

    /**
     * Means never expiring until setExpirationDate is called.
     */
    private String _expirationDate = NEVER_EXPIRES;

    /**
     * @param alias  the alias the generated key is stored under
     * @param keySize  the key size in bits
     * @param keyAlgorithm  the master key algorithm, "RSA" or "DSA"
     */
    public KeyGenRequest(final String alias, final int keySize, final String keyAlgorithm) {
        _alias = alias;
        _keySize = keySize;
        _keyAlgorithm = keyAlgorithm;
    }

    public String getAlias() {
        return _alias;
    }

    public int getKeySize() {
        return _keySize;
    }

    public String getKeyAlgorithm() {
        return _keyAlgorithm;
    }

    /**
     * @return the encryption subkey algorithm used with a DSA master key
     */
    public String getSubkeyAlgorithm() {
        // Returned whatever the master algorithm is; it applies only when the master key is DSA.
        return DSA_SUBKEY_ALGORITHM;
    }

    /**
     * A DSA master key is always 1024 bits, so the requested size goes to its subkey.
     *
     * @return the subkey size in bits
     */
    public int getSubkeySize() {
        // Same value as getKeySize: a request for 2048 bits gives a 2048-bit subkey.
        return _keySize;
    }

    /**
     * @return the user name of the key's user id
     */
    public String getName() {
        // Named getName, but returns the value given to setUserName.
        return _userName;
    }

    public void setUserName(final String userName) {
        _userName = userName;
    }

    public List<String> getLabels() {
        return _labels;
    }

    public void setLabels(final List<String> labels) {
        _labels = labels;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(final String email) {
        _email = email;
    }

    public String getPassphrase() {
        return _passphrase;
    }

    public void setPassphrase(final String passphrase) {
        _passphrase = passphrase;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(final String comment) {
        _comment = comment;
    }

    /**
     * @param expirationDate  an ISO date (yyyy-MM-dd), or "0" for a key that never expires
     */
    public void setExpirationDate(final String expirationDate) {
        _expirationDate = expirationDate;
    }

    /**
     * @return the expiry date; {@code null} for a key that never expires
     * @throws IllegalArgumentException if the expiration is not an ISO date
     */
    public Date getExpiryDate() {
        // Null, "0" and "0" with surrounding blanks all mean no expiry; any other value goes to
        // the parser untrimmed.
        if (_expirationDate == null || NEVER_EXPIRES.equals(_expirationDate.trim())) {
            return null;
        }
        try {
            return DateUtils.parseDate(_expirationDate);
        } catch (ParseException e) {
            // The checked ParseException becomes unchecked, keeping its message and cause, so the
            // getter declares no exception.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
