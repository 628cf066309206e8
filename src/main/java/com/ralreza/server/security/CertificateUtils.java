/*
 * Parses X.509 certificates, PkiPath certificate paths and CRLs from base64 text, raw bytes,
 * streams, XML signature elements and process-state attributes, all through a standard X.509
 * CertificateFactory. It collects certificates from a signature and from the
 * SecurityTokenReferences in a WS-Security header, then verifies chains either with the trust
 * manager of a named signer group or with per-certificate validity and FIPS checks. Other helpers
 * format distinguished names, serial numbers and SHA-1 hashes, and fetch a server's certificate
 * over an SSL handshake. Shared static state is the resolver list, the OID keyword map and a SHA-1
 * digest that is cloned before each use.
 */
package com.ralreza.server.security;

import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ibm.wsdl.util.xml.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of useful methods for verifying certificate credentials.
 */
public final class CertificateUtils {

    /**
     * Shared system logger used by every static method here; most calls pass resource keys, and
     * some pass literal text.
     */
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Zero-length array returned by the trust-all manager's getAcceptedIssuers, so that method
     * never allocates.
     */
    static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

    /**
     * Resolver list passed to ResourceResolver.getInstance when a Reference URI inside a
     * SecurityTokenReference is resolved in extractSecurityTokenCertificates.
     */
    static final Vector<ResourceResolver> RESOLVERS = new Vector<>(2);

    /**
     * Maps dotted OID strings to the keywords that X500Principal.getName(RFC2253, map) prints in
     * place of the OID, used only by the display-name helpers.
     */
    private static final Map<String, String> DN_NAMES = new HashMap<>();

    public static final int MAX_ATTEMPTS = 5;

    static {
        // Both resolvers are added once, at class load, before any method of this class can run.
        RESOLVERS.add(new ResourceResolver(SecurityChecker.DIRECT_HTTP_RESOLVER));
        RESOLVERS.add(new ResourceResolver(SecurityChecker.LOCAL_FILE_RESOLVER));

        // Only these six OIDs get keywords; other attributes keep the standard RFC 2253 rendering.
        DN_NAMES.put(Oid.DN_QUALIFIER.getOidString(), "DNQUALIFIER");
        DN_NAMES.put(Oid.SURNAME.getOidString(), "SURNAME");
        DN_NAMES.put(Oid.GIVEN_NAME.getOidString(), "GIVENNAME");
        DN_NAMES.put(Oid.INITIALS.getOidString(), "INITIALS");
        DN_NAMES.put(Oid.EMAIL_ADDRESS.getOidString(), "EMAILADDRESS");
        DN_NAMES.put(Oid.SERIAL_NUMBER.getOidString(), "SERIALNUMBER");
    }

    /**
     * Return subject DN and issuer DN of a certificate as string.
     */
    public static String getCertificateDn(X509Certificate x509Cert) {
        // Both names use the X500Principal.toString form, not RFC 2253. The message template
        // receives the subject first and the issuer second.
        String certCommonName = getSubjectDn(x509Cert);
        String issuerCommonName = principalToString(x509Cert.getIssuerX500Principal());
        String[] logParams = new String[]{certCommonName, issuerCommonName};
        return ResourceBundleWrapper.LOGGING.getString("TR_X509_CERT_DN", logParams);
    }

    /**
     * Return true if the String can be parsed into an X509Certificate.
     */
    public static boolean isParsableCertificate(String certString) {
        // A CertificateException or a null result both leave the value false.
        boolean parsable = false;
        try {
            parsable = CertificateUtils.parseCertificateString(certString) != null;
        } catch (CertificateException e) {
            // noop: just not parsable
        }
        return parsable;
    }

    /**
     * Holder for a shared copy of a MessageDigest instance.
     */
    private static final class DigestHolder {

        /**
         * Shared instance, cloned before use.
         */
        public static final MessageDigest sha1Digest = createSha1Digest();

        /**
         * Runs once, on first access to the holder, which is the first getSha1Thumbprint call. If
         * SHA-1 is unavailable it logs a warning and the shared field is null.
         */
        private static final MessageDigest createSha1Digest() {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                final String errMsg = "CU_MESSAGE_DIGEST_FAILED_TO_LOAD";
                LOG.warning(errMsg, e);
                return null;
            }
        }

    }

    /**
     * Can't instantiate.
     */
    private CertificateUtils() {
    }

    /**
     * Verifies the provided certificate chain based on the settings in the specified @{link VerificationPolicy}.
     *
     * @param certificates the ordered certificate chain to verify
     * @param policy       the settings used to configure certificate verification for this invocation
     * @throws InvalidCertificateException if certificate chain verification fails
     */
    public static final void verifyCertificateChain(X509Certificate[] certificates, VerificationPolicy policy)
            throws InvalidCertificateException {

        // The two modes exclude each other. With a CA group, the group's trust manager checks and
        // builds the whole chain. Without one, only per-certificate dates (when enforced) and FIPS
        // key-store validation run. An unknown group name raises IllegalStateException from
        // getSignerTrustManagers, which is not caught here.
        if (policy.hasCAGroup()) {
            try {
                verifyChainWithSigner(policy.getCAGroupAlias(), certificates);
            } catch (CertificateException e) {
                Object[] logParams = new Object[]{e.getMessage()};
                String logMsg = ResourceBundleWrapper.LOGGING.getString("CU_VALIDATION_FAILED", logParams);
                throw new InvalidCertificateException(logMsg, e);
            } catch (SecurityException e) {
                String logMsg = ResourceBundleWrapper.LOGGING.getString("CU_NO_SIGNER_GROUP");
                throw new InvalidCertificateException(logMsg, e);
            }
        } else {
            try {
                // checkValidity throws CertificateExpiredException or
                // CertificateNotYetValidException, both CertificateExceptions handled by the outer
                // catch. An empty array passes every check.
                if (policy.isEnforceValidity()) {
                    for (X509Certificate x509Cert : certificates) {
                        x509Cert.checkValidity();
                    }
                }
                // FIPS validation runs only after all dates pass, and the first failing
                // certificate stops the loop.
                if (FipsManager.getInstance().isFipsMode()) {
                    for (X509Certificate x509Cert : certificates) {
                        try {
                            PKIKeyStoreUtils.validateCertificate(x509Cert);
                        } catch (CertificateException e) {
                            throw new InvalidCertificateException(e.getMessage(), e);
                        }
                    }
                }

            } catch (CertificateException e) {
                throw new InvalidCertificateException(e.getMessage(), e);
            }
        }
    }

    /**
     * Parse a certificate from an XML Node.
     */
    public static final X509Certificate parseCertificate(Node node) throws CertificateException {
        // Non-element nodes such as text or attributes yield null rather than an exception.
        X509Certificate x509Cert = null;
        // the X509Certificate can be base64 encoded
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // The whole element text is decoded as base64 by parseCertificateString.
            String certStr = XmlUtils.getElementText((Element) node);
            x509Cert = parseCertificateString(certStr);
        }
        return x509Cert;
    }

    /**
     * Creates a certificate instance based on the given input string, which may be base64 encoded.
     */
    public static final X509Certificate parseCertificateString(String certData)
            throws CertificateException {

        // Always takes the base64 route; use parseCertificateText with false for plain text.
        return parseCertificateText(certData, true);
    }

    /**
     * Creates a certificate instance based on the given input string.
     */
    public static final X509Certificate parseCertificateText(String certText, boolean base64Encoded)
            throws CertificateException {
        byte[] binSecToken;
        // Without base64 the text becomes UTF-8 bytes. That suits PEM input, since an X.509
        // CertificateFactory accepts both DER and PEM with BEGIN/END lines.
        if (base64Encoded) {
            binSecToken = Base64Codec.decode(certText);
        } else {
            binSecToken = StringUtils.getUtf8Bytes(certText);
        }

        // Byte input, text input and XML input all end in the same readCertificate call.
        return parseCertificateBytes(binSecToken);
    }

    /**
     * Creates a certificate instance based on the given input bytes.
     */
    public static X509Certificate parseCertificateBytes(byte[] data)
            throws CertificateException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return readCertificate(in);
    }

    /**
     * Read a certificate from the resource provided by the given input stream.
     */
    public static X509Certificate readCertificate(InputStream in) throws CertificateException {
        // A new factory is created on each call. generateCertificate reads only the first
        // certificate in the stream, so any trailing data is ignored.
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        return (X509Certificate) fact.generateCertificate(in);
    }

    /**
     * Creates a @{link X509CRL} instance based on the given input bytes.
     */
    public static X509CRL parseCrlBytes(byte[] data) throws CertificateException, CRLException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return readCrl(in);
    }

    /**
     * Read a CRL from the resource provided by the given input stream.
     */
    public static X509CRL readCrl(InputStream in) throws CertificateException, CRLException {
        // generateCRL returns only the first CRL in the stream; parseCrlCollection reads them all.
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        return (X509CRL) fact.generateCRL(in);
    }

    /**
     * Parses and returns a list of certificates embedded as base64 data from the given XML node.
     */
    public static final List<X509Certificate> parseCertificatePath(Node node) throws CertificateException {
        // The token stays null for non-element nodes, so a non-element causes the exception below
        // here, whereas parseCertificate returns null for one. A null from decoding is treated the
        // same way.
        byte[] binSecToken = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String certPathStr = XmlUtils.getElementText((Element) node);
            binSecToken = Base64Codec.decode(certPathStr);
        }
        if (binSecToken == null) {
            String errMsg = "CU_BASE64_DECODING_FAILED";
            String logMsg = ResourceBundleWrapper.LOGGING.getString(errMsg);
            throw new CertificateException(logMsg);
        }

        ByteArrayInputStream in = new ByteArrayInputStream(binSecToken);
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        // A PkiPath is a DER sequence of certificates. CertPath.getCertificates lists them
        // starting with the target certificate, so index 0 is the end certificate that
        // findBinaryTokenCertificate compares.
        CertPath certPath = fact.generateCertPath(in, "PkiPath");

        // convert the certs to X509Cert objects
        @SuppressWarnings("unchecked")
        final List<Certificate> certs = (List<Certificate>) certPath.getCertificates();
        final List<X509Certificate> certList = new ArrayList<>(certs.size());
        // Non-X.509 entries are dropped with a finer log, so the result can be shorter than the
        // path.
        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate) {
                certList.add((X509Certificate) cert);
            } else {
                if (LOG.isFinerEnabled()) {
                    LOG.finer("cert not x509: " + cert.toString());
                }
            }
        }

        return certList;
    }

    /**
     * The array is wrapped as a fixed-size list, so the path keeps the caller's order of the
     * certificates.
     */
    public static final CertPath buildCertPath(Certificate[] certChain) throws CertificateException {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        return fact.generateCertPath(Arrays.asList(certChain));
    }

    /**
     * Signature-embedded certificates come first in the result, followed by header token
     * certificates. A null header skips the token step. An empty total is an error, so this method
     * never returns an empty array.
     */
    public static final X509Certificate[] extractCertificates(Element signature, WsSecurityHeader header, boolean secure)
            throws SecurityException {
        // Copied into a new ArrayList because addAll follows and the helper's list may not be
        // extended.
        List<X509Certificate> certs = new ArrayList<>(extractSignatureCertificates(signature, secure));

        if (header != null) {
            certs.addAll(extractSecurityTokenCertificates(signature, header));
        }

        LOG.fine("CU_CERTIFICATE_COUNT", Integer.toString(certs.size()));
        if (certs.size() == 0) {
            LOG.severe("CU_NO_CERT");
            throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("CU_NO_CERT"));
        }

        // toArray with a zero-length array allocates an array of exactly the list's size.
        return certs.toArray(new X509Certificate[]{});
    }

    /**
     * getElementsByTagNameNS finds descendants only. When the element passed is itself a
     * ds:X509Certificate and secure is false, the count is 0 and its own text is parsed as the
     * single certificate. With secure true, a count of 0 returns an empty list.
     */
    public static final List<X509Certificate> extractSignatureCertificates(Element signature, boolean secure)
            throws SecurityException {
        // [1] extract certificates embedded in the Signature XML element
        NodeList certNodes = signature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
        int numCerts;
        List<X509Certificate> certs;
        try {
            numCerts = certNodes.getLength();
            if ((numCerts == 0) && !secure) {
                // there can be *one* X509Certificate withOUT the surrounding <X509Data> element
                // if it is not wssecurity header
                certs = new ArrayList<>(1);
                // If the signature is not an element node, parseCertificate returns null and that
                // null is added as the single entry.
                certs.add(parseCertificate(signature));
            } else {
                certs = new ArrayList<>(numCerts);
                // Document order of the X509Certificate elements is kept.
                for (int i = 0; i < numCerts; i++) {
                    Node certNode = certNodes.item(i);
                    // Nodes from getElementsByTagNameNS are always elements, so parseCertificate
                    // never returns null here.
                    certs.add(parseCertificate(certNode));
                }
            }
        } catch (CertificateException e) {
            String errMsg = "CU_FAILED_TO_PARSE_X509";
            String logMsg = ResourceBundleWrapper.LOGGING.getString(errMsg);
            throw new SecurityException(logMsg, e);
        }
        return certs;
    }

    /**
     * For each SecurityTokenReference under the signature, every Reference URI is resolved and the
     * target element is classified as a SAML assertion, a ds:KeyInfo or a BinarySecurityToken.
     * Then each KeyIdentifier is matched either to a SAML assertion by ID or to a
     * BinarySecurityToken by subject key identifier. Failures become SecurityExceptions; token
     * parse and resolution failures are wrapped in AbortExceptions that carry error info.
     */
    public static final List<X509Certificate> extractSecurityTokenCertificates(Element signature,
                                                                               WsSecurityHeader header)
            throws SecurityException {
        // [2] extract certificates embedded in the Signature XML element header
        int scope;
        String errMsg;

        List<Element> secRefElems = header.findChildElements(signature, "SecurityTokenReference");

        // The count of references only sizes the initial list capacity; each reference can add any
        // number of certificates.
        scope = secRefElems.size();
        List<X509Certificate> certs = new ArrayList<>(scope);
        try {
            for (Element refList : secRefElems) {
                List<Element> references = header.findChildElements(refList, "Reference");

                for (Element ref : references) {
                    Attr uriAttr = ref.getAttributeNode("URI");
                    // The empty base URI means only document-local or absolute URIs resolve. A
                    // resolution failure raises ResourceResolverException, which is mapped below
                    // to a token-unavailable abort.
                    ResourceResolver resolver = ResourceResolver.getInstance(uriAttr, "", RESOLVERS);
                    XMLSignatureInput resource = resolver.resolve(uriAttr, "");
                    // Resources that are not a single element, such as octet streams, are skipped
                    // without error.
                    if (resource.isElement()) {
                        Node node = resource.getSubNode();
                        boolean isEmbeddedCert = (node.getNodeType() == Node.ELEMENT_NODE);
                        if (isEmbeddedCert) {
                            Element elem = (Element) node;
                            // could be a SAML assertion, a ds:KeyInfo or a wsse:BinarySecurityToken
                            List<X509Certificate> samlCerts = SamlAssertionProcessor.extractCertificates(elem);
                            if (samlCerts != null) {
                                certs.addAll(samlCerts);
                            } else if ("http://www.w3.org/2000/09/xmldsig#".equals(elem.getNamespaceURI())
                                    && elem.getLocalName().equals("KeyInfo")) {
                                // ds:KeyInfo: take its X509Certificate children
                                List<X509Certificate> keyInfoCerts = extractSignatureCertificates(elem,
                                        true);
                                certs.addAll(keyInfoCerts);
                            } else {
                                // these can be PKIPath certs - must be handled separately
                                final boolean pkiPath = isBinarySecurityToken(elem, header);
                                LOG.fine("CU_FOUND_EMBEDDED_CERT");

                                if (pkiPath) {
                                    // A PkiPath parse failure reaches the outer
                                    // CertificateException catch and becomes an invalid-token
                                    // abort, while a single-certificate failure just below becomes
                                    // a plain SecurityException with a parse message.
                                    final List<X509Certificate> pkiCerts = parseCertificatePath(elem);
                                    certs.addAll(pkiCerts);
                                } else {
                                    try {
                                        // the BinarySecurityToken can be base64 encoded
                                        X509Certificate cert = parseCertificate(elem);
                                        certs.add(cert);
                                    } catch (CertificateException e) {
                                        errMsg = "CU_FAILED_TO_PARSE_X509";
                                        String logMsg = ResourceBundleWrapper.LOGGING.getString(errMsg);
                                        throw new SecurityException(logMsg, e);
                                    }
                                }
                            }
                        }
                    }
                }

                // Parse KeyIdentifiers, search for Assertions or X.509 certs
                for (Element keyIdentifier : header.findChildElements(refList, "KeyIdentifier")) {
                    // get the reference string
                    String valueType = keyIdentifier.getAttributeNS(null, "ValueType");
                    String refString = XmlUtils.getElementText(keyIdentifier);

                    // Now to find the assertion. Currently we are assuming that we
                    // don't have to look for another so-called security context.
                    // We'll just search the current document.
                    if (valueType.equals("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.0#SAMLAssertionID")
                            || valueType.equals("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID")) {

                        // getElementById finds only elements whose attribute is declared or marked
                        // as an ID; otherwise the result is null and the identifier is skipped
                        // silently.
                        Element keyIdentifierReference = keyIdentifier.getOwnerDocument().getElementById(refString);
                        if (keyIdentifierReference != null) {
                            List<X509Certificate> samlCerts = SamlAssertionProcessor
                                    .extractCertificates(keyIdentifierReference);
                            if (samlCerts != null) {
                                certs.addAll(samlCerts);
                            }
                        }
                    } else if (valueType.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier")) {
                        // An absent EncodingType gives an empty string, which is accepted as
                        // base64 along with the explicit Base64Binary URI.
                        String encodingType = keyIdentifier.getAttributeNS(null, "EncodingType");
                        if (encodingType.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary")
                                || encodingType.length() == 0) {
                            // base64 decode
                            byte[] identifier = Base64Codec.decode(refString);

                            // now find the certificate in the document that matches
                            X509Certificate cert = findBinaryTokenCertificate(header, identifier);
                            if (cert != null) {
                                certs.add(cert);
                            }
                        }
                    }
                }
            }
        } catch (CertificateException e) {
            // Certificate parse errors become an invalid-security-token abort, while resolver
            // failures below become a token-unavailable abort.
            ErrorInfo errorInfo = ErrorInfo.invalidSecurityToken(e);
            throw new SecurityException(new AbortException(errorInfo, e));
        } catch (ResourceResolverException e) {
            ErrorInfo errorInfo = ErrorInfo.tokenUnavailable(e);
            throw new SecurityException(new AbortException(errorInfo, e));
        } catch (SecurityException e) {
            // rethrow
            throw e;
        } catch (Exception e) {
            // The SecurityException catch above keeps already-built exceptions, including
            // unsupported-token aborts, from being rewrapped. Everything else ends here with the
            // generic parse message, such as XMLSecurityException from SKI extraction or runtime
            // exceptions.
            errMsg = "CU_FAILED_TO_PARSE_X509";
            String logMsg = ResourceBundleWrapper.LOGGING.getString(errMsg);
            throw new SecurityException(logMsg, e);
        }
        return certs;
    }

    /**
     * Scans every BinarySecurityToken in the header and returns the first whose certificate's
     * subject key identifier bytes equal the identifier. Unrecognised tokens are skipped, but the
     * last such exception is kept. For tokens [unrecognised, matching] the match is returned; for
     * [unrecognised, non-matching] the kept exception is thrown. Parse errors in recognised tokens
     * propagate at once.
     */
    private static X509Certificate findBinaryTokenCertificate(WsSecurityHeader header, byte[] identifier)
            throws CertificateException, XMLSecurityException,
            SecurityException {
        X509Certificate result = null;
        SecurityException pending = null;
        List<Element> tokens = header.findSecurityElements("BinarySecurityToken");
        for (Element token : tokens) {
            boolean pkiPath;
            try {
                pkiPath = isBinarySecurityToken(token, header);
            } catch (SecurityException e) {
                pending = e;
                continue;
            }
            X509Certificate wsecurityCert = null;
            if (pkiPath) {
                // For a PkiPath only index 0, the target certificate, is compared; an empty path
                // compares nothing.
                List<X509Certificate> pkiCerts = parseCertificatePath(token);
                if (pkiCerts.size() > 0) {
                    wsecurityCert = pkiCerts.get(0);
                }
            } else {
                wsecurityCert = parseCertificate(token);
            }
            if (wsecurityCert != null) {
                // compare the binary identifiers
                if (Arrays.equals(identifier, XMLX509SKI.getSKIBytesFromCert(wsecurityCert))) {
                    // found!
                    result = wsecurityCert;
                    break;
                }
            }
        }
        // The kept exception is thrown only when nothing matched, so one bad token does not hide a
        // valid match elsewhere.
        if (result == null && pending != null) {
            throw pending;
        }
        return result;
    }

    /**
     * @return true if the token holds a PKIPath, false if it holds a single X.509 certificate
     * @throws SecurityException when token ns-type is not recognized
     */
    public static final boolean isBinarySecurityToken(final Node token, final WsSecurityHeader header)
            throws SecurityException {
        // The isBinToken flag only decides whether to throw; the return value says PkiPath (true)
        // or single X.509 certificate (false). Non-elements, elements with another name and
        // unmatched type pairs all end in an unsupported-token abort.
        boolean isBinToken = false;
        boolean pki = false;
        if (token.getNodeType() == Node.ELEMENT_NODE) {
            if (header.isSecurityNamed((Element) token, "BinarySecurityToken")) {
                Element elem = (Element) token;
                String prefix = elem.getPrefix();
                String type;
                String x509Type;
                String pkiPathType;

                // encoding and value type must match the namespace - need to handle extra prefix definition
                String thisns = elem.getNamespaceURI();
                // In the WSSE namespace the expected values are QName-style strings built with the
                // element's own prefix. For example, a wsse:BinarySecurityToken expects
                // "wsse:Base64Binary" and "wsse:X509v3". With no prefix, the bare local names are
                // expected. Elsewhere the full URI forms are expected.
                if (thisns.equals(WsSecurityHeader.WSSE_NS)) {
                    type = "Base64Binary";
                    x509Type = "X509v3";
                    pkiPathType = "PKIPath";
                    if (prefix != null) {
                        prefix += ":";
                        type = prefix + type;
                        x509Type = prefix + x509Type;
                        pkiPathType = prefix + pkiPathType;
                    }
                } else {
                    type = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
                    x509Type = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
                    pkiPathType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1";
                }
                // make sure the elements' attribute values match the expected values
                String etype = elem.getAttributeNS(null, "EncodingType");
                // A missing EncodingType counts as the expected encoding, so ValueType alone
                // decides. A missing ValueType is empty and never matches.
                if (StringUtils.isEmpty(etype)) {
                    etype = type;
                }
                String vt = elem.getAttributeNS(null, "ValueType");
                if (etype.equals(type) && vt.equals(x509Type)) {
                    isBinToken = true;
                } else if (etype.equals(type) && vt.equals(pkiPathType)) {
                    isBinToken = true;
                    pki = true;
                } else if (thisns.equals(WsSecurityHeader.WSSE_NS)) {
                    // etype,vt could be prefixed if not the default
                    try {
                        QName eq = DOMUtils.getQName(etype, elem, new com.ibm.wsdl.DefinitionImpl());
                        String elocal = eq.getLocalPart();
                        QName vq = DOMUtils.getQName(vt, elem, new com.ibm.wsdl.DefinitionImpl());
                        String vlocal = vq.getLocalPart();
                        if (thisns.equals(eq.getNamespaceURI()) && thisns.equals(vq.getNamespaceURI())) {
                            if ("Base64Binary".equals(elocal)) {
                                if ("X509v3".equals(vlocal)) {
                                    isBinToken = true;
                                } else if ("PKIPath".equals(vlocal)) {
                                    isBinToken = true;
                                    pki = true;
                                }
                            }
                        }
                    } catch (WSDLException wse) {
                        // can't get QNames: fall through, isBinToken false
                    }
                }
            }
        }
        // Reached with isBinToken false for every path that did not match, including a failed
        // QName lookup.
        if (!isBinToken) {
            ErrorInfo errorInfo = ErrorInfo.unsupportedToken();
            throw new SecurityException(new AbortException(errorInfo));
        }
        return pki;
    }

    /**
     * Ignores any received chain and looks up the active trusted certificate stored under the
     * policy's certificate alias. A missing entry, or an entry without a certificate, is an error.
     * The result always has exactly one element.
     */
    public static final X509Certificate[] getCertificatesFromAlias(VerificationPolicy policy) throws SecurityException {
        X509Certificate cert = null;
        LOG.fine("CU_EMPTY_CERT_CHAIN");

        // ok, we need to use the keystore entry to retrieve the certificate
        FSTrustedX509Certificate ftcert = PKIManager.getInstance()
                .getActiveFSTrustedX509Certificate(policy.getCertificateAlias());
        if (ftcert != null) {
            cert = ftcert.getX509Certificate();
        }
        if (cert == null) {
            String errMsg = "CU_FAILED_TO_GET_CERT";
            throw new SecurityException(ResourceBundleWrapper.LOGGING.getString(errMsg));
        }
        return new X509Certificate[]{cert};
    }

    /**
     * Helper routine that will get trust chains from the PKIManager for the current alias in the SSL Policy.
     *
     * @param policy the SSL policy whose trust stores are configured
     * @return the trust managers to use for the policy
     * @throws IllegalArgumentException if the Policy does not support client authentication.
     */
    public static final X509TrustManager[] getTrustManagers(AbstractSslPolicy policy) {
        // A null policy raises IllegalStateException rather than a NullPointerException, and an
        // unsupported subclass raises IllegalArgumentException.
        if (policy == null) {
            throw new IllegalStateException(ResourceBundleWrapper.LOGGING.getString("CU_NULL_POLICY"));
        }

        final boolean authClient;
        // Initiation policies use the backend-authentication flag and termination policies use the
        // client-authentication flag. When the flag is false, the same shared TRUST_ALL_MANAGERS
        // array is returned on every call.
        if (policy instanceof SslInitiationPolicy) {
            authClient = ((SslInitiationPolicy) policy).isAuthenticateBackend();
        } else if (policy instanceof SslTerminationPolicy) {
            authClient = ((SslTerminationPolicy) policy).isAuthenticateClient();
        } else {
            throw new IllegalArgumentException("Does not support AbstractSslPolicy of type " + policy.getClass());
        }

        return authClient ? getSignerTrustManagers(policy.getSignerGroup()) : TRUST_ALL_MANAGERS;
    }

    /**
     * Obtain the Verifiers that serve as the trust anchors for the named CA group.
     *
     * @param caGroupName the CA group to use as trust anchors
     * @return the Verifiers that serve as trust anchors
     */
    public static final CertificateTrustManager[] getSignerTrustManagers(String caGroupName) {
        // The group lookup and the trust-manager lookup each raise IllegalStateException naming
        // the group when they find nothing. On success the array always has exactly one element,
        // which verifyChainWithSigner checks for.
        final PKIManager pkiMgr = PKIManager.getInstance();
        CAGroup caGroup = pkiMgr.getCAGroup(caGroupName);
        if (caGroup == null) {
            final String errMsg = "CU_FAILED_TO_GET_SIGNER_GROUP";
            final Object[] logArgs = new Object[]{caGroupName};
            final String logMsg = ResourceBundleWrapper.LOGGING.getString(errMsg, logArgs);
            throw new IllegalStateException(logMsg);
        }
        final CertificateTrustManager verifier = pkiMgr.getTrustManager(caGroup);
        if (verifier == null) {
            final String errMsg = "CU_FAILED_TO_GET_TRUST_MANAGER_FOR_SIGNER_GROUP";
            final Object[] logArgs = new Object[]{caGroupName};
            final String logMsg = ResourceBundleWrapper.LOGGING.getString(errMsg, logArgs);
            throw new IllegalStateException(logMsg);
        }
        return new CertificateTrustManager[]{verifier};
    }

    /**
     * A trust manager that doesn't check certificates.
     */
    private static final X509TrustManager[] TRUST_ALL_MANAGERS = new X509TrustManager[]{
            new X509TrustManager() {
                /**
                 * @return an empty array
                 */
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Returns the shared zero-length array, so this manager names no acceptable
                    // issuers.
                    return EMPTY_CERTIFICATES;
                }

                /**
                 * Checks to see if the client is trusted
                 * <p/>
                 * This implementation always passes without checking.
                 */
                @Override
                public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
                    // checks nothing, passes everything
                }

                /**
                 * Checks to see if the server is trusted.
                 * <p/>
                 * This implementation always passes without checking.
                 */
                @Override
                public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
                    // checks nothing, passes everything
                }
            }
    };

    /**
     * Uses X500Principal.toString, which differs from the RFC 2253 and canonical forms of the
     * helpers below, so strings from different helpers must not be compared with each other.
     */
    public static final String getSubjectDn(X509Certificate cert) {
        return principalToString(cert.getSubjectX500Principal());
    }

    /**
     * The canonical form lowercases and normalises the name, which makes it the form to use for
     * equality checks between names.
     */
    public static final String getSubjectCanonicalName(X509Certificate cert) {
        return canonicalName(cert.getSubjectX500Principal());
    }

    public static final String getSubjectRfc2253(X509Certificate cert) {
        return rfc2253Name(cert.getSubjectX500Principal());
    }

    /**
     * The same as getSubjectRfc2253 except that OIDs listed in DN_NAMES print as keywords.
     */
    public static final String getSubjectDisplayName(X509Certificate cert) {
        return rfc2253NameWithMap(cert.getSubjectX500Principal());
    }

    /**
     * Returns the DER encoding of the subject name, which rfc2253FromBytes and
     * getDisplayNameFromBytes turn back into strings.
     */
    public static final byte[] getSubjectEncoded(X509Certificate cert) {
        return cert.getSubjectX500Principal().getEncoded();
    }

    public static final String getIssuerDn(X509Certificate cert) {
        return principalToString(cert.getIssuerX500Principal());
    }

    /**
     * RFC 2253 lists the most specific name part first, so for "CN=host,O=org" the result is
     * "host".
     */
    public static final String getSubjectCommonName(final X509Certificate cert) {
        final String unconvertedDn = getSubjectRfc2253(cert);
        return extractCommonName(unconvertedDn);
    }

    /**
     * Find the subject common name (CN or UID) in a certificate DN.
     */
    public static final String extractCommonName(final String unconvertedDn) {
        // Subject Common Name from the Subject Name - supports CN and UID
        String subjectCN = "";
        // A null or empty DN returns the empty string.
        if (!StringUtils.isEmpty(unconvertedDn)) {
            // Takes the first CN or UID token, matched case-insensitively and trimmed. For
            // "UID=u1,CN=c1,O=x" the result is "u1". Everything after the first '=' is kept, so
            // "CN=a=b" gives "a=b". Tokens without '=' are skipped, and no match leaves "".
            StringTokenizer st = new StringTokenizer(unconvertedDn, ",");
            while (st.hasMoreTokens()) {
                String nameValue = st.nextToken();
                int index = nameValue.indexOf("=");

                if (index > -1) {
                    String name = nameValue.substring(0, index).trim();
                    String value = nameValue.substring(index + 1).trim();
                    if ("cn".equalsIgnoreCase(name) || "uid".equalsIgnoreCase(name)) {
                        subjectCN = value;
                        break;
                    }
                }
            }
        }
        return subjectCN;
    }

    public static final String getIssuerRfc2253(X509Certificate cert) {
        return rfc2253Name(cert.getIssuerX500Principal());
    }

    public static final String getIssuerDisplayName(X509Certificate cert) {
        return rfc2253NameWithMap(cert.getIssuerX500Principal());
    }

    /**
     * The X500Principal constructor throws IllegalArgumentException for a malformed name, and the
     * result comes back in toString form.
     */
    public static final String toDnString(String rfc2253Name) {
        return principalToString(new X500Principal(rfc2253Name));
    }

    /**
     * An empty array returns "" without building a principal; non-empty bytes must be a valid DER
     * name or the constructor throws IllegalArgumentException.
     */
    public static final String getDisplayNameFromBytes(final byte[] bytes) {
        final String result;
        if (bytes.length == 0) {
            result = "";
        } else {
            result = principalToString(new X500Principal(bytes));
        }
        return result;
    }

    /**
     * Round-trips the string through X500Principal so that differently spaced or cased input gives
     * one comparable form.
     */
    public static final String canonicalDnFromString(String subjectRfc2253) {
        return canonicalName(new X500Principal(subjectRfc2253));
    }

    /**
     * Round-trips the name so that equivalent inputs produce the same RFC 2253 string.
     */
    public static final String rfc2253FromString(String subjectRfc2253) {
        return rfc2253Name(new X500Principal(subjectRfc2253));
    }

    /**
     * @param encodedSubjectDN byte-encoded form of the X.500 Subject DN string.
     */
    public static final String rfc2253FromBytes(byte[] encodedSubjectDN) {
        final String result;
        // An empty encoding returns "" instead of reaching the X500Principal constructor.
        if (encodedSubjectDN.length == 0) {
            result = "";
        } else {
            result = rfc2253Name(new X500Principal(encodedSubjectDN));
        }
        return result;
    }

    /**
     * Each of these wrappers is the single place where its name format is chosen for all helpers
     * above.
     */
    public static final String principalToString(X500Principal principal) {
        return principal.toString();
    }

    public static final String canonicalName(X500Principal principal) {
        return principal.getName(X500Principal.CANONICAL);
    }

    public static final String rfc2253Name(X500Principal principal) {
        return principal.getName(X500Principal.RFC2253);
    }

    /**
     * Passing DN_NAMES makes the listed OIDs appear as keywords instead of dotted OIDs with hex
     * values.
     */
    public static final String rfc2253NameWithMap(X500Principal principal) {
        return principal.getName(X500Principal.RFC2253, DN_NAMES);
    }

    /**
     * @throws ValidationException if the name is not a valid LDAP name
     */
    public static final void validateLdapName(String subjectDn)
            throws ValidationException {
        // Null or empty names are accepted without parsing; any other name must parse as an
        // LdapName or a ValidationException wraps the error.
        if (!StringUtils.isEmpty(subjectDn)) {
            try {
                new LdapName(subjectDn);
            } catch (InvalidNameException ex) {
                throw new ValidationException(ex);
            }
        }
    }

    /**
     * Verify certificate list using its group, throw exception on failure.
     *
     * @param certAlias name of the signer group
     * @param certs     certificate to verify
     * @throws CertificateException if the chain is not trusted
     * @throws SecurityException    if the list is empty or no trust manager is available
     */
    public static final void verifyCertificateList(final String certAlias, List<X509Certificate> certs)
            throws CertificateException, SecurityException {
        // An empty list reaches verifyChainWithSigner, which rejects it with a SecurityException.
        verifyChainWithSigner(certAlias, certs.toArray(new X509Certificate[certs.size()]));
    }

    public static final X509Certificate[] verifyChainWithSigner(final String signerName, final X509Certificate[] certs)
            throws CertificateException, SecurityException {
        // The empty-chain check runs before the group lookup, so an empty chain is reported even
        // when the group name is also unknown.
        if (certs == null || certs.length == 0) {
            LOG.fine("CU_EMPTY_CLIENT_CHAIN");
            throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("CU_EMPTY_CLIENT_CHAIN"));
        }
        // An unknown group raises IllegalStateException from getSignerTrustManagers, which passes
        // through here uncaught.
        final CertificateTrustManager[] trustManagers = getSignerTrustManagers(signerName);
        if (trustManagers.length != 1) {
            LOG.fine("CU_NO_TRUST_MANAGERS");
            throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("CU_NO_TRUST_MANAGERS"));
        }
        // The auth type is the first certificate's key algorithm, for example "RSA" or "EC", so
        // the chain must begin with the end certificate.
        final String authType = certs[0].getPublicKey().getAlgorithm();
        if (LOG.isFinerEnabled()) {
            LOG.finer("CU_AUTH_TYPE", authType);
        }
        // Returns the chain that the trust manager built, or throws CertificateException when it
        // does not trust the certificates.
        return trustManagers[0].checkAndBuildChain(certs, authType);
    }

    /**
     * Return a formatted serial number of a certificate. Separates each pair of hex digits with a ":"
     * character.
     */
    public static final String formatSerialNumber(X509Certificate cert) {
        // The serial number is rendered in upper-case hex without leading zeros.
        String number = cert.getSerialNumber().toString(16).toUpperCase();
        char[] chars = number.toCharArray();

        StringBuilder buf = new StringBuilder(chars.length + chars.length % 2);

        // n counts the digits since the last colon, and a colon goes in before a third digit.
        // Tracing "1A2B3": 1, A, then colon, 2, B, then colon, 3 gives "1A:2B:3". Odd lengths
        // therefore end with a single digit.
        int n = 0;
        for (char ch : chars) {
            if (n == 2) {
                buf.append(":");
                n = 0;
            }

            buf.append(ch);
            n++;
        }

        return buf.toString();
    }

    /**
     * Compute the SHA-1 thumbprint of a certificate.
     *
     * @param certificate the certificate to thumbprint.
     * @return the certificate thumbprint.
     * @throws SecurityException when the underlying MessageDigest fails on the encoded certificate.
     */
    public static final byte[] getSha1Thumbprint(X509Certificate certificate) throws SecurityException {
        // Cloning the shared digest avoids a provider lookup on each call and keeps callers from
        // sharing one digest's state. A digest that cannot be cloned falls back to a fresh
        // instance.
        try {
            MessageDigest sha1Digest;
            try {
                sha1Digest = (MessageDigest) DigestHolder.sha1Digest.clone();
            } catch (CloneNotSupportedException e) {
                sha1Digest = MessageDigest.getInstance("SHA-1");
            }
            // The hash covers the full DER encoding of the certificate.
            return sha1Digest.digest(certificate.getEncoded());
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Compute the SHA-1 hash of the public key info of a certificate, which identifies the key of
     * a CA across its certificates.
     *
     * @param certificate the certificate.
     * @return the hash of the encoded SubjectPublicKeyInfo.
     * @throws SecurityException when the underlying MessageDigest is not available.
     */
    public static final byte[] getPublicKeyInfoHash(X509Certificate certificate) throws SecurityException {
        try {
            // A fresh digest is created on each call. For X.509 keys, getEncoded yields the DER
            // SubjectPublicKeyInfo, so certificates that carry the same key give the same hash.
            return MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Parse any CRLs from the DOM model.
     *
     * @param signature Element containing the DOM model of the signature.
     * @return list or empty list.
     * @throws SecurityException if the CRL data is not parsable
     */
    public static final List<X509CRL> extractCrls(Element signature) throws SecurityException {
        // Searches descendants only and has no fallback like extractSignatureCertificates; with no
        // X509CRL elements the result is an empty list.
        NodeList crlNodes = signature.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509CRL");
        List<X509CRL> crls;
        try {
            int numCrls = crlNodes.getLength();

            crls = new ArrayList<>(numCrls);
            for (int i = 0; i < numCrls; i++) {
                Node crlNode = crlNodes.item(i);
                // Nodes from getElementsByTagNameNS are always elements, so parseCrl never returns
                // null here. A single bad CRL fails the whole extraction.
                crls.add(parseCrl(crlNode));
            }
        } catch (CertificateException | CRLException e) {
            String errMsg = "CU_FAILED_TO_PARSE_CRL";
            String logMsg = ResourceBundleWrapper.LOGGING.getString(errMsg);
            throw new SecurityException(logMsg, e);
        }
        return crls;
    }

    /**
     * Parse a CRL from DOM
     *
     * @param node Node from the DOM model of the signature.
     * @return X509CRL
     * @throws CertificateException if the CRL data is not parsable as X.509
     * @throws CRLException         if the CRL data is corrupt
     */
    public static final X509CRL parseCrl(Node node) throws CertificateException, CRLException {
        X509CRL x509Crl = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // Non-element nodes leave the result null; element text is treated as base64.
            x509Crl = parseCrlString(XmlUtils.getElementText((Element) node));
        }
        return x509Crl;
    }

    /**
     * Parses a base64-encoded CRL document and returns a new X509CRL.
     *
     * @param crlStr base64-encoded CRL document
     * @return X509CRL
     * @throws CertificateException if the CRL data is not parsable as X.509
     * @throws CRLException         if the CRL data is corrupt
     */
    public static final X509CRL parseCrlString(String crlStr) throws CertificateException, CRLException {
        byte[] binCrl = Base64Codec.decode(crlStr);
        // Only the first CRL in the decoded data is returned.
        return parseCrlBytes(binCrl);
    }

    /**
     * Parses CRL data using a @{code CertificateFactory} and returns whatever @{code CRL}s are contained in the
     * given byte array.
     *
     * @param crlData the binary CRL data to parse
     * @return the CRLs as parsed by the @{link CertificateFactory}
     * @throws CertificateException if the CRL data is not parsable as X.509
     * @throws CRLException         if the CRL data is corrupt
     */
    public static final Collection<? extends CRL> parseCrlCollection(byte[] crlData)
            throws CertificateException, CRLException {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        // generateCRLs reads every CRL in the stream and may return an empty collection.
        return fact.generateCRLs(new ByteArrayInputStream(crlData));
    }

    /**
     * Attempts to extract a certificate from the attribute as named in the @{code ProcessState}, which
     * may contain raw certificate data as bytes, a @{code String} of the certificate data, or an actual
     * @{code X509Certificate}.
     *
     * @param attribute the name of the attribute in the @{code ProcessState} to obtain
     * @param state     the current process state
     * @return a list of the certificates, which may be empty
     */
    public static final List<X509Certificate> extractCertificatesFromState(String attribute, ProcessState state) {
        try {
            // The attribute's value can be text, a ProtectedString, raw bytes or a parsed
            // certificate. Text forms are read as UTF-8 bytes, a certificate is returned at once
            // as an immutable singleton list, and any other type or null gives an empty list.
            Object cert = Identify.getValueObject(IdentifyHeaderCondition.ValueType.ATTRIBUTE, attribute, null, state);
            byte[] certBytes = null;
            if (cert instanceof String) {
                certBytes = StringUtils.getUtf8Bytes((String) cert);
            } else if (cert instanceof byte[]) {
                certBytes = (byte[]) cert;
            } else if (cert instanceof X509Certificate) {
                return Collections.singletonList((X509Certificate) cert);
            } else if (cert instanceof ProtectedString) {
                certBytes = StringUtils.getUtf8Bytes(((ProtectedString) cert).getValue());
            }
            List<X509Certificate> certs;
            if (certBytes == null) {
                certs = Collections.emptyList();
            } else {
                PKIManager pkiManager = PKIManager.getInstance();
                // Parsing is handed to the CRL manager of the PKIManager, which turns the bytes
                // into certificates.
                certs = pkiManager.getCrlManager().parseX509Certificates(certBytes);
            }
            return certs;
        } catch (ProcessException | CertificateException e) {
            // Lookup and parse failures are logged at finer level and give an empty list, so
            // callers cannot tell a missing attribute from unparsable data.
            LOG.finer(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Default timeout for socket operations.
     */
    private static final int SOCKET_TIMEOUT_SECONDS = 5;

    /**
     * Obtain the SSL certificate from a server by initiating an SSL connection to the server.
     *
     * @param remoteHost the host to connect to
     * @param remotePort the port to connect to
     * @param policyName the name of the SSL policy to impart to the SSL connection
     * @return the certificate belonging to the server
     * @throws IOException if problems occur connecting or obtaining the certificate.
     */
    public static final X509Certificate fetchServerCertificate(String remoteHost, int remotePort, String policyName)
            throws IOException {
        // Five seconds become 5000 ms, used both as the connect timeout and as the read timeout
        // during the handshake.
        int timeOut = (int) TimeUnit.SECONDS.toMillis(SOCKET_TIMEOUT_SECONDS);
        SSLSocketFactory socketFactory = SslUtils.getClientSocketFactory(policyName);
        return fetchCertificateFromSocket(remoteHost, remotePort, socketFactory, timeOut);
    }

    /**
     * Makes an SSL connection over the specified socket factory, performs the SSL handshake, and returns
     * the server's SSL certificate.
     *
     * @param remoteHost    the host to connect to
     * @param remotePort    the port to connect to
     * @param socketFactory the configured SSLSocketFactory to use to connect
     * @param timeOut       the maximum time, in milliseconds, to block waiting for the connection
     * @return the X.509 certificate belonging to the server
     * @throws IOException if problems occur connecting or obtaining the certificate.
     */
    public static final X509Certificate fetchCertificateFromSocket(String remoteHost,
                                                                   int remotePort,
                                                                   SSLSocketFactory socketFactory,
                                                                   int timeOut)
            throws IOException {
        // connect to URL and force handshaking to retrieve the SSL certificate
        Socket plainSocket = new Socket();
        try {
            // Open the socket with a connection timeout.
            plainSocket.connect(new InetSocketAddress(remoteHost, remotePort), timeOut);
            // The SSL layer wraps the already connected socket, so the connect timeout applies
            // before any TLS traffic. The true flag ties the plain socket's lifetime to the SSL
            // socket.
            SSLSocket socket = (SSLSocket) socketFactory.createSocket(plainSocket, remoteHost, remotePort, true);
            socket.setSoTimeout(timeOut);
            // An explicit handshake throws the real failure; without it, getSession would return
            // an invalid session and getPeerCertificates would fail with a less specific error.
            socket.startHandshake();
            // Index 0 of the peer chain is always the server's own certificate.
            return (X509Certificate) socket.getSession().getPeerCertificates()[0];
        } finally {
            // The plain socket is closed on both success and failure, which also ends the SSL
            // layer built on it.
            plainSocket.close();
        }
    }

}
