package com.ralreza.server.process.webservice.sts;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestHandlerType;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.Logout;
import com.ralreza.server.process.task.Saml;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.wsdl.WsdlOperation;
import com.ralreza.server.security.DomIdManager;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SoapEncryptor;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.VerificationRequest;
import com.ralreza.server.security.XmlSecurityPolicy;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Shared constants and utility methods for WS-Trust (STS) processing.
 *
 * <p>
 * This class centralizes namespaces, element names, template strings, and helper routines used
 * throughout the WS-Trust based processes.
 * </p>
 */
public final class WsTrustSupport {

    /**
     * Shared instance used by applySessionCookie to configure and hand out request filters. It is
     * obtained once when the class loads.
     */
    private static final CodecPool codecPool = CodecPool.getInstance();

    /**
     * WS-Trust 1.2 namespace.
     */
    public static final String WST12_NAMESPACE = Namespace.WST12.getUri();

    /**
     * WS-Trust 1.3 namespace.
     */
    public static final String WST13_NAMESPACE = Namespace.WST13.getUri();

    /**
     * Incorrect WS-Trust 1.3 namespace (with a trailing slash).
     */
    public static final String WST13_INCORRECT_NAMESPACE = Namespace.WST13.getUri() + "/";

    /**
     * XML namespace.
     */
    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    /**
     * SOAP 1.1 WSDL namespace.
     */
    public static final String SOAP11_WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";

    /**
     * WS-Security namespace.
     */
    public static final String WSSE_SECEXT_NAMESPACE = WsSecurityHeader.WSSE_2004_NS;

    /**
     * WS-Security utility namespace.
     */
    public static final String WSSE_UTILITY_NAMESPACE = WsSecurityHeader.WSU_2004_NS;

    /**
     * Ws policy namespace
     */
    public static final String WS_POLICY_NAMESPACE_WSP = Namespace.WSP.getUri();

    /**
     * Ws policy namespace
     */
    public static final String WS_POLICY_NAMESPACE = "http://www.w3.org/ns/ws-policy";

    /**
     * WS-Addressing 2004 namespace.
     */
    public static final String WSA_2004_NAMESPACE = WSAddressing.WSA_04_NAMESPACE;

    /**
     * WS-Addressing namespace.
     */
    public static final String WSA_NAMESPACE = WSAddressing.WSA_NAMESPACE;

    /**
     * XMLDSig namespace.
     */
    public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * SAML 1 protocol namespace.
     */
    public static final String SAML_10_PROTOCOL_NAMESPACE = "urn:oasis:names:tc:SAML:1.0:protocol";

    /**
     * SAML 2 protocol namespace.
     */
    public static final String SAML_20_PROTOCOL_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:protocol";

    /**
     * SAML 2 status namespace prefix.
     */
    public static final String SAML_20_STATUS_PREFIX = "urn:oasis:names:tc:SAML:2.0:status:";

    /**
     * WS-Federation 2006 namespace.
     */
    public static final String WS_FEDERATION_2006_NAMESPACE = "http://schemas.xmlsoap.org/ws/2006/12/federation";

    /**
     * WS-Federation 2007 namespace.
     */
    public static final String WS_FEDERATION_2007_NAMESPACE = "http://docs.oasis-open.org/wsfed/federation/200706";

    /**
     * WS-Trust 1.2 prefix.
     */
    public static final String WST12_PREFIX = Namespace.WST12.getPrefix();

    /**
     * SAML protocol prefix.
     */
    public static final String SAMLP_PREFIX = "samlp";

    /**
     * WS-Federation prefix.
     */
    public static final String FED_PREFIX = "fed";

    /**
     * WS-Trust 1.2 name string.
     */
    public static final String WST12_NAME = ResourceBundleWrapper.LOGGING.getString("STS_WST12_NAME",
            WsTrustSupport.WST12_NAMESPACE);

    /**
     * WS-Trust 1.3 name.
     */
    public static final String WST13_NAME = ResourceBundleWrapper.LOGGING.getString("STS_WST13_NAME",
            WsTrustSupport.WST13_NAMESPACE);

    /**
     * Incorrect WS-Trust 1.3 name.
     */
    public static final String WST13_INCORRECT_NAME = ResourceBundleWrapper.LOGGING.getString("STS_WST13_INCORRECT_NAME",
            WsTrustSupport.WST13_INCORRECT_NAMESPACE);

    /**
     * RST element name.
     */
    public static final String RST_ELEMENT = "RequestSecurityToken";

    /**
     * RSTR element name.
     */
    public static final String RSTR_ELEMENT = "RequestSecurityTokenResponse";

    /**
     * RSTR collection element name.
     */
    public static final String RSTR_COLLECTION_ELEMENT = "RequestSecurityTokenResponseCollection";

    /**
     * WST requested security token element name.
     */
    public static final String REQUESTED_SECURITY_TOKEN = "RequestedSecurityToken";

    /**
     * WST token type element name.
     */
    public static final String TOKEN_TYPE = "TokenType";

    /**
     * WST request type element name.
     */
    public static final String REQUEST_TYPE = "RequestType";

    /**
     * WST lifetime element name.
     */
    public static final String LIFETIME = "Lifetime";

    /**
     * WST entropy element name.
     */
    public static final String ENTROPY = "Entropy";

    /**
     * WST binary secret element name.
     */
    public static final String BINARY_SECRET = "BinarySecret";

    /**
     * WST key size element name.
     */
    public static final String KEY_SIZE = "KeySize";

    /**
     * WST computed key algorithm element name.
     */
    public static final String COMPUTED_KEY_ALGORITHM = "ComputedKeyAlgorithm";

    /**
     * WST computed key element name.
     */
    public static final String COMPUTED_KEY = "ComputedKey";

    /**
     * WST requested attached reference element name.
     */
    public static final String REQUESTED_ATTACHED_REFERENCE = "RequestedAttachedReference";

    /**
     * WST requested unattached reference element name.
     */
    public static final String REQUESTED_UNATTACHED_REFERENCE = "RequestedUnattachedReference";

    /**
     * WST requested proof token element name.
     */
    public static final String REQUESTED_PROOF_TOKEN = "RequestedProofToken";

    /**
     * WST claims element name.
     */
    public static final String CLAIMS = "Claims";

    /**
     * WST secondary parameters element name.
     */
    public static final String SECONDARY_PARAMETERS = "SecondaryParameters";

    /**
     * WST allow postdating element name.
     */
    public static final String ALLOW_POSTDATING = "AllowPostdating";

    /**
     * WST renewing element name.
     */
    public static final String RENEWING = "Renewing";

    /**
     * WST on behalf of element name.
     */
    public static final String ON_BEHALF_OF = "OnBehalfOf";

    /**
     * WST issuer element name.
     */
    public static final String ISSUER = "Issuer";

    /**
     * WST authentication type element name.
     */
    public static final String AUTHENTICATION_TYPE = "AuthenticationType";

    /**
     * WST key type element name.
     */
    public static final String KEY_TYPE = "KeyType";

    /**
     * WST signature algorithm element name.
     */
    public static final String SIGNATURE_ALGORITHM = "SignatureAlgorithm";

    /**
     * WST encryption element name.
     */
    public static final String ENCRYPTION = "Encryption";

    /**
     * WST encryption algorithm element name.
     */
    public static final String ENCRYPTION_ALGORITHM = "EncryptionAlgorithm";

    /**
     * WST canonicalization algorithm element name.
     */
    public static final String CANONICALIZATION_ALGORITHM = "CanonicalizationAlgorithm";

    /**
     * WST proof encryption element name.
     */
    public static final String PROOF_ENCRYPTION = "ProofEncryption";

    /**
     * WST use key element name.
     */
    public static final String USE_KEY = "UseKey";

    /**
     * WST sign with element name.
     */
    public static final String SIGN_WITH = "SignWith";

    /**
     * WST encrypt with element name.
     */
    public static final String ENCRYPT_WITH = "EncryptWith";

    /**
     * WST delegate to element name.
     */
    public static final String DELEGATE_TO = "DelegateTo";

    /**
     * WST forwardable element name.
     */
    public static final String FORWARDABLE = "Forwardable";

    /**
     * WST delegatable element name.
     */
    public static final String DELEGATABLE = "Delegatable";

    /**
     * WST act as element name.
     */
    public static final String ACT_AS = "ActAs";

    /**
     * WST policy element name.
     */
    public static final String POLICY = "Policy";

    /**
     * WST policy reference element name.
     */
    public static final String POLICY_REFERENCE = "PolicyReference";

    /**
     * WST renew target element name.
     */
    public static final String RENEW_TARGET = "RenewTarget";

    /**
     * WST cancel target element name.
     */
    public static final String CANCEL_TARGET = "CancelTarget";

    /**
     * WST requested token canceled element name.
     */
    public static final String REQUESTED_TOKEN_CANCELLED = "RequestedTokenCancelled";

    /**
     * WST validate target element name.
     */
    public static final String VALIDATE_TARGET = "ValidateTarget";

    /**
     * WST context attribute name.
     */
    public static final String CONTEXT = "Context";

    /**
     * WST type attribute name.
     */
    public static final String TYPE = "Type";

    /**
     * WST issue value.
     */
    public static final String ISSUE = "Issue";

    /**
     * WST cancel value.
     */
    public static final String CANCEL = "Cancel";

    /**
     * WST nonce element name.
     */
    public static final String NONCE = "Nonce";

    /**
     * WST symmetric key type.
     */
    public static final String SYMMETRIC_KEY = "SymmetricKey";

    /**
     * WST asymmetric key type.
     */
    public static final String ASYMMETRIC_KEY = "AsymmetricKey";

    /**
     * WST ck type URI suffix.
     */
    public static final String CK_PSHA1 = "CK/PSHA1";

    /**
     * WST public key type.
     */
    public static final String PUBLIC_KEY = "PublicKey";

    /**
     * WST bearer key type URI suffix.
     */
    public static final String BEARER = "Bearer";

    /**
     * WS-Policy applies to element name.
     */
    public static final String APPLIES_TO = "AppliesTo";

    /**
     * WS-Addressing endpoint reference element name.
     */
    public static final String ENDPOINT_REFERENCE = "EndpointReference";

    /**
     * WS-Addressing alternate endpoint reference element name.
     */
    public static final String ENDPOINT_REFERENCE_ALT = "EndPointReference";

    /**
     * WS-Addressing address element name.
     */
    public static final String ADDRESS = "Address";

    /**
     * WS-Fed sign out element name.
     */
    public static final String SIGN_OUT = "SignOut";

    /**
     * WS-Fed sign out basis element name.
     */
    public static final String SIGN_OUT_BASIS = "SignOutBasis";

    /**
     * WS-Fed base64url encoding name.
     */
    public static final String BASE64URL = "base64url";

    /**
     * WS-Fed wa parameter name.
     */
    public static final String WA = "wa";

    /**
     * WS-Fed wctx parameter name.
     */
    public static final String WCTX = "wctx";

    /**
     * WS-Fed wencoding parameter name.
     */
    public static final String WENCODING = "wencoding";

    /**
     * WS-Fed wreply parameter name.
     */
    public static final String WREPLY = "wreply";

    /**
     * WS-Fed wreq parameter name.
     */
    public static final String WREQ = "wreq";

    /**
     * WS-Fed wresult parameter name.
     */
    public static final String WRESULT = "wresult";

    /**
     * WS-Fed wsignin 1.0 request.
     */
    public static final String WSIGNIN_10 = "wsignin1.0";

    /**
     * WS-Fed wtrealm parameter name.
     */
    public static final String WTREALM = "wtrealm";

    /**
     * SAML AuthnRequest element name.
     */
    public static final String AUTHN_REQUEST = "AuthnRequest";

    /**
     * SAML Request element name.
     */
    public static final String REQUEST = "Request";

    /**
     * SAML RequestID attribute name.
     */
    public static final String REQUEST_ID = "RequestID";

    /**
     * SAML Response element name.
     */
    public static final String RESPONSE = "Response";

    /**
     * SAML ResponseID attribute name.
     */
    public static final String RESPONSE_ID = "ResponseID";

    /**
     * SAML in response to attribute name.
     */
    public static final String IN_RESPONSE_TO = "InResponseTo";

    /**
     * SAML consent attribute name.
     */
    public static final String CONSENT = "Consent";

    /**
     * SAML destination attribute name.
     */
    public static final String DESTINATION = "Destination";

    /**
     * SAML ForceAuthn attribute name.
     */
    public static final String FORCE_AUTHN = "ForceAuthn";

    /**
     * SAML IsPassive attribute name.
     */
    public static final String IS_PASSIVE = "IsPassive";

    /**
     * SAML ProtocolBinding attribute name.
     */
    public static final String PROTOCOL_BINDING = "ProtocolBinding";

    /**
     * SAML SOAP protocol binding URI.
     */
    public static final String SAML_SOAP_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";

    /**
     * SAML HTTP redirect binding URI.
     */
    public static final String SAML_HTTP_REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    /**
     * SAML HTTP POST URI.
     */
    public static final String SAML_HTTP_POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    /**
     * SAML AssertionConsumerServiceURL attribute name.
     */
    public static final String ASSERTION_CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";

    /**
     * SAML NameIDPolicy element name.
     */
    public static final String NAME_ID_POLICY = "NameIDPolicy";

    /**
     * SAML RequestedAuthnContext element name.
     */
    public static final String REQUESTED_AUTHN_CONTEXT = "RequestedAuthnContext";

    /**
     * SAML Comparison attribute name.
     */
    public static final String COMPARISON = "Comparison";

    /**
     * SAML Comparison better value.
     */
    public static final String BETTER = "better";

    /**
     * SAML Status element name.
     */
    public static final String STATUS = "Status";

    /**
     * SAML StatusCode element name.
     */
    public static final String STATUS_CODE = "StatusCode";

    /**
     * SAML StatusMessage element name.
     */
    public static final String STATUS_MESSAGE = "StatusMessage";

    /**
     * SAML Value attribute name.
     */
    public static final String VALUE = "Value";

    /**
     * SAML success status value.
     */
    public static final String SUCCESS = "Success";

    /**
     * SAML requester status value.
     */
    public static final String REQUESTER = "Requester";

    /**
     * SAML LogoutRequest element name.
     */
    public static final String LOGOUT_REQUEST = "LogoutRequest";

    /**
     * SAML LogoutResponse element name.
     */
    public static final String LOGOUT_RESPONSE = "LogoutResponse";

    /**
     * SAML SAMLRequest parameter name.
     */
    public static final String SAML_REQUEST = "SAMLRequest";

    /**
     * SAML SAMLResponse parameter name.
     */
    public static final String SAML_RESPONSE = "SAMLResponse";

    /**
     * SAML RelayState parameter name.
     */
    public static final String RELAY_STATE = "RelayState";

    /**
     * SAMLEncoding parameter name.
     */
    public static final String SAML_ENCODING = "SAMLEncoding";

    /**
     * SAML DEFLATE URL encoding URI.
     */
    public static final String SAML_DEFLATE_ENCODING = "urn:oasis:names:tc:SAML:2.0:bindings:URL-Encoding:DEFLATE";

    /**
     * Raw encoding value.
     */
    public static final String RAW = "raw";

    /**
     * HTML template for the HTTP-POST binding request.
     */
    public static final String HTML_POST_REQUEST_TEMPLATE = XmlUtils.DECLARATION_WITHOUT_STANDALONE +
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" " +
            "\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">" +
            "<body onload=\"document.forms[0].submit()\">" +
            "<noscript><p><strong>Note:</strong> Since your browser does not support JavaScript, you must press " +
            "the Continue button once to proceed.</p></noscript><form action=\"{Destination}\" method=\"POST\">" +
            "<div><input type=\"hidden\" name=\"RelayState\" value=\"{RelayState}\"/>" +
            "<input type=\"hidden\" name=\"SAMLRequest\" value=\"{SAMLRequest}\"/></div>" +
            "<noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>";

    /**
     * HTML template for the HTTP-POST binding response.
     */
    public static final String HTML_POST_RESPONSE_TEMPLATE = XmlUtils.DECLARATION_WITHOUT_STANDALONE +
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" " +
            "\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">" +
            "<body onload=\"document.forms[0].submit()\">" +
            "<noscript><p><strong>Note:</strong> Since your browser does not support JavaScript, you must press " +
            "the Continue button once to proceed.</p></noscript><form action=\"{Destination}\" method=\"POST\">" +
            "<div><input type=\"hidden\" name=\"RelayState\" value=\"{RelayState}\"/>" +
            "<input type=\"hidden\" name=\"SAMLResponse\" value=\"{SAMLResponse}\"/></div>" +
            "<noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>";

    /**
     * HTML template for the WS-Federation wsignin1.0 response.
     */
    public static final String HTML_POST_WSFED_TEMPLATE = XmlUtils.DECLARATION_WITHOUT_STANDALONE +
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" " +
            "\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">" +
            "<body onload=\"document.forms[0].submit()\">" +
            "<noscript><p><strong>Note:</strong> Since your browser does not support JavaScript, you must press " +
            "the Continue button once to proceed.</p></noscript><form action=\"{Destination}\" method=\"POST\">" +
            "<div><input type=\"hidden\" name=\"wa\" value=\"wsignin1.0\"/>" +
            "<input type=\"hidden\" name=\"wctx\" value=\"{RelayState}\"/>" +
            "<input type=\"hidden\" name=\"wresult\" value=\"{SAMLResponse}\"/>" +
            "{wencoding}</div>" +
            "<noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>";

    /**
     * HTML input string for the wencoding parameter.
     */
    public static final String WENCODING_INPUT_HTML = "<input type=\"hidden\" name=\"wencoding\" value=\"base64url\"/>";

    /**
     * Local name of the service in each WS-Trust namespace, used for the three service QNames
     * below.
     */
    private static final String SECURITY_TOKEN_SERVICE = "SecurityTokenService";

    private static final String RST_LOCAL_NAME = "RequestSecurityToken";

    private static final String RST_MSG_LOCAL_NAME = "RequestSecurityTokenMsg";

    /**
     * One service QName per accepted WS-Trust namespace, each feeding the matching RST_MSG_QNAME.
     */
    private static final QName WST12_SERVICE_QNAME = new QName(WsTrustSupport.WST12_NAMESPACE, SECURITY_TOKEN_SERVICE);

    private static final QName WST13_SERVICE_QNAME = new QName(WsTrustSupport.WST13_NAMESPACE, SECURITY_TOKEN_SERVICE);

    private static final QName WST13_INCORRECT_SERVICE_QNAME = new QName(WsTrustSupport.WST13_INCORRECT_NAMESPACE,
            SECURITY_TOKEN_SERVICE);

    /**
     * RST msg qname 12.
     */
    static final WsdlOperation RST_MSG_QNAME_12 = new WsdlOperation(WsTrustSupport.WST12_SERVICE_QNAME, RST_LOCAL_NAME,
            RST_MSG_LOCAL_NAME);

    /**
     * RST msg qname 13.
     */
    static final WsdlOperation RST_MSG_QNAME_13 = new WsdlOperation(WsTrustSupport.WST13_SERVICE_QNAME, RST_LOCAL_NAME,
            RST_MSG_LOCAL_NAME);

    /**
     * RST msg qname 13 incorrect.
     */
    static final WsdlOperation RST_MSG_QNAME_13_INCORRECT = new WsdlOperation(WsTrustSupport.WST13_INCORRECT_SERVICE_QNAME,
            RST_LOCAL_NAME, RST_MSG_LOCAL_NAME);

    /**
     * The first path segment under config for the schema files read by loadSchemaBytes.
     */
    private static final String SCHEMAS_DIR = "schemas";
    /**
     * Sts dir.
     */
    public static final String STS_DIR = "sts";

    /**
     * Sts version.
     */
    public static final String STS_VERSION = "1.0";

    /**
     * Ws trust 12 xsd.
     */
    static final String WS_TRUST_12_XSD = "ws-trust-1.2.xsd";

    /**
     * Ws trust 13 xsd.
     */
    static final String WS_TRUST_13_XSD = "ws-trust-1.3.xsd";

    /**
     * Ws trust 13 incorrect xsd.
     */
    static final String WS_TRUST_13_INCORRECT_XSD = "ws-trust-1.3-incorrect.xsd";

    /**
     * Schema files 12.
     */
    static final String[] SCHEMA_FILES_12 = {
            "ws-addr-04.xsd",
            "oasis-200401-wss-wssecurity-secext-1.0.xsd",
            "oasis-200401-wss-wssecurity-utility-1.0.xsd",
            WS_TRUST_12_XSD,
            "ws-policy.xsd",
            "xml.xsd",
            "xmldsig-core-schema.xsd",
            "soap.xsd",
    };

    /**
     * Schema file 13.
     */
    static final String[] SCHEMA_FILES_13 = {
            "ws-addr.xsd",
            "oasis-200401-wss-wssecurity-secext-1.0.xsd",
            "oasis-200401-wss-wssecurity-utility-1.0.xsd",
            WS_TRUST_13_XSD,
            "ws-policy.xsd",
            "xml.xsd",
            "xmldsig-core-schema.xsd",
            "soap.xsd",
    };

    /**
     * Schema file 13 incorrect.
     */
    static final String[] SCHEMA_FILES_13_INCORRECT = {
            "ws-addr.xsd",
            "oasis-200401-wss-wssecurity-secext-1.0.xsd",
            "oasis-200401-wss-wssecurity-utility-1.0.xsd",
            WS_TRUST_13_INCORRECT_XSD,
            "ws-policy.xsd",
            "xml.xsd",
            "xmldsig-core-schema.xsd",
            "soap.xsd",
    };

    /**
     * Namespaces 12.
     */
    static final String[] NAMESPACES_12 = {
            WSA_2004_NAMESPACE,
            WSSE_SECEXT_NAMESPACE,
            WSSE_UTILITY_NAMESPACE,
            WST12_NAMESPACE,
            WS_POLICY_NAMESPACE_WSP,
            XML_NAMESPACE,
            XMLDSIG_NAMESPACE,
            SOAP11_WSDL_NAMESPACE,
    };

    /**
     * Namespaces 13.
     */
    static final String[] NAMESPACES_13 = {
            WSA_NAMESPACE,
            WSSE_SECEXT_NAMESPACE,
            WSSE_UTILITY_NAMESPACE,
            WST13_NAMESPACE,
            WS_POLICY_NAMESPACE_WSP,
            XML_NAMESPACE,
            XMLDSIG_NAMESPACE,
            SOAP11_WSDL_NAMESPACE,
    };

    /**
     * Namespaces 13 incorrect.
     */
    static final String[] NAMESPACES_13_INCORRECT = {
            WSA_NAMESPACE,
            WSSE_SECEXT_NAMESPACE,
            WSSE_UTILITY_NAMESPACE,
            WST13_INCORRECT_NAMESPACE,
            WS_POLICY_NAMESPACE_WSP,
            XML_NAMESPACE,
            XMLDSIG_NAMESPACE,
            SOAP11_WSDL_NAMESPACE,
    };

    /**
     * Schema bytes 12.
     */
    static final byte[][] SCHEMA_BYTES_12 = loadSchemaBytes(SCHEMA_FILES_12);

    /**
     * Schema bytes 13.
     */
    static final byte[][] SCHEMA_BYTES_13 = loadSchemaBytes(SCHEMA_FILES_13);

    /**
     * Schema bytes incorrect.
     */
    static final byte[][] SCHEMA_BYTES_13_INCORRECT = loadSchemaBytes(SCHEMA_FILES_13_INCORRECT);

    /**
     * Wsdl file name.
     */
    static final String WSDL_FILE_NAME = "ws-trust.wsdl";

    /**
     * WS-Trust 1.2 WSDL content.
     */
    static final byte[] WSDL_BYTES_12 =
            StringUtils.getUtf8Bytes(XmlUtils.DECLARATION_WITHOUT_STANDALONE +
                    "<!--Copyright Notice(c) 2001-2005 Actional Corporation, BEA Systems, Inc., Computer Associates International, Inc., " +
                    "International Business Machines Corporation, Layer 7 Technologies, Microsoft Corporation, " +
                    "Netegrity, Inc., Oblix Inc., OpenNetwork Technologies Inc., Ping Identity Corporation, " +
                    "Reactivity Inc., RSA Security Inc., and VeriSign Inc. All rights reserved. " +
                    "Permission to copy and display the WS-Trust Specification (the \"Specification\", which includes " +
                    "WSDL and schema documents), in any medium without fee or royalty is hereby granted, provided " +
                    "that you include the following on ALL copies of the Specification, that you make:" +
                    "1.  A link or URL to the Specification at one of the Authors' websites" +
                    "2. The copyright notice as shown in the Specification." +
                    "IBM, Microsoft and Actional, BEA, Computer Associates, Layer 7, Netegrity, Oblix, OpenNetwork, " +
                    "Ping Identity, Reactivity, and Verisign (collectively, the \"Authors\") each agree to grant you " +
                    "a license, under royalty-free and otherwise reasonable, non-discriminatory terms and conditions, " +
                    "to their respective essential patent claims that they deem necessary to implement the " +
                    "Specification." +
                    "THE SPECIFICATION IS PROVIDED \"AS IS,\" AND THE AUTHORS MAKE NO REPRESENTATIONS OR WARRANTIES, " +
                    "EXPRESS OR IMPLIED, INCLUDING, BUT NOT LIMITED TO, WARRANTIES OF " +
                    "MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, NON-INFRINGEMENT, OR TITLE; THAT THE " +
                    "CONTENTS OF THE SPECIFICATION ARE SUITABLE FOR ANY PURPOSE; NOR THAT THE IMPLEMENTATION " +
                    "OF SUCH CONTENTS WILL NOT INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR " +
                    "OTHER RIGHTS." +
                    "THE AUTHORS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, SPECIAL, INCIDENTAL OR " +
                    "CONSEQUENTIAL DAMAGES ARISING OUT OF OR RELATING TO ANY USE OR " +
                    "DISTRIBUTION OF THE SPECIFICATION. " +
                    "The name and trademarks of the Authors may NOT be used in any manner, including advertising or " +
                    "publicity pertaining to the Specification or its contents without specific, written prior " +
                    "permission. " +
                    "Title to copyright in the Specification will at all times remain with the Authors." +
                    "No other rights are granted by implication, estoppel or otherwise." +
                    "-->" +
                    "<wsdl:definitions targetNamespace=\"" + WsTrustSupport.WST12_NAMESPACE +
                    "\" xmlns:tns=\"" + WsTrustSupport.WST12_NAMESPACE +
                    "\" xmlns:wst=\"" + WsTrustSupport.WST12_NAMESPACE +
                    "\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">" +
                    "  <!-- this is the WS-I BP-compliant way to import a schema -->" +
                    "  <wsdl:types> <xs:schema>    <xs:import namespace=\"" + WsTrustSupport.WST12_NAMESPACE +
                    "\" schemaLocation=\"http://schemas.xmlsoap.org/ws/2005/02/trust/" + WS_TRUST_12_XSD +
                    "\"/> </xs:schema>  </wsdl:types>" +
                    "  <!-- WS-Trust defines the following GEDs -->" +
                    "  <wsdl:message name=\"RequestSecurityTokenMsg\"> <wsdl:part name=\"request\" element=\"wst:RequestSecurityToken\"/>  </wsdl:message>" +
                    "  <wsdl:message name=\"RequestSecurityTokenResponseMsg\"> <wsdl:part name=\"response\"         element=\"wst:RequestSecurityTokenResponse\" />  </wsdl:message>" +
                    "  <wsdl:message  name=\"RequestSecurityTokenResponseCollectionMsg\"> <wsdl:part name=\"responseCollection\"  element=\"wst:RequestSecurityTokenResponseCollection\"/>  </wsdl:message>" +
                    "  <!-- This portType models the full request/response the Security Token Service: -->" +
                    "  <wsdl:portType name=\"WSSecurityRequestor\"> <wsdl:operation name=\"SecurityTokenResponse\">   <wsdl:input            message=\"tns:RequestSecurityTokenResponseMsg\"/> </wsdl:operation>" +
                    " <wsdl:operation name=\"SecurityTokenResponse2\">   <wsdl:input  message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/> </wsdl:operation>" +
                    " <wsdl:operation name=\"Challenge\">   <wsdl:input message=\"tns:RequestSecurityTokenResponseMsg\"/>  <wsdl:output message=\"tns:RequestSecurityTokenResponseMsg\"/> </wsdl:operation>" +
                    " <wsdl:operation name=\"Challenge2\">   <wsdl:input message=\"tns:RequestSecurityTokenResponseMsg\"/>   <wsdl:output   message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/> </wsdl:operation>  </wsdl:portType>" +
                    " <!-- These portTypes model the individual message exchanges -->" +
                    "  <wsdl:portType name=\"SecurityTokenRequestService\"> <wsdl:operation name=\"RequestSecurityToken\">   <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/> </wsdl:operation>  </wsdl:portType>" +
                    "  <wsdl:portType name=\"SecurityTokenService\"> <wsdl:operation name=\"RequestSecurityToken\">   <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/>  <wsdl:output message=\"tns:RequestSecurityTokenResponseMsg\"/> </wsdl:operation>" +
                    " <wsdl:operation name=\"RequestSecurityToken2\">   <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/>   <wsdl:output    message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/> </wsdl:operation>  </wsdl:portType>" +
                    "  <wsdl:binding name=\"WSTrustBinding\" type=\"tns:SecurityTokenService\">    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" +
                    "    <wsdl:operation name=\"RequestSecurityToken\">      <soap:operation soapAction=\"http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue\" style=\"document\"/>" +
                    "      <wsdl:input>        <soap:body use=\"literal\"/>      </wsdl:input>      <wsdl:output>        <soap:body use=\"literal\"/>      </wsdl:output>    </wsdl:operation>  </wsdl:binding>" +
                    "      <wsdl:service name=\"WSTrust\">    <wsdl:port name=\"WSTrustPort\" binding=\"tns:WSTrustBinding\">      <soap:address location=\"http://0.0.0.0:1000/sts\"/>    </wsdl:port>  </wsdl:service></wsdl:definitions>");

    /**
     * WS-Trust 1.3 WSDL content.
     */
    static final byte[] WSDL_BYTES_13 = StringUtils.getUtf8Bytes(XmlUtils.DECLARATION_WITHOUT_STANDALONE +
            "<!-- " +
            "OASIS takes no position regarding the validity or scope of any" +
            "intellectual property or other rights that might be claimed to" +
            "pertain to the implementation or use of the technology described" +
            "in this document or the extent to which any license under such" +
            "rights might or might not be available; neither does it" +
            "represent that it has made any effort to identify any such" +
            "rights. Information on OASIS's procedures with respect to rights" +
            "in OASIS specifications can be found at the OASIS website." +
            "Copies of claims of rights made available for publication and" +
            "any assurances of licenses to be made available, or the result" +
            "of an attempt made to obtain a general license or permission for" +
            "the use of such proprietary rights by implementors or users of" +
            "this specification, can be obtained from the OASIS Executive" +
            "Director." +
            "OASIS invites any interested party to bring to its attention any" +
            "copyrights, patents or patent applications, or other proprietary" +
            "rights which may cover technology that may be required to" +
            "implement this specification. Please address the information to" +
            "the OASIS Executive Director." +
            "Copyright &#169; OASIS Open 2002-2006. All Rights Reserved." +
            "This document and translations of it may be copied and furnished" +
            "to others, and derivative works that comment on or otherwise" +
            "explain it or assist in its implementation may be prepared," +
            "copied, published and distributed, in whole or in part, without" +
            "restriction of any kind, provided that the above copyright" +
            "notice and this paragraph are included on all such copies and" +
            "derivative works. However, this document itself does not be" +
            "modified in any way, such as by removing the copyright notice or" +
            "references to OASIS, except as needed for the purpose of" +
            "developing OASIS specifications, in which case the procedures" +
            "for copyrights defined in the OASIS Intellectual Property Rights" +
            "document must be followed, or as required to translate it into" +
            "languages other than English." +
            "The limited permissions granted above are perpetual and will not" +
            "be revoked by OASIS or its successors or assigns." +
            "This document and the information contained herein is provided" +
            "on an AS IS basis and OASIS DISCLAIMS ALL WARRANTIES, EXPRESS OR" +
            "IMPLIED, INCLUDING BUT NOT LIMITED TO ANY WARRANTY THAT THE USE" +
            "OF THE INFORMATION HEREIN WILL NOT INFRINGE ANY RIGHTS OR ANY" +
            "IMPLIED WARRANTIES OF MERCHANTABILITY OR FITNESS FOR A" +
            "PARTICULAR PURPOSE." +
            "-->" +
            "<wsdl:definitions         targetNamespace=\"" + WsTrustSupport.WST13_NAMESPACE +
            "\"        xmlns:tns=\"" + WsTrustSupport.WST13_NAMESPACE +
            "\"        xmlns:wst=\"" + WsTrustSupport.WST13_NAMESPACE +
            "\"        xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"         xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"        xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">" +
            "  <!-- this is the WS-I BP-compliant way to import a schema -->" +
            "  <wsdl:types>    <xs:schema>      <xs:import           namespace=\"" + WsTrustSupport.WST13_NAMESPACE +
            "\" schemaLocation=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/" + WS_TRUST_13_XSD + "\"/>" +
            "    </xs:schema>  </wsdl:types>" +
            "  <!-- WS-Trust defines the following GEDs -->" +
            "  <wsdl:message name=\"RequestSecurityTokenMsg\">      <wsdl:part name=\"request\"          element=\"wst:RequestSecurityToken\" />  </wsdl:message>" +
            "  <wsdl:message name=\"RequestSecurityTokenCollectionMsg\">    <wsdl:part name=\"request\"          element=\"wst:RequestSecurityTokenCollection\" />  </wsdl:message>" +
            "  <wsdl:message name=\"RequestSecurityTokenResponseMsg\">      <wsdl:part name=\"response\"                element=\"wst:RequestSecurityTokenResponse\" />  </wsdl:message>" +
            "  <wsdl:message name=\"RequestSecurityTokenResponseCollectionMsg\">      <wsdl:part name=\"responseCollection\"       element=\"wst:RequestSecurityTokenResponseCollection\"/>  </wsdl:message>" +
            "    <!-- This portType models the full request/response the Security Token Service: -->" +
            "    <wsdl:portType name=\"WSSecurityRequestor\">    <wsdl:operation name=\"SecurityTokenResponse\">      <wsdl:input           message=\"tns:RequestSecurityTokenResponseMsg\"/>    </wsdl:operation>" +
            "    <wsdl:operation name=\"SecurityTokenResponse2\">      <wsdl:input     message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/>    </wsdl:operation>" +
            "    <wsdl:operation name=\"Challenge\">  <wsdl:input message=\"tns:RequestSecurityTokenResponseMsg\"/>  <wsdl:output message=\"tns:RequestSecurityTokenResponseMsg\"/>    </wsdl:operation>" +
            "    <wsdl:operation name=\"Challenge2\">  <wsdl:input message=\"tns:RequestSecurityTokenResponseMsg\"/>      <wsdl:output      message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/>    </wsdl:operation>  </wsdl:portType>" +
            "   <!-- These portTypes model the individual message exchanges -->" +
            "    <wsdl:portType name=\"SecurityTokenRequestService\">    <wsdl:operation name=\"RequestSecurityToken\">      <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/>    </wsdl:operation>  <wsdl:operation name=\"RequestSecurityTokenCollection\"> <wsdl:input message=\"tns:RequestSecurityTokenCollectionMsg\"/>  </wsdl:operation>  </wsdl:portType>" +
            "    <wsdl:portType name=\"SecurityTokenService\">    <wsdl:operation name=\"RequestSecurityToken\">      <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/><wsdl:output message=\"tns:RequestSecurityTokenResponseMsg\"/>    </wsdl:operation>    <wsdl:operation name=\"RequestSecurityToken2\">      <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/>      <wsdl:output     message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/>    </wsdl:operation>  </wsdl:portType>" +
            "    <wsdl:binding name=\"WSTrustBinding\" type=\"tns:SecurityTokenService\">    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" +
            "    <wsdl:operation name=\"RequestSecurityToken\">      <soap:operation soapAction=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue\" style=\"document\"/>" +
            "      <wsdl:input>        <soap:body use=\"literal\"/>      </wsdl:input>      <wsdl:output>        <soap:body use=\"literal\"/>      </wsdl:output>    </wsdl:operation>  </wsdl:binding>" +
            "      <wsdl:service name=\"WSTrust\">    <wsdl:port name=\"WSTrustPort\" binding=\"tns:WSTrustBinding\">      <soap:address location=\"http://0.0.0.0:1000/sts\"/>    </wsdl:port>  </wsdl:service></wsdl:definitions>");

    /**
     * Incorrect WS-Trust 1.3 WSDL content.
     */
    static final byte[] WSDL_BYTES_13_INCORRECT = StringUtils.getUtf8Bytes(XmlUtils.DECLARATION_WITHOUT_STANDALONE +
            "<!-- " +
            "OASIS takes no position regarding the validity or scope of any" +
            "intellectual property or other rights that might be claimed to" +
            "pertain to the implementation or use of the technology described" +
            "in this document or the extent to which any license under such" +
            "rights might or might not be available; neither does it" +
            "represent that it has made any effort to identify any such" +
            "rights. Information on OASIS's procedures with respect to rights" +
            "in OASIS specifications can be found at the OASIS website." +
            "Copies of claims of rights made available for publication and" +
            "any assurances of licenses to be made available, or the result" +
            "of an attempt made to obtain a general license or permission for" +
            "the use of such proprietary rights by implementors or users of" +
            "this specification, can be obtained from the OASIS Executive" +
            "Director." +
            "OASIS invites any interested party to bring to its attention any" +
            "copyrights, patents or patent applications, or other proprietary" +
            "rights which may cover technology that may be required to" +
            "implement this specification. Please address the information to" +
            "the OASIS Executive Director." +
            "Copyright &#169; OASIS Open 2002-2006. All Rights Reserved." +
            "This document and translations of it may be copied and furnished" +
            "to others, and derivative works that comment on or otherwise" +
            "explain it or assist in its implementation may be prepared," +
            "copied, published and distributed, in whole or in part, without" +
            "restriction of any kind, provided that the above copyright" +
            "notice and this paragraph are included on all such copies and" +
            "derivative works. However, this document itself does not be" +
            "modified in any way, such as by removing the copyright notice or" +
            "references to OASIS, except as needed for the purpose of" +
            "developing OASIS specifications, in which case the procedures" +
            "for copyrights defined in the OASIS Intellectual Property Rights" +
            "document must be followed, or as required to translate it into" +
            "languages other than English." +
            "The limited permissions granted above are perpetual and will not" +
            "be revoked by OASIS or its successors or assigns." +
            "This document and the information contained herein is provided" +
            "on an AS IS basis and OASIS DISCLAIMS ALL WARRANTIES, EXPRESS OR" +
            "IMPLIED, INCLUDING BUT NOT LIMITED TO ANY WARRANTY THAT THE USE" +
            "OF THE INFORMATION HEREIN WILL NOT INFRINGE ANY RIGHTS OR ANY" +
            "IMPLIED WARRANTIES OF MERCHANTABILITY OR FITNESS FOR A" +
            "PARTICULAR PURPOSE." +
            "-->" +
            "<wsdl:definitions         targetNamespace=\"" + WsTrustSupport.WST13_INCORRECT_NAMESPACE +
            "\"        xmlns:tns=\"" + WsTrustSupport.WST13_INCORRECT_NAMESPACE +
            "\"        xmlns:wst=\"" + WsTrustSupport.WST13_INCORRECT_NAMESPACE +
            "\"        xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"         xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"        xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">" +
            "  <!-- this is the WS-I BP-compliant way to import a schema -->" +
            "  <wsdl:types>    <xs:schema>      <xs:import           namespace=\"" + WsTrustSupport.WST13_INCORRECT_NAMESPACE +
            "\" schemaLocation=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/" + WS_TRUST_13_INCORRECT_XSD + "\"/>" +
            "    </xs:schema>  </wsdl:types>" +
            "  <!-- WS-Trust defines the following GEDs -->" +
            "  <wsdl:message name=\"RequestSecurityTokenMsg\">      <wsdl:part name=\"request\"          element=\"wst:RequestSecurityToken\" />  </wsdl:message>" +
            "  <wsdl:message name=\"RequestSecurityTokenCollectionMsg\">    <wsdl:part name=\"request\"          element=\"wst:RequestSecurityTokenCollection\" />  </wsdl:message>" +
            "  <wsdl:message name=\"RequestSecurityTokenResponseMsg\">      <wsdl:part name=\"response\"                element=\"wst:RequestSecurityTokenResponse\" />  </wsdl:message>" +
            "  <wsdl:message name=\"RequestSecurityTokenResponseCollectionMsg\">      <wsdl:part name=\"responseCollection\"       element=\"wst:RequestSecurityTokenResponseCollection\"/>  </wsdl:message>" +
            "    <!-- This portType models the full request/response the Security Token Service: -->" +
            "    <wsdl:portType name=\"WSSecurityRequestor\">    <wsdl:operation name=\"SecurityTokenResponse\">      <wsdl:input           message=\"tns:RequestSecurityTokenResponseMsg\"/>    </wsdl:operation>" +
            "    <wsdl:operation name=\"SecurityTokenResponse2\">      <wsdl:input     message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/>    </wsdl:operation>" +
            "    <wsdl:operation name=\"Challenge\">  <wsdl:input message=\"tns:RequestSecurityTokenResponseMsg\"/>  <wsdl:output message=\"tns:RequestSecurityTokenResponseMsg\"/>    </wsdl:operation>" +
            "    <wsdl:operation name=\"Challenge2\">  <wsdl:input message=\"tns:RequestSecurityTokenResponseMsg\"/>      <wsdl:output      message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/>    </wsdl:operation>  </wsdl:portType>" +
            "   <!-- These portTypes model the individual message exchanges -->" +
            "    <wsdl:portType name=\"SecurityTokenRequestService\">    <wsdl:operation name=\"RequestSecurityToken\">      <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/>    </wsdl:operation>  <wsdl:operation name=\"RequestSecurityTokenCollection\"> <wsdl:input message=\"tns:RequestSecurityTokenCollectionMsg\"/>  </wsdl:operation>  </wsdl:portType>" +
            "    <wsdl:portType name=\"SecurityTokenService\">    <wsdl:operation name=\"RequestSecurityToken\">      <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/><wsdl:output message=\"tns:RequestSecurityTokenResponseMsg\"/>    </wsdl:operation>    <wsdl:operation name=\"RequestSecurityToken2\">      <wsdl:input message=\"tns:RequestSecurityTokenMsg\"/>      <wsdl:output     message=\"tns:RequestSecurityTokenResponseCollectionMsg\"/>    </wsdl:operation>  </wsdl:portType>" +
            "    <wsdl:binding name=\"WSTrustBinding\" type=\"tns:SecurityTokenService\">    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" +
            "    <wsdl:operation name=\"RequestSecurityToken\">      <soap:operation soapAction=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue\" style=\"document\"/>" +
            "      <wsdl:input>        <soap:body use=\"literal\"/>      </wsdl:input>      <wsdl:output>        <soap:body use=\"literal\"/>      </wsdl:output>    </wsdl:operation>  </wsdl:binding>" +
            "      <wsdl:service name=\"WSTrust\">    <wsdl:port name=\"WSTrustPort\" binding=\"tns:WSTrustBinding\">      <soap:address location=\"http://0.0.0.0:1000/sts\"/>    </wsdl:port>  </wsdl:service></wsdl:definitions>");

    /**
     * Common stem. The version and fragment suffixes are appended to form the token type URIs
     * below.
     */
    private static final String SAML_TOKEN_PROFILE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile";

    /**
     * Saml token profile 11.
     */
    static final String SAML_TOKEN_PROFILE_11 = SAML_TOKEN_PROFILE + "-1.1#SAMLV1.1";

    /**
     * Exposed only through the single-element list below.
     */
    private static final String SAML_TOKEN_PROFILE_10 = SAML_TOKEN_PROFILE + "-1.0#SAMLV1.1";

    /**
     * Saml token profile 10 list.
     */
    static final List<String> SAML_TOKEN_PROFILE_10_LIST = Collections.singletonList(SAML_TOKEN_PROFILE_10);

    /**
     * Saml token profile 11 saml 20.
     */
    static final String SAML_TOKEN_PROFILE_11_SAML20 = SAML_TOKEN_PROFILE + "-1.1#SAMLV2.0";

    /**
     * Empty list.
     */
    static final List<String> EMPTY_LIST = new ArrayList<>();

    /**
     * Holder of constants and static helpers, so it is never instantiated.
     */
    private WsTrustSupport() {
    }

    /**
     * Creates a WS-Trust element with the wst prefix.
     * @param doc the owner document
     * @param ns the namespace
     * @param localName the local name
     * @return a new instance
     */
    public static Element createWstElement(Document doc, String ns, String localName) {
        // The WS-Trust 1.2 prefix is used whatever namespace is passed, so 1.3 elements get the
        // same prefix bound to a different URI.
        return doc.createElementNS(ns, WST12_PREFIX + ":" + localName);
    }

    private static Element createAppliesToElement(Document doc) {
        String tagName = Namespace.WSP.getPrefix() + ":" + APPLIES_TO;
        // This uses the Namespace.WSP URI, not WS_POLICY_NAMESPACE.
        return doc.createElementNS(Namespace.WSP.getUri(), tagName);
    }

    private static Element createWsaElement(Document doc, String ns, String localName) {
        return doc.createElementNS(ns, Namespace.WSA.getPrefix() + ":" + localName);
    }

    /**
     * Creates a WS-Federation element with the fed prefix.
     * @param doc the owner document
     * @param ns the namespace
     * @param localName the local name
     * @return a new instance
     */
    public static Element createFedElement(Document doc, String ns, String localName) {
        return doc.createElementNS(ns,
                FED_PREFIX + ":" + localName);
    }

    /**
     * Creates a WS-Security utility element.
     * @param doc the owner document
     * @param localName the local name
     * @return a new instance
     */
    public static Element createWsseElement(Document doc, String localName) {
        // This uses the WS-Security utility namespace and prefix, not the secext namespace.
        String tagName = WsSecurityHeader.WSU_PREFIX + ":" + localName;
        return doc.createElementNS(WsSecurityHeader.WSU_2004_NS, tagName);
    }

    /**
     * Sets namespace declaration.
     * @param element the element
     * @param prefix the prefix
     * @param namespace the namespace
     */
    public static void setNamespaceDeclaration(Element element, String prefix, String namespace) {
        // createElementNS records a namespace but adds no xmlns attribute, so the declaration is
        // written explicitly into the tree. The attribute must be in the xmlns namespace with an
        // "xmlns:" qualified name.
        element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespace);
    }

    /**
     * Returns the WS-Addressing namespace that goes with the given WS-Trust namespace.
     * @param ns the WS-Trust namespace
     * @return the WS-Addressing namespace
     */
    public static String samlNamespaceFor(String ns) {
        // Only the WS-Trust 1.2 namespace maps to the 2004 WS-Addressing namespace. Both 1.3
        // namespaces, and any other string, map to WSA_NAMESPACE. ns must not be null.
        return ns.equals(WST12_NAMESPACE) ? WSA_2004_NAMESPACE : WSA_NAMESPACE;
    }

    /**
     * Appends an AppliesTo element holding an endpoint reference with the given address.
     * @param parent the parent
     * @param wctx the endpoint address
     * @param epr whether to use the alternate endpoint reference element name
     */
    public static void appendEndpointReference(Element parent, String wctx, boolean epr) {
        // The addressing version follows the parent's WS-Trust namespace, so the parent must
        // already have a namespace URI.
        String ns = samlNamespaceFor(parent.getNamespaceURI());
        Document doc = parent.getOwnerDocument();
        Element appliesTo = createAppliesToElement(doc);
        // AppliesTo and EndpointReference each carry their own xmlns declaration, so the fragment
        // keeps its prefixes if serialized or moved on its own. Address relies on the declaration
        // of its parent.
        setNamespaceDeclaration(appliesTo,
                Namespace.WSP.getPrefix(),
                Namespace.WSP.getUri());
        parent.appendChild(appliesTo);
        // epr selects the alternate "EndPointReference" spelling instead of "EndpointReference".
        String epName = epr ? ENDPOINT_REFERENCE_ALT : ENDPOINT_REFERENCE;
        Element endpoint = createWsaElement(doc, ns, epName);
        setNamespaceDeclaration(endpoint, Namespace.WSA.getPrefix(), ns);
        appliesTo.appendChild(endpoint);
        Element address = createWsaElement(doc, ns, ADDRESS);
        endpoint.appendChild(address);
        address.setTextContent(wctx);
    }

    /**
     * Runs during class initialization, once for each SCHEMA_BYTES field, so
     * XmlServer.getBaseDirectory() must already return the server directory when this class is
     * first touched. Static fields initialize in source order and the SCHEMA_FILES arrays are not
     * compile-time constants, so they must stay declared above the SCHEMA_BYTES fields that read
     * them.
     */
    private static byte[][] loadSchemaBytes(String[] fileNames) {
        List list = new ArrayList(fileNames.length);
        String versionStr = STS_VERSION;
        // The files are read from base/config/schemas/sts/1.0. For example, "ws-addr.xsd" resolves
        // to base/config/schemas/sts/1.0/ws-addr.xsd.
        File xmlServerDir = new File(XmlServer.getBaseDirectory());
        File configDir = new File(xmlServerDir, "config");
        File schemasDir = new File(configDir, SCHEMAS_DIR);
        File stsDir = new File(schemasDir, STS_DIR);
        File versionDir = new File(stsDir, versionStr);
        // A file that cannot be read is skipped after its stack trace is printed. The result can
        // then hold fewer entries than fileNames, and every later entry moves down one index.
        for (int i = 0; i < fileNames.length; i++) {
            File file = new File(versionDir, fileNames[i]);
            try {
                byte[] bytes = FileUtils2.readBytes(file);
                list.add(bytes);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (byte[][]) list.toArray(new byte[list.size()][]);

    }

    /**
     * Write authn request.
     * @param funnel the data funnel
     * @param procState the process state
     * @param destination the assertion consumer service url
     * @param identity the identity
     * @throws ProcessException the process exception
     */
    public static void writeAuthnRequest(DataFunnel funnel, ProcessState procState, String destination, Identity identity)
            throws ProcessException {
        try {
            String idpSSOUrl = identity.getSamlSsoRemoteUrl();
            String issuer = identity.getSamlSsoRequestIssuer();
            boolean forceAuthn = identity.isForceAuth();
            boolean requestSubject = identity.isRequestSubject();
            int nameIdFormat = identity.getRequestSubjectValueType();
            String sourceAttribute = identity.getRequestSubjectName();
            DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
            DocumentBuilder db = pool.acquire();
            Document doc = db.newDocument();
            // The builder goes back to the pool at once. Only the new empty document is used after
            // this.
            pool.release(db);
            funnel.setDocument(doc);
            // The samlp prefix is declared on the root a few lines below, since creating the
            // element does not declare it.
            Element authnRequest = createSamlpElement(doc, SAML_20_PROTOCOL_NAMESPACE, AUTHN_REQUEST);
            SamlSettings samlSettings = new SamlSettings(funnel, procState);
            setNamespaceDeclaration(authnRequest, SAMLP_PREFIX, SAML_20_PROTOCOL_NAMESPACE);
            doc.appendChild(authnRequest);
            // The version must be set before addRequestId, setAssertionVersion and appendIssuer,
            // which branch on it. At version 1 or below, the request would get a RequestID
            // attribute and no Issuer element.
            samlSettings.setSamlVersion(2);
            samlSettings.setProfile(0);
            addRequestId(authnRequest, samlSettings, true);
            SamlAssertionProcessor.setAssertionVersion(authnRequest, samlSettings);
            // Null means the issue instant is the current time.
            setIssueInstant(authnRequest, null);
            authnRequest.setAttributeNS(null, ASSERTION_CONSUMER_SERVICE_URL, destination);
            authnRequest.setAttributeNS(null, DESTINATION, idpSSOUrl);
            samlSettings.setIssuer(issuer);
            appendIssuer(authnRequest, samlSettings);
            // ForceAuthn is written only when true. When false the attribute is omitted rather
            // than set to "false".
            if (forceAuthn) {
                authnRequest.setAttributeNS(null, FORCE_AUTHN, "true");
            }
            if (requestSubject) {
                // These two settings fields carry the value type and attribute name to
                // appendSubject, which reads them back with getRetryCount and getRecipient.
                samlSettings.setRetryCount(nameIdFormat);
                samlSettings.setRecipient(sourceAttribute);
                appendSubject(authnRequest, samlSettings);
            }
            // The document is set again once the request is complete.
            funnel.setDocument(doc);
        }
        catch (Exception e1) {
            // Every failure, including a missing subject value, is wrapped in a ProcessException.
            throw new ProcessException(e1);
        }
    }

    private static void appendSubject(Element authnRequest, SamlSettings settings)
            throws SecurityProcessingException {
        Document doc = authnRequest.getOwnerDocument();
        String ns = settings.getNamespace();
        String nameIdElementName = SamlAssertionProcessor.getNameIdElementName(settings);
        // Subject and NameID are created in the namespace taken from the settings. Subject is
        // appended to the request before NameID is filled in.
        Element subject = SamlAssertionProcessor.createSamlElement(doc, ns, "Subject", true);
        Element nameId = SamlAssertionProcessor.createSamlElement(doc, ns, nameIdElementName, false);
        String identifyValue = settings.getRecipient();
        // The value type and source travel in the retry-count and recipient fields of the
        // settings, because writeAuthnRequest stores them there before calling this method.
        String nameIdValue = resolveSubjectNameId(settings, settings.getRetryCount(), identifyValue);
        authnRequest.appendChild(subject);
        nameId.appendChild(doc.createTextNode(nameIdValue));
        subject.appendChild(nameId);
    }

    private static String resolveSubjectNameId(SamlSettings settings, int valueType, String nameIdValue)
            throws SecurityProcessingException {
        String nameId = null;
        // 4: the value itself, 5: the value of the attribute so named in the process state
        if (valueType == 4) {
            nameId = nameIdValue;
        }
        else if (valueType == 5) {
            ProcessState processState = settings.getProcessState();
            if (processState != null) {
                nameId = Identify.convertAttributeToString(nameIdValue, processState.getAttributeValue(nameIdValue));
            }
        }
        // Null, empty, and an absent process state or attribute all fail here. The message
        // arguments are the requested value and an empty string.
        if (StringUtils.isEmpty(nameId)) {
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                    "SA_NO_ATTR", new Object[] {
                            nameIdValue, ""
                    }));
        }
        return nameId;
    }

    /**
     * Writes the HTTP-POST form carrying the funnel's bytes as the SAML request.
     * @param funnel the data funnel
     * @param procState the proc state
     * @param destination the destination
     * @param wctx the relay state used when both parts are empty
     * @param samlRequest the first part of a composite relay state
     * @param relayState the second part of a composite relay state
     * @throws DataFunnelExportException the data funnel export exception
     */
    public static void writeHtmlPostForm(DataFunnel funnel, ProcessState procState, String destination, String wctx,
                                         String samlRequest, String relayState)
            throws DataFunnelExportException {
        // These are the placeholder tokens in HTML_POST_REQUEST_TEMPLATE, and each value is
        // escaped before it is substituted.
        String SAMLRequest = "{SAMLRequest}";
        String RelayState = "{RelayState}";
        String Destination = "{Destination}";
        String document = HTML_POST_REQUEST_TEMPLATE;
        String relayValue = wctx;
        // If either part is non-empty, the relay state becomes ":" + samlRequest + ":" +
        // relayState, and wctx is ignored. For example, samlRequest "abc" with relayState "" gives
        // ":abc:". A null part is concatenated as the text "null".
        if (!StringUtils.isEmpty(samlRequest) || !StringUtils.isEmpty(relayState)) {
            relayValue = ":" + samlRequest + ":" + relayState;
        }
        document = StringUtils.replace(document, RelayState, escapeHtmlAttribute(relayValue));
        // The funnel's current bytes, which is the serialized SAML message, are Base64-encoded
        // into the hidden SAMLRequest field. The funnel's bytes are then replaced by the HTML
        // page.
        String bytes = Base64Codec.encodeToString(funnel.getBytes());
        document = StringUtils.replace(document, SAMLRequest, escapeHtmlAttribute(bytes));
        document = StringUtils.replace(document, Destination, escapeHtmlAttribute(destination));
        byte[] tokenXml = StringUtils.getUtf8Bytes(document);
        funnel.setBytes(tokenXml);
        // The content type changes to HTML because the body is now the auto-submitting form rather
        // than XML.
        procState.setContentType("text/html");
        funnel.setHtmlAllowed(true);
    }

    /**
     * Null is returned as null. Otherwise the five characters that can end or break a quoted
     * attribute are replaced by entities. For example, a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeHtmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds request id.
     * @param authnRequest the authn request
     * @param settings the settings
     * @param isRequest the is request
     */
    public static void addRequestId(Element authnRequest, SamlSettings settings, boolean isRequest) {
        Document doc = authnRequest.getOwnerDocument();
        DomIdManager idManager = new DomIdManager(doc);
        String attrName = null;
        if (settings.getSamlVersion() > 1) {
            attrName = "ID";
        }
        else if (isRequest) {
            attrName = REQUEST_ID;
        }
        else {
            attrName = RESPONSE_ID;
        }
        // The attribute is "ID" for SAML 2 and later. For SAML 1.x it is RequestID for a request
        // and ResponseID for a response.
        String id = idManager.generateId(attrName);
        // The id is registered with the DOM id manager against this element as well as written as
        // an attribute, so id-based lookups in the document find the element.
        idManager.registerId(id, authnRequest);
        authnRequest.setAttributeNS(null, attrName, id);
        // The generated id is kept in the settings' relay-state field, so callers can read back
        // the id this message was given.
        settings.setRelayState(id);
    }

    /**
     * Finds the SAML assertion child of the given element.
     * @param context the context
     * @param samlTokenConfig the saml token config
     * @return the assertion element, or null
     */
    public static Element createSamlAssertion(Element context,
                                              StsPolicy.SamlTokenConfig samlTokenConfig) {
        // Only the exact string "2.0" selects the SAML 2.0 assertion namespace. Any other version
        // looks for a SAML 1.0 Assertion. Returns null when no such direct child exists.
        boolean saml20 = samlTokenConfig.getSamlVersion().equals("2.0");
        String samlnsuri = saml20 ? "urn:oasis:names:tc:SAML:2.0:assertion"
                : "urn:oasis:names:tc:SAML:1.0:assertion";
        return XmlUtils.firstChildNamespaced(context, samlnsuri,
                "Assertion");
    }

    /**
     * Sets issue instant.
     * @param samlRequest the saml request
     * @param authnRequest the authn request to copy the instant from, or null for now
     */
    public static void setIssueInstant(Element samlRequest, Element authnRequest) {
        // A null source stamps the current time. Otherwise the IssueInstant text is copied as is,
        // and if the source lacks the attribute an empty value is copied.
        if (authnRequest == null) {
            SamlAssertionProcessor.setIssueInstant(samlRequest, new Date());
        }
        else {
            samlRequest.setAttributeNS(null, "IssueInstant",
                    authnRequest.getAttributeNS(null, "IssueInstant"));
        }
    }

    /**
     * Append issuer.
     * @param samlRequest the saml request
     * @param settings the settings
     */
    public static void appendIssuer(Element samlRequest, SamlSettings settings) {
        // Nothing is appended for SAML 1.x. For SAML 2 the Issuer is always in the SAML 2.0
        // assertion namespace, whatever the message's own namespace is.
        if (settings.getSamlVersion() > 1) {
            Document doc = samlRequest.getOwnerDocument();
            String ns = "urn:oasis:names:tc:SAML:2.0:assertion";
            Element issuerElement = SamlAssertionProcessor.createSamlElement(doc, ns, ISSUER, true);
            issuerElement.setTextContent(settings.getIssuer());
            samlRequest.appendChild(issuerElement);
        }
    }

    /**
     * Creates samlp element.
     * @param doc the owner document
     * @param ns the namespace
     * @param localName the local name
     * @return a new instance
     */
    public static Element createSamlpElement(Document doc, String ns, String localName) {
        // Always uses the samlp prefix, whatever namespace is passed.
        String qName = SAMLP_PREFIX + ":" + localName;
        return doc.createElementNS(ns, qName);
    }

    /**
     * Sets no cache headers.
     * @param procState the proc state
     */
    public static void setNoCacheHeaders(ProcessState procState) {
        // Sent together so both HTTP/1.1 and HTTP/1.0 caches are told not to keep the response.
        procState.addResponseHeader("Cache-Control", "no-cache, no-store, must-revalidate, private");
        procState.addResponseHeader("Pragma", "no-cache");
    }

    /**
     * Replaces a non-simple request filter of the state with one configured from it.
     * @param request the process state
     */
    public static void applySessionCookie(ProcessState request) {
        RequestHandler originalFilter = request.getRequestFilter();
        // A missing filter or a SIMPLE one is left in place. Any other filter type goes back to
        // the shared codec pool, and a simple filter from the pool replaces it on the state.
        if ((originalFilter != null) && (originalFilter.getType() != RequestHandlerType.SIMPLE)) {
            codecPool.release(originalFilter);
            request.setRequestFilter(codecPool.acquireSimpleFilter());
        }
    }

    /**
     * Parse lifetime.
     * @param rstr the rstr
     * @return the expiry date, or null
     * @throws ParseException the parse exception
     */
    public static Date parseLifetime(Element rstr)
            throws ParseException {
        Date expires = null;
        String namespace = rstr.getNamespaceURI();
        // Lifetime is looked up in the RSTR's own namespace, so WS-Trust 1.2, 1.3 and the
        // slash-suffixed 1.3 namespace all work. Created and Expires must be in the 2004
        // WS-Security utility namespace.
        Element lifetime = XmlUtils.firstChildNamespaced(rstr, namespace, LIFETIME);
        if (lifetime != null) {
            Element created = XmlUtils.firstChildNamespaced(lifetime, WsSecurityHeader.WSU_2004_NS, "Created");
            Element expiresElement = XmlUtils.firstChildNamespaced(lifetime, WsSecurityHeader.WSU_2004_NS, "Expires");
            if (created != null) {
                String timestamp = StringUtils.trimToNull(created.getTextContent());
                if (!StringUtils.isEmpty(timestamp)) {
                    // parsed only so that a malformed creation time is rejected
                    SamlAssertionProcessor.parseSamlDate(timestamp);
                }
            }
            // Only Expires is returned. Null is returned when Lifetime or Expires is absent or
            // blank, and a malformed value throws ParseException.
            if (expiresElement != null) {
                String timestamp = StringUtils.trimToNull(expiresElement.getTextContent());
                if (!StringUtils.isEmpty(timestamp)) {
                    expires = SamlAssertionProcessor.parseSamlDate(timestamp);
                }
            }
        }
        return expires;
    }

    /**
     * Gets context attribute.
     * @param token the token
     * @return the string
     */
    public static String getContextAttribute(Element token) {
        String context = null;
        // Returns null rather than "" when Context is absent, so callers can tell a missing
        // attribute from an empty Context="".
        if (token.hasAttributeNS(null, CONTEXT)) {
            context = token.getAttributeNS(null, CONTEXT);
        }
        return context;
    }

    /**
     * Verify signature.
     * @param funnel the data funnel
     * @param procState the proc state
     * @param element the signed element
     * @param policyName the verification policy name
     * @param token whether no signature element is located
     * @throws SecurityException the security exception
     */
    public static void verifySignature(DataFunnel funnel, ProcessState procState, Element element, String policyName,
                                       boolean token)
            throws SecurityException {
        SecurityPolicyManager policyMgr = SecurityPolicyManager.getInstance();
        SecurityChecker checker = SecurityChecker.getInstance();
        VerificationPolicy verificationPolicy = policyMgr.getVerificationPolicy(policyName);
        String[] xpaths = null;
        Map[] nsMaps = null;
        XPath[] targetXPaths = null;
        // In token mode the element is ignored (verifyTokenSignature passes null) and the request
        // is built with empty xpath, namespace and target arrays.
        if (token) {
            xpaths = new String[0];
            nsMaps = new Map[0];
            targetXPaths = new XPath[0];
        }
        else {
            // The Signature must be a direct child of the element in the XML-DSig namespace.
            // Without one, verification fails before the checker is called.
            Element signature = XmlUtils.firstChildNamespaced(element, XMLDSIG_NAMESPACE, "Signature");
            if (signature == null) {
                throw new SecurityException(ResourceBundleWrapper.LOGGING.getString(
                        "SA_ELEMENT_NOT_FOUND", "Signature"));
            }
            XPath sigXPath = new XPath(signature);
            XPath tokenXPath = new XPath(element);
            xpaths = new String[] {
                sigXPath.getXPath()
            };
            nsMaps = new Map[] {
                sigXPath.getNamespaces()
            };
            // The signed target is the element itself, located by an XPath built from that
            // element.
            targetXPaths = new XPath[] {
                tokenXPath
            };
        }
        VerificationRequest request = new VerificationRequest(verificationPolicy, xpaths, nsMaps,
                false, targetXPaths, false, false, token, funnel, procState);
        checker.verify(request);
    }

    /**
     * Create security context.
     * @param funnel the data funnel
     * @param procState the proc state
     * @param policy the policy
     * @param xpaths the xpaths of the elements
     * @param namespaces the namespace maps of the xpaths
     * @param signChecked the sign checked
     * @param encChecked the enc checked
     * @param encMode the enc mode
     * @param signMode the sign mode
     * @return the xml security context
     * @throws SecurityException the security exception
     */
    public static XmlSecurityPolicy createSecurityContext(DataFunnel funnel, ProcessState procState, EncryptionPolicy policy, String[] xpaths,
                                                          Map<String, String>[] namespaces, boolean signChecked, boolean encChecked, int encMode, int signMode)
            throws SecurityException {
        // The constructor takes signChecked, encMode, encChecked, signMode in that order, which
        // differs from this method's own parameter order. Keep the two mode and flag pairs matched
        // when editing either list. The false and "" arguments are fixed for every context built
        // here.
        XmlSecurityPolicy context = new XmlSecurityPolicy(policy.isUseCertificateFromAttribute(),
                policy.getCertificateAttributeName(), policy.isUseIdentifiedUserCert(), policy.isUseClientSigCert(),
                policy.getClientVfyPolicy(), policy.getPeerCertificate(), policy.getAlgorithm(),
                policy.getKeyWrappingAlgorithm(), policy.getSignerGroup(), policy.getSymmetricKey(), xpaths, namespaces,
                signChecked, encMode, encChecked, signMode, false, "", funnel, procState);
        return context;
    }

    /**
     * Verify element signature.
     * @param funnel the data funnel
     * @param procState the proc state
     * @param element the signed element
     * @param policyName the verification policy name
     * @throws SecurityException the security exception
     */
    public static void verifyElementSignature(DataFunnel funnel, ProcessState procState, Element element, String policyName)
            throws SecurityException {
        // Element mode requires a Signature child of the element.
        verifySignature(funnel, procState, element, policyName, false);
    }

    /**
     * Verify token signature.
     * @param funnel the data funnel
     * @param procState the proc state
     * @param policyName the verification policy name
     * @throws SecurityException the security exception
     */
    public static void verifyTokenSignature(DataFunnel funnel, ProcessState procState, String policyName)
            throws SecurityException {
        // Token mode needs no element, so null is passed.
        verifySignature(funnel, procState, null, policyName, true);
    }

    /**
     * Encrypt element.
     * @param funnel the data funnel
     * @param procState the proc state
     * @param element the element to encrypt
     * @param policyName the encryption policy name
     * @throws SecurityException the security exception
     */
    public static void encryptElement(DataFunnel funnel, ProcessState procState, Element element, String policyName)
            throws SecurityException {
        SecurityPolicyManager policyMgr = SecurityPolicyManager.getInstance();
        SoapEncryptor encryptor = SoapEncryptor.getInstance();
        EncryptionPolicy policy = policyMgr.getEncryptionPolicy(policyName);
        XPath xpath = new XPath(element);
        String xpathExpr = xpath.getXPath();
        // Exactly one target, the given element, is encrypted, addressed through the XPath and
        // namespace map built from it.
        Map[] namespaces = new Map[] {
                xpath.getNamespaces()
        };
        int encryptMode = 0;
        // These mode values go straight to the security context, together with signChecked true
        // and encChecked false.
        int signMode = 3;
        XmlSecurityPolicy context = createSecurityContext(funnel, procState, policy, new String[] {
                xpathExpr
                }, namespaces, true, false, encryptMode, signMode);
        encryptor.encrypt(context);
    }

    /**
     * Handle sign out.
     * @param funnel the data funnel
     * @param procState the proc state
     * @param signOutElement the sign out element
     * @throws ProcessException the process exception
     */
    public static void handleSignOut(DataFunnel funnel, ProcessState procState, Element signOutElement)
            throws ProcessException {
        String namespace = signOutElement.getNamespaceURI();
        String localName = signOutElement.getLocalName();
        // The element is accepted only as SignOut in the 2006 or 2007 WS-Federation namespace.
        // Anything else throws before logout runs.
        boolean ok = SIGN_OUT.equals(localName);
        if (!WS_FEDERATION_2006_NAMESPACE.equals(namespace)
                && !WS_FEDERATION_2007_NAMESPACE.equals(namespace)) {
            ok = false;
        }
        if (!ok) {
            throwInvalidRstElement(namespace, localName);
        }
        Logout logoutHandler = new Logout();
        logoutHandler.execute(funnel, procState);
        // After logout the response body is emptied.
        funnel.setBytes(new byte[0]);
    }

    /**
     * Throw invalid rst element.
     * @param namespace the namespace
     * @param localName the local name
     * @throws ProcessException the process exception
     */
    public static void throwInvalidRstElement(String namespace, String localName)
            throws ProcessException {
        // A null namespace is reported as "". The local name is passed as is.
        throwLocalizedMessageArgs(
                "FSP_INVALID_RST_ELEMENT", new String[] {
                        StringUtils.nullToEmpty(namespace), localName
                });
    }

    /**
     * Throws logged message.
     * @param key the message key
     * @throws ProcessException the process exception
     */
    public static void throwLoggedMessage(String key)
            throws ProcessException {
        // The key is resolved through the logging bundle, and the resulting text becomes the
        // exception message.
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(key));
    }

    /**
     * Throws localized message.
     * @param key the message key
     * @param arg the message argument
     * @throws ProcessException the process exception
     */
    public static void throwLocalizedMessage(String key, String arg)
            throws ProcessException {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(key, arg));
    }

    /**
     * Throws localized message args.
     * @param key the message key
     * @param args the message arguments
     * @throws ProcessException the process exception
     */
    public static void throwLocalizedMessageArgs(String key, String[] args)
            throws ProcessException {
        // The args fill the message's placeholders in order.
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(key, args));
    }

    /**
     * Sets saml status.
     * @param samlRequest the saml message
     * @param context the saml context
     * @param cause the cause, or null for success
     */
    public static void setSamlStatus(Element samlRequest, SamlSettings context, Exception cause) {
        Document doc = samlRequest.getOwnerDocument();
        String ns = samlRequest.getNamespaceURI();
        // An existing Status, StatusCode or StatusMessage is reused and missing ones are created,
        // all in the message's own namespace with the samlp prefix. Calling this twice therefore
        // does not duplicate elements.
        Element status = XmlUtils.firstChildNamespaced(samlRequest, ns, STATUS);
        if (status == null) {
            status = createSamlpElement(doc, ns, STATUS);
            samlRequest.appendChild(status);
        }
        Element statusCode = XmlUtils.firstChildNamespaced(status, ns, STATUS_CODE);
        if (statusCode == null) {
            statusCode = createSamlpElement(doc, ns, STATUS_CODE);
            status.appendChild(statusCode);
        }
        // On success an existing StatusMessage is left untouched. Only a non-null cause sets
        // Requester and overwrites the message text.
        String statusCodeValue = SUCCESS;
        if (cause != null) {
            Element statusMessage = XmlUtils.firstChildNamespaced(status, ns, STATUS_MESSAGE);
            if (statusMessage == null) {
                statusMessage = createSamlpElement(doc, ns, STATUS_MESSAGE);
                status.appendChild(statusMessage);
            }
            statusCodeValue = REQUESTER;
            statusMessage.setTextContent(cause.getMessage());
        }
        String samlvVersion = "samlp:";
        if (context.getSamlVersion() > 1) {
            samlvVersion = SAML_20_STATUS_PREFIX;
        }
        // For SAML 2 this gives, for example, "urn:oasis:names:tc:SAML:2.0:status:Success". For
        // SAML 1.x it gives "samlp:Success" or "samlp:Requester".
        statusCode.setAttributeNS(null, VALUE, samlvVersion + statusCodeValue);
    }

    /**
     * Validate subject match.
     * @param authnRequest the authn request
     * @param samlResponse the saml response
     * @param samlContext the saml context
     */
    public static void validateSubjectMatch(Element authnRequest, Element samlResponse, SamlSettings samlContext) {
        String ns = "urn:oasis:names:tc:SAML:2.0:assertion";
        Element subjectElement = null;
        Element responseElement = null;
        Element assertionElement = null;
        if (samlContext.getSamlVersion() > 1) {
            subjectElement = XmlUtils.firstChildNamespaced(authnRequest, ns,
                    "Subject");
            assertionElement = XmlUtils.firstChildNamespaced(samlResponse, ns,
                    "Assertion");
            if (assertionElement != null) {
                responseElement = XmlUtils.firstChildNamespaced(assertionElement, ns, "Subject");
            }
        }
        // No check is made for SAML 1.x, when the request has no Subject, when the response has no
        // Assertion, or when that Assertion has no Subject. Only the first Assertion of the
        // response is examined.
        if ((subjectElement == null) || (responseElement == null)) {
            return;
        }
        Element child = XmlUtils.firstChildNamespaced(responseElement, ns,
                "NameID");
        String nameIdText = XmlUtils.getElementText(child);
        boolean isMatch = true;
        child = XmlUtils.firstChildElement(subjectElement);
        // Every child of the request's Subject must pass, or the whole subject mismatches. A child
        // must be in the SAML 2.0 assertion namespace and must be either a NameID or a
        // SubjectConfirmation.
        while (child != null) {
            String elementName = child.getLocalName();
            if (!ns.equals(child.getNamespaceURI())) {
                isMatch = false;
                break;
            }
            else if (elementName.equals("NameID")) {
                String format = child.getAttributeNS(null, "Format");
                String childNameId = XmlUtils.getElementText(child);
                // An empty or absent Format on the requested NameID accepts any format. A
                // non-empty one must equal the context's name ID format exactly.
                if (!StringUtils.isEmpty(format)
                        && (!format.equals(samlContext.getNameIdFormat()))) {
                    isMatch = false;
                    break;
                }
                else if (!nameIdText.equals(childNameId)) {
                    isMatch = false;
                    break;
                }
            }
            else if (!elementName.equals("SubjectConfirmation")) {
                isMatch = false;
                break;
            }
            else {
                // A SubjectConfirmation passes only if its Method equals the confirmation method
                // URI derived from the settings.
                String method = child.getAttributeNS(null, "Method");
                if (!SamlAssertionProcessor.getConfirmationMethodUri(samlContext).equals(method)) {
                    isMatch = false;
                    break;
                }
            }
            child = XmlUtils.nextSiblingElement(child);
        }
        // A mismatch is not thrown. The assertion is removed from the response and the response
        // status becomes Requester, carrying the FSP_SUBJECT_MISMATCH message.
        if (!isMatch) {
            String key = "FSP_SUBJECT_MISMATCH";
            ProcessException e = new ProcessException(ResourceBundleWrapper.LOGGING.getString(key));
            // The assertion is removed first, so a mismatched subject's assertion is never
            // returned alongside the error status.
            samlResponse.removeChild(assertionElement);
            setSamlStatus(samlResponse, samlContext, e);
        }
    }

    /**
     * Sets destination.
     * @param response the response
     * @param samlContext the saml context
     * @param consumerUrl the consumer url
     */
    public static void setDestination(Element response, SamlSettings samlContext, String consumerUrl) {
        // A null or empty URL sets nothing, neither on the element nor in the process state.
        if (!StringUtils.isEmpty(consumerUrl)) {
            String localName = "Recipient";
            // SAML 2 uses the Destination attribute and SAML 1.x uses Recipient. Either way the
            // URL is also stored in the process state under SAMLP_DESTINATION.
            if (samlContext.getSamlVersion() > 1) {
                localName = DESTINATION;
            }
            response.setAttributeNS(null, localName, consumerUrl);
            ProcessState processState = samlContext.getProcessState();
            processState.putState(ProcessStateKey.SAMLP_DESTINATION, consumerUrl);
        }
    }

    /**
     * Check not on or after.
     * @param element the element
     * @throws SecurityProcessingException the security processing exception
     */
    public static void checkNotOnOrAfter(Element element) throws SecurityProcessingException {
        // A missing attribute reaches the time-window check as an empty string, because DOM
        // getAttributeNS returns "" rather than null.
        String arg = element.getAttributeNS(null, "NotOnOrAfter");
        SamlAssertionProcessor.validateTimeWindow("", arg, null);
    }

    /**
     * Check request security token.
     * @param rstr the rstr
     * @throws ProcessException the process exception
     */
    public static void checkRequestSecurityToken(Element rstr)
            throws ProcessException {
        String namespace = rstr.getNamespaceURI();
        String localName = rstr.getLocalName();
        // The element must be RequestSecurityToken in the 1.2, 1.3 or slash-suffixed 1.3
        // namespace. The local name and namespace are both checked before anything is thrown.
        boolean valid = RST_ELEMENT.equals(localName);
        if (!WST12_NAMESPACE.equals(namespace)
                && !WST13_NAMESPACE.equals(namespace)
                && !WST13_INCORRECT_NAMESPACE.equals(namespace)) {
            valid = false;
        }
        if (!valid) {
            throwInvalidRstElement(namespace, localName);
        }
    }

    /**
     * Check authn context.
     * @param authnRequest the authn request
     * @param samlContext the saml context
     * @throws ProcessException the process exception
     */
    public static void checkAuthnContext(Element authnRequest, SamlSettings samlContext)
            throws ProcessException {
        // Only SAML 2 requests are checked, and a request without RequestedAuthnContext passes.
        if (samlContext.getSamlVersion() <= 1) {
            return;
        }
        String namespace = authnRequest.getNamespaceURI();
        Element rslCtx = XmlUtils.firstChildNamespaced(authnRequest, namespace,
                REQUESTED_AUTHN_CONTEXT);
        if (rslCtx == null) {
            return;
        }
        String comparison = rslCtx.getAttributeNS(null, COMPARISON);
        // The process state's authentication method is stored in the settings before the
        // response's context class is derived from those same settings on the next line.
        samlContext.setValidityPeriod(Saml.getSamlAuthenticationMethod(samlContext.getProcessState()));
        String responseCampusContextClass = SamlAssertionProcessor.getAuthenticationContextClass(samlContext);
        String ns = "urn:oasis:names:tc:SAML:2.0:assertion";
        boolean compares = false;
        Element child = XmlUtils.firstChildNamespaced(rslCtx, ns, "AuthnContextClassRef");
        while (child != null) {
            // A reference matches only if its text equals the derived class and Comparison is not
            // "better", so a request asking for "better" never matches. A missing Comparison
            // attribute reads as "" and is treated as an exact comparison.
            if (responseCampusContextClass.equals(XmlUtils.getElementText(child)) && !BETTER.equals(comparison)) {
                compares = true;
                break;
            }
            child = XmlUtils.nextSiblingNamespaced(child, ns, "AuthnContextClassRef");
        }
        // Also thrown when RequestedAuthnContext has no AuthnContextClassRef child in the
        // assertion namespace.
        if (!compares) {
            throwLocalizedMessage("FSP_AUTHN_MISMATCH", responseCampusContextClass);
        }
    }

    /**
     * Name id format code.
     * @param format the format
     * @return the int
     */
    public static int nameIdFormat(String format) {
        // Matching is exact and case-sensitive. Unknown formats map to 2, and a null format throws
        // NullPointerException from the string switch.
        switch(format) {
            case "x509":
                return 1;
            case "email":
                return 0;
            case "persistent":
                return 3;
            case "transient":
                return 4;
            default: return 2;
        }
    }

    /**
     * Gets issuer.
     * @param element the saml message
     * @param samlContext the saml context
     * @param response whether a missing issuer is an error
     * @return the issuer
     * @throws ProcessException the process exception
     */
    public static String getIssuer(Element element, SamlSettings samlContext, boolean response)
            throws ProcessException {
        Element issuerElement = null;
        String issuer = null;
        // SAML 1.x messages always yield null. For SAML 2 a missing Issuer is an error only when
        // response is true, and otherwise yields null.
        if (samlContext.getSamlVersion() > 1) {
            issuerElement = XmlUtils.firstChildNamespaced(element,
                    "urn:oasis:names:tc:SAML:2.0:assertion", ISSUER);
            if ((issuerElement == null) && response) {
                throwLocalizedMessage("SA_ELEMENT_NOT_FOUND", ISSUER);
            }
        }
        if (issuerElement != null) {
            String format = issuerElement.getAttributeNS(null, "Format");
            // An empty Format is accepted. Any other value must be the SAML 2.0 entity name ID
            // format.
            if (!StringUtils.isEmpty(format)
                    && !format.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:entity")) {
                throwLocalizedMessage("FSP_INVALID_ISSUER_FORMAT", format);
            }
            // Surrounding whitespace is trimmed, and blank text becomes null.
            issuer = StringUtils.trimToNull(issuerElement.getTextContent());
        }
        return issuer;
    }

    /**
     * Check protocol binding.
     * @param binding the binding
     * @param method the HTTP method
     * @throws ProcessException the process exception
     */
    public static void checkProtocolBinding(String binding, String method)
            throws ProcessException {
        String expectedBinding;
        // GET must carry the HTTP-Redirect binding. Every other method, including null, must carry
        // the HTTP-POST binding. A null binding always mismatches.
        if ("GET".equals(method)) {
            expectedBinding = SAML_HTTP_REDIRECT_BINDING;
        }
        else {
            expectedBinding = SAML_HTTP_POST_BINDING;
        }
        if (!expectedBinding.equals(binding)) {
            throwLocalizedMessageArgs("FSP_INVALID_PROTOCOL_BINDING", new String[] {
                    expectedBinding, binding
            });
        }
    }
}
