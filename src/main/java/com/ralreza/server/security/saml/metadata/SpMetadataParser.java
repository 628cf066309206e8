/*
 * Turns a service provider's metadata element into STS policy settings.
 * SamlMetadata.parseEntityDescriptor does the parsing; the result is then copied field by field
 * into a new SamlMetadataConfig. Parse errors are added to warnings rather than thrown, so an
 * import with problems still produces settings. The endpoint, signing and attribute-inclusion
 * flags are left at their defaults.
 */
package com.ralreza.server.security.saml.metadata;

import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.server.security.saml2.EntityMetadata;
import com.ralreza.server.security.saml2.SamlMetadata;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the metadata of a SAML 2.0 service provider into the settings of an STS policy.
 */
public final class SpMetadataParser {

    private SpMetadataParser() {
    }

    /**
     * @param root the root element of the metadata
     * @param warnings receives the problems found that do not stop the import
     * @param issuer the issuer of the STS policy, kept in the settings
     * @param infos receives notes on what was found
     * @return the settings read
     * @throws Exception if the metadata has no usable service provider entity
     */
    public static SamlMetadataConfig parseSpMetadata(final Element root, final List<String> warnings,
                                                     final String issuer, final List<String> infos)
            throws Exception {
        final List<String> errors = new ArrayList<>();
        // Errors go to a separate list first and are then appended after any warnings the parser
        // added itself.
        final EntityMetadata metadata = SamlMetadata.parseEntityDescriptor(root, errors, null, warnings);
        warnings.addAll(errors);
        // The entity id is reported to the caller as a note.
        infos.add(metadata.getEntityId());

        final SamlMetadataConfig config = new SamlMetadataConfig();
        config.setIssuer(issuer);
        // The metadata format is reduced to the short form the policy keeps; when absent, the
        // setting stays null.
        if (metadata.getNameIdFormat() != null) {
            config.setNameIdFormat(SamlSettings.nameIdTypeOf(metadata.getNameIdFormat()));
        }
        // The service provider's assertion consumer URL becomes the address tokens are issued for.
        config.setAppliesTo(metadata.getAssertionConsumerUrl());
        // The list is shared with the parsed metadata, not copied.
        config.setAttributeNames(metadata.getRequestedAttributes());
        config.setVerifyRequests(metadata.getAuthnRequestsSigned());
        config.setSignaturePolicy(metadata.getSignaturePolicyReference());
        config.setSigningKeyStoreUri(metadata.getSigningKeyPairReference());
        config.setEncryptionPolicy(metadata.getEncryptionPolicyReference());
        config.setEncryptionCertificate(metadata.getEncryptionCertificate());
        config.setEncryptionKeyStoreAlias(metadata.getEncryptionCertificateReference());
        return config;
    }
}
