package com.ralreza.server.security.saml2;

import com.ralreza.util.XmlUtils;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the parts of SAML 2.0 metadata that carry name id formats and certificates.
 */
final class SamlMetadata2 {

    /** The namespace of the XML signature KeyInfo. */
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

    private SamlMetadata2() {
    }

    /**
     * @param entityNS the metadata namespace
     * @param descriptor an SSO descriptor element
     * @return the first NameIDFormat of the descriptor; null when it has none
     */
    static String findNameIdFormat(final String entityNS, final Element descriptor) {
        final Element format = XmlUtils.firstChildNamespaced((Node) descriptor, entityNS, "NameIDFormat");
        return format == null ? null : XmlUtils.getElementText(format).trim();
    }

    /**
     * @param keyDescriptor a KeyDescriptor element
     * @return the base-64 text of the first X509Certificate it holds; null when it holds none
     */
    static String extractCertificate(final Element keyDescriptor) {
        final NodeList certificates = keyDescriptor.getElementsByTagNameNS(DS_NS, "X509Certificate");
        if (certificates.getLength() == 0) {
            return null;
        }
        return certificates.item(0).getTextContent().replaceAll("\\s", "");
    }

    /**
     * Appends a KeyDescriptor with the certificates to an SSO descriptor.
     *
     * @param parent the SSO descriptor element
     * @param doc the metadata document
     * @param use "signing" or "encryption"
     * @param certs the certificates, first the entity's own
     * @return the KeyDescriptor element
     */
    static Element createKeyDescriptor(final Element parent, final Document doc, final String use,
                                       final Certificate[] certs) {
        final Element keyDescriptor = XmlUtils.appendTextChild(parent, "KeyDescriptor", "");
        keyDescriptor.setAttribute("use", use);
        final Element keyInfo = doc.createElementNS(DS_NS, "ds:KeyInfo");
        keyInfo.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DS_NS);
        final Element x509Data = doc.createElementNS(DS_NS, "ds:X509Data");
        keyInfo.appendChild(x509Data);
        for (final Certificate cert : certs) {
            if (cert == null) {
                continue;
            }
            final Element x509Certificate = doc.createElementNS(DS_NS, "ds:X509Certificate");
            try {
                x509Certificate.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            x509Data.appendChild(x509Certificate);
        }
        keyDescriptor.appendChild(keyInfo);
        return keyDescriptor;
    }
}
