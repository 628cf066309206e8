/*
 * Holds one XML signature policy as a managed object: a signature algorithm, a digest algorithm,
 * and either a key pair alias or a symmetric key. The algorithm setters accept only values listed
 * by SecurityPolicyManager, while the constructor sets RSA and SHA-1 directly. Whether the policy
 * counts as symmetric is derived from the algorithm alone, not from which key field is filled.
 * Equality, hashing and the display map all extend the base class behaviour with these four
 * fields.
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

@TaskLink(url = "/showXmlSignature.do?name=%s")
@ListLink(url = "/showXmlSignatureList.do")
@ObjectType(displayKey = "SIG_POLICY_TYPE")
@TaskIcon(file = "signaturePolicy.png")
public class SignaturePolicy extends AbstractManagedObject
{
    public static final String LINK_URL = "/showXmlSignature.do?name=%s";
    public static final String LIST_LINK_URL = "/showXmlSignatureList.do";
    /**
     * The key pair alias and the symmetric key are stored unvalidated; either may be null.
     */
    private String _keyPairAlias;
    private String _algorithm;
    private String _digestAlgorithm;
    private String _symmetricKey;
    
    public SignaturePolicy() {
        // Defaults are assigned directly, without the list checks the setters apply.
        this._algorithm = "RSA";
        this._digestAlgorithm = "SHA-1";
    }
    
    @DependsOn(type = FSTrustedKeyPair.class, methodName = "isAsymmetricKey")
    public String getKeyPairAlias() {
        return this._keyPairAlias;
    }
    
    public void setKeyPairAlias(final String alias) {
        this._keyPairAlias = alias;
    }
    
    public String getAlgorithm() {
        return this._algorithm;
    }
    
    public void setAlgorithm(final String algorithm) throws ValidationException {
        // Rejects any algorithm not in SecurityPolicyManager's full list, including null, and
        // leaves the old value in place.
        if (!SecurityPolicyManager.getAllSignatureAlgorithms().contains(algorithm)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", new Object[] { algorithm }));
        }
        this._algorithm = algorithm;
    }
    
    public String getDigestAlgorithm() {
        return this._digestAlgorithm;
    }
    
    public void setDigestAlgorithm(final String digestAlgorithm) throws ValidationException {
        // Checked against the digest list only; on failure the previous digest is kept.
        if (!SecurityPolicyManager.getDigestAlgorithms().contains(digestAlgorithm)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", new Object[] { digestAlgorithm }));
        }
        this._digestAlgorithm = digestAlgorithm;
    }
    
    public String getSymmetricKey() {
        return this._symmetricKey;
    }
    
    public void setSymmetricKey(final String key) {
        this._symmetricKey = key;
    }
    
    public boolean isSymmetricKey() {
        // True only when the current algorithm is a MAC algorithm, so with the RSA default this
        // starts out false.
        return SecurityPolicyManager.getMacAlgorithms().contains(this._algorithm);
    }
    
    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        // Base class equality must hold first; then all four fields must match, with deepEquals
        // handling null values.
        if (super.equals(obj) && obj instanceof SignaturePolicy) {
            result = true;
            final SignaturePolicy sp = (SignaturePolicy)obj;
            result = (result && DeepObjects.deepEquals(sp._keyPairAlias, this._keyPairAlias));
            result = (result && DeepObjects.deepEquals(sp._algorithm, this._algorithm));
            result = (result && DeepObjects.deepEquals(sp._digestAlgorithm, this._digestAlgorithm));
            result = (result && DeepObjects.deepEquals(sp._symmetricKey, this._symmetricKey));
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same four fields plus the base hash, consistent with equals.
        return Objects.hash(super.hashCode(), this._keyPairAlias, this._algorithm, this._digestAlgorithm, this._symmetricKey);
    }
    
    @XmlTransient
    @Override
    public String getReferenceName() {
        return super.getReferenceName();
    }
    
    @XmlTransient
    @Override
    public String getDisplayName() {
        return super.getDisplayName();
    }
    
    @Override
    public Map<String, String> getDisplayParameterMap() {
        final Map<String, String> params = super.getDisplayParameterMap();
        final String kpa = this.getKeyPairAlias();
        // A null alias is shown as an empty string.
        final String kpaDisplay = (kpa == null) ? "" : kpa;
        params.put(ResourceBundleWrapper.LOGGING.getString("SIG_POLICY_ALGORITHM_PARAM"), this.getAlgorithm());
        params.put(ResourceBundleWrapper.LOGGING.getString("SIG_POLICY_KEY_DIGEST_ALGORITHM_PARAM"), this.getDigestAlgorithm());
        params.put(ResourceBundleWrapper.LOGGING.getString("SIG_POLICY_KEYPAIR_PARAM"), kpaDisplay);
        // The symmetric key itself is never placed in the display map, only a fixed mask, or ""
        // when no key is set.
        final String symKey = StringUtils.isEmpty((CharSequence)this.getSymmetricKey()) ? "" : "********";
        params.put(ResourceBundleWrapper.LOGGING.getString("SIG_POLICY_SYMMETRIC_KEY_PARAM"), symKey);
        return params;
    }
    
    /**
     * Simply the negation of isSymmetricKey, so it depends on the algorithm only.
     */
    public boolean isAsymmetricKey() {
        return !this.isSymmetricKey();
    }
    
    @Override
    public SignaturePolicy clone() {
        return (SignaturePolicy)super.clone();
    }
}
