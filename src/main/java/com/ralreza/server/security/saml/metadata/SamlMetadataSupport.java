/*
 * Checks uploaded SAML 2.0 metadata and builds the STS identity provider metadata as a DOM tree.
 * validate parses the bytes and accepts only a metadata EntityDescriptor or EntitiesDescriptor
 * root. generate builds an EntityDescriptor with one IDPSSODescriptor. It adds the children in the
 * schema's sequence: an optional KeyDescriptor, an optional NameIDFormat, the SingleSignOnService,
 * then Attribute elements. When signing is requested, it places an enveloped signature over the
 * whole entity before serializing. signingKeyAlias resolves the configured signature policy once,
 * and that single alias serves both the published certificate and the signing key.
 */
package com.ralreza.server.security.saml.metadata;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Checks uploaded SAML 2.0 metadata and writes the identity provider metadata of an STS policy.
 */
public final class SamlMetadataSupport {

    private static final String MD_NS = SamlSettings.SAML2_METADATA_NS;
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    static {
        if (!org.apache.xml.security.Init.isInitialized()) {
            org.apache.xml.security.Init.init();
        }
    }

    private SamlMetadataSupport() {
    }

    /**
     * Checks that the bytes are SAML 2.0 metadata: an EntityDescriptor or EntitiesDescriptor.
     *
     * @throws Exception if they are not XML or not metadata
     */
    public static void validate(final byte[] metadata) throws Exception {
        // Anything that is not well-formed XML fails here with the parser's exception.
        final Element root = XmlUtils.parseXml(metadata).getDocumentElement();
        // Both the metadata namespace and the local name must match. A root named EntityDescriptor
        // with no namespace is rejected, and the error message is its qualified name.
        if (!MD_NS.equals(root.getNamespaceURI())
                || !("EntityDescriptor".equals(root.getLocalName()) || "EntitiesDescriptor".equals(root.getLocalName()))) {
            throw new ValidationException(root.getNodeName());
        }
    }

    /**
     * Writes the identity provider metadata: the entity id, the signing key of the signature
     * policy, the name id format, the single sign-on endpoint and the attributes; signed with the
     * signature policy's key when asked.
     *
     * @throws SecurityException if the document cannot be built or signed
     */
    public static byte[] generate(final SamlMetadataConfig config) throws SecurityException {
        final DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
        final Document document;
        try {
            // The pooled builder is needed only to create the empty document and is handed back
            // right away.
            final DocumentBuilder builder = pool.acquire();
            document = builder.newDocument();
            pool.release(builder);
        } catch (ParserConfigurationException e) {
            throw new SecurityException(e.getMessage(), e);
        }
        final Element entity = document.createElementNS(MD_NS, "md:EntityDescriptor");
        entity.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:md", MD_NS);
        // A null issuer is written as an empty string, so the attribute is always present.
        entity.setAttributeNS(null, "entityID", config.getIssuer() == null ? "" : config.getIssuer());
        // The ID joins the config's identity hash and the current millis, both in hex, behind an
        // underscore so it never starts with a digit. For example, hash 6699 and millis 255 give
        // "_1a2bff".
        entity.setAttributeNS(null, "ID", "_" + Integer.toHexString(System.identityHashCode(config))
                + Long.toHexString(System.currentTimeMillis()));
        // Declaring ID as an ID-type attribute lets the "#ID" reference in sign resolve to this
        // element.
        entity.setIdAttributeNS(null, "ID", true);
        document.appendChild(entity);

        final Element idp = child(document, entity, "IDPSSODescriptor");
        idp.setAttributeNS(null, "protocolSupportEnumeration", PROTOCOL);
        // The attribute is omitted for null or empty; any other string, such as "false", is copied
        // as it is.
        if (!StringUtils.isEmpty(config.getVerifyRequests())) {
            idp.setAttributeNS(null, "WantAuthnRequestsSigned", config.getVerifyRequests());
        }

        final String keyAlias = signingKeyAlias(config);
        // The chain lookup is skipped when no signature policy is set or the policy names no key
        // pair.
        final Certificate[] chain = keyAlias == null ? null : PKIManager.getInstance().getCertificateChain(keyAlias);
        // Only the first certificate of the chain is published, DER-encoded and Base64 without
        // line breaks. An empty chain means no KeyDescriptor.
        if (chain != null && chain.length > 0) {
            final Element keyDescriptor = child(document, idp, "KeyDescriptor");
            keyDescriptor.setAttributeNS(null, "use", "signing");
            final Element keyInfo = document.createElementNS(DS_NS, "ds:KeyInfo");
            keyInfo.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DS_NS);
            final Element x509Data = document.createElementNS(DS_NS, "ds:X509Data");
            final Element x509Certificate = document.createElementNS(DS_NS, "ds:X509Certificate");
            try {
                x509Certificate.setTextContent(Base64.getEncoder().encodeToString(chain[0].getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new SecurityException(e.getMessage(), e);
            }
            x509Data.appendChild(x509Certificate);
            keyInfo.appendChild(x509Data);
            keyDescriptor.appendChild(keyInfo);
        }

        if (!StringUtils.isEmpty(config.getNameIdFormat())) {
            // A value containing ':', such as a full URN, is kept as it is. A short form such as
            // "email" goes through WsTrustSupport.nameIdFormat and then SamlSettings.urnForFormat.
            final String format = config.getNameIdFormat().indexOf(':') >= 0 ? config.getNameIdFormat()
                    : SamlSettings.urnForFormat(WsTrustSupport.nameIdFormat(config.getNameIdFormat()), true);
            child(document, idp, "NameIDFormat").setTextContent(format);
        }
        // Always written, even when no endpoint URL is known; the Location is then empty.
        final Element sso = child(document, idp, "SingleSignOnService");
        sso.setAttributeNS(null, "Binding", POST_BINDING);
        sso.setAttributeNS(null, "Location", config.getEndpointUrl() == null ? "" : config.getEndpointUrl());
        // Each Attribute declares the assertion namespace on itself and is appended after
        // SingleSignOnService, keeping the schema order.
        if (config.isIncludeAttributes() && config.getAttributeNames() != null) {
            for (final String name : config.getAttributeNames()) {
                final Element attribute = document.createElementNS(SamlSettings.SAML2_ASSERTION_NS, "saml:Attribute");
                attribute.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SamlSettings.SAML2_ASSERTION_NS);
                attribute.setAttributeNS(null, "Name", name);
                idp.appendChild(attribute);
            }
        }

        // Signing must come last, after every element is in place, because the digest covers the
        // tree as it stands when sign runs.
        if (config.isSignMetadata() && keyAlias != null) {
            sign(document, entity, keyAlias);
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            XmlUtils.writeDocumentFormatted(document, output, true);
            return output.toByteArray();
        } catch (IOException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    /**
     * Returns null for an empty policy name, an unknown policy, or a policy with no key alias;
     * callers treat null as "no key, no signature".
     */
    private static String signingKeyAlias(final SamlMetadataConfig config) {
        if (StringUtils.isEmpty(config.getSignaturePolicy())) {
            return null;
        }
        final SignaturePolicy policy = SecurityPolicyManager.getInstance().getSignaturePolicy(config.getSignaturePolicy());
        return policy == null ? null : policy.getKeyPairAlias();
    }

    /**
     * Adds an enveloped signature as the first child of the entity. It references the entity's ID,
     * uses exclusive canonicalization and SHA-256 digests, and adds the leaf X.509 certificate as
     * KeyInfo. A missing private key throws SecurityException carrying the alias.
     */
    private static void sign(final Document document, final Element entity, final String keyAlias)
            throws SecurityException {
        final PKIManager pki = PKIManager.getInstance();
        final PrivateKey key = pki.getPrivateKey(keyAlias);
        if (key == null) {
            throw new SecurityException(keyAlias);
        }
        // RSA keys get RSA-SHA256; every other key algorithm gets ECDSA-SHA256.
        final String algorithm = "RSA".equals(key.getAlgorithm())
                ? XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256 : XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256;
        try {
            final XMLSignature signature = new XMLSignature(document, "", algorithm,
                    Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            // The ds:Signature must precede IDPSSODescriptor, so it goes in front of the current
            // first child.
            entity.insertBefore(signature.getElement(), entity.getFirstChild());
            final Transforms transforms = new Transforms(document);
            // The enveloped-signature transform keeps the signature element itself out of the
            // digest it contains.
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            signature.addDocument("#" + entity.getAttributeNS(null, "ID"), transforms,
                    "http://www.w3.org/2001/04/xmlenc#sha256");
            final Certificate[] chain = pki.getCertificateChain(keyAlias);
            // KeyInfo is added only when the leaf certificate is X.509; the signature is still
            // made without it.
            if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate) {
                signature.addKeyInfo((X509Certificate) chain[0]);
            }
            signature.sign(key);
        } catch (XMLSecurityException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    /**
     * Creates an element in the metadata namespace with the md prefix and appends it last under
     * parent, so call order sets document order.
     */
    private static Element child(final Document document, final Element parent, final String localName) {
        final Element element = document.createElementNS(MD_NS, "md:" + localName);
        parent.appendChild(element);
        return element;
    }
}
