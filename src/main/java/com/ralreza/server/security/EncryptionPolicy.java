/*
 * Holds one encryption policy as a managed object. It records the content and key-wrapping
 * algorithms, the certificate to encrypt for, a CA group, a client verification policy name and a
 * symmetric key. Three flags pick the recipient certificate: the client signature certificate, the
 * identified user's certificate, or one read from a named attribute. When none of them is set, the
 * peer certificate name is the fallback, as isUsePeerCertificate and the display map show. Only
 * the two algorithm setters validate names. equals, hashCode and getDisplayParameterMap extend the
 * superclass versions with these fields.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = EncryptionPolicy.LINK_URL)
@ListLink(url = EncryptionPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "ENC_POLICY_TYPE")
@TaskIcon(file = "encryptionPolicy.png")
public final class EncryptionPolicy extends AbstractManagedObject {

    public static final String LINK_URL = "/showXmlEncryptionPolicy.do?name=%s";
    public static final String LIST_LINK_URL = "/showXmlEncryptionList.do";

    // Instance fields

    private String _peerCertificate;
    private String _signerGroup;
    private boolean _useClientSigCert;
    private String _clientVfyPolicy;
    private boolean _useIdentifiedUserCert;
    private boolean _useCertificateFromAttribute;
    private String _certificateAttributeName;
    /**
     * Field initialisers set the RSA and AES-256 defaults directly, so they never pass through the
     * validating setters.
     */
    private String _keyWrappingAlgorithm = "RSA";
    private String _algorithm = "AES-256";
    private String _symmetricKey;

    public String getAlgorithm() {
        return _algorithm;
    }

    /**
     * Accepts only names in SecurityPolicyManager.getSymmetricAlgorithms(). Any other name leaves
     * the field unchanged and throws a ValidationException carrying the rejected name.
     */
    public void setAlgorithm(String algorithm) throws ValidationException {
        if (SecurityPolicyManager.getSymmetricAlgorithms().contains(algorithm)) {
            _algorithm = algorithm;
        }
        else {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORIHM", new Object[] { algorithm }));
        }
    }

    public String getKeyWrappingAlgorithm() {
        return _keyWrappingAlgorithm;
    }

    /**
     * Accepts only names in getEncryptionAlgorithms(). A rejected name leaves the field unchanged.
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

    /**
     * Returns the peer certificate name. It applies when isUsePeerCertificate is true.
     */
    @DependsOn(type = FSTrustedX509Certificate.class, methodName = "isUsePeerCertificate")
    public String getPeerCertificate() {
        return _peerCertificate;
    }

    public void setPeerCertificate(String peerCertificate){
        _peerCertificate = peerCertificate;
    }

    /**
     * Returns the CA group name, which is set either through setSignerGroup or through
     * setCAGroupAlias.
     */
    @DependsOn(type = CAGroup.class, methodName = "isRsaKeyWrap")
    public String getSignerGroup() {
        return _signerGroup;
    }

    public void setSignerGroup(String signerGroup) {
        _signerGroup = signerGroup;
    }

    /**
     * Same as setSignerGroup, but also marks the object to be saved. The plain setter does not do
     * that.
     */
    public void setCAGroupAlias(String caGroupAlias) {
        setSignerGroup(caGroupAlias);
        setMarkedToBeSaved(true);
    }

    /**
     * False when the signer group is null or empty according to isEmpty.
     */
    public boolean hasCAGroup() {
        return !StringUtils.isEmpty(getSignerGroup());
    }

    /**
     * @deprecated use setPeerCertificate
     */
    @Deprecated
    public void setCertLabel(String certLabel) {
        // Like setCAGroupAlias, this both stores the value and marks the object to be saved.
        setPeerCertificate(certLabel);
        setMarkedToBeSaved(true);
    }

    public boolean isUseClientSigCert() {
        return _useClientSigCert;
    }

    public void setUseClientSigCert(boolean clientSigCert) {
        _useClientSigCert = clientSigCert;
    }

    public String getClientVfyPolicy() {
        return _clientVfyPolicy;
    }

    public void setClientVfyPolicy(String clientVfyPolicy) {
        _clientVfyPolicy = clientVfyPolicy;
    }

    public boolean isUseIdentifiedUserCert() {
        return _useIdentifiedUserCert;
    }

    public void setUseIdentifiedUserCert(boolean identifiedUserCert) {
        _useIdentifiedUserCert = identifiedUserCert;
    }

    public boolean isUseCertificateFromAttribute() {
        return _useCertificateFromAttribute;
    }

    public void setUseCertificateFromAttribute(boolean userCertificateFromAttribute) {
        _useCertificateFromAttribute = userCertificateFromAttribute;
    }

    public String getCertificateAttributeName() {
        return _certificateAttributeName;
    }

    public void setCertificateAttributeName(String certificateAttributeName) {
        _certificateAttributeName = certificateAttributeName;
    }

    public String getSymmetricKey() {
        return _symmetricKey;
    }

    public void setSymmetricKey(String symmetricKey) {
        _symmetricKey = symmetricKey;
    }

// Reflection

    @Override
    @XmlTransient
    public String getReferenceName() {
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName() {
        return super.getDisplayName();
    }

// Comparisons -------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        // Superclass fields must match first. Then all ten fields of this class are compared, the
        // symmetric key included.
        if (super.equals(obj) && obj instanceof EncryptionPolicy) {
            EncryptionPolicy encryptionPolicy = (EncryptionPolicy) obj;
            return DeepObjects.deepEquals(encryptionPolicy._peerCertificate, _peerCertificate)
                   && DeepObjects.deepEquals(encryptionPolicy._signerGroup, _signerGroup)
                   && DeepObjects.deepEquals(encryptionPolicy._keyWrappingAlgorithm, _keyWrappingAlgorithm)
                   && DeepObjects.deepEquals(encryptionPolicy._algorithm, _algorithm)
                   && encryptionPolicy._useClientSigCert == _useClientSigCert
                   && DeepObjects.deepEquals(encryptionPolicy._clientVfyPolicy, _clientVfyPolicy)
                   && DeepObjects.areEqual(encryptionPolicy._useIdentifiedUserCert, _useIdentifiedUserCert)
                   && DeepObjects.deepEquals(encryptionPolicy._symmetricKey, _symmetricKey)
                   && DeepObjects.areEqual(encryptionPolicy._useCertificateFromAttribute, _useCertificateFromAttribute)
                   && DeepObjects.deepEquals(encryptionPolicy._certificateAttributeName, _certificateAttributeName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash plus the same ten fields that equals compares, so equal
        // policies hash alike.
        return Objects.hash(super.hashCode(), _peerCertificate, _signerGroup, _useClientSigCert, _clientVfyPolicy,
                _useIdentifiedUserCert, _useCertificateFromAttribute, _certificateAttributeName,  _keyWrappingAlgorithm, _algorithm, _symmetricKey);
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> mapParams = super.getDisplayParameterMap();
        // Algorithms are shown by their stored names. The three certificate flags below are shown
        // as localized yes or no through LogUtils.yesNo.
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_ALGORITHM_PARAM"), getAlgorithm());
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_KEY_WRAPPING_ALGORITHM_PARAM"), getKeyWrappingAlgorithm());
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_USE_CLIENT_SIG_CERT_PARAM"), LogUtils.yesNo(isUseClientSigCert()));
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_USE_IDENTIFIED_USER_CERT"), LogUtils.yesNo(isUseIdentifiedUserCert()));
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_USE_CERT_FROM_ATTRIBUTE"), LogUtils.yesNo(isUseCertificateFromAttribute()));
        // The attribute name is added only when the attribute source is chosen. Otherwise the key
        // is left out of the map entirely rather than set to empty.
        if (isUseCertificateFromAttribute()) {
            mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_CERTIFICATE_ATTRIBUTE_NAME_PARAM"), _certificateAttributeName);
        }

        // add the peer certificate param only if necessary
        if (!isUseClientSigCert() && !isUseCertificateFromAttribute() && !isUseIdentifiedUserCert()) {
            String peerCertificate = getPeerCertificate();
            mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_PEER_CERTIFICATE_PARAM"), peerCertificate == null ? "" : peerCertificate);
        }

        String sigGroup = getSignerGroup();
        // A null CA group is shown as an empty string.
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_CAGROUP_PARAM"), sigGroup == null ? "" : sigGroup);
        // The key is shown as a fixed mask, or as empty when isEmpty holds, so its value and
        // length stay hidden.
        String symmetricKey = StringUtils.isEmpty(getSymmetricKey()) ? "" : "********";
        mapParams.put(ResourceBundleWrapper.LOGGING.getString("ENC_POLICY_SYMMETRIC_KEY_PARAM"), symmetricKey);
        return mapParams;
    }

    /////////////////////////////
    //     helper methods      //
    /////////////////////////////

    public boolean isUsePeerCertificate() {
        // True only for RSA or RSA-OAEP wrapping with all three other certificate sources off.
        // Example: RSA with every flag false gives true, while RSA-OAEP with useClientSigCert true
        // gives false.
        return isRsaKeyWrap() && !isUseClientSigCert()  && !isUseCertificateFromAttribute() && !isUseIdentifiedUserCert();
    }

    public boolean isRsaKeyWrap() {
        String keyWrap = getKeyWrappingAlgorithm();
        // Unlike DecryptionPolicy.isRsaKeyWrap, a null or empty wrapping algorithm gives false
        // here.
        return "RSA".equals(keyWrap) || "RSA-OAEP".equals(keyWrap);
        
    }

    @Override
    public EncryptionPolicy clone() {
        // All fields are booleans or Strings, so the cast superclass copy shares nothing mutable
        // among this class's own fields.
        return (EncryptionPolicy)super.clone();
    }
}
