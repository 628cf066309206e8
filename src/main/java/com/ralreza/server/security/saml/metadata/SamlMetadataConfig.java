/*
 * Holds the SAML 2.0 metadata settings as plain mutable fields with no checks. The fields start as
 * null or false. Two paths fill it: SpMetadataParser copies a parsed service provider entity into
 * it, and StsSamlMetadata fills it from an STS policy. StsSamlMetadata then passes it to
 * SamlMetadataSupport.generate, which reads it to write the identity provider metadata. One
 * instance is built and read by one caller in turn; nothing here guards shared use.
 */
package com.ralreza.server.security.saml.metadata;

import java.util.List;

/**
 * The SAML 2.0 metadata settings of an STS policy: read from the metadata of a service provider,
 * or used to write the metadata of the STS as identity provider.
 */
public class SamlMetadataConfig {

    /**
     * Written as the entityID attribute by generate; a null issuer becomes an empty entityID.
     */
    private String issuer;

    /**
     * May hold either a short form or a full URN: generate passes any value containing ':' through
     * unchanged and maps the others to a URN.
     */
    private String nameIdFormat;

    private String appliesTo;

    private String endpointUrl;

    /**
     * Attribute names are written only when this is true and attributeNames is non-null; either
     * one alone writes nothing.
     */
    private boolean includeAttributes;

    /**
     * Stored by reference, not copied. Each entry becomes one saml:Attribute in list order, so
     * duplicates are written twice.
     */
    private List<String> attributeNames;

    private String attributeValue;

    /**
     * Kept as a string, not a boolean, so a null or empty value can mean "not known". Generate
     * then omits WantAuthnRequestsSigned altogether instead of writing false.
     */
    private String verifyRequests;

    /**
     * Only a request: generate signs only when signaturePolicy also resolves to a key pair alias;
     * otherwise the output stays unsigned without an error.
     */
    private boolean signMetadata;

    /**
     * Name of a signature policy. Its key pair alias supplies both the published signing
     * certificate and the key that signs the metadata.
     */
    private String signaturePolicy;

    private String signingKeyStoreUri;

    /**
     * StsSamlMetadata copies encryptionPolicy only when this is true.
     */
    private boolean encrypt;

    private String encryptionPolicy;

    private String encryptionCertificate;

    private String encryptionKeyStoreAlias;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(final String issuer) {
        this.issuer = issuer;
    }

    /**
     * @return the name id format, in the short form the STS policy keeps ("email", "persistent", ...)
     */
    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public void setNameIdFormat(final String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    /**
     * @return the address of the service provider that tokens are issued for
     */
    public String getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(final String appliesTo) {
        this.appliesTo = appliesTo;
    }

    /**
     * @return the URL of the STS single sign-on endpoint
     */
    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(final String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public boolean isIncludeAttributes() {
        return includeAttributes;
    }

    public void setIncludeAttributes(final boolean includeAttributes) {
        this.includeAttributes = includeAttributes;
    }

    public List<String> getAttributeNames() {
        return attributeNames;
    }

    public void setAttributeNames(final List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(final String attributeValue) {
        this.attributeValue = attributeValue;
    }

    /**
     * @return "true" or "false": whether authentication requests are signed; null when not known
     */
    public String getVerifyRequests() {
        return verifyRequests;
    }

    public void setVerifyRequests(final String verifyRequests) {
        this.verifyRequests = verifyRequests;
    }

    public boolean isSignMetadata() {
        return signMetadata;
    }

    public void setSignMetadata(final boolean signMetadata) {
        this.signMetadata = signMetadata;
    }

    public String getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(final String signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    /**
     * @return the key store reference of the signing key found in the metadata
     */
    public String getSigningKeyStoreUri() {
        return signingKeyStoreUri;
    }

    public void setSigningKeyStoreUri(final String signingKeyStoreUri) {
        this.signingKeyStoreUri = signingKeyStoreUri;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(final boolean encrypt) {
        this.encrypt = encrypt;
    }

    public String getEncryptionPolicy() {
        return encryptionPolicy;
    }

    public void setEncryptionPolicy(final String encryptionPolicy) {
        this.encryptionPolicy = encryptionPolicy;
    }

    /**
     * @return the encryption certificate of the metadata, base-64 encoded
     */
    public String getEncryptionCertificate() {
        return encryptionCertificate;
    }

    public void setEncryptionCertificate(final String encryptionCertificate) {
        this.encryptionCertificate = encryptionCertificate;
    }

    /**
     * @return the alias the encryption certificate is stored under; null when not stored
     */
    public String getEncryptionKeyStoreAlias() {
        return encryptionKeyStoreAlias;
    }

    public void setEncryptionKeyStoreAlias(final String encryptionKeyStoreAlias) {
        this.encryptionKeyStoreAlias = encryptionKeyStoreAlias;
    }
}
