/*
 * Carries the parsed SAML 2.0 metadata of one entity as plain mutable fields.
 * SamlMetadata.parseEntityDescriptor fills it. SpMetadataParser then copies its id, endpoint,
 * format, attributes, signing flag and the policy and key references into a SamlMetadataConfig.
 * Fields left unset are null, or false for the booleans.
 */
package com.ralreza.server.security.saml2;

import java.util.Calendar;
import java.util.List;

/**
 * The SAML 2.0 metadata of one entity (a service or identity provider): its id, endpoint, name id
 * format, requested attributes, signing and encryption needs, the policies and keys made for it,
 * and how long the metadata is valid.
 */
public class EntityMetadata {

    /**
     * SpMetadataParser reports this id back to the caller as a note.
     */
    private String entityId;

    /**
     * Copied into the config as the address tokens are issued for.
     */
    private String assertionConsumerUrl;

    /**
     * Kept as a string so an absent attribute (null) is told apart from "false"; copied as the
     * config's verifyRequests.
     */
    private String authnRequestsSigned;

    /**
     * Held in the form the metadata gives it; SpMetadataParser reduces it to a short form with
     * SamlSettings.nameIdTypeOf.
     */
    private String nameIdFormat;

    /**
     * Stored by reference and handed on unchanged as the config's attribute names, so both objects
     * share one list.
     */
    private List<String> requestedAttributes;

    /**
     * A plain boolean, so "not stated" and "not required" both read as false.
     */
    private boolean signatureRequired;

    private boolean encryptionRequired;

    private String encryptionCertificate;

    /**
     * Set separately from encryptionCertificate, so the flag and the certificate string are kept
     * in step only by whoever sets them.
     */
    private boolean encryptionCertificatePresent;

    /**
     * Copied into the config as the alias the encryption certificate is stored under.
     */
    private String encryptionCertificateReference;

    /**
     * Copied as the config's encryption policy name.
     */
    private String encryptionPolicyReference;

    /**
     * Copied as the config's signing key store reference.
     */
    private String signingKeyPairReference;

    /**
     * Copied as the config's signature policy name, which generate later resolves to a key pair
     * alias.
     */
    private String signaturePolicyReference;

    private String decryptionPolicy;

    private String verificationPolicy;

    private Calendar validUntil;

    /**
     * Kept as the raw string; nothing here parses it into a duration.
     */
    private String cacheDuration;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(final String entityId) {
        this.entityId = entityId;
    }

    public String getAssertionConsumerUrl() {
        return assertionConsumerUrl;
    }

    public void setAssertionConsumerUrl(final String assertionConsumerUrl) {
        this.assertionConsumerUrl = assertionConsumerUrl;
    }

    /**
     * @return the AuthnRequestsSigned attribute of the metadata, "true" or "false"
     */
    public String getAuthnRequestsSigned() {
        return authnRequestsSigned;
    }

    public void setAuthnRequestsSigned(final String authnRequestsSigned) {
        this.authnRequestsSigned = authnRequestsSigned;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public void setNameIdFormat(final String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    public List<String> getRequestedAttributes() {
        return requestedAttributes;
    }

    public void setRequestedAttributes(final List<String> requestedAttributes) {
        this.requestedAttributes = requestedAttributes;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(final boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public boolean isEncryptionRequired() {
        return encryptionRequired;
    }

    public void setEncryptionRequired(final boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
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

    public boolean isEncryptionCertificatePresent() {
        return encryptionCertificatePresent;
    }

    public void setEncryptionCertificatePresent(final boolean encryptionCertificatePresent) {
        this.encryptionCertificatePresent = encryptionCertificatePresent;
    }

    public String getEncryptionCertificateReference() {
        return encryptionCertificateReference;
    }

    public void setEncryptionCertificateReference(final String encryptionCertificateReference) {
        this.encryptionCertificateReference = encryptionCertificateReference;
    }

    public String getEncryptionPolicyReference() {
        return encryptionPolicyReference;
    }

    public void setEncryptionPolicyReference(final String encryptionPolicyReference) {
        this.encryptionPolicyReference = encryptionPolicyReference;
    }

    public String getSigningKeyPairReference() {
        return signingKeyPairReference;
    }

    public void setSigningKeyPairReference(final String signingKeyPairReference) {
        this.signingKeyPairReference = signingKeyPairReference;
    }

    public String getSignaturePolicyReference() {
        return signaturePolicyReference;
    }

    public void setSignaturePolicyReference(final String signaturePolicyReference) {
        this.signaturePolicyReference = signaturePolicyReference;
    }

    public String getDecryptionPolicy() {
        return decryptionPolicy;
    }

    public void setDecryptionPolicy(final String decryptionPolicy) {
        this.decryptionPolicy = decryptionPolicy;
    }

    public String getVerificationPolicy() {
        return verificationPolicy;
    }

    public void setVerificationPolicy(final String verificationPolicy) {
        this.verificationPolicy = verificationPolicy;
    }

    /**
     * @return the end of the metadata's validity; {@code null} if it sets none
     */
    public Calendar getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(final Calendar validUntil) {
        this.validUntil = validUntil;
    }

    public String getCacheDuration() {
        return cacheDuration;
    }

    public void setCacheDuration(final String cacheDuration) {
        this.cacheDuration = cacheDuration;
    }
}
