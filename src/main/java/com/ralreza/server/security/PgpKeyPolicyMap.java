/*
 * Holds one OpenPGP key's stored record as a managed object. The alias is kept as the object's
 * reference and display name, and the other fields are plain values taken from the key, with dates
 * kept as display strings. A few methods derive values: the key type from the key-pair flag, a
 * fingerprint without spaces, an expiry Date parsed from the shown expiry text, and a signer list.
 * That list is kept as one comma-separated string, which getSignerList splits and addKeySigner
 * rewrites. The serialized key travels in a field that is not persisted.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.NotPersisted;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

/**
 * An OpenPGP key as the server keeps it: its alias (the reference name), the id of its entry in
 * the key rings, the passphrase of its private part, and the details read from the key when it
 * was imported or generated (fingerprint, algorithms, sizes, dates, user email, signers).
 */
public class PgpKeyPolicyMap extends AbstractManagedObject {

    /** The key type of a key that has a private part. */
    public static final String KEY_PAIR = "KEY_PAIR";

    /** The key type of a key that is only public. */
    public static final String PUBLIC_KEY = "PUBLIC_KEY";

    /** Separator of the signer aliases in {@link #getKeySigners()}. */
    private static final String SIGNER_SEPARATOR = ",";

    /**
     * Id of the key's entry in the key rings; getLogParams returns it second.
     */
    private String _keyRingId;

    /**
     * Stored and returned exactly as set; no method here reads or changes it.
     */
    private String _pgpPassphrase;

    private String _comment;

    private String _fingerprint;

    /** 1 for a key pair, 0 for a public key. */
    private int _isKeyPair;

    private String _masterKeyAlgorithm;

    private String _masterKeyStandardAlgorithm;

    private int _masterKeyLength;

    /**
     * Kept as an int like _isKeyPair and returned unchanged; no method here interprets this value
     * or the disabled value below.
     */
    private int _masterKeyCanEncrypt;

    private int _masterKeyDisabled;

    private String _masterKeyValidity;

    /**
     * Creation, import and last-used dates are kept as text; nothing here parses them, unlike the
     * expiry text.
     */
    private String _masterKeyCreateDate;

    private String _masterKeyImportDate;

    private String _masterKeyEmail;

    /**
     * Set independently of the sub-key fields below, which keep their values when this is false.
     */
    private boolean _hasSubKey;

    private String _subKeyAlgorithm;

    private String _subKeyStandardAlgorithm;

    private int _subKeyLength;

    private String _expiryDateStr;

    private String _keyLastUsedDate;

    /**
     * Starts empty, and setKeySigners maps null to empty, so getSignerList can split it without a
     * null check.
     */
    private String _keySigners = "";

    /** The serialized key while it is handed to the manager; never stored. */
    @NotPersisted
    private byte[] _pgpKey;

    /**
     * @return the alias of the key, which is its reference name
     */
    public String getKeyAlias() {
        // The alias has no field of its own; it is the reference name held by
        // AbstractManagedObject.
        return getReferenceName();
    }

    /**
     * Sets the alias of the key as its reference and display name.
     */
    public void setKeyAlias(final String keyAlias) throws ValidationException {
        // The reference name is set first; if that throws ValidationException, the display name is
        // left unchanged.
        setReferenceName(keyAlias);
        setDisplayName(keyAlias);
    }

    public String getKeyRingId() {
        return _keyRingId;
    }

    public void setKeyRingId(final String keyRingId) {
        _keyRingId = keyRingId;
    }

    public String getPgpPassphrase() {
        return _pgpPassphrase;
    }

    public void setPgpPassphrase(final String pgpPassphrase) {
        _pgpPassphrase = pgpPassphrase;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(final String comment) {
        _comment = comment;
    }

    public String getFingerprint() {
        return _fingerprint;
    }

    public void setFingerprint(final String fingerprint) {
        _fingerprint = fingerprint;
    }

    /**
     * @return the fingerprint with its spaces removed; empty when there is none
     */
    public String getFingerprintWithoutSpaces() {
        // "AB12 CD34" gives "AB12CD34"; only space characters are removed, not tabs or other
        // whitespace.
        return _fingerprint == null ? "" : _fingerprint.replace(" ", "");
    }

    public int getIsKeyPair() {
        return _isKeyPair;
    }

    public void setIsKeyPair(final int isKeyPair) {
        _isKeyPair = isKeyPair;
    }

    /**
     * @return {@link #KEY_PAIR} for a key with a private part, else {@link #PUBLIC_KEY}
     */
    public String getKeyType() {
        // Any value other than 1, not only 0, reads as a public key.
        return _isKeyPair == 1 ? KEY_PAIR : PUBLIC_KEY;
    }

    public String getMasterKeyAlgorithm() {
        return _masterKeyAlgorithm;
    }

    public void setMasterKeyAlgorithm(final String masterKeyAlgorithm) {
        _masterKeyAlgorithm = masterKeyAlgorithm;
    }

    public String getMasterKeyStandardAlgorithm() {
        return _masterKeyStandardAlgorithm;
    }

    public void setMasterKeyStandardAlgorithm(final String masterKeyStandardAlgorithm) {
        _masterKeyStandardAlgorithm = masterKeyStandardAlgorithm;
    }

    public int getMasterKeyLength() {
        return _masterKeyLength;
    }

    public void setMasterKeyLength(final int masterKeyLength) {
        _masterKeyLength = masterKeyLength;
    }

    public int getMasterKeyCanEncrypt() {
        return _masterKeyCanEncrypt;
    }

    public void setMasterKeyCanEncrypt(final int masterKeyCanEncrypt) {
        _masterKeyCanEncrypt = masterKeyCanEncrypt;
    }

    public int getMasterKeyDisabled() {
        return _masterKeyDisabled;
    }

    public void setMasterKeyDisabled(final int masterKeyDisabled) {
        _masterKeyDisabled = masterKeyDisabled;
    }

    public String getMasterKeyValidity() {
        return _masterKeyValidity;
    }

    public void setMasterKeyValidity(final String masterKeyValidity) {
        _masterKeyValidity = masterKeyValidity;
    }

    public String getMasterKeyCreateDate() {
        return _masterKeyCreateDate;
    }

    public void setMasterKeyCreateDate(final String masterKeyCreateDate) {
        _masterKeyCreateDate = masterKeyCreateDate;
    }

    public String getMasterKeyImportDate() {
        return _masterKeyImportDate;
    }

    public void setMasterKeyImportDate(final String masterKeyImportDate) {
        _masterKeyImportDate = masterKeyImportDate;
    }

    public String getMasterKeyEmail() {
        return _masterKeyEmail;
    }

    public void setMasterKeyEmail(final String masterKeyEmail) {
        _masterKeyEmail = masterKeyEmail;
    }

    public boolean getHasSubKey() {
        return _hasSubKey;
    }

    public void setHasSubKey(final boolean hasSubKey) {
        _hasSubKey = hasSubKey;
    }

    public String getSubKeyAlgorithm() {
        return _subKeyAlgorithm;
    }

    public void setSubKeyAlgorithm(final String subKeyAlgorithm) {
        _subKeyAlgorithm = subKeyAlgorithm;
    }

    public String getSubKeyStandardAlgorithm() {
        return _subKeyStandardAlgorithm;
    }

    public void setSubKeyStandardAlgorithm(final String subKeyStandardAlgorithm) {
        _subKeyStandardAlgorithm = subKeyStandardAlgorithm;
    }

    public int getSubKeyLength() {
        return _subKeyLength;
    }

    public void setSubKeyLength(final int subKeyLength) {
        _subKeyLength = subKeyLength;
    }

    /**
     * @return the expiry of the key as shown (a short date, or the never-expires text)
     */
    public String getExpiryDateStr() {
        return _expiryDateStr;
    }

    public void setExpiryDateStr(final String expiryDateStr) {
        _expiryDateStr = expiryDateStr;
    }

    /**
     * @return the expiry date; {@code null} when the key never expires or its expiry is unknown
     */
    public Date getExpiryDate() {
        if (_expiryDateStr == null) {
            return null;
        }
        try {
            // Parsing uses the JVM's default locale, so the text must be in that locale's short
            // date form. The never-expires text or any other unparseable text gives null.
            return DateFormat.getDateInstance(DateFormat.SHORT).parse(_expiryDateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getKeyLastUsedDate() {
        return _keyLastUsedDate;
    }

    public void setKeyLastUsedDate(final String keyLastUsedDate) {
        _keyLastUsedDate = keyLastUsedDate;
    }

    /**
     * @return the aliases of the keys that signed this key, comma separated
     */
    public String getKeySigners() {
        return _keySigners;
    }

    public void setKeySigners(final String keySigners) {
        _keySigners = keySigners == null ? "" : keySigners;
    }

    /**
     * @return the aliases of the keys that signed this key
     */
    public LinkedList<String> getSignerList() {
        final LinkedList<String> signers = new LinkedList<>();
        // Each piece is trimmed and blank pieces are dropped: " a, ,b" gives [a, b], and an empty
        // string gives an empty list.
        for (final String signer : _keySigners.split(SIGNER_SEPARATOR)) {
            if (!signer.trim().isEmpty()) {
                signers.add(signer.trim());
            }
        }
        return signers;
    }

    /**
     * Adds a signer alias, once.
     */
    public void addKeySigner(final String signer) {
        final LinkedList<String> signers = getSignerList();
        // The check compares against the trimmed aliases, and a duplicate leaves the stored text
        // untouched. A new signer rewrites the text without spaces: "a, b" plus "c" becomes
        // "a,b,c".
        if (!signers.contains(signer)) {
            signers.add(signer);
            // The new signer is joined as given; getSignerList trims it when the text is read
            // back.
            _keySigners = String.join(SIGNER_SEPARATOR, signers);
        }
    }

    public byte[] getPgpKey() {
        return _pgpKey;
    }

    public void setPgpKey(final byte[] pgpKey) {
        _pgpKey = pgpKey;
    }

    /**
     * @return the parameters that log messages about this key take: alias, key ring id and
     *     fingerprint
     */
    public Object[] getLogParams() {
        // Builds a new array on every call, so callers may change it without affecting this
        // object.
        return new Object[] {getKeyAlias(), _keyRingId, _fingerprint};
    }

    /**
     * @param message a message, such as the text of a failure
     * @return the parameters of {@link #getLogParams()} followed by the message
     */
    public Object[] getLogParams(final String message) {
        return new Object[] {getKeyAlias(), _keyRingId, _fingerprint, message};
    }
}
