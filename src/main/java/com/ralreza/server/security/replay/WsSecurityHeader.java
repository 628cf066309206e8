package com.ralreza.server.security.replay;

import com.ralreza.server.SystemManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.security.DomIdManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ibm.wsdl.util.xml.DOMUtils;

import cryptix.jce.util.SecureRandomPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * SOAP message wrapper bound to exactly one Security header. It builds and reads security tokens
 * in WSS 1.0 or 2004 namespaces, and builds and checks the Timestamp.
 */
public class WsSecurityHeader extends SoapMessage {
    public static final String WSSE_NS = Namespace.WSSE.getUri();
    public static final String WSU_NS = Namespace.WSU.getUri();
    public static final String WSSE_2004_NS = Namespace.WSSE_2004.getUri();
    public static final String WSU_2004_NS = Namespace.WSU_2004.getUri();
    public static final String WSSE11_NS = Namespace.WSSE11.getUri();
    /**
     * Used when a new header is created and no namespace was requested or found.
     */
    public static final String DEFAULT_SECURITY_NS = WSSE_2004_NS;
    public static final String DEFAULT_UTILITY_NS = WSU_2004_NS;

    public static final String WSU_PREFIX = Namespace.WSU.getPrefix();

    /* WS-Security local names */
    public static final String BINARY_SECURITY_TOKEN = "BinarySecurityToken";
    public static final String EMBEDDED = "Embedded";
    public static final String KEY_IDENTIFIER = "KeyIdentifier";
    public static final String NONCE = "Nonce";
    public static final String PASSWORD = "Password";
    public static final String REFERENCE = "Reference";
    public static final String SECURITY = "Security";
    public static final String SECURITY_TOKEN_REFERENCE = "SecurityTokenReference";
    public static final String SIGNATURE_CONFIRMATION = "SignatureConfirmation";
    public static final String TRANSFORMATION_PARAMETERS = "TransformationParameters";
    public static final String USERNAME = "Username";
    public static final String USERNAME_TOKEN = "UsernameToken";
    public static final String ENCRYPTED_HEADER = "EncryptedHeader";

    /* WS-Security attributes */
    public static final String ENCODING_TYPE = "EncodingType";
    public static final String TYPE = "Type";
    public static final String URI = "URI";
    public static final String VALUE = "Value";
    public static final String VALUE_TYPE = "ValueType";
    public static final String TOKEN_TYPE = "TokenType";
    public static final String USAGE = "Usage";

    /* Values for the Type attribute of the Password element */
    public static final String PASSWORD_TEXT = "PasswordText";
    public static final String PASSWORD_DIGEST = "PasswordDigest";

    /* Values for the ValueType attribute of a BinarySecurityToken element */
    public static final String X509V3 = "X509v3";
    public static final String PKI_PATH = "PKIPath";

    /* Token encodings */
    public static final String BASE64_BINARY = "Base64Binary";

    /* Value URIs */
    public static final String PASSWORD_TEXT_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
    public static final String PASSWORD_DIGEST_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
    public static final String USERNAME_TOKEN_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#UsernameToken";
    public static final String X509V3_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    public static final String X509_PKI_PATH_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1";
    public static final String PKCS7_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#PKCS7";
    public static final String X509_SKI_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier";
    public static final String THUMBPRINT_SHA1_URI = "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#ThumbprintSHA1";
    public static final String BASE64_BINARY_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    public static final String KERBEROS_2005_AP_REQ_URI = "http://docs.oasis-open.org/wss/2005/xx/oasis-2005xx-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ";
    public static final String GSS_KERBEROS_2005_AP_REQ_URI = "http://docs.oasis-open.org/wss/2005/xx/oasis-2005xx-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ";
    public static final String KERBEROS_AP_REQ_URI = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ";
    public static final String GSS_KERBEROS_AP_REQ_URI = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ";

    public static final String KERBEROS_AP_REQ_1510_URI = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ1510";
    public static final String GSS_KERBEROS_AP_REQ_1510_URI = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ1510";
    public static final String KERBEROS_AP_REQ_4120_URI = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ4120";
    public static final String GSS_KERBEROS_AP_REQ_4120_URI = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ4120";


    /* WS-Utility local names */
    public static final String TIMESTAMP = "Timestamp";
    public static final String CREATED = "Created";
    public static final String EXPIRES = "Expires";

    public static final String ID = "Id";

    private static final int NONCE_LENGTH = 16;

    private Element securityHeader;
    private Element timestampElement;
    private String headerNamespace;
    private String utilityNamespace;
    private String securityPrefix = Namespace.WSSE.getPrefix();
    private final String wsse11Prefix = Namespace.WSSE11.getPrefix();
    private String utilityPrefix = WSU_PREFIX;
    private long timestampTtl;
    private boolean headerMandatory = true;
    private boolean timestampPrecedes;

    /**
     * One pool is shared by all instances. Callers borrow a SecureRandom and must give it back.
     */
    private static final SecureRandomPool randomPool = CryptoManager.getInstance().createSecureRandomPool();
    /**
     * Static, so it changes nonce and Created values for every instance at once.
     */
    private static boolean testMode;
    private static byte[] testNonce = Base64Codec.decode("949FuTTrqNO3FDSYasrdTg=="); // known nonce
    private static Date testCreated; // known timestamp
    private static SimpleDateFormat dateFormat;

    static {
        initDateFormat();
        try {
            // initDateFormat must run first, because this parse uses dateFormat.
            testCreated = dateFormat.parse("2004-11-04T08:37:03Z");
        } catch (Exception e) {
        }
    }

    /**
     * Construct a WS-Security wrapper for the specified SOAP document, adding a Security header if none is present.
     *
     * @param funnel              the DataFunnel.
     * @param processState        the processing context.
     * @param actor               the SOAP actor for this wrapper to use.
     * @param timestampTtl        the time-to-live added to the Created time for the Expires element of a new Timestamp; non-positive for no Expires.
     * @param headerMandatory     the mustUnderstand setting of a newly added Security header.
     * @param superNamespace      the namespace passed on to the superclass.
     * @param requestedHeaderNamespace if non-null, the WSS 1.0 namespace is used when it equals it and the 2004 namespace otherwise;
     *                                if null, the namespace of an existing Security header is used, else the default namespace.
     * @throws SOAPException              on SOAP error.
     * @throws SecurityProcessingException if more than one Security header is present.
     */
    public WsSecurityHeader(DataFunnel funnel, ProcessState processState, String actor, long timestampTtl, boolean headerMandatory, String superNamespace, String requestedHeaderNamespace) throws SOAPException, SecurityProcessingException {
        super(funnel, processState, true, null, superNamespace);
        // The actor and headerMandatory must be set before initHeader, which applies them to a
        // newly created Security header.
        setActor(actor);
        this.timestampTtl = timestampTtl;
        this.headerMandatory = headerMandatory;
        initHeader(true, requestedHeaderNamespace, processState);
    }

    /**
     * Construct a WS-Security wrapper for the specified SOAP document.
     *
     * @param funnel         the DataFunnel.
     * @param processState   the processing context.
     * @param create         true if a Security header should be added when none is present.
     * @param requiredNamespace if non-null, the WSS 1.0 namespace is used when it equals it and the 2004 namespace otherwise;
     *                       if null, the namespace of an existing Security header is used, else the default namespace.
     * @throws SOAPException              on SOAP error.
     * @throws SecurityProcessingException if more than one Security header is present.
     */
    public WsSecurityHeader(DataFunnel funnel, ProcessState processState, boolean create, String requiredNamespace) throws SOAPException, SecurityProcessingException {
        // This constructor leaves timestampTtl at zero, so Timestamps added through it have no
        // Expires.
        super(funnel, processState, create);
        initHeader(create, requiredNamespace, processState);
    }

    /*
     * Enables fixed nonce and creation time values for tests.
     */
    public static void setTestMode(boolean testMode) {
        WsSecurityHeader.testMode = testMode;
    }

    public boolean hasSecurityHeader() {
        return securityHeader != null;
    }

    public String getHeaderNamespace() {
        return headerNamespace;
    }

    /**
     * Finds the first element with the given namespace and local name among the child elements of the Security header.
     *
     * @param namespace   the namespace to search on or null for no namespace check
     * @param localName   the local name to search on or null for any local name
     *
     * @return the first matching Element, or null if none
     */
    public Element findFirstElement(String namespace, String localName) {
        Element element = null;
        if (securityHeader != null) {
            element = XmlUtils.firstChildNamespaced(securityHeader, namespace, localName);
        }
        return element;
    }

    public List<Element> findElements(String namespace, String localName) {
        List results = new ArrayList();
        if (securityHeader != null) {
            for (Element child = XmlUtils.firstChildNamespaced(securityHeader,
                                                               namespace,
                                                               localName);
                 child != null;
                 child = XmlUtils.nextSiblingNamespaced(child, namespace, localName)) {
                results.add(child);
            }
        }
        return results;
    }

    /**
     * Determine if the Security header is effectively empty. The header counts as empty if it has no child elements,
     * or, when tsOnlyChild is true, if the timestamp is its only child element.
     *
     * @param tsOnlyChild true if a timestamp child should be ignored.
     * @return true if the header is non-existent or empty.
     * @throws SecurityProcessingException on error.
     */
    public boolean isHeaderEmpty(boolean tsOnlyChild) throws SecurityProcessingException {
        Element firstChild = null;
        if (securityHeader != null) {
            firstChild = XmlUtils.firstChildElement(securityHeader);
        }
        // In WSS 1.0 the Timestamp is never a child of Security, so there the header counts as
        // empty only with no child elements. getTimestamp may throw on duplicate Timestamp
        // headers.
        return (firstChild == null || (tsOnlyChild && firstChild == getTimestamp() && XmlUtils.nextSiblingElement(firstChild) == null));
    }


    /**
     * Copy the mustUnderstand, actor and relay attributes of the Security header to the specified element.
     *
     * @param securityAttr the element the attributes are copied to.
     */
    public void setHeaderAttributes(Element securityAttr) {
        copyAttribute(securityAttr, "mustUnderstand");
        copyAttribute(securityAttr, this.getActorAttributeName());
        copyAttribute(securityAttr, "relay");
    }

    private void copyAttribute(Element element, String localName) {
        // An attribute is copied only when the Security header has it.
        if (hasNamespacedAttribute(securityHeader, localName)) {
            setNamespacedAttribute(element, localName, getNamespacedAttribute(securityHeader, localName));
        }
    }

    /**
     * Remove an element from the header and export changes.
     *
     * @param element the Element to remove.
     * @param funnel  the DataFunnel.
     * @param state   the processing context.
     * @throws SecurityProcessingException on error.
     */
    public void removeAndExport(Element element, DataFunnel funnel, ProcessState state) throws SecurityProcessingException {
        element.getParentNode().removeChild(element);
        // If only the Timestamp is left, both the Security header and the Timestamp are removed
        // rather than leaving a header that carries nothing else.
        if (isHeaderEmpty(true)) {
            removeHeader();
            removeTimestamp();
        }
        try {
            // The content is exported even when the header is kept.
            funnel.setDocument(funnel.parseDocument(state));
        } catch (DataFunnelExportException e) {
            throw new SecurityProcessingException(e);
        }
    }

    public Element findSecurityElement(String nameToFind) {
        return findFirstElement(headerNamespace, nameToFind);
    }

    public List<Element> findSecurityElements(String nameToFind) {
        return findElements(headerNamespace, nameToFind);
    }

    public List<Element> findWsse11Elements(String nameToFind) {
        return findElements(WSSE11_NS, nameToFind);
    }

    /**
     * Insert the specified element at the beginning of the header's children.
     *
     * @param element the element to add.
     * @throws SecurityProcessingException on error.
     */
    public void insertHeaderEntry(Element element) throws SecurityProcessingException {
        // Without a Security header the element is not attached anywhere.
        if (securityHeader != null) {
            Node firstChild = securityHeader.getFirstChild();
            if (firstChild != null &&
                !headerNamespace.equals(WSSE_NS) &&
                firstChild == getTimestamp() &&
                timestampPrecedes) {
                // Outside WSS 1.0, once a Timestamp has been placed first it stays first, and new
                // entries go right after it. If the Timestamp is the only child, its next sibling
                // is null and the entry is appended.
                firstChild = timestampElement.getNextSibling();
            }
            if (firstChild == null) {
                securityHeader.appendChild(element);
            } else {
                securityHeader.insertBefore(element, firstChild);
            }
        }
    }

    /**
     * Append an additional element to the Timestamp, signing only the specified element. If there is no timestamp, add one and sign it.
     *
     * @param element    the element to add.
     * @param idManager  the DomIdManager.
     * @param state      the processing context.
     * @return the wsu:Id attribute value, or null if idManager is null.
     * @throws SecurityProcessingException on error.
     */
    public String appendAndSign(Element element, DomIdManager idManager, ProcessState state) throws SecurityProcessingException {
        String id = null;
        // This adds a Timestamp only when none exists yet. The element is then appended inside it.
        addTimestamp(idManager, state); // checks if already present
        timestampElement.appendChild(element);
        // With a null idManager the element gets no id, and null is returned.
        if (idManager != null) {
            id = setIdAndSign(element, idManager);
        }
        return id;
    }

    /**
     * Add a username token.
     *
     * @param username        the user name.
     * @param password        the password.
     * @param encodedDigest   the precomputed digest value or null if the digest was not precomputed.
     * @param idManager       the DomIdManager.
     * @param passwordSetting "none", "text", or "digest".
     * @param addNonce        true if a nonce should be added.
     * @param addCreated      true if a created timestamp should be added.
     * @throws SecurityProcessingException on error.
     */
    public void addUsernameToken(String username, String password, byte[] encodedDigest, DomIdManager idManager, String passwordSetting, boolean addNonce, boolean addCreated) throws SecurityProcessingException {
        if (securityHeader != null) {
            // passwordSetting must not be null. Any value other than "none" adds a Password
            // element, and only "digest" selects the digest form.
            boolean addPassword = !passwordSetting.equals("none");
            boolean usingDigest = passwordSetting.equals("digest");

            Element usernameToken = createSecurityElement(USERNAME_TOKEN, false);
            Element usernameElement = createSecurityElement(USERNAME, false);
            Element passwordElement = null;
            ByteArrayOutputStream digestStream = null;

            usernameElement.appendChild(getDocument().createTextNode(username));
            usernameToken.appendChild(usernameElement);

            /*
             * Determine the Type attribute value to add. WSS version 1.0 is {namespace-qualified}-prefixed,
             * and the other WSS versions are not.
             */
            String typeAttr;
            String encodingTypeAttr;
            if (headerNamespace.equals(WSSE_NS)) {
                if (usingDigest) {
                    typeAttr = PASSWORD_DIGEST;
                } else {
                    typeAttr = PASSWORD_TEXT;
                }
                encodingTypeAttr = BASE64_BINARY;
                if (securityPrefix != null) {
                    typeAttr = securityPrefix + ":" + typeAttr;
                    encodingTypeAttr = securityPrefix + ":" + encodingTypeAttr;
                }
            } else {
                if (usingDigest) {
                    typeAttr = PASSWORD_DIGEST_URI;
                } else {
                    typeAttr = PASSWORD_TEXT_URI;
                }
                encodingTypeAttr = BASE64_BINARY_URI;
            }
            /*
             * If dealing with password digest, we need to know beforehand the timestamp and nonce values
             * since they are part of the digest calculation. So collect this info ahead of time.
             */
            if (addPassword) {
                passwordElement = createSecurityElement(PASSWORD, false);
                // A digest without Nonce and Created uses the precomputed digest instead of the password.
                if (!usingDigest || addNonce || addCreated) {
                    // Fail if have no password to process.
                    if (password == null || password.length() == 0) {
                        String msg = ResourceBundleWrapper.LOGGING.getString("WP_PASSWORD_UNAVAILABLE");
                        throw new SecurityProcessingException(msg);
                    }
                    if (usingDigest) {
                        digestStream = new ByteArrayOutputStream();
                    }
                }
                passwordElement.setAttributeNS(null, TYPE, typeAttr);
                usernameToken.appendChild(passwordElement);
            }
            /*
             * Use the secure random number generator to calculate a nonce which is also used in the case of a digest password.
             */
            byte[] nonce;
            try {
                if (addNonce) {
                    Element nonceElement = createSecurityElement(NONCE, false);
                    SecureRandom sr = randomPool.getSecureRandom();
                    // Sixteen bytes give a 24-character Base64 Nonce. In test mode the drawn bytes
                    // are replaced by the fixed nonce.
                    nonce = new byte[NONCE_LENGTH];
                    sr.nextBytes(nonce);
                    if (testMode) {
                        nonce = testNonce;
                    }
                    nonceElement.appendChild(getDocument().createTextNode(Base64Codec.encodeToString(nonce)));
                    nonceElement.setAttributeNS(null, ENCODING_TYPE, encodingTypeAttr);
                    usernameToken.appendChild(nonceElement);
                    // The borrowed SecureRandom is returned to the shared pool after use.
                    randomPool.freeSecureRandom(sr);
                    if (digestStream != null) {
                        // The raw nonce bytes enter the digest, not the Base64 text placed in the
                        // Nonce element.
                        digestStream.write(nonce);
                    }
                }
                if (addCreated) {
                    Element createdElement = createUtilityElement(CREATED, true);
                    Date dateCreated = new Date();
                    if (testMode) {
                        dateCreated = testCreated;
                    }
                    String createdText;
                    // SimpleDateFormat is not thread-safe, and this instance is shared by all
                    // wrappers, so every use is synchronized on it.
                    synchronized (dateFormat) {
                        createdText = dateFormat.format(dateCreated);
                    }
                    createdElement.appendChild(getDocument().createTextNode(createdText));
                    usernameToken.appendChild(createdElement);
                    // A 'known' encoding must be used. So use UTF-8 for the digest calculation.
                    if (digestStream != null) {
                        digestStream.write(createdText.getBytes(StandardCharsets.UTF_8));
                    }
                }
                /*
                 * Create the password-digest.
                 */
                String passwordMaterial;
                if (usingDigest) {
                    if (digestStream != null) {
                        // Digest input order is nonce bytes, then Created text, then password,
                        // each written only when present, and SHA-1 is taken over the whole
                        // stream. Changing the order or the encoding changes the digest the
                        // receiver computes.
                        digestStream.write(password.getBytes(StandardCharsets.UTF_8));
                        MessageDigest dig = MessageDigest.getInstance("SHA1");
                        byte[] digest = dig.digest(digestStream.toByteArray());
                        passwordMaterial = Base64Codec.encodeToString(digest);
                    } else if (encodedDigest == null || encodedDigest.length == 0) {
                        String msg = ResourceBundleWrapper.LOGGING.getString("WP_DIGEST_UNAVAILABLE");
                        throw new SecurityProcessingException(msg);
                    } else {
                        passwordMaterial = Base64Codec.encodeToString(encodedDigest);
                    }
                } else {
                    // Text mode sends the password as is. With "none" this value is never written.
                    passwordMaterial = password;
                }
                if (addPassword) {
                    passwordElement.appendChild(getDocument().createTextNode(passwordMaterial));
                }
            } catch (IOException | NoSuchAlgorithmException ioe) {
                throw new SecurityProcessingException(ioe);
            }

            insertHeaderEntry(usernameToken);
            // idManager must not be null here, because setIdAndSign dereferences it.
            setIdAndSign(usernameToken, idManager);
        }
    }

    /*
     * Returns the password digest boolean value (true=digest; false=text) for a Password element
     * in a UsernameToken, performing token type URI mapping as necessary. Only the defined
     * WS-Security token types PasswordDigest and PasswordText are supported. A SecurityProcessingException
     * is thrown for any other type URI. This is higher-level logic enforcement, above the token validation;
     * therefore throw an AbortException with error element, so handler heirarchy will result in a
     * SOAPFault with appropriate detail.
     */
    public boolean isDigestPassword(Element passwordElement) throws SecurityProcessingException {
        String typeAttr = passwordElement.getAttributeNS(null, TYPE);
        boolean usesDigest = false;
        // An absent or empty Type attribute means a text password.
        if (typeAttr.length() != 0) {
            if (headerNamespace.equals(WSSE_NS)) {
                String prefix;
                String textAttr = PASSWORD_TEXT;
                String digestAttr = PASSWORD_DIGEST;
                // Lexical matching uses the Password element's own prefix, not the Security
                // header's prefix.
                prefix = passwordElement.getPrefix();
                if (prefix != null) {
                    prefix += ":";
                    textAttr = prefix + textAttr;
                    digestAttr = prefix + digestAttr;
                }
                if (typeAttr.equals(digestAttr)) {
                    usesDigest = true;
                } else if (!typeAttr.equals(textAttr)) {
                    // not a lexical match, check URI equivalence
                    String msg = ResourceBundleWrapper.LOGGING.getString("WP_UNKNOWN_PASSWORD_TYPE", typeAttr);
                    try {
                        // A QName-valued Type whose prefix resolves to the Password element's
                        // namespace is also accepted. For example, "s:PasswordDigest" with s bound
                        // to that namespace counts as digest.
                        QName qName = DOMUtils.getQName(typeAttr, passwordElement, new com.ibm.wsdl.DefinitionImpl());
                        String namespace = passwordElement.getNamespaceURI();
                        usesDigest = checkPasswordType(msg, qName, namespace);
                    } catch (WSDLException we) {
                        throwSecurityError(msg);
                    }
                }
            } else {
                // Outside WSS 1.0 only the exact profile URIs are accepted. No QName resolution is
                // done.
                if (typeAttr.equals(PASSWORD_DIGEST_URI)) {
                    usesDigest = true;
                } else if (!typeAttr.equals(PASSWORD_TEXT_URI)) {
                    throwSecurityError(ResourceBundleWrapper.LOGGING.getString("WP_UNKNOWN_PASSWORD_TYPE", typeAttr));
                }
            }
        }
        return usesDigest;
    }

    /*
     * Perform namespace equivalence test of wsse:Password/@Type and look for expected terminal local names to
     * determine underlying type. The digest boolean value is returned. If the URI specifies a non-WSS password
     * type, then an exception is thrown.
     */
    private boolean checkPasswordType(String errorMsg, QName qName, String namespace) throws SecurityProcessingException {
        String localPart;
        boolean result = false;

        // The Type QName must be in the Password element's namespace, and its local part must be
        // PasswordDigest or PasswordText. Anything else fails.
        if (namespace.equals(qName.getNamespaceURI())) {
            localPart = qName.getLocalPart();
            if (localPart.equals(PASSWORD_DIGEST)) {
                result = true;
            } else if (!localPart.equals(PASSWORD_TEXT)) {
                throwSecurityError(errorMsg);
            }
        } else {
            throwSecurityError(errorMsg);
        }
        return result;
    }

    /*
     * Returns if the wsse:*\/@EncodingType attribute is known/supported; namely the absence of the attribute,
     * any syntactic use of the string "Base64Binary", and of the URIs "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"
     * The absence of the attribute is allowed since some participants do not consider this attribute to be needed.
     * This is higher-level logic enforcement, above the token validation; therefore throw an AbortException with
     * error element, so handler heirarchy will result in a SOAPFault with appropriate detail.
     */
    public void checkEncodingType(Element typeElement) throws SecurityProcessingException {
        String attrValue = typeElement.getAttributeNS(null, ENCODING_TYPE);
        boolean knownOrNoValue = false;
        // A missing EncodingType is accepted.
        if (attrValue.length() == 0) {
            knownOrNoValue = true; // have no value
        } else if (headerNamespace.equals(WSSE_NS)) {
            String base64Binary = BASE64_BINARY;
            String prefix = typeElement.getPrefix();
            if (prefix != null) {
                base64Binary = prefix + ":" + base64Binary;
            }
            if (attrValue.equals(base64Binary)) {
                knownOrNoValue = true; // implied URI
            } else {
                // not a lexical match, check URI equivalence
                try {
                    // If the value cannot be resolved as a QName, knownOrNoValue stays false and
                    // the check below rejects it.
                    QName qName = DOMUtils.getQName(attrValue, typeElement, new com.ibm.wsdl.DefinitionImpl());
                    String namespace = typeElement.getNamespaceURI();
                    if (namespace.equals(qName.getNamespaceURI())) {
                        if (qName.getLocalPart().equals(BASE64_BINARY)) {
                            knownOrNoValue = true; // implied URI
                        }
                    }
                } catch (WSDLException we) {
                    // no-op to fail
                }
            }
        } else {
            if (attrValue.equals(BASE64_BINARY_URI)) {
                knownOrNoValue = true; // implied URI
            }
        }
        if (!knownOrNoValue) {
            throwSecurityError(ResourceBundleWrapper.LOGGING.getString("WP_UNKNOWN_ENCODING_TYPE", attrValue));
        }
    }

    // This is higher-level logic enforcement, above the token validation; therefore throw an AbortException with
    // error element, so handler heirarchy will result in a SOAPFault with appropriate detail.
    private static void throwSecurityError(String message) throws SecurityProcessingException {
        ErrorInfo errorInfo = ErrorInfo.unsupportedTokenFault(message);
        throw new SecurityProcessingException(new AbortException(errorInfo));
    }

    /**
     * Add an X.509v3-formatted security token with the specified certificate.
     *
     * @param certificate the certificate.
     * @param idManager   the DomIdManager.
     * @return the wsu:Id attribute value.
     * @throws SecurityProcessingException on error.
     */
    public String addX509Token(X509Certificate certificate, DomIdManager idManager) throws SecurityProcessingException {
        String certId = null;
        if (securityHeader != null) {
            /*
             * Determine the ValueType attribute value to add. WSS version 1.0 is {namespace-qualified}-prefixed,
             * and the other WSS versions are not.
             */
            Element tokenElement = createSecurityElement(BINARY_SECURITY_TOKEN, false);
            String valueTypeAttr;
            String encodingTypeAttr;
            if (headerNamespace.equals(WSSE_NS)) {
                valueTypeAttr = X509V3;
                encodingTypeAttr = BASE64_BINARY;
                if (securityPrefix != null) {
                    valueTypeAttr = securityPrefix + ":" + valueTypeAttr;
                    encodingTypeAttr = securityPrefix + ":" + encodingTypeAttr;
                }
            } else {
                valueTypeAttr = X509V3_URI;
                encodingTypeAttr = BASE64_BINARY_URI;
            }
            tokenElement.setAttributeNS(null, VALUE_TYPE, valueTypeAttr);
            tokenElement.setAttributeNS(null, ENCODING_TYPE, encodingTypeAttr);
            final Text text;
            try {
                text = getDocument().createTextNode(Base64Codec.encodeToString(certificate.getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new SecurityProcessingException(e.getMessage(), e);
            }
            tokenElement.appendChild(text);
            insertHeaderEntry(tokenElement);
            certId = setIdAndSign(tokenElement, idManager);
        }
        return certId;
    }

    /**
     * Add an PkiPath-formatted security token with specified certificate path.
     *
     * @param certPath  the certificate path.
     * @param idManager the DomIdManager.
     * @return the wsu:Id attribute value.
     * @throws SecurityProcessingException on error.
     */
    public String addPkiPathToken(CertPath certPath, DomIdManager idManager) throws SecurityProcessingException {
        String certId = null;
        if (securityHeader != null) {
            /*
             * Determine the ValueType attribute value to add. WSS version 1.0 is {namespace-qualified}-prefixed,
             * and the other WSS versions are not.
             */
            Element tokenElement = createSecurityElement(BINARY_SECURITY_TOKEN, false);
            String valueTypeAttr;
            String encodingTypeAttr;
            if (headerNamespace.equals(WSSE_NS)) {
                valueTypeAttr = PKI_PATH;
                encodingTypeAttr = BASE64_BINARY;
                if (securityPrefix != null) {
                    valueTypeAttr = securityPrefix + ":" + valueTypeAttr;
                    encodingTypeAttr = securityPrefix + ":" + encodingTypeAttr;
                }
            } else {
                valueTypeAttr = X509_PKI_PATH_URI;
                encodingTypeAttr = BASE64_BINARY_URI;
            }
            tokenElement.setAttributeNS(null, VALUE_TYPE, valueTypeAttr);
            tokenElement.setAttributeNS(null, ENCODING_TYPE, encodingTypeAttr);
            final Text text;
            try {
                text = getDocument().createTextNode(Base64Codec.encodeToString(certPath.getEncoded("PkiPath")));
            } catch (CertificateEncodingException e) {
                throw new SecurityProcessingException(e.getMessage(), e);
            }
            tokenElement.appendChild(text);
            insertHeaderEntry(tokenElement);
            certId = setIdAndSign(tokenElement, idManager);
        }
        return certId;
    }

    /**
     * Add a WS-Security Conversation Security Context Token.
     *
     * @param contextId the context identifier.
     * @param idManager the <code>DomIdManager</code>.
     */
    public void addSecurityContextToken(String contextId, DomIdManager idManager) throws SecurityProcessingException {
        if (securityHeader != null) {
            Element ctxToken = createConversationElement("SecurityContextToken", true);
            Element identifier = createConversationElement("Identifier", false);
            ctxToken.appendChild(identifier);
            Text id = getDocument().createTextNode(contextId);
            identifier.appendChild(id);
            insertHeaderEntry(ctxToken);
            setIdAndSign(ctxToken, idManager);
        }
    }

    /**
     * Add a SecurityTokenReference.
     *
     * @param id        the token's id.
     * @param valueType the valueType for a KeyIdentifier reference.
     * @param tokenType the tokenType for Wsse11.
     * @param idManager the DomIdManager.
     * @return the wsu:Id attribute value.
     * @throws SecurityProcessingException on error.
     */
    public String addSecurityTokenReference(String id, String valueType, String tokenType, DomIdManager idManager) throws SecurityProcessingException {
        String refId = null;
        if (securityHeader != null) {
            Element reference = createSecurityElement(SECURITY_TOKEN_REFERENCE, false);
            // A non-empty tokenType adds a wsse11 TokenType attribute to the reference.
            if (!StringUtils.isEmpty((CharSequence) tokenType)) {
                setTokenType(reference, tokenType);
            }
            // An empty valueType gives a direct Reference to "#" plus id. Otherwise id becomes the
            // KeyIdentifier text with that ValueType.
            if (StringUtils.isEmpty((CharSequence) valueType)) {
                Element directReference = createSecurityElement(REFERENCE, false);
                reference.appendChild(directReference);
                directReference.setAttributeNS(null, URI, '#' + id);
            } else {
                Element keyIdentifier = createSecurityElement(KEY_IDENTIFIER, false);
                reference.appendChild(keyIdentifier);
                keyIdentifier.setAttributeNS(null, VALUE_TYPE, valueType);
                Text text = getDocument().createTextNode(id);
                keyIdentifier.appendChild(text);
            }
            insertHeaderEntry(reference);
            refId = setIdAndSign(reference, idManager);
        }
        return refId;
    }

    /*
     * Maps the wsu:Id value of each SecurityTokenReference in the Security header to the text of its
     * KeyIdentifier, when the KeyIdentifier's ValueType is one of keyVTs, or otherwise to the local
     * URI fragment of its Reference element.
     */
    public Map<String, String> mapKeyReferences(String[] keyVTs) {
        Map<String, String> idMap = new HashMap<>();
        for (Element str : findSecurityElements(SECURITY_TOKEN_REFERENCE)) {
            Element keyid = findChildElement(str, KEY_IDENTIFIER);
            Element ref = findChildElement(str, REFERENCE);
            String strId = getIdValue(str), constraintId;
            // References without a wsu:Id are skipped. A later reference with the same id replaces
            // the earlier mapping.
            if (strId != null) {
                // A KeyIdentifier takes precedence over a Reference. If its ValueType is not in
                // keyVTs, nothing is mapped, even when a Reference is also present.
                if (keyid != null) {
                    String mapVT = keyid.getAttributeNS(null, VALUE_TYPE);
                    for (String keyVT : keyVTs) {
                        if (mapVT.equals(keyVT)) {
                            idMap.put(strId, XmlUtils.getElementText(keyid));
                            break;
                        }
                    }
                } else if (ref != null) {
                    constraintId = ref.getAttributeNS(null, URI);
                    // Only same-document references are mapped. For example, "#abc" maps to "abc".
                    // Empty or external URIs are ignored.
                    if (constraintId.startsWith("#")) {
                        idMap.put(strId, constraintId.substring(1));
                    }
                }
            }
        }
        return idMap;
    }

    /*
     * Checks that a SecurityTokenReference carries only supported attributes and only Reference,
     * KeyIdentifier or Embedded child elements. Judgment is made on namespace/local name and not prefix.
     * This is higher-level logic enforcement, above the token validation; therefore throw an AbortException with
     * error element, so handler heirarchy will result in a SOAPFault with appropriate detail.
     */
    public static void validateTokenElement(Element sts) throws SecurityProcessingException {
        String ns = sts.getNamespaceURI();
        NamedNodeMap attrs = sts.getAttributes();
        int len = attrs.getLength();

        Element child = XmlUtils.firstChildElement(sts);
        String utilityNS;

        // A WSS 1.0 token reference pairs with the WSS 1.0 utility namespace, and any other with
        // the 2004 one, when checking wsu:Id.
        if (ns.equals(WSSE_NS)) {
            utilityNS = WSU_NS;
        } else {
            utilityNS = WSU_2004_NS;
        }

        // Allowed attributes are wsu:Id, wsse11:TokenType, Usage in the WSS 1.0 namespace, and
        // anything in the xml or xmlns namespaces, which covers namespace declarations.
        // Unqualified attributes are rejected.
        for (int i = 0; i < len; i++) {
            boolean good = false;
            // for validation, all security versions include wsse, wsu and xml: as supported qualifiers.
            Attr attr = (Attr) attrs.item(i);
            String localName = attr.getLocalName(), attrNS = attr.getNamespaceURI();
            if (utilityNS.equals(attrNS)) {
                if (ID.equals(localName)) {
                    good = true;
                }
            } else if (WSSE11_NS.equals(attrNS)) {
                if (TOKEN_TYPE.equals(localName)) {
                    good = true;
                }
            } else if (WSSE_NS.equals(attrNS)) {
                if (USAGE.equals(localName)) {
                    good = true;
                }
            } else if ("http://www.w3.org/XML/1998/namespace".equals(attrNS) || "http://www.w3.org/2000/xmlns/".equals(attrNS)) {
                good = true;
            }
            if (!good) {
                throwSecurityError(ResourceBundleWrapper.LOGGING.getString("WP_UNSUPPORTED_ATTRIBUTE", localName));
            }
        }
        // Child elements must be Reference, KeyIdentifier or Embedded in the reference's own
        // namespace. An element with no child elements passes, and text content is not checked.
        while (child != null) {
            String localName = child.getLocalName();
            boolean good = false;
            if (ns.equals(child.getNamespaceURI())) { // only checking explicit namespaces
                if (localName.equals(REFERENCE)) {
                    good = true;
                } else if (localName.equals(KEY_IDENTIFIER)) {
                    good = true;
                } else if (localName.equals(EMBEDDED)) {
                    good = true;
                }
            }
            if (!good) {
                throwSecurityError(ResourceBundleWrapper.LOGGING.getString("WP_UNSUPPORTED_ELEMENT", localName));
            }
            child = XmlUtils.nextSiblingElement(child);
        }
    }

    public static void validateSimpleElement(Element ste) throws SecurityProcessingException {
        final String ns = ste.getNamespaceURI();
        final NamedNodeMap attrs = ste.getAttributes();
        int len = attrs.getLength();
        final Element child = XmlUtils.firstChildElement(ste);
        final String utilityNS = ns.equals(WSSE_NS) ? WSU_NS : WSU_2004_NS;

        for (int i = 0; i < len; i++) {
            boolean good = false;
            final Attr attr = (Attr) attrs.item(i);
            final String name = attr.getLocalName();
            final String attrNS = attr.getNamespaceURI();
            // Only URI and ValueType are allowed unqualified, plus wsu:Id and xml or xmlns
            // attributes. Text content is allowed, but no child element is.
            if (attrNS == null) {
                if ("URI".equals(name) || "ValueType".equals(name)) {
                    good = true;
                }
            } else if (utilityNS.equals(attrNS)) {
                if (ID.equals(name)) {
                    good = true;
                }
            } else if ("http://www.w3.org/XML/1998/namespace".equals(attrNS) || "http://www.w3.org/2000/xmlns/".equals(attrNS)) {
                good = true;
            }
            if (!good) {
                throwSecurityError(ResourceBundleWrapper.LOGGING.getString("WP_UNSUPPORTED_ATTRIBUTE", name));
            }
        }
        // can't have child
        if (child != null) {
            throwSecurityError(ResourceBundleWrapper.LOGGING.getString("WP_UNSUPPORTED_ELEMENT", child.getLocalName()));
        }
    }

    public Element newTransformationParameters() {
        return createSecurityElement(TRANSFORMATION_PARAMETERS, false);
    }

    public void addReferenceTo(Element signatureElement, String refId, String valueType, String tokenType) { // Signature references other elements
        if (securityHeader != null) {
            Element STR = createSecurityElement(SECURITY_TOKEN_REFERENCE, false);
            if (!StringUtils.isEmpty(tokenType)) {
                setTokenType(STR, tokenType);
            }
            signatureElement.appendChild(STR);
            Element reference = createSecurityElement(REFERENCE, false);
            STR.appendChild(reference);
            // The URI is a same-document reference, "#" followed by refId.
            reference.setAttributeNS(null, URI, '#' + refId);
            // The ValueType is only set outside the WSS 1.0 namespace.
            if (!headerNamespace.equals(WSSE_NS) && valueType != null) {
                reference.setAttributeNS(null, VALUE_TYPE, valueType);
            }
        }
    }

    void setTokenType(Element STR, String tokenType) {
        String tt = TOKEN_TYPE;
        String attr = "xmlns";
        if (wsse11Prefix != null) {
            tt = wsse11Prefix + ":" + tt;
            attr += ":" + wsse11Prefix;
        }
        // The wsse11 namespace is declared on the element itself, so the TokenType attribute is
        // bound wherever the element is placed.
        STR.setAttributeNS("http://www.w3.org/2000/xmlns/", attr, WSSE11_NS);
        STR.setAttributeNS(WSSE11_NS, tt, tokenType);
    }

    public void addKeyIdentifierReference(Element signatureElement, String refId, String valueType, String tokenType, boolean fourthLevelInference) { // Signature references other elements
        if (securityHeader != null) {
            // fourthLevelInference decides whether this STR declares the security namespace
            // itself.
            Element STR = createSecurityElement(SECURITY_TOKEN_REFERENCE, fourthLevelInference);
            if (!StringUtils.isEmpty(tokenType)) {
                setTokenType(STR, tokenType);
            }
            if (StringUtils.isEmpty(valueType)) { // direct ref
                Element reference = createSecurityElement(REFERENCE, false);
                STR.appendChild(reference);
                reference.setAttributeNS(null, URI, '#' + refId);
            } else { // key identifier
                Element keyIdentifier = createSecurityElement(KEY_IDENTIFIER, false);
                STR.appendChild(keyIdentifier);
                keyIdentifier.setAttributeNS(null, VALUE_TYPE, valueType);
                Text value = getDocument().createTextNode(refId);
                keyIdentifier.appendChild(value);
            }
            signatureElement.appendChild(STR);
        }
    }

    /**
     * Add an STR element containing the specified reference element
     *
     * @param container the container to add to
     * @param tokenRef  the token reference element
     */
    public void addTokenReferenceTo(Element container, Element tokenRef) {
        if (securityHeader != null) {
            Element STR = createSecurityElement(SECURITY_TOKEN_REFERENCE, false);
            container.appendChild(STR);
            STR.appendChild(tokenRef);
        }
    }

    public void addKeyIdentifierBytes(Element signatureElement, byte[] ski, String valueType) { // add STR w/ X509SKI/SKI to Signature
        if (securityHeader != null) {
            String encodingTypeAttr;
            // WSS 1.0 uses the prefixed QName form of Base64Binary, and other versions use the
            // full URI.
            if (headerNamespace.equals(WSSE_NS)) {
                encodingTypeAttr = BASE64_BINARY;
                if (securityPrefix != null) {
                    encodingTypeAttr = securityPrefix + ":" + encodingTypeAttr;
                }
            } else {
                encodingTypeAttr = BASE64_BINARY_URI;
            }
            Element STR = createSecurityElement(SECURITY_TOKEN_REFERENCE, false);
            signatureElement.appendChild(STR);
            Element keyIdentifier = createSecurityElement(KEY_IDENTIFIER, false);
            STR.appendChild(keyIdentifier);
            // The key identifier bytes are always Base64-encoded, matching the EncodingType set
            // next.
            keyIdentifier.appendChild(getDocument().createTextNode(Base64Codec.encodeToString(ski)));
            keyIdentifier.setAttributeNS(null, ENCODING_TYPE, encodingTypeAttr);
            // The ValueType is only set outside the WSS 1.0 namespace.
            if (!headerNamespace.equals(WSSE_NS) && valueType != null) {
                keyIdentifier.setAttributeNS(null, VALUE_TYPE, valueType);
            }
        }
    }

    public String signDefaultElement(DomIdManager idManager) {
        return setIdAndSign(getBody(), idManager);
    }

    private void initHeader(boolean create, String requiredNamespace, ProcessState processState) throws SecurityProcessingException {
        if (securityHeader == null) { // Find an existing wsse:Security header or add a new one (if create is true).
            if (create) ensureHeader();

            // Any requested namespace other than the WSS 1.0 one selects the 2004 namespaces.
            if (requiredNamespace != null) {
                if (requiredNamespace.equals(WSSE_NS)) {
                    headerNamespace = WSSE_NS;
                    utilityNamespace = WSU_NS;
                } else {
                    headerNamespace = WSSE_2004_NS;
                    utilityNamespace = WSU_2004_NS;
                }
                securityHeader = findSingleHeader(headerNamespace, SECURITY);
            } else {    // Default with no namespace specified.
                // With no namespace requested, a 2004 Security header is preferred over a WSS 1.0
                // one. If neither exists, the defaults apply, so headerNamespace and
                // utilityNamespace are always set after this block.
                securityHeader = findSingleHeader(WSSE_2004_NS, SECURITY);
                if (securityHeader != null) {
                    headerNamespace = WSSE_2004_NS;
                    utilityNamespace = WSU_2004_NS;
                } else {
                    securityHeader = findSingleHeader(WSSE_NS, SECURITY);
                    if (securityHeader != null) {
                        headerNamespace = WSSE_NS;
                        utilityNamespace = WSU_NS;
                    } else {
                        headerNamespace = DEFAULT_SECURITY_NS;
                        utilityNamespace = DEFAULT_UTILITY_NS;
                    }
                }
            }

            if (processState != null) {
                processState.setUserRole(this.headerNamespace);
                processState.setRealm(this.utilityNamespace);
                // addTimestamp sets the flushed flag when it places a Timestamp first. A later
                // wrapper on the same ProcessState reads it back here so insertHeaderEntry keeps
                // entries behind that Timestamp.
                timestampPrecedes = processState.isFlushed();
            }
            if (securityHeader == null) {
                if (create) {
                    // A newly created header declares its own namespace and goes first among the
                    // header entries. mustUnderstand and the actor set by the constructor are
                    // applied to it.
                    securityHeader = createSecurityElement(SECURITY, true);
                    prependHeaderEntry(securityHeader);
                    applyMustUnderstand(headerMandatory, securityHeader);
                    applyActor(securityHeader);
                }
            } else {
                // New elements take the prefix of the existing header. A null prefix means
                // elements are created unprefixed.
                securityPrefix = securityHeader.getPrefix();
            }
        }
    }

    private Element findSingleHeader(String namespace, String localName) throws SecurityProcessingException {
        List list = findHeaderEntries(namespace, localName);
        Element header = null;
        int size = list.size();
        if (size > 0) {
            header = (Element) list.get(0);
            // More than one matching header entry is a fault that references the first one, so
            // ambiguous Security or WSS 1.0 Timestamp headers are rejected before any of them are
            // used.
            if (size > 1) {
                String msg = ResourceBundleWrapper.LOGGING.getString("WS_DUPLICATE_HEADER", localName);
                ErrorInfo errorInfo = ErrorInfo.fromElement(header, msg);
                AbortException ae = new AbortException(errorInfo);
                throw new SecurityProcessingException(ae);
            }
        }
        return header;
    }

    public void removeHeader() {
        if (securityHeader != null) {
            Node sibling = securityHeader.getPreviousSibling();
            getHeader().removeChild(securityHeader);
            // The text node directly before the header, if any, is removed with it.
            if (sibling != null && sibling.getNodeType() == Node.TEXT_NODE) getHeader().removeChild(sibling);
        }
    }

    public Element getTimestamp() throws SecurityProcessingException {
        if (timestampElement == null) {
            // WSS 1.0 looks up the Timestamp as a separate header entry. Other versions look for
            // it as a child of Security. The result is cached once found.
            if (headerNamespace.equals(WSSE_NS)) {
                timestampElement = findSingleHeader(utilityNamespace, TIMESTAMP);
            } else if (securityHeader != null) {
                timestampElement = findUtilityChild(securityHeader, TIMESTAMP);
            }
        }
        return timestampElement;
    }

    public void checkTimestamp() throws SecurityProcessingException {
        validateTimestamp(0);
    }

    /**
     * Processes the timestamp element in the document. Any expiration or created value is checked to confirm validity. If the specified round-trip TTL is positive, then an expiration time must be specified and be no more than the TTL after the created time.
     *
     * @param expectedTTL the expected round-trip time-to-live (TTL) of the message.
     * @throws SecurityProcessingException on error.
     */
    public void validateTimestamp(long expectedTTL) throws SecurityProcessingException {
        Date created = null;
        Date expires = null;
        String expiresDate = null;

        if (timestampElement == null) {
            timestampElement = getTimestamp();
        }
        if (timestampElement != null) {
            // This test allows backdating to the past or dating in the future.
            int timestampClockSkew = SystemManager.getInstance().getSystemPolicy().getClockSkew();
            Date currentTime = new Date();

            Element createdElement = XmlUtils.firstChildNamespaced(timestampElement, utilityNamespace, CREATED);
            if (createdElement != null) {
                String createdDate = XmlUtils.getElementText(createdElement);
                try {
                    created = SamlAssertionProcessor.parseSamlDate(createdDate);
                    Date adJustedCreated = created;
                    if (timestampClockSkew > 0) {
                        adJustedCreated = new Date(created.getTime() - TimeUnit.SECONDS.toMillis(timestampClockSkew));
                    }
                    if (currentTime.before(adJustedCreated)) {
                        throwLocalizedErrorWithArg("WP_INVALID_TIMESTAMP_CREATED", createdDate);
                    }
                } catch (Exception e) {
                    // This also catches the error thrown just above for a future Created, so both
                    // paths end in the same WP_INVALID_TIMESTAMP_CREATED error.
                    throwLocalizedErrorWithArg("WP_INVALID_TIMESTAMP_CREATED", createdDate);
                }
                // Only a second Created in the same utility namespace counts as a duplicate.
                Element second = XmlUtils.nextSiblingNamespaced(createdElement, utilityNamespace, CREATED);
                if (second != null) throwLocalizedErrorWithArg("WP_DUPLICATE_ELEMENT", CREATED);
            }

            Element expiresElement = XmlUtils.firstChildNamespaced(timestampElement, utilityNamespace, EXPIRES);
            if (expiresElement != null) {
                expiresDate = XmlUtils.getElementText(expiresElement);
                logger.debug("WP_FOUND_EXPIRATION");
                try {
                    expires = SamlAssertionProcessor.parseSamlDate(expiresDate);
                    Date adJustedExpires = expires;
                    if (timestampClockSkew > 0) {
                        adJustedExpires = new Date(expires.getTime() + TimeUnit.SECONDS.toMillis(timestampClockSkew));
                    }
                    if (currentTime.after(adJustedExpires)) {
                        // have expired Timestamp
                        throwExpiredError(expiresDate);
                    } else {
                        logger.debug("WP_MESSAGE_NOT_EXPIRED");
                    }
                } catch (SecurityProcessingException e) {
                    throw e;
                } catch (Exception e) {
                    throwLocalizedErrorWithArg("WP_INVALID_EXPIRES", expiresDate);
                }
                // Only a second Expires in the same utility namespace counts as a duplicate.
                Element next = XmlUtils.nextSiblingNamespaced(expiresElement, utilityNamespace, EXPIRES);
                if (next != null) throwLocalizedErrorWithArg("WP_DUPLICATE_ELEMENT", EXPIRES);
            }
        }

        // if TTL given, the expires time must be present and not too much later than the created time
        if (expectedTTL > 0) {
            // With a positive TTL both Expires and Created must be present, even when the message
            // has no Timestamp at all. Each throw ends the method, so created is never null below.
            if (expires == null) {
                throwLocalizedError("WP_NO_EXPIRATION");
            }
            if (created == null) {
                throwLocalizedError("WP_NO_TIMESTAMP_CREATED");
            }
            // expectedTTL is in milliseconds. Created 10:00:00 with a TTL of 60000 allows Expires
            // up to 10:01:00. A later Expires is rejected.
            Date expiresMax = new Date(created.getTime() + expectedTTL);
            if (expires.after(expiresMax)) {
                throwLocalizedErrorWithArg("WP_INVALID_EXPIRES", expiresDate);
            }
        }
        // check that Expires occurs after Created
        if (expires != null && created != null) {
            // Expires equal to Created is accepted. Only an earlier Expires fails.
            if (expires.before(created)) {
                throwLocalizedErrorWithArg("WP_INVALID_EXPIRES", expiresDate);
            }
        }
    }

    /**
     * Add timestamp information to the SOAP header, if not already present.
     *
     * @param idManager   the DomIdManager.
     * @param processState the processing context.
     * @return the sign operation Ids.
     * @throws SecurityProcessingException on error.
     */
    public String[] addTimestamp(DomIdManager idManager, ProcessState processState) throws SecurityProcessingException {
        List ids = new ArrayList();
        if (timestampElement == null) {
            timestampElement = getTimestamp();
            if (timestampElement == null) {
                boolean wss10 = headerNamespace.equals(WSSE_NS);
                // The new Timestamp is stored in timestampElement before Created and Expires are
                // added, because appendAndSign calls addTimestamp again and must find it there and
                // return at once instead of building a second Timestamp.
                timestampElement = createUtilityElement(TIMESTAMP, true);
                if (wss10) {
                    // In WSS 1.0 the Timestamp is a SOAP header entry of its own, with the actor
                    // applied, not a child of Security. getTimestamp and isHeaderEmpty depend on
                    // this placement.
                    appendHeaderEntry(timestampElement);
                    applyActor(timestampElement);
                } else {
                    insertHeaderEntry(timestampElement);
                    // Outside WSS 1.0 the Timestamp as a whole gets the wsu:Id and is signed. Its
                    // Created and Expires children are added without ids, since null is passed as
                    // the idManager.
                    if (idManager != null) ids.add(setIdAndSign(timestampElement, idManager));
                    if (processState != null) {
                        // Marks the Timestamp as placed first for this and later wrappers on the
                        // same ProcessState.
                        processState.setFlushed(true); // force flush
                        timestampPrecedes = true;
                    }
                }
                Element createdElement = createUtilityElement(CREATED, false);
                Date date = new Date();
                if (testMode) {
                    date = testCreated;
                }
                String createDate = null;
                synchronized (dateFormat) {
                    createDate = dateFormat.format(date);
                }
                Document doc = getDocument();
                Text value = doc.createTextNode(createDate);
                createdElement.appendChild(value);
                if (wss10) {
                    // In WSS 1.0 Created and Expires are each given an id and signed separately.
                    // Their ids are returned in place of the Timestamp's. A null idManager adds
                    // null entries.
                    ids.add(appendAndSign(createdElement, idManager, processState));
                } else {
                    appendAndSign(createdElement, null, processState);
                }

                if (timestampTtl > 0) {
                    Element expiresElement = createUtilityElement(EXPIRES, false);
                    // Expires is Created plus timestampTtl milliseconds. For example, a TTL of
                    // 300000 with Created 2004-11-04T08:37:03Z gives Expires 2004-11-04T08:42:03Z.
                    // With a TTL of zero or less no Expires is written.
                    date = new Date(date.getTime() + timestampTtl);
                    String expiry;
                    synchronized (dateFormat) {
                        expiry = dateFormat.format(date);
                    }
                    value = doc.createTextNode(expiry);
                    expiresElement.appendChild(value);
                    if (wss10) {
                        ids.add(appendAndSign(expiresElement, idManager, processState));
                    } else {
                        appendAndSign(expiresElement, null, processState);
                    }
                }
            } else {
                // An existing Timestamp adds nothing and returns an empty array.
                utilityPrefix = timestampElement.getPrefix();
            }
        }
        return (String[]) ids.toArray(new String[0]);
    }

    /**
     * Remove timestamp information from the SOAP header.
     *
     * @throws SecurityProcessingException on error.
     */
    public void removeTimestamp() throws SecurityProcessingException {
        if (timestampElement == null) {
            timestampElement = getTimestamp();
        }
        if (timestampElement != null) {
            Node parent = timestampElement.getParentNode();
            Node sibling = timestampElement.getNextSibling();
            parent.removeChild(timestampElement);
            // The Timestamp's parent is the SOAP header in WSS 1.0 and the Security element
            // otherwise. A text node directly after it is removed too.
            if (sibling != null && sibling.getNodeType() == Node.TEXT_NODE) parent.removeChild(sibling);
        }
    }

    public Attr getIdAttributeNode(Element e, String role) {
        return e.getAttributeNodeNS(utilityNamespace, role);
    }

    /**
     * Determine if the specified element has a wsu:Id attribute value or set the value if necessary.
     *
     * @param    element          the element whose wsu:Id is to be set.
     * @param    idManager        the DomIdManager.
     * @return   the wsu:Id attribute value.
     */
    public String setIdAndSign(Element element, DomIdManager idManager) {
        // An existing id is kept, and a new one is generated only when none is found. Either way
        // the id is registered with idManager, which must not be null.
        String cid = idManager.findIdOf(element);
        if (StringUtils.isEmpty((CharSequence) cid)) {
            final String idAttrName = "Id";
            // An element outside the utility namespace gets the fixed wsu prefix and its own
            // namespace declaration. An element inside it reuses utilityPrefix, which is already
            // bound by an ancestor.
            final boolean nsDiffers = !utilityNamespace.equals(element.getNamespaceURI());
            cid = idManager.generateId(idAttrName);
            String qn = idAttrName;
            final String pref = nsDiffers ? WSU_PREFIX : utilityPrefix;
            if (pref != null) qn = pref + ":" + qn;
            element.setAttributeNS(utilityNamespace, qn, cid);
            if (nsDiffers) {
                String attr = pref == null ? "xmlns" : ("xmlns:" + pref);
                element.setAttributeNS("http://www.w3.org/2000/xmlns/", attr, utilityNamespace);
            }
        }
        // Registration happens even for ids already in the document, so the manager can resolve
        // every id this method returns.
        idManager.registerId(cid, element);
        return cid;
    }

    public Element findChildElement(Element parent, String localName) {
        return XmlUtils.firstChildNamespaced(parent, headerNamespace, localName);
    }

    public List<Element> findChildElements(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        Element child = findChildElement(parent, localName);
        while (child != null) {
            result.add(child);
            child = XmlUtils.nextSiblingNamespaced(child, headerNamespace, localName);
        }
        return result;
    }

    /**
     * @return the Security header element; null when the message has none
     */
    public Element getHeaderElement() {
        return securityHeader;
    }

    /**
     * @return whether the element is the SOAP 1.1 or 1.2 envelope element of the given local name
     */
    public boolean isHeaderNamed(Element e, String name) {
        final String ns = e.getNamespaceURI();
        return name.equals(e.getLocalName())
                && (Namespace.SOAP.getUri().equals(ns) || Namespace.SOAP12.getUri().equals(ns));
    }

    public boolean isSecurityNamed(Element e, String name) {
        return headerNamespace.equals(e.getNamespaceURI()) && name.equals(e.getLocalName());
    }

    public boolean isSecurityNamespaceElement(Element e) {
        return headerNamespace.equals(e.getNamespaceURI());
    }

    Element createSecurityElement(String localName, boolean setNS) {
        String ln = localName;
        if (securityPrefix != null) {
            ln = securityPrefix + ":" + localName;
        }
        Element e = getDocument().createElementNS(headerNamespace, ln);
        // setNS declares the namespace on the element. Pass false only for elements placed under
        // an ancestor that already declares it.
        if (setNS) {
            String attr = "xmlns";
            if (securityPrefix != null) {
                attr += ":" + securityPrefix;
            }
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", attr, headerNamespace);
        }
        return e;
    }

    Element createConversationElement(String localName, boolean setNS) {
        // The wsc prefix is fixed, and setNS is used for the outer SecurityContextToken only.
        String ln = "wsc:" + localName;
        Element e = getDocument().createElementNS(Namespace.WSC.getUri(), ln);
        if (setNS)
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + Namespace.WSC.getPrefix(), Namespace.WSC.getUri());
        return e;
    }

    // Utility methods: WSSE11 elements
    public boolean isWsse11Named(Element e, String name) {
        return WSSE11_NS.equals(e.getNamespaceURI()) && name.equals(e.getLocalName());
    }

    public boolean isWsse11Element(Element e) {
        return WSSE11_NS.equals(e.getNamespaceURI());
    }

    public Element createWsse11Element(String lname, boolean setNS) {
        String qname = lname;
        if (wsse11Prefix != null) {
            qname = wsse11Prefix + ":" + lname;
        }
        Element e = getDocument().createElementNS(WSSE11_NS, qname);
        if (setNS) {
            String attr = "xmlns";
            if (wsse11Prefix != null) {
                attr += ":" + wsse11Prefix;
            }
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", attr, WSSE11_NS);
        }
        return e;
    }

    // Utility methods: WS-Utility elements
    public Element findUtilityChild(Element parent, String localName) {
        return XmlUtils.firstChildNamespaced(parent, utilityNamespace, localName);
    }

    public String getIdValue(Element e) {
        return e.getAttributeNS(utilityNamespace, ID);
    }

    public boolean isUtilityElement(Element e) {
        return utilityNamespace.equals(e.getNamespaceURI());
    }

    Element createUtilityElement(String localName, boolean setNS) {
        String ln = localName;
        // utilityPrefix is replaced by the prefix of an existing Timestamp, so new utility
        // elements match it.
        if (utilityPrefix != null) {
            ln = utilityPrefix + ":" + localName;
        }
        Element e = getDocument().createElementNS(utilityNamespace, ln);
        if (setNS) {
            String attr = "xmlns";
            if (utilityPrefix != null) {
                attr += ":" + utilityPrefix;
            }
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", attr, utilityNamespace);
        }
        return e;
    }

    // Static utility methods:
    private static void initDateFormat() {
        // Whole seconds in UTC with a literal Z, for example 2004-11-04T08:37:03Z. Milliseconds
        // are dropped.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // oasis 2004 dateTime (utc)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // enforce zulu dates
    }

    /**
     * Expiry uses its own message-expired fault. Other Timestamp errors use the generic failure
     * fault built in throwError.
     */
    private static void throwExpiredError(String expiresDate) throws SecurityProcessingException {
        ErrorInfo errorInfo = ErrorInfo.messageExpired(ResourceBundleWrapper.LOGGING.getString("WP_EXPIRED", expiresDate));
        AbortException ae = new AbortException(errorInfo);
        throw new SecurityProcessingException(ae);
    }

    private static void throwLocalizedError(String id) throws SecurityProcessingException {
        throwError(ResourceBundleWrapper.LOGGING.getString(id));
    }

    private static void throwLocalizedErrorWithArg(String id, String arg) throws SecurityProcessingException {
        throwError(ResourceBundleWrapper.LOGGING.getString(id, arg));
    }

    private static void throwError(String errorString) throws SecurityProcessingException {
        ErrorInfo errorInfo = ErrorInfo.clientFaultWithMessage(errorString);
        AbortException ae = new AbortException(errorInfo);
        throw new SecurityProcessingException(ae);
    }
}
