/*
 * Builds, signs and validates SAML 1.1 and 2.0 assertions on DOM documents; the SAML version held
 * in the settings picks element and attribute names. Issuing parses the message from the settings'
 * funnel and builds an assertion with a random id. It places the assertion in a given parent, a
 * WS-Security header or the root element, optionally signs it with a PKI key, and writes the
 * document back to the funnel. Processing finds the first assertion and checks version, issue
 * instant, issuer, signature, time window and audience in that order. It then turns the name id
 * and attributes into an external user stored on the settings.
 */
package com.ralreza.server.security.saml;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.SystemManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.VerificationRequest;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.server.security.DomIdManager;
import com.ralreza.util.HexCodec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.soap.SOAPException;

/**
 * Issues, signs and checks SAML 1.1 and 2.0 assertions, and reads and writes the version, time and
 * identifier attributes of SAML messages.
 */
public final class SamlAssertionProcessor {

    /**
     * The single shared instance; only processAssertion and processAssertionElement need it, as
     * every other member is static.
     */
    private static final SamlAssertionProcessor INSTANCE = new SamlAssertionProcessor();

    /**
     * XML Signature namespace, used to find Signature and X509Certificate elements.
     */
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * The namespace that xmlns prefix declarations need when they are set with setAttributeNS.
     */
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final String SAML_PREFIX = "saml";

    /**
     * WS-Security key identifier value types for referring to an assertion by id;
     * getAssertionIdProfile picks one by the SAML version.
     */
    private static final String SAML2_ID_PROFILE =
            "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID";
    private static final String SAML1_ID_PROFILE =
            "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.0#SAMLAssertionID";
    private static final String SAML2_TOKEN_TYPE =
            "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";
    private static final String SAML1_TOKEN_TYPE =
            "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";

    /**
     * Indexed by the settings' mode: 0 bearer, 1 holder-of-key, 2 sender-vouches;
     * getConfirmationMethodUri sends any mode outside 0 to 2 to bearer.
     */
    private static final String[] SAML2_CONFIRMATIONS = {
        "urn:oasis:names:tc:SAML:2.0:cm:bearer",
        "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key",
        "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches"
    };
    private static final String[] SAML1_CONFIRMATIONS = {
        "urn:oasis:names:tc:SAML:1.0:cm:bearer",
        "urn:oasis:names:tc:SAML:1.0:cm:holder-of-key",
        "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches"
    };
    /**
     * Indexed by the authentication method code of Saml.getSamlAuthenticationMethod, which the
     * settings carry in their validity period: 0 client certificate, 1 Kerberos, 2 password,
     * 3 password over a client-certificate connection, 4 XML signature, 5 none.
     */
    private static final String[] SAML2_CONTEXTS = {
        "urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient",
        "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos",
        "urn:oasis:names:tc:SAML:2.0:ac:classes:Password",
        "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport",
        "urn:oasis:names:tc:SAML:2.0:ac:classes:XMLDSig",
        "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified"
    };
    /**
     * Same indexing as SAML2_CONTEXTS, for SAML 1.1 authentication methods; codes 2 and 3 both
     * give the password method.
     */
    private static final String[] SAML1_METHODS = {
        "urn:ietf:rfc:2246",
        "urn:ietf:rfc:1510",
        "urn:oasis:names:tc:SAML:1.0:am:password",
        "urn:oasis:names:tc:SAML:1.0:am:password",
        "urn:ietf:rfc:3075",
        "urn:oasis:names:tc:SAML:1.0:am:unspecified"
    };

    /**
     * Shared source of the 16 random bytes behind every generated assertion id.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        // Initializes the Apache XML Security library once, when the class loads, before any
        // XMLSignature or Transforms is built here.
        if (!org.apache.xml.security.Init.isInitialized()) {
            org.apache.xml.security.Init.init();
        }
    }

    private SamlAssertionProcessor() {
    }

    public static SamlAssertionProcessor getInstance() {
        return INSTANCE;
    }

    // ==================== dates ====================

    /**
     * Reads an xs:dateTime value.
     *
     * @throws ParseException if the text is not a date and time
     */
    public static Date parseSamlDate(final String text) throws ParseException {
        // Null is reported as a ParseException at offset 0 rather than a NullPointerException, so
        // callers handle it like any other bad date.
        if (text == null) {
            throw new ParseException("null", 0);
        }
        final String value = text.trim();
        // First tries the Z-suffixed instant form, then the form with a numeric offset such as
        // +02:00; the second failure's error index becomes the ParseException offset.
        try {
            return Date.from(Instant.parse(value));
        } catch (DateTimeParseException e) {
            try {
                return Date.from(OffsetDateTime.parse(value).toInstant());
            } catch (DateTimeParseException e2) {
                throw new ParseException(value, e2.getErrorIndex());
            }
        }
    }

    /**
     * @return the date as an xs:dateTime in UTC
     */
    public static String formatSamlDate(final Date date) {
        // ISO_INSTANT always writes UTC with a Z suffix and prints fractional seconds only when
        // they are nonzero.
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    /**
     * Moves a date back by the clock skew the system policy allows, so that a time set by a
     * slightly fast clock is not in the future.
     */
    public static Date applyClockSkew(final Date date) {
        // The skew is in seconds: with a skew of 30, a time of 12:00:30 becomes 12:00:00. A zero
        // or negative skew returns the same Date object unchanged.
        final int skew = SystemManager.getInstance().getSystemPolicy().getClockSkew();
        return skew > 0 ? new Date(date.getTime() - TimeUnit.SECONDS.toMillis(skew)) : date;
    }

    public static void setIssueInstant(final Element element, final Date date) {
        element.setAttributeNS(null, "IssueInstant", formatSamlDate(date));
    }

    /**
     * Reads the IssueInstant attribute, which must be present and not in the future.
     *
     * @return the issue instant
     * @throws SecurityProcessingException if it is missing, malformed or in the future
     */
    public static Date readIssueInstant(final Element element) throws SecurityProcessingException {
        // The lookup is namespace-less; both an absent and an empty attribute fail here.
        final String value = element.getAttributeNS(null, "IssueInstant");
        if (StringUtils.isEmpty(value)) {
            throw error("SA_ATTRIBUTE_NOT_FOUND", "IssueInstant");
        }
        final Date issued;
        try {
            issued = parseSamlDate(value);
        } catch (ParseException e) {
            // A malformed value reuses the attribute-not-found message but keeps the parse error
            // as the cause.
            throw new SecurityProcessingException(
                    ResourceBundleWrapper.LOGGING.getString("SA_ATTRIBUTE_NOT_FOUND", "IssueInstant"), e);
        }
        // The skew is subtracted before comparing with now, so an issuer clock up to the skew
        // ahead is tolerated.
        if (applyClockSkew(issued).after(new Date())) {
            throw error("WP_INVALID_TIMESTAMP_CREATED", value);
        }
        return issued;
    }

    /**
     * Checks that now lies within NotBefore (inclusive) and NotOnOrAfter (exclusive), widened by
     * the clock skew. An empty bound is not checked.
     *
     * @param settings the settings whose clock offset widens the window; null for the system
     *     policy's clock skew
     * @throws SecurityProcessingException if now is outside the window or a bound is malformed
     */
    public static void validateTimeWindow(final String notBefore, final String notOnOrAfter,
                                          final SamlSettings settings) throws SecurityProcessingException {
        // The settings' clock offset is used as milliseconds as it stands, while the system policy
        // skew is in seconds and is converted; a non-positive offset falls back to the system
        // value.
        final long skew = settings != null && settings.getClockOffset() > 0
                ? settings.getClockOffset()
                : TimeUnit.SECONDS.toMillis(SystemManager.getInstance().getSystemPolicy().getClockSkew());
        final long now = System.currentTimeMillis();
        try {
            // Example with a skew of 60000 ms: NotBefore 10:01:00 minus the skew is 10:00:00. It
            // therefore passes at exactly 10:00:00, because that is not after now, and fails at
            // 09:59:59.
            if (!StringUtils.isEmpty(notBefore) && parseSamlDate(notBefore).getTime() - skew > now) {
                throw error("WP_INVALID_TIMESTAMP_CREATED", notBefore);
            }
            // The upper bound is exclusive: with NotOnOrAfter 10:00:00 and the same skew, the
            // check fails from 10:01:00 onward.
            if (!StringUtils.isEmpty(notOnOrAfter) && parseSamlDate(notOnOrAfter).getTime() + skew <= now) {
                throw error("WP_EXPIRED", notOnOrAfter);
            }
        } catch (ParseException e) {
            // A malformed bound becomes a processing error that wraps the parse exception.
            throw new SecurityProcessingException(e);
        }
    }

    // ==================== versions and names ====================

    private static boolean isSaml2(final SamlSettings settings) {
        // Any version number above 1 counts as SAML 2.0; every other value produces SAML 1.1 names
        // and structure.
        return settings.getSamlVersion() > 1;
    }

    /**
     * Writes the version attributes of a SAML message: Version for SAML 2.0, MajorVersion and
     * MinorVersion for SAML 1.1.
     */
    public static void setAssertionVersion(final Element element, final SamlSettings settings) {
        if (isSaml2(settings)) {
            element.setAttributeNS(null, "Version", "2.0");
        } else {
            element.setAttributeNS(null, "MajorVersion", "1");
            element.setAttributeNS(null, "MinorVersion", "1");
        }
    }

    /**
     * Reads the SAML 1.x version attributes into the settings.
     *
     * @throws SecurityProcessingException if the major version is not 1
     */
    public static void readSaml1Version(final Element element, final SamlSettings settings)
            throws SecurityProcessingException {
        // Only the major version is checked; any MinorVersion is accepted and appears only in the
        // error message.
        final String major = element.getAttributeNS(null, "MajorVersion");
        if (!"1".equals(major)) {
            throw error("SA_UNSUPPORTED_VERSION", major + "." + element.getAttributeNS(null, "MinorVersion"));
        }
        settings.setSamlVersion(SamlSettings.SCOPE_ONE);
    }

    /**
     * Reads the SAML 2.0 version attribute into the settings.
     *
     * @throws SecurityProcessingException if the version is not 2.0
     */
    public static void readSaml2Version(final Element element, final SamlSettings settings)
            throws SecurityProcessingException {
        final String version = element.getAttributeNS(null, "Version");
        if (!"2.0".equals(version)) {
            throw error("SA_UNSUPPORTED_VERSION", version);
        }
        settings.setSamlVersion(SamlSettings.SCOPE_TWO);
    }

    /**
     * SAML 2.0 uses NameID and ID, SAML 1.1 NameIdentifier and AssertionID; the settings' version
     * alone decides.
     */
    public static String getNameIdElementName(final SamlSettings settings) {
        return isSaml2(settings) ? "NameID" : "NameIdentifier";
    }

    public static String getIdAttributeName(final SamlSettings settings) {
        return isSaml2(settings) ? "ID" : "AssertionID";
    }

    /**
     * @return the WS-Security key identifier value type that refers to an assertion by its id
     */
    public static String getAssertionIdProfile(final SamlSettings settings) {
        return isSaml2(settings) ? SAML2_ID_PROFILE : SAML1_ID_PROFILE;
    }

    /**
     * @return the WS-Security token type of the assertion's SAML version
     */
    public static String getProfileVersionUri(final SamlSettings settings) {
        return isSaml2(settings) ? SAML2_TOKEN_TYPE : SAML1_TOKEN_TYPE;
    }

    /**
     * @return the subject confirmation method of the settings' mode: bearer, holder-of-key or
     *     sender-vouches
     */
    public static String getConfirmationMethodUri(final SamlSettings settings) {
        final String[] methods = isSaml2(settings) ? SAML2_CONFIRMATIONS : SAML1_CONFIRMATIONS;
        final int mode = settings.getMode();
        // Mode 1 gives holder-of-key; a mode of 7 or -1 falls back to index 0, bearer.
        return methods[mode >= 0 && mode < methods.length ? mode : 0];
    }

    /**
     * @return the authentication context class (SAML 2.0) or method (SAML 1.1) of the settings:
     *     their authentication context when set, else the one of the authentication method code
     *     held in their validity period
     */
    public static String getAuthenticationContextClass(final SamlSettings settings) {
        // An explicit context in the settings wins over the numeric code, whatever the SAML
        // version.
        if (!StringUtils.isEmpty(settings.getAuthnContext())) {
            return settings.getAuthnContext();
        }
        final String[] classes = isSaml2(settings) ? SAML2_CONTEXTS : SAML1_METHODS;
        final int method = settings.getValidityPeriod();
        // Codes out of range fall back to the last entry, unspecified; for example code 9 in SAML
        // 1.1 gives the 1.0 unspecified method.
        return classes[method >= 0 && method < classes.length ? method : classes.length - 1];
    }

    /**
     * Creates an element of the SAML assertion namespace with the "saml" prefix.
     *
     * @param declareNamespace whether the element declares the prefix
     */
    public static Element createSamlElement(final Document document, final String namespace, final String localName,
                                            final boolean declareNamespace) {
        // The prefix is always saml. Without declareNamespace the element relies on an ancestor
        // that declares it, which is why buildAssertion declares it only on the Assertion.
        final Element element = document.createElementNS(namespace, SAML_PREFIX + ":" + localName);
        if (declareNamespace) {
            element.setAttributeNS(XMLNS_NS, "xmlns:" + SAML_PREFIX, namespace);
        }
        return element;
    }

    // ==================== encrypted elements ====================

    /**
     * @return whether the element is a SAML 2.0 EncryptedAssertion, EncryptedID or
     *     EncryptedAttribute
     */
    public static boolean isEncryptedElement(final Element element) {
        // The test is by prefix: any SAML 2.0 element whose local name begins with Encrypted
        // matches.
        return element != null && SamlSettings.SAML2_ASSERTION_NS.equals(element.getNamespaceURI())
                && element.getLocalName() != null && element.getLocalName().startsWith("Encrypted");
    }

    /**
     * Creates the SAML 2.0 element that holds the encrypted form of an assertion, name id or
     * attribute: EncryptedAssertion, EncryptedID or EncryptedAttribute.
     */
    public static Element createEncryptedElement(final Document document, final Element element) {
        // Returns null for any element outside the SAML 2.0 assertion namespace, SAML 1.1 elements
        // included.
        if (!SamlSettings.SAML2_ASSERTION_NS.equals(element.getNamespaceURI())) {
            return null;
        }
        final String localName = element.getLocalName();
        final String name;
        // NameID is the one irregular name and becomes EncryptedID, while Assertion and Attribute
        // simply gain the Encrypted prefix.
        if ("NameID".equals(localName)) {
            name = "EncryptedID";
        } else {
            name = "Encrypted" + localName;
        }
        // Reuses the source element's prefix, or none when it has none; the new element is created
        // but not attached anywhere.
        final String prefix = element.getPrefix();
        return document.createElementNS(SamlSettings.SAML2_ASSERTION_NS,
                prefix == null ? name : prefix + ":" + name);
    }

    // ==================== certificates ====================

    /**
     * @return the certificates of the subject confirmation key info of an assertion; null when
     *     the element is not a SAML assertion
     * @throws SecurityException if a certificate cannot be read
     */
    public static List<X509Certificate> extractCertificates(final Element element) throws SecurityException {
        // Null, not an empty list, signals a non-assertion; an assertion without certificates
        // yields an empty list.
        if (!isAssertion(element)) {
            return null;
        }
        final List<X509Certificate> certificates = new ArrayList<>();
        // Searches all descendants, then keeps only certificates with a SubjectConfirmation
        // ancestor. A certificate in the assertion's signature key info, outside any
        // SubjectConfirmation, is skipped.
        final NodeList values = element.getElementsByTagNameNS(DS_NS, "X509Certificate");
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < values.getLength(); i++) {
                final Node value = values.item(i);
                if (isInside(value, "SubjectConfirmation")) {
                    // The MIME decoder accepts line breaks inside the base64 text; invalid base64
                    // throws IllegalArgumentException, which is wrapped below.
                    final byte[] der = Base64.getMimeDecoder().decode(value.getTextContent());
                    certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
                }
            }
        } catch (CertificateException | IllegalArgumentException e) {
            // One unreadable certificate fails the whole call; no partial list is returned.
            throw new SecurityException(e.getMessage(), e);
        }
        return certificates;
    }

    private static boolean isAssertion(final Element element) {
        return element != null && "Assertion".equals(element.getLocalName())
                && (SamlSettings.SAML1_ASSERTION_NS.equals(element.getNamespaceURI())
                    || SamlSettings.SAML2_ASSERTION_NS.equals(element.getNamespaceURI()));
    }

    private static boolean isInside(final Node node, final String localName) {
        // Walks up to the document root and matches only the local name, so a SubjectConfirmation
        // in any namespace counts.
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (localName.equals(n.getLocalName())) {
                return true;
            }
        }
        return false;
    }

    // ==================== issuing ====================

    /**
     * Issues an assertion for the settings' user and adds it to the message: into the settings'
     * parent element when one is given, else into the WS-Security header of a SOAP message, else
     * as the last child of the document element. The assertion is
     * signed when the settings resolved a signing key.
     *
     * @throws SecurityProcessingException if the message is not XML or the assertion cannot be
     *     signed
     */
    public static void issueAssertion(final SamlSettings settings) throws SecurityProcessingException {
        final DataFunnel funnel = settings.getFunnel();
        final ProcessState state = settings.getProcessState();
        try {
            // the token service names the element the assertion goes into (its RequestedSecurityToken)
            final Element parent = settings.getMetadataElement();
            // With a parent, the assertion goes into the parent's own document rather than a
            // freshly parsed one, and that document is the one handed back to the funnel at the
            // end.
            final Document document = parent != null ? parent.getOwnerDocument() : funnel.parseDocument(state);
            final Element assertion = buildAssertion(document, settings);
            final Element root = document.getDocumentElement();
            if (parent != null) {
                parent.appendChild(assertion);
            } else if (isSoapEnvelope(root)) {
                // A SOAP envelope gets the assertion in its WS-Security header rather than in its
                // body.
                new WsSecurityHeader(funnel, state, true, null).insertHeaderEntry(assertion);
            } else {
                root.appendChild(assertion);
            }
            // Signing comes after insertion, because the signature resolves the assertion by its
            // id within the document.
            signIfKeyed(assertion, settings);
            // The changed DOM is handed back to the funnel, which is how the assertion reaches the
            // message.
            funnel.setDocument(document);
        } catch (DataFunnelExportException | SOAPException e) {
            throw new SecurityProcessingException(e);
        }
    }

    /**
     * Issues an assertion into the WS-Security header of the SOAP message, made with the given
     * actor, must-understand flag and namespace, with a timestamp when the message expires.
     *
     * @throws SecurityProcessingException if the message is not SOAP or the assertion cannot be
     *     signed
     */
    public static void issueSignedAssertion(final SamlSettings settings, final String actor, final boolean expires,
                                            final long ttl, final boolean mustUnderstand, final String soapAction,
                                            final String uri, final boolean use11)
            throws SecurityProcessingException {
        final DataFunnel funnel = settings.getFunnel();
        final ProcessState state = settings.getProcessState();
        try {
            final Document document = funnel.parseDocument(state);
            // The header is built before the assertion goes into it and before any timestamp is
            // added.
            final WsSecurityHeader header = new WsSecurityHeader(funnel, state, actor, ttl, mustUnderstand, soapAction, uri);
            final Element assertion = buildAssertion(document, settings);
            header.insertHeaderEntry(assertion);
            if (expires) {
                // Only an expiring message gets a timestamp, made with an id manager over the same
                // document.
                header.addTimestamp(new DomIdManager(document), state);
            }
            signIfKeyed(assertion, settings);
            funnel.setDocument(document);
        } catch (DataFunnelExportException | SOAPException e) {
            throw new SecurityProcessingException(e);
        }
    }

    private static void signIfKeyed(final Element assertion, final SamlSettings settings)
            throws SecurityProcessingException {
        // An empty or absent alias means no signature; a set alias whose key cannot be found fails
        // inside signElement.
        if (!StringUtils.isEmpty(settings.getSigningKeyAlias())) {
            signElement(assertion, settings);
        }
    }

    private static boolean isSoapEnvelope(final Element root) {
        // Both the SOAP 1.1 and the SOAP 1.2 envelope namespaces count.
        return root != null && "Envelope".equals(root.getLocalName())
                && ("http://schemas.xmlsoap.org/soap/envelope/".equals(root.getNamespaceURI())
                    || "http://www.w3.org/2003/05/soap-envelope".equals(root.getNamespaceURI()));
    }

    private static Element buildAssertion(final Document document, final SamlSettings settings) {
        final boolean saml2 = isSaml2(settings);
        final String ns = settings.getNamespace();
        final Date now = new Date();
        // The id is an underscore followed by the encoding of 16 random bytes, so it never starts
        // with a digit, as an XML ID must not.
        final String id = "_" + HexCodec.encode(randomBytes());
        final Element assertion = createSamlElement(document, ns, "Assertion", true);
        setAssertionVersion(assertion, settings);
        assertion.setAttributeNS(null, getIdAttributeName(settings), id);
        // Marking the attribute as a DOM ID lets a signature reference to this id resolve to this
        // element.
        assertion.setIdAttributeNS(null, getIdAttributeName(settings), true);
        setIssueInstant(assertion, now);
        // A missing issuer is written as empty text or an empty attribute rather than left out.
        final String issuer = settings.getIssuer() == null ? "" : settings.getIssuer();
        // SAML 2.0 carries the issuer as an element, SAML 1.1 as an attribute of the assertion.
        if (saml2) {
            appendText(document, ns, assertion, "Issuer", issuer);
        } else {
            assertion.setAttributeNS(null, "Issuer", issuer);
        }

        final Element conditions = createSamlElement(document, ns, "Conditions", false);
        // NotBefore is the issue time itself. NotOnOrAfter is added only for a positive lifetime,
        // counted in milliseconds: a lifetime of 300000 gives a five-minute window.
        conditions.setAttributeNS(null, "NotBefore", formatSamlDate(now));
        if (settings.getLifetime() > 0) {
            conditions.setAttributeNS(null, "NotOnOrAfter", formatSamlDate(new Date(now.getTime() + settings.getLifetime())));
        }
        // The tasks put the configured audience in the organization; the token service puts it in
        // the audience when it has no organization.
        final String audience = StringUtils.isEmpty(settings.getOrganization()) ? settings.getAudience()
                : settings.getOrganization();
        // With no audience from either source, Conditions carries only the time bounds.
        if (!StringUtils.isEmpty(audience)) {
            final Element restriction = createSamlElement(document, ns,
                    saml2 ? "AudienceRestriction" : "AudienceRestrictionCondition", false);
            appendText(document, ns, restriction, "Audience", audience);
            conditions.appendChild(restriction);
        }

        final String name = subjectName(settings);
        final Element subject = createSamlElement(document, ns, "Subject", false);
        final Element nameId = appendText(document, ns, subject, getNameIdElementName(settings), name);
        nameId.setAttributeNS(null, "Format", settings.getNameIdFormat());
        final Element confirmation = createSamlElement(document, ns, "SubjectConfirmation", false);
        if (saml2) {
            confirmation.setAttributeNS(null, "Method", getConfirmationMethodUri(settings));
        } else {
            appendText(document, ns, confirmation, "ConfirmationMethod", getConfirmationMethodUri(settings));
        }
        // SubjectConfirmationData is written for SAML 2.0 only, and only when a recipient or
        // InResponseTo is known; its NotOnOrAfter matches the Conditions one.
        if (saml2 && (!StringUtils.isEmpty(settings.getRecipient()) || !StringUtils.isEmpty(settings.getInResponseTo()))) {
            final Element data = createSamlElement(document, ns, "SubjectConfirmationData", false);
            if (!StringUtils.isEmpty(settings.getRecipient())) {
                data.setAttributeNS(null, "Recipient", settings.getRecipient());
            }
            if (!StringUtils.isEmpty(settings.getInResponseTo())) {
                data.setAttributeNS(null, "InResponseTo", settings.getInResponseTo());
            }
            if (settings.getLifetime() > 0) {
                data.setAttributeNS(null, "NotOnOrAfter", formatSamlDate(new Date(now.getTime() + settings.getLifetime())));
            }
            confirmation.appendChild(data);
        }
        subject.appendChild(confirmation);

        // Child order differs by version, as each schema orders them. SAML 2.0 puts Subject, then
        // Conditions, then AuthnStatement after Issuer; SAML 1.1 puts Conditions first and nests
        // Subject inside AuthenticationStatement.
        if (saml2) {
            assertion.appendChild(subject);
            assertion.appendChild(conditions);
            final Element authn = createSamlElement(document, ns, "AuthnStatement", false);
            authn.setAttributeNS(null, "AuthnInstant", formatSamlDate(now));
            final Element context = createSamlElement(document, ns, "AuthnContext", false);
            appendText(document, ns, context, "AuthnContextClassRef", getAuthenticationContextClass(settings));
            authn.appendChild(context);
            assertion.appendChild(authn);
        } else {
            assertion.appendChild(conditions);
            final Element authn = createSamlElement(document, ns, "AuthenticationStatement", false);
            authn.setAttributeNS(null, "AuthenticationInstant", formatSamlDate(now));
            authn.setAttributeNS(null, "AuthenticationMethod", getAuthenticationContextClass(settings));
            authn.appendChild(subject);
            assertion.appendChild(authn);
        }
        // Attributes always come last, after the authentication statement.
        appendAttributes(document, ns, assertion, settings, saml2);
        return assertion;
    }

    private static void appendAttributes(final Document document, final String ns, final Element assertion,
                                         final SamlSettings settings, final boolean saml2) {
        final AccessUser user = settings.getUser();
        final String[] names = settings.getAttributes();
        // No attribute statement is added without a user or without requested attribute names; a
        // requested attribute the user lacks is skipped.
        if (user == null || names == null || names.length == 0) {
            return;
        }
        final Element statement = createSamlElement(document, ns, "AttributeStatement", false);
        // A SAML 1.1 attribute statement needs its own Subject, so the subject name is repeated
        // there.
        if (!saml2) {
            final Element subject = createSamlElement(document, ns, "Subject", false);
            appendText(document, ns, subject, getNameIdElementName(settings), subjectName(settings));
            statement.appendChild(subject);
        }
        for (final String name : names) {
            final Object value = user.getAttribute(name);
            if (value == null) {
                continue;
            }
            final Element attribute = createSamlElement(document, ns, "Attribute", false);
            attribute.setAttributeNS(null, saml2 ? "Name" : "AttributeName", name);
            if (!saml2) {
                // SAML 1.1 attributes also take the assertion namespace as their
                // AttributeNamespace.
                attribute.setAttributeNS(null, "AttributeNamespace", ns);
            }
            // The value is written with String.valueOf, so any object becomes its toString text.
            appendText(document, ns, attribute, "AttributeValue", String.valueOf(value));
            statement.appendChild(attribute);
        }
        assertion.appendChild(statement);
    }

    /**
     * The settings' name id is used when set, otherwise the user's username, otherwise an empty
     * name.
     */
    private static String subjectName(final SamlSettings settings) {
        if (!StringUtils.isEmpty(settings.getNameId())) {
            return settings.getNameId();
        }
        return settings.getUser() == null ? "" : settings.getUser().getUsername();
    }

    private static Element appendText(final Document document, final String ns, final Element parent,
                                      final String localName, final String text) {
        final Element child = createSamlElement(document, ns, localName, false);
        // Null text becomes an empty text node, so the child element is always written.
        child.appendChild(document.createTextNode(text == null ? "" : text));
        parent.appendChild(child);
        return child;
    }

    private static byte[] randomBytes() {
        // Sixteen bytes give 128 random bits per generated id.
        final byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    // ==================== signing ====================

    /**
     * Signs an element with an enveloped XML signature made with the settings' signing key,
     * placed after its Issuer (or first; last in a SAML 1.1 assertion), with the signer certificate in the key info when the
     * settings include it.
     *
     * @throws SecurityProcessingException if the key is missing or signing fails
     */
    public static void signElement(final Element element, final SamlSettings settings)
            throws SecurityProcessingException {
        final PKIManager pkiManager = PKIManager.getInstance();
        final String alias = settings.getSigningKeyAlias();
        final PrivateKey key = pkiManager.getPrivateKey(alias);
        // A missing key is reported with the element-not-found message and the alias; a null alias
        // shows as the text null.
        if (key == null) {
            throw error("SA_ELEMENT_NOT_FOUND", String.valueOf(alias));
        }
        final Document document = element.getOwnerDocument();
        // The id attribute follows the element's namespace: elements in the SAML 1.1 assertion
        // namespace use AssertionID, any other element uses ID.
        final String idName = SamlSettings.SAML1_ASSERTION_NS.equals(element.getNamespaceURI()) ? "AssertionID" : "ID";
        String id = element.getAttributeNS(null, idName);
        // An element without an id gets a fresh random one, since the signature reference needs
        // it.
        if (StringUtils.isEmpty(id)) {
            id = "_" + HexCodec.encode(randomBytes());
            element.setAttributeNS(null, idName, id);
        }
        // Marked as a DOM ID even when the id already existed, since an id from parsed text is not
        // known as one.
        element.setIdAttributeNS(null, idName, true);
        try {
            // The empty base URI and the comment-free exclusive canonicalization are fixed; the
            // signature algorithm comes from the settings.
            final XMLSignature signature = new XMLSignature(document, "", settings.getSignatureMethod(),
                    Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            final Element issuer = XmlUtils.firstChildNamespaced((Node) element, element.getNamespaceURI(), "Issuer");
            // SAML 1.1 puts the signature last, since insertBefore with null appends; otherwise it
            // goes right after Issuer, or first when there is no Issuer.
            final Node before = SamlSettings.SAML1_ASSERTION_NS.equals(element.getNamespaceURI()) ? null
                    : issuer != null ? issuer.getNextSibling() : element.getFirstChild();
            // The signature element is in place before the reference and signing, so the
            // enveloped-signature transform can remove it from the digested content.
            element.insertBefore(signature.getElement(), before);
            final Transforms transforms = new Transforms(document);
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            // The reference names the element by id; the enveloped-signature transform and then
            // exclusive canonicalization run before the digest with the settings' digest method.
            signature.addDocument("#" + id, transforms, settings.getDigestMethod());
            final Certificate[] chain = pkiManager.getCertificateChain(alias);
            // Only the chain's first certificate goes into the key info, and only when it is X.509
            // and the settings ask for key info.
            if (settings.isIncludeKeyInfo() && chain != null && chain.length > 0
                    && chain[0] instanceof X509Certificate) {
                signature.addKeyInfo((X509Certificate) chain[0]);
            }
            signature.sign(key);
        } catch (XMLSecurityException e) {
            throw new SecurityProcessingException(e);
        }
    }

    // ==================== processing ====================

    /**
     * Checks the first assertion of the settings' message and returns its user.
     *
     * @throws SecurityProcessingException if there is no assertion or it is not valid
     */
    public AccessUser processAssertion(final SamlSettings settings) throws SecurityProcessingException {
        final Document document = settings.buildDocument();
        // SAML 2.0 is searched first, so a document holding both versions is checked only by its
        // first SAML 2.0 assertion.
        Element assertion = firstAssertion(document, SamlSettings.SAML2_ASSERTION_NS);
        if (assertion == null) {
            assertion = firstAssertion(document, SamlSettings.SAML1_ASSERTION_NS);
        }
        if (assertion == null) {
            throw error("SA_ELEMENT_NOT_FOUND", "Assertion");
        }
        return processAssertionElement(settings, assertion);
    }

    private static Element firstAssertion(final Document document, final String ns) {
        final NodeList assertions = document.getElementsByTagNameNS(ns, "Assertion");
        // Item 0 is the first assertion in document order, even when it is nested inside other
        // elements.
        return assertions.getLength() == 0 ? null : (Element) assertions.item(0);
    }

    /**
     * Checks an assertion: its version and issue instant, its issuer against the accepted ones,
     * its signature with the settings' verification policy, its time conditions and audience;
     * and returns its subject as a user with its attributes. The id of the assertion becomes the
     * settings' relay state.
     *
     * @throws SecurityProcessingException if the assertion is not valid
     */
    public AccessUser processAssertionElement(final SamlSettings settings, final Element assertion)
            throws SecurityProcessingException {
        final String ns = assertion.getNamespaceURI();
        final boolean saml2 = SamlSettings.SAML2_ASSERTION_NS.equals(ns);
        // The namespace decides the version. Anything outside the SAML 2.0 namespace is read as
        // 1.x and fails unless MajorVersion is 1.
        if (saml2) {
            readSaml2Version(assertion, settings);
        } else {
            readSaml1Version(assertion, settings);
        }
        // This only checks that the issue instant is present and not in the future; its value is
        // not kept.
        readIssueInstant(assertion);

        final String issuer;
        if (saml2) {
            final Element issuerElement = XmlUtils.firstChildNamespaced((Node) assertion, ns, "Issuer");
            // A missing Issuer element gives an empty issuer, which passes only if the check is
            // off or the empty string is among the accepted issuers.
            issuer = issuerElement == null ? "" : XmlUtils.getElementText(issuerElement).trim();
        } else {
            issuer = assertion.getAttributeNS(null, "Issuer");
        }
        final String[] issuers = settings.getIssuers();
        // The issuer check runs only when it is enabled and a non-empty list is configured;
        // otherwise any issuer passes.
        if (settings.isVerifyIssuer() && issuers != null && issuers.length > 0
                && !Arrays.asList(issuers).contains(issuer)) {
            throw error("SA_INVALID_ISSUER", issuer);
        }

        final Element signature = XmlUtils.firstChildNamespaced((Node) assertion, DS_NS, "Signature");
        // There are three outcomes. A missing signature fails only when a signature is required
        // and unsigned assertions are not allowed. A signature with a verification policy name is
        // verified. A signature with no policy name is treated like a missing one under the same
        // rule.
        if (signature == null) {
            if (settings.isSignatureRequired() && !settings.isAllowUnsigned()) {
                throw error("SA_ELEMENT_NOT_FOUND", "Signature");
            }
        } else if (!StringUtils.isEmpty(settings.getPolicyName())) {
            verifySignature(settings, assertion, signature);
        } else if (settings.isSignatureRequired() && !settings.isAllowUnsigned()) {
            throw error("SA_ELEMENT_NOT_FOUND", "Signature");
        }

        final Element conditions = XmlUtils.firstChildNamespaced((Node) assertion, ns, "Conditions");
        // Conditions is optional. When present, both time bounds and the audience are checked, and
        // a bound that is absent reads as empty and is skipped.
        if (conditions != null) {
            validateTimeWindow(conditions.getAttributeNS(null, "NotBefore"),
                    conditions.getAttributeNS(null, "NotOnOrAfter"), settings);
            checkAudience(settings, conditions, ns);
        }

        // Searched among all descendants in document order; the trimmed text of the first match
        // becomes the username.
        final NodeList names = assertion.getElementsByTagNameNS(ns, saml2 ? "NameID" : "NameIdentifier");
        if (names.getLength() == 0) {
            throw error("SA_ELEMENT_NOT_FOUND", saml2 ? "NameID" : "NameIdentifier");
        }
        final ExternalUser user = new ExternalUser(names.item(0).getTextContent().trim());
        final NodeList attributes = assertion.getElementsByTagNameNS(ns, "Attribute");
        // Each attribute keeps only its first AttributeValue, trimmed; attributes without a name
        // or a value are skipped.
        for (int i = 0; i < attributes.getLength(); i++) {
            final Element attribute = (Element) attributes.item(i);
            final String name = attribute.getAttributeNS(null, saml2 ? "Name" : "AttributeName");
            final Element value = XmlUtils.firstChildNamespaced((Node) attribute, ns, "AttributeValue");
            if (!StringUtils.isEmpty(name) && value != null) {
                user.setAttribute(name, XmlUtils.getElementText(value).trim());
            }
        }
        // The relay state receives the assertion id, which is empty when the attribute is absent.
        settings.setRelayState(assertion.getAttributeNS(null, saml2 ? "ID" : "AssertionID"));
        settings.setUser(user);
        return user;
    }

    private static void checkAudience(final SamlSettings settings, final Element conditions, final String ns)
            throws SecurityProcessingException {
        // The identity tasks set the organization to the audience to check only when they check it.
        final String expected = settings.getOrganization();
        // Without an expected audience, nothing is checked.
        if (StringUtils.isEmpty(expected)) {
            return;
        }
        final NodeList audiences = conditions.getElementsByTagNameNS(ns, "Audience");
        // An assertion that names no audience passes.
        if (audiences.getLength() == 0) {
            return;
        }
        // One matching Audience is enough; the error names the expected value and only the first
        // audience found.
        for (int i = 0; i < audiences.getLength(); i++) {
            if (expected.equals(audiences.item(i).getTextContent().trim())) {
                return;
            }
        }
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("FSP_AUDIENCE_CONFLICT",
                new Object[] {expected, audiences.item(0).getTextContent().trim()}));
    }

    private static void verifySignature(final SamlSettings settings, final Element assertion, final Element signature)
            throws SecurityProcessingException {
        // The verification policy is looked up by the settings' policy name; an unknown name
        // fails, with that name in the message.
        final VerificationPolicy policy = SecurityPolicyManager.getInstance().getVerificationPolicy(settings.getPolicyName());
        if (policy == null) {
            throw error("SA_ELEMENT_NOT_FOUND", settings.getPolicyName());
        }
        // the signature refers to the assertion by its id, which a parsed document does not know as an id
        final String idName = SamlSettings.SAML1_ASSERTION_NS.equals(assertion.getNamespaceURI()) ? "AssertionID" : "ID";
        // Set only when present, because setIdAttributeNS on an absent attribute throws a DOM
        // exception.
        if (assertion.hasAttributeNS(null, idName)) {
            assertion.setIdAttributeNS(null, idName, true);
        }
        // The request carries the policy with empty name and XPath arrays and every flag false;
        // the verifier fills the list passed next, which is then checked.
        final VerificationRequest request = new VerificationRequest(policy, new String[0], null, false, new XPath[0],
                false, false, false, settings.getFunnel(), settings.getProcessState());
        final List<Node> signed = new ArrayList<>();
        try {
            SecurityChecker.getInstance().verifySignatureElement(signature, request, signed);
        } catch (SecurityException e) {
            throw new SecurityProcessingException(e);
        }
        // A valid signature is not enough on its own: it must cover this assertion, so a signature
        // over some other element is rejected.
        if (!signed.contains(assertion)) {
            throw error("SA_ELEMENT_NOT_FOUND", "Signature");
        }
    }

    /**
     * Builds the exception but does not throw it; callers write throw error(...).
     */
    private static SecurityProcessingException error(final String key, final String arg) {
        return new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(key, arg));
    }
}
