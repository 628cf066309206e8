/*
 * Holds one decryption policy as a managed object. It records whether any content algorithm and
 * any key-wrapping algorithm are accepted, the specific algorithms that apply otherwise, a
 * key-pair reference name and a symmetric key. Only the two algorithm setters validate, checking
 * names against SecurityPolicyManager's lists, and the getAlgorithmId methods turn stored names
 * into URIs on demand. equals, hashCode and getDisplayParameterMap extend the superclass versions
 * with these fields, and the display map masks the symmetric key.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = DecryptionPolicy.LINK_URL)
@ListLink(url = DecryptionPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "DEC_POLICY_TYPE")
@TaskIcon(file = "decryptionPolicy.png")
public final class DecryptionPolicy extends AbstractManagedObject {

    public static final String LINK_URL = "/showXmlDecryptionPolicy.do?name=%s";
    public static final String LIST_LINK_URL = "/showXmlDecryptionList.do";

    private boolean _allowAnyAlgorithm;
    private boolean _allowAnyKeyWrappingAlgorithm;
    private String _fsTrustedKeyPairReferenceName;
    private String _algorithm;
    private String _keyWrappingAlgorithm;
    private String _symmetricKey;

    public DecryptionPolicy() {
        super();

        // Both allow-any flags default to true, with AES-256 and RSA preset as the specific
        // choices. If setAlgorithm throws, the two key-wrapping calls after it in the same try
        // block do not run, so the any-key-wrapping flag stays false and the wrapping algorithm
        // stays null. The exception is only printed.
        setAllowAnyAlgorithm(true);
        try {
            setAlgorithm("AES-256");
            setAllowAnyKeyWrappingAlgorithm(true);
            setKeyWrappingAlgorithm("RSA");
        }
        catch (ValidationException e) {
            e.printStackTrace();
        }
    }

    public boolean isAllowAnyAlgorithm() {
        return _allowAnyAlgorithm;
    }

    public void setAllowAnyAlgorithm(boolean allowAnyAlgorithm) {
        _allowAnyAlgorithm = allowAnyAlgorithm;
    }

    public boolean isAllowAnyKeyWrappingAlgorithm() {
        return _allowAnyKeyWrappingAlgorithm;
    }

    public void setAllowAnyKeyWrappingAlgorithm(boolean allowAnyKeyWrappingAlgorithm) {
        _allowAnyKeyWrappingAlgorithm = allowAnyKeyWrappingAlgorithm;
    }

    public String getAlgorithm() {
        return _algorithm;
    }

    /**
     * Accepts only names in SecurityPolicyManager.getSymmetricAlgorithms(). For any other name the
     * field keeps its previous value, and a ValidationException is thrown whose localized message
     * carries the rejected name.
     */
    public void setAlgorithm(String algorithm) throws ValidationException {
        if (SecurityPolicyManager.getSymmetricAlgorithms().contains(algorithm)) {
            _algorithm = algorithm;
        }
        else {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", new Object[] { algorithm }));
        }
    }

    /**
     * Maps the stored name to its cipher URI through SecurityPolicyManager. What comes back for a
     * null name is up to that method.
     */
    public String getAlgorithmId() {
        return SecurityPolicyManager.getCipherUri(getAlgorithm());
    }

    public String getKeyWrappingAlgorithm() {
        return _keyWrappingAlgorithm;
    }

    /**
     * Same rule as setAlgorithm, but checked against getEncryptionAlgorithms(). A rejected name
     * leaves the field unchanged.
     */
    public void setKeyWrappingAlgorithm(String keyWrappingAlgorithm) throws ValidationException {
        if (SecurityPolicyManager.getEncryptionAlgorithms().contains(keyWrappingAlgorithm)) {
            _keyWrappingAlgorithm = keyWrappingAlgorithm;
        }
        else {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM",
                    new Object[] { keyWrappingAlgorithm }));
        }
    }

    public String getKeyWrappingAlgorithmId() {
        return SecurityPolicyManager.getKeyWrapUri(getKeyWrappingAlgorithm());
    }

    /**
     * True only when a specific wrapping algorithm is required and it is neither RSA nor RSA-OAEP.
     * Example: with allow-any false, an unlisted wrapping name or a null one gives true. With
     * allow-any true the result is always false.
     */
    public boolean isSymmetricKey() {
        return !_allowAnyKeyWrappingAlgorithm && !"RSA".equals(_keyWrappingAlgorithm)
                && !"RSA-OAEP".equals(_keyWrappingAlgorithm);
    }

    /**
     * Returns the FSTrustedKeyPair reference name stored by setKeyPairAlias, kept as a plain
     * string rather than a resolved object.
     */
    @DependsOn(type = FSTrustedKeyPair.class, methodName = "isRsaKeyWrap")
    public String getKeyPairAlias() {
        return _fsTrustedKeyPairReferenceName;
    }

    public void setKeyPairAlias(String fsTrustedKeyPairReferenceName) {
        _fsTrustedKeyPairReferenceName = fsTrustedKeyPairReferenceName;
    }

    public String getSymmetricKey() {
        return _symmetricKey;
    }

    public void setSymmetricKey(String symmetricKey) {
        _symmetricKey = symmetricKey;
    }

// Comparisons -------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        // Superclass fields must match first. Then both flags and all four string fields are
        // compared, the symmetric key included.
        if (super.equals(obj) && obj instanceof DecryptionPolicy) {
            DecryptionPolicy decryptionPolicy = (DecryptionPolicy) obj;
            return DeepObjects.areEqual(decryptionPolicy._allowAnyAlgorithm, _allowAnyAlgorithm)
                   && DeepObjects.areEqual(decryptionPolicy._allowAnyKeyWrappingAlgorithm, _allowAnyKeyWrappingAlgorithm)
                   && DeepObjects.deepEquals(decryptionPolicy._algorithm, _algorithm)
                   && DeepObjects.deepEquals(decryptionPolicy._keyWrappingAlgorithm, _keyWrappingAlgorithm)
                   && DeepObjects.deepEquals(decryptionPolicy._fsTrustedKeyPairReferenceName, _fsTrustedKeyPairReferenceName)
                   && DeepObjects.deepEquals(decryptionPolicy._symmetricKey, _symmetricKey);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash plus the same six fields that equals compares, so equal
        // policies hash alike.
        return Objects.hash(super.hashCode(), _allowAnyAlgorithm, _allowAnyKeyWrappingAlgorithm,
                _fsTrustedKeyPairReferenceName, _algorithm, _keyWrappingAlgorithm, _symmetricKey);
    }

// Reflection --------------------------------------------------------------

    @Override
    @XmlTransient
    public String getReferenceName() {
        // Overridden only to add @XmlTransient, which excludes this property from JAXB binding for
        // this class. The value itself comes from the superclass.
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> mapParams = super.getDisplayParameterMap();
        // When any algorithm is allowed, the localized "any" text is shown instead of the stored
        // name. The same choice is made for the wrapping algorithm two lines below.
        String algorithm = isAllowAnyAlgorithm() ? ResourceBundleWrapper.LOGGING.getString("DEC_POLICY_ALGORITHM_ANY") : getAlgorithm();
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("DEC_POLICY_ALGORITHM_PARAM"), algorithm);
        String wrapAlgorithm = isAllowAnyKeyWrappingAlgorithm() ? ResourceBundleWrapper.LOGGING.getString("DEC_POLICY_KEY_WRAPPING_ALGORITHM_ANY") : getKeyWrappingAlgorithm();
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("DEC_POLICY_KEY_WRAPPING_ALGORITHM_PARAM"), wrapAlgorithm);
        // A null key-pair reference is shown as an empty string rather than null.
        String keyPairAlias = _fsTrustedKeyPairReferenceName == null ? "" : _fsTrustedKeyPairReferenceName;
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("DEC_POLICY_KEYPAIR_PARAM"), keyPairAlias);
        // The key itself is never shown. It appears as a fixed eight-asterisk mask, so its length
        // is not revealed, or as empty when isEmpty holds.
        String symmetricKey = StringUtils.isEmpty(getSymmetricKey()) ? "" : "********";
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("DEC_POLICY_SYMMETRIC_KEY_PARAM"), symmetricKey);
        return mapParams;
    }

    /////////////////////////////
    //     helper methods      //
    /////////////////////////////

    public boolean isRsaKeyWrap() {
        String keyWrap = getKeyWrappingAlgorithm();
        return StringUtils.isEmpty(keyWrap) || "RSA".equals(keyWrap) || "RSA-OAEP".equals(keyWrap);
    }

    @Override
    public DecryptionPolicy clone() {
        // Every field of this class is a boolean or a String, so the copy from the superclass
        // clone shares nothing mutable among them.
        return (DecryptionPolicy)super.clone();
    }
}
