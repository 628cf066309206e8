package com.ralreza.server.process.webservice.sts;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.WSSecurity;
import com.ralreza.server.process.webservice.AbstractWebServicePolicy;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.process.wsdl.WsdlOperation;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Web Service Security Token Service Policy. Defines the default settings and 
 * features of the service.
 *
 */
@ObjectType(displayKey = "STS_POLICY_TYPE")
@TaskIcon(file = "stsPolicy.png")
public class StsPolicy
        extends AbstractWebServicePolicy<StsPolicy> {

    /**
     * Tokens default to the same time-to-live as WSSecurity.
     */
    public static final long DEFAULT_LIFETIME_MILLIS = WSSecurity.DEFAULT_TTL_MILLIS;
    public static final RequestType DEFAULT_REQUEST_TYPE = RequestType.ISSUE_1_3;
    public static final WsTrustVersion DEFAULT_VERSION = WsTrustVersion.WS_TRUST_1_3_CORRECT;
    public static final String DEFAULT_APPLIES_TO_URI =
            "http://www.vendor.example/sentry";
    public static final TokenType DEFAULT_TOKEN_TYPE = TokenType.SAML20;

    /**
     * Available types of tokens.
     */
    public enum TokenType {
        SAML11("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1",
                WsTrustSupport.SAML_TOKEN_PROFILE_10_LIST),
        SAML20(
                "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0",
                WsTrustSupport.EMPTY_LIST);
        private final String _uri;
        // Alternative URIs that are also recognized as this type.
        private final List<String> _aliases;
        private static final Map<String, TokenType> URI_TO_TOKEN_TYPE;

        static {
            Map<String, TokenType> map = new HashMap<String, TokenType>();
            // Enum constants are created before this static block runs, so values() is complete
            // here. Each type is registered under its primary URI and every alias. If two entries
            // share a key, the one put last wins, following declaration order and then alias
            // order.
            for (TokenType tt : TokenType.values()) {
                map.put(tt.getUri(), tt);
                for (String alias : tt.getAliases()) {
                    map.put(alias, tt);
                }
            }

            URI_TO_TOKEN_TYPE = map;
        }

        TokenType(String uri, List<String> aliases) {
            _uri = uri;
            _aliases = aliases;
        }

        public final String getUri() {
            return _uri;
        }

        public final List<String> getAliases() {
            return _aliases;
        }

        /**
         * Looks up the type corresponding to a URI. Aliasing matters.
         *
         * @param uri the URI that represents the type, usually as specified in
         * the TokenType element.
         *
         * @return the type object, or <code>null</code> if no type object
         * corresponds to the URI.
         */
        public static final TokenType getTokenType(String uri) {
            // Lookup is an exact string match. An unknown URI, or null (HashMap accepts a null
            // key), yields null rather than an exception, so callers must check the result.
            return URI_TO_TOKEN_TYPE.get(uri);
        }
    }

    /**
     * Allowed versions of the WS-Trust protocol.
     */
    public enum WsTrustVersion {
        WS_TRUST_1_2(WsTrustSupport.WST12_NAMESPACE,
                WsTrustSupport.WST12_NAME, "ws-trust.wsdl",
                WsTrustSupport.WSDL_BYTES_12, "ws-trust-1.2.xsd",
                WsTrustSupport.SCHEMA_FILES_12, WsTrustSupport.SCHEMA_BYTES_12,
                WsTrustSupport.RST_MSG_QNAME_12),
        WS_TRUST_1_3(WsTrustSupport.WST13_INCORRECT_NAMESPACE,
                WsTrustSupport.WST13_INCORRECT_NAME, "ws-trust.wsdl",
                WsTrustSupport.WSDL_BYTES_13_INCORRECT,
                "ws-trust-1.3-incorrect.xsd",
                WsTrustSupport.SCHEMA_FILES_13_INCORRECT,
                WsTrustSupport.SCHEMA_BYTES_13_INCORRECT,
                WsTrustSupport.RST_MSG_QNAME_13_INCORRECT),
        WS_TRUST_1_3_CORRECT(WsTrustSupport.WST13_NAMESPACE,
                WsTrustSupport.WST13_NAME, "ws-trust.wsdl",
                WsTrustSupport.WSDL_BYTES_13, "ws-trust-1.3.xsd",
                WsTrustSupport.SCHEMA_FILES_13, WsTrustSupport.SCHEMA_BYTES_13,
                WsTrustSupport.RST_MSG_QNAME_13),;
        private final String _namespace;
        private final String _displayName;
        private final String _wsdlFileName;
        private final byte[] _wsdlBytes;
        private final String[] _xsdFileNames;
        private final byte[][] _schemaBytes;
        private final String _wstSchemaFileName;
        private final WsdlOperation _rstOperation;

        /**
         * The fifth argument is the name of the WS-Trust schema itself. The sixth and seventh are
         * the parallel arrays of every schema file name and its bytes, so keep that order when
         * adding a version.
         */
        WsTrustVersion(
                String namespace, String displayName, String wsdlFileName,
                byte[] wsdlBytes, String wstSchemaFileName,
                String[] xsdFileNames, byte[][] schemaBytes, WsdlOperation rstOperation) {
            _namespace = namespace;
            _displayName = displayName;
            _wsdlFileName = wsdlFileName;
            _wsdlBytes = wsdlBytes;
            _xsdFileNames = xsdFileNames;
            _schemaBytes = schemaBytes;
            _wstSchemaFileName = wstSchemaFileName;
            _rstOperation = rstOperation;
        }

        /**
         * Gets the namespace of this version.
         *
         * @return the namespace of this version.
         */
        public final String getNamespace() {
            return _namespace;
        }

        /**
         * Gets the display name of this version.
         *
         * @return the display name of this version.
         */
        public final String getDisplayName() {
            return _displayName;
        }

        /**
         * Gets the name of this version's WSDL file.
         *
         * @return the name of this version's WSDL file.
         */
        public final String getWsdlFileName() {
            return _wsdlFileName;
        }

        /**
         * Gets the bytes of the WSDL file for this version. The returned array
         * is a defensive copy and can be modified by the caller.
         *
         * @return the bytes of the WSDL file for this version.
         */
        public final byte[] getWsdlBytes() {
            return _wsdlBytes.clone();
        }

        /**
         * Gets the name of this version's WS-Trust schema XSD file.
         *
         * @return the name of this version's schema XSD file.
         */
        public final String getSchemaFileName() {
            return _wstSchemaFileName;
        }

        /**
         * Gets the RST operation for this version.
         *
         * @return the RST operation of this version.
         */
        public final WsdlOperation getRstOperation() {
            return _rstOperation;
        }

        /**
         * Builds a map representing the schemas associated with this version.
         * The file names are the keys and copies of the schema bytes are the
         * values.
         *
         * @return the map
         */
        public final Map<String, byte[]> getSchemaBytesMap() {
            Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
            // _xsdFileNames and _schemaBytes are parallel arrays: entry i of one is the file named
            // by entry i of the other. _schemaBytes must be at least as long as _xsdFileNames, or
            // this loop throws ArrayIndexOutOfBoundsException. A repeated file name keeps only its
            // last bytes, and the LinkedHashMap keeps the array order.
            for (int i = 0; i < _xsdFileNames.length; i += 1) {
                // Each array is cloned because the enum constant, and with it its byte arrays, is
                // shared by every caller.
                map.put(_xsdFileNames[i], _schemaBytes[i].clone());
            }
            return map;
        }

        /**
         * Tells whether this version supports a request type.
         *
         * @param requestType the request type to evaluate.
         *
         * @return <code>true</code> if this version supports the specified
         * type; <code>false</code> otherwise.
         *
         * @throws NullPointerException if <code>requestType</code> is
         * <code>null</code>.
         */
        public final boolean supportsRequestType(RequestType requestType) {
            // Support is decided by prefix: the request type's URI must begin with this version's
            // namespace. A version whose namespace is a prefix of another's would therefore also
            // accept that version's request types.
            return requestType.getUri().startsWith(getNamespace());
        }
    }

    /**
     * Token request types (types of RequestSecurityToken messages). These
     * values correspond to the elements with the URIs defined in WS-Trust.
     */
    public enum RequestType {
        ISSUE_1_2("http://schemas.xmlsoap.org/ws/2005/02/trust/Issue"),
        ISSUE_1_3("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue"),;
        private final String _uri;

        RequestType(String uri) {
            _uri = uri;
        }

        /**
         * Gets the URI corresponding to this request type.
         *
         * @return the URI corresponding to this request type.
         */
        public final String getUri() {
            return _uri;
        }
    }

    /**
     * Defines a configuration for a Security token or exposes one that is
     * already configured.
     *
     *
     */
    public interface TokenConfigProvider
            extends Cloneable {

        /**
         * Gets type of the token for the configuration.
         *
         * @return the type as a <code>TokenType</code>
         */
        TokenType getTokenType();

        /**
         * Returns a map of parameters that should be displayed for the token.
         *
         * @return a map that has a key of strings representing parameter names
         * and strings for values.
         */
        Map<String, String> getDisplayParameterMap();

        /**
         * Returns a copy of the token configuration.
         *
         * @return a copy of the configuration.
         */
        TokenConfigProvider clone();
    }

    @ManagedOperation
    public static final class SamlTokenConfig implements TokenConfigProvider {

        private String _strVersion = "1.1";
        private int _confirmationMethod = 1;
        private String _strIssuer = "http://www.vendor.example/sentry";
        private String _audience;
        private String _strFormat = "x509";
        private boolean _noCache;
        private boolean _includeCerts = true;
        private boolean _isAuthentication = true;
        private boolean _isAttribute;
        private String _strSubjAttrName = "User";
        private int _subjAttrValueType = 1;
        private String _strAttrNames = "User";
        /**
         * Parsed form of _strAttrNames, filled only by setAttributeNames. It stays null until that
         * is called with a non-null value, even though _strAttrNames starts as "User".
         */
        private String[] _attrNames;
        private String _strAttrNamespace = "http://www.vendor.example/sentry";
        private int _attrValueType = 1;
        private String _strAttrValue = "";
        private boolean _useIpAddress;

        public String getSamlVersion() {
            return _strVersion;
        }

        public void setSamlVersion(String v) {
            _strVersion = v;
        }

        public int getConfirmationMethod() {
            return _confirmationMethod;
        }

        public void setConfirmationMethod(int r) {
            _confirmationMethod = r;
        }

        public String getIssuer() {
            return _strIssuer;
        }

        public void setIssuer(String i) {
            _strIssuer = i;
        }

        public String getAudience() {
            return _audience;
        }

        public void setAudience(String a) {
            _audience = a;
        }

        public String getFormat() {
            return _strFormat;
        }

        public void setFormat(String f) {
            _strFormat = f;
        }

        public String getSubjectAttributeName() {
            return _strSubjAttrName;
        }

        public void setSubjectAttributeName(String s) {
            _strSubjAttrName = s;
        }

        public int getSubjectAttributeValueType() {
            return _subjAttrValueType;
        }

        public void setSubjectAttributeValueType(int r) {
            _subjAttrValueType = r;
        }

        public boolean isNoCache() {
            return _noCache;
        }

        public final void setNoCache(boolean c) {
            _noCache = c;
        }

        public boolean isIncludeCerts() {
            return _includeCerts;
        }

        public void setIncludeCerts(boolean i) {
            _includeCerts = i;
        }

        public boolean isAuthentication() {
            return _isAuthentication;
        }

        public void setAuthentication(boolean b) {
            _isAuthentication = b;
        }

        public boolean isAttribute() {
            return _isAttribute;
        }

        public void setAttribute(boolean b) {
            _isAttribute = b;
        }

        public String getAttributeNamespace() {
            return _strAttrNamespace;
        }

        public void setAttributeNamespace(String a) {
            _strAttrNamespace = a;
        }

        public String[] getAttributeNamesArray() {
            return _attrNames;
        }

        public String getAttributeNames() {
            return _strAttrNames;
        }

        public void setAttributeNames(String a) {
            // A null argument is ignored and leaves both the text and the array as they were.
            // Names are split on whitespace and commas, and runs of delimiters produce no empty
            // names. For example, "User, Role\tGroup" gives ["User", "Role", "Group"], and an
            // empty string gives an empty array.
            if (a != null) {
                _strAttrNames = a;
                List<String> names = new ArrayList<String>();
                StringTokenizer st =
                        new StringTokenizer(a, " \t\n\r\f,");//NON-NLS
                while (st.hasMoreTokens()) {
                    names.add(st.nextToken());
                }
                _attrNames = names.toArray(new String[0]);
            }
        }

        public int getAttributeValueType() {
            return _attrValueType;
        }

        public void setAttributeValueType(int t) {
            _attrValueType = t;
        }

        public String getAttributeValue() {
            return _strAttrValue;
        }

        public void setAttributeValue(String v) {
            _strAttrValue = v;
        }

        public boolean isUseIpAddress() {
            return _useIpAddress;
        }

        public void setUseIpAddress(boolean b) {
            _useIpAddress = b;
        }

        // TokenConfigProvider methods
        @Override
        public TokenType getTokenType() {
            // Only the exact string "1.1" maps to SAML11. Any other version, null included,
            // reports SAML20.
            return "1.1".equals(getSamlVersion()) ? TokenType.SAML11
                    : TokenType.SAML20;
        }

        @Override
        public Map<String, String> getDisplayParameterMap() {
            String strUseIp = "";
            int fmtChoice = 0;
            String strSubjAttrName = "";
            int subjAttrValueType = 0;
            // fmtChoice is an index into the STS_POLICY_SAML_FORMAT_CHOICE message: x509 is 1,
            // unspecified 2, persistent 3, transient 4, and any other format 0.
            if ("x509".equals(_strFormat)) {
                fmtChoice = 1;
            } else if ("transient".equals(_strFormat)) {
                fmtChoice = 4;
            } else if ("unspecified".equals(_strFormat)
                    || "persistent".equals(_strFormat)) {//NON-NLS
                // The subject attribute value type is shown only for the unspecified and
                // persistent formats, and the subject attribute name only when that value type is
                // not 1. Otherwise they display as "" and choice 0.
                fmtChoice = "unspecified".equals(_strFormat) ? 2 : 3;
                subjAttrValueType = _subjAttrValueType;
                if (subjAttrValueType != 1) {
                    strSubjAttrName = _strSubjAttrName;
                }
            }
            // The IP address row is filled only when authentication is on; otherwise it is an
            // empty string. In every WEB_SERVICE_YES_NO_CHOICE lookup here, true selects choice 0
            // and false selects choice 1.
            if (_isAuthentication) {
                strUseIp =
                        ResourceBundleWrapper.LOGGING.getString("WEB_SERVICE_YES_NO_CHOICE",//NON-NLS
                                _useIpAddress ? 0 : 1);
            }

            int attrValueType = 0;
            String strAttrNamespace = "";
            String strAttrNames = "";
            String strAttrValue = "";
            if (_isAttribute) {
                // The attribute namespace is shown only for SAML version "1.1". While the
                // attribute statement is enabled, the version must be non-null, or this throws
                // NullPointerException.
                if (_strVersion.equals("1.1")) {
                    strAttrNamespace = _strAttrNamespace;
                }
                strAttrNames = _strAttrNames;
                attrValueType = _attrValueType;
                // The attribute value is shown only for value type 4.
                if (attrValueType == 4) {
                    strAttrValue = _strAttrValue;
                }
            }

            // Insertion order is the display order, hence the LinkedHashMap.
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_VERSION"),
                    _strVersion);
            // _confirmationMethod is passed straight through as the choice index, with no range
            // check.
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_CONFIRMATION_METHOD"),
                    ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_CONFIRMATION_METHOD_CHOICE",
                            _confirmationMethod));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_ISSUER"), _strIssuer);
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_AUDIENCE"), _audience);
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_FORMAT"),
                    ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_FORMAT_CHOICE", fmtChoice));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_SUBJ_ATTR_NAME"),
                    strSubjAttrName);
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_SUBJ_ATTR_VALUE_TYPE"),
                    ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_SUBJ_ATTR_VALUE_TYPE_CHOICE",
                            subjAttrValueType));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_DISALLOW_CACHING"),
                    ResourceBundleWrapper.LOGGING.getString("WEB_SERVICE_YES_NO_CHOICE",
                            _noCache ? 0 : 1));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_INCLUDE_CERTS"),
                    ResourceBundleWrapper.LOGGING.getString("WEB_SERVICE_YES_NO_CHOICE",
                            _includeCerts ? 0 : 1));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_AUTHENTICATION"),
                    ResourceBundleWrapper.LOGGING.getString("WEB_SERVICE_YES_NO_CHOICE",
                            _isAuthentication ? 0 : 1));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_ATTRIBUTE"),
                    ResourceBundleWrapper.LOGGING.getString("WEB_SERVICE_YES_NO_CHOICE",
                            _isAttribute ? 0 : 1));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_ATTRIBUTE_NAMESPACE"),
                    strAttrNamespace);
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_ATTRIBUTE_NAMES"),
                    strAttrNames);
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_ATTRIBUTE_VALUE_TYPE"),
                    ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_ATTRIBUTE_VALUE_TYPE_CHOICE",
                            attrValueType));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_ATTRIBUTE_VALUE"),
                    strAttrValue);
            // This row always shows choice 0, whatever the fields hold.
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_USE_FORMAT"),
                    ResourceBundleWrapper.LOGGING.getString("WEB_SERVICE_YES_NO_CHOICE", 0));
            map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SAML_USE_IP"), strUseIp);
            return map;
        }

        @Override
        public SamlTokenConfig clone() {
            try {
                // Object.clone makes a field-by-field copy, so the copy shares the _attrNames
                // array. setAttributeNames replaces that array rather than writing into it, so a
                // later call on either copy leaves the other intact. An element written through
                // getAttributeNamesArray, however, shows in both.
                return (SamlTokenConfig) super.clone();
            } catch (CloneNotSupportedException e) {
                // TokenConfigProvider extends Cloneable, so CloneNotSupportedException cannot
                // occur here. It is wrapped only because the checked exception must be handled.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (other == this) {
                result = true;
            } else if (other instanceof SamlTokenConfig) {
                SamlTokenConfig o = (SamlTokenConfig) other;
                // equals and hashCode must list the same fields. A field added to this class
                // belongs in both, or equal configurations may hash differently.
                result = DeepObjects.deepEquals(_attrNames, o._attrNames)
                        && DeepObjects.areEqual(_attrValueType, o._attrValueType)
                        && DeepObjects.deepEquals(_audience, o._audience)
                        && DeepObjects.areEqual(_confirmationMethod, o._confirmationMethod)
                        && DeepObjects.areEqual(_includeCerts, o._includeCerts)
                        && DeepObjects.areEqual(_isAttribute, o._isAttribute)
                        && DeepObjects.areEqual(_isAuthentication, o._isAuthentication)
                        && DeepObjects.areEqual(_noCache, o._noCache)
                        && DeepObjects.deepEquals(_strAttrNames, o._strAttrNames)
                        && DeepObjects.deepEquals(_strAttrNamespace, o._strAttrNamespace)
                        && DeepObjects.deepEquals(_strAttrValue, o._strAttrValue)
                        && DeepObjects.deepEquals(_strFormat, o._strFormat)
                        && DeepObjects.deepEquals(_strIssuer, o._strIssuer)
                        && DeepObjects.deepEquals(_strSubjAttrName, o._strSubjAttrName)
                        && DeepObjects.deepEquals(_strVersion, o._strVersion)
                        && DeepObjects.areEqual(_subjAttrValueType, o._subjAttrValueType)
                        && DeepObjects.areEqual(_useIpAddress, o._useIpAddress);
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Same field list as equals, so equal configurations hash alike.
            return DeepObjects.hash(_attrNames, _attrValueType, _audience,
                    _confirmationMethod, _includeCerts, _isAttribute, _isAuthentication,
                    _noCache, _strAttrNames, _strAttrNamespace, _strAttrValue,
                    _strFormat, _strIssuer, _strSubjAttrName, _strVersion,
                    _subjAttrValueType, _useIpAddress);
        }
    }
    // STS's specific config

    private Set<TokenType> _tokenTypeSet = new LinkedHashSet<TokenType>();
    private SamlTokenConfig _saml11TokenConfig = new SamlTokenConfig();
    private SamlTokenConfig _saml20TokenConfig = new SamlTokenConfig();
    private Set<RequestType> _requestTypeSet = new LinkedHashSet<RequestType>();
    private Set<URI> _appliesToUriSet = new LinkedHashSet<URI>();
    private long _lifetimeMillis;
    private boolean _enableLifetime;
    private boolean _enableAppliesTo;
    private String _signaturePolicy;
    private boolean _signKeyInfo = true;
    private boolean _verify;
    private String _verificationPolicy;
    private boolean _encrypt;
    private String _encryptionPolicy;
    private String _requestProcessName = "";
    private String _responseProcessName = "";
    private String _encodedRequestProcessName = "";
    private String _encodedResponseProcessName = "";
    private ProcessType _requestProcessType = ProcessType.TASK_LIST_GROUP;
    private ProcessType _responseProcessType = ProcessType.TASK_LIST_GROUP;
    private ProcessType _encodedRequestProcessType =
            ProcessType.TASK_LIST_GROUP;
    private ProcessType _encodedResponseProcessType =
            ProcessType.TASK_LIST_GROUP;
    private String _samlMetadataProcess = ""; // defaults to none
    private ProcessType _samlMetadataProcessType =
            ProcessType.TASK_LIST_GROUP;
    private WsTrustVersion _wsTrustVersion;
    private String _localUrl;
    private boolean _sentry7Compatible;

    /**
     * Constructs a new instance of the policy.
     */
    public StsPolicy() {
        this(WebServiceType.STS);
    }

    protected StsPolicy(WebServiceType wst) {
        super(wst);

        // Each new policy starts with one enabled token type, one request type and one AppliesTo
        // URI. The LinkedHashSets keep insertion order, which later decides display order.
        _tokenTypeSet.add(DEFAULT_TOKEN_TYPE);

        // Both configurations start at version "1.1" from the field default. Setting "2.0" on the
        // second makes its getTokenType report SAML20, so each object matches its slot.
        _saml11TokenConfig.setSamlVersion("1.1");
        _saml20TokenConfig.setSamlVersion("2.0");

        _requestTypeSet.add(DEFAULT_REQUEST_TYPE);

        _wsTrustVersion = DEFAULT_VERSION;

        // Lifetimes are enabled by default, while AppliesTo checking stays off (_enableAppliesTo
        // defaults to false) even though a default URI is added below.
        _enableLifetime = true;
        _lifetimeMillis = DEFAULT_LIFETIME_MILLIS;

        _sentry7Compatible = true;

        try {
            // The URI comes from a constant, so URISyntaxException can arise only if that constant
            // is malformed. It is rethrown unchecked so the constructor needs no throws clause.
            _appliesToUriSet.add(new URI(DEFAULT_APPLIES_TO_URI));
        } catch (URISyntaxException uriSyntaxEx) {
            throw new IllegalStateException(uriSyntaxEx);
        }
    }

    /**
     * Get the token types enabled for the web service.
     *
     * @return the possible types of tokens created by the STS.
     */
    public final Set<TokenType> getTokenTypeSet() {
        return Collections.unmodifiableSet(_tokenTypeSet);
    }

    /**
     * Set the token types enabled for the web service.
     *
     * @param tokenTypeSet the possible types of tokens created by the STS.
     *
     * @throws NullPointerException if <code>tokenTypeSet</code> is
     * <code>null</code>.
     */
    public final void setTokenTypeSet(Set<TokenType> tokenTypeSet) {
        if (tokenTypeSet == null) {
            throw new NullPointerException();
        }

        // The caller's set is stored, not copied. Later changes the caller makes to it show
        // through getTokenTypeSet, whose unmodifiable view only blocks changes made through the
        // view itself. An empty set is accepted.
        _tokenTypeSet = tokenTypeSet;
    }

    /**
     * Get the configuration for SAML 1.1 tokens.
     *
     * @return the configuration.
     */
    public final SamlTokenConfig getSaml11TokenConfig() {
        // Returns the live configuration, not a copy. Changes to it alter this policy directly,
        // unlike the sets, which are returned as read-only views.
        return _saml11TokenConfig;
    }

    /**
     * Set the configuration for SAML 1.1 tokens.
     *
     * @param saml11TokenConfig the configuration to use. This method does not
     * test whether this parameter is <code>null</code>; such a value will
     * probably create problems and should be avoided.
     */
    public final void setSaml11TokenConfig(
            SamlTokenConfig saml11TokenConfig) {
        // Stored as given, so the caller keeps a live reference to the policy's configuration.
        _saml11TokenConfig = saml11TokenConfig;
    }

    /**
     * Get the configuration for SAML 2.0 tokens.
     *
     * @return the configuration.
     */
    public final SamlTokenConfig getSaml20TokenConfig() {
        return _saml20TokenConfig;
    }

    /**
     * Set the configuration for SAML 2.0 tokens.
     *
     * @param saml20TokenConfig the configuration to use. This method does not
     * test whether this parameter is <code>null</code>; such a value will
     * probably create problems and should be avoided.
     */
    public final void setSaml20TokenConfig(
            SamlTokenConfig saml20TokenConfig) {
        _saml20TokenConfig = saml20TokenConfig;
    }

    /**
     * Get the enabled request types for the web service.
     *
     * @return the possible types of tokens requests understood by the STS. This
     * method never returns <code>null</code>.
     */
    public final Set<RequestType> getRequestTypeSet() {
        return Collections.unmodifiableSet(_requestTypeSet);
    }

    /**
     * Set the enabled request types for the web service.
     *
     * @param requestTypeSet the possible types of tokens requests understood by
     * the STS.
     *
     * @throws NullPointerException if <code>requestTypeSet</code> is
     * <code>null</code>.
     */
    public final void setRequestTypeSet(Set<RequestType> requestTypeSet) {
        if (requestTypeSet == null) {
            throw new NullPointerException();
        }

        // As with token types, the set is stored as given: null is rejected and an empty set is
        // accepted.
        _requestTypeSet = requestTypeSet;
    }

    /**
     * Get the URIs accepted for the &lt;AppliesTo&gt; element or child element.
     *
     * @return the set of allowed URIs. This method never returns
     * <code>null</code>.
     */
    public final Set<URI> getAppliesToUriSet() {
        return Collections.unmodifiableSet(_appliesToUriSet);
    }

    /**
     * Set the URIs accepted for the &lt;AppliesTo&gt; element or child element.
     *
     * @param appliesToUriSet the set of allowed URIs.
     *
     * @throws NullPointerException if <code>appliesToUriSet</code> is
     * <code>null</code>.
     */
    public final void setAppliesToUriSet(Set<URI> appliesToUriSet) {
        if (appliesToUriSet == null) {
            throw new NullPointerException();
        }

        // As with token types, the set is stored as given: null is rejected and an empty set is
        // accepted.
        _appliesToUriSet = appliesToUriSet;
    }

    /**
     * Get the default lifetime of the tokens handled by this policy.
     *
     * @return the lifetime, in milliseconds.
     */
    public final long getLifetimeMillis() {
        return _lifetimeMillis;
    }

    /**
     * Set the maximum lifetime of the tokens handled by this endpoint.
     *
     * @param lifetimeMillis the maximum lifetime of the tokens handled by this
     * endpoint, expressed in milliseconds.
     */
    public final void setLifetimeMillis(long lifetimeMillis) {
        _lifetimeMillis = lifetimeMillis;
    }

    /**
     * Whether the endpoint accepts, verifies and eventually generates
     * Lifetimes.
     *
     * @return <code>true</code> if the endpoint accepts lifetimes.
     */
    public final boolean isEnableLifetime() {
        return _enableLifetime;
    }

    /**
     * Set whether the endpoint accepts and, if necessary, generates lifetimes.
     *
     * @param enableLifetime if <code>true</code>, lifetimes will be accepted.
     */
    public final void setEnableLifetime(boolean enableLifetime) {
        _enableLifetime = enableLifetime;
    }

    /**
     * Whether the endpoint accepts an &lt;AppliesTo&gt; element.
     *
     * @return <code>true</code> if the endpoint accepts an &lt;AppliesTo&gt;
     * element.
     */
    public final boolean isEnableAppliesTo() {
        return _enableAppliesTo;
    }

    /**
     * Set whether the endpoint accepts &lt;AppliesTo&gt; elements.
     *
     * @param enableAppliesTo if <code>true</code>, &lt;AppliesTo&gt; elements
     * will be accepted.
     */

    public final void setEnableAppliesTo(boolean enableAppliesTo) {
        _enableAppliesTo = enableAppliesTo;
    }

    /**
     * Get the signature policy to use.
     *
     * @return the unique name of the policy, or <code>null</code> if no policy
     * has been set with <code>setSignaturePolicy</code>.
     *
     * @see #setSignaturePolicy
     */
    @DependsOn(type = SignaturePolicy.class)
    public final String getSignaturePolicy() {
        return _signaturePolicy;
    }

    /**
     * Set the signature security token policy to use (optional).
     *
     * @param uniqueName the unique name of the policy reference by the property
     * or <code>null</code>.
     */
    public final void setSignaturePolicy(String uniqueName) {
        _signaturePolicy = uniqueName;
    }

    /**
     * Get whether this policy is used to sign the security tokens issued by the
     * STS.
     *
     * @return <code>true</code> if the security tokens are signed;
     * <code>false</code> otherwise.
     *
     * @see #setSignKeyInfo
     * @see #getSignaturePolicy
     */
    public final boolean isSignKeyInfo() {
        return _signKeyInfo;
    }

    /**
     * Sets whether this policy is used to sign the security tokens issued by
     * the STS.
     *
     * @param signKeyInfo <code>true</code> if the security tokens should be
     * signed; <code>false</code> otherwise.
     *
     * @see #setSignaturePolicy
     */
    public final void setSignKeyInfo(boolean signKeyInfo) {
        _signKeyInfo = signKeyInfo;
    }

    /**
     * Get whether the processing must include signature verification.
     *
     * @return <code>true</code> if the processing requires a valid signature;
     * <code>false</code> otherwise.
     */
    public final boolean isVerify() {
        // The @DependsOn condition on getVerificationPolicy names this method as a string, so
        // rename both together.
        return _verify;
    }

    /**
     * Sets whether the processing must include signature verification.
     *
     * @param verify <code>true</code> if the processing requires a valid
     * signature; <code>false</code> otherwise.
     */
    public final void setVerify(boolean verify) {
        _verify = verify;
    }

    /**
     * Get the name of the security token policy to use to verify signatures.
     *
     * @return the unique name of the policy, or <code>null</code> if not set.
     *
     * @see #isVerify()
     */
    @DependsOn(type = VerificationPolicy.class, methodName = "isVerify")
    public final String getVerificationPolicy() {
        return _verificationPolicy;
    }

    /**
     * Sets the name of the security token policy to use to verify signatures.
     *
     * @param verificationPolicyName the unique name of the policy, or
     * <code>null</code> not to use a specific policy.
     *
     * @see #isVerify()
     */
    public final void setVerificationPolicy(String verificationPolicyName) {
        _verificationPolicy = verificationPolicyName;
    }

    /**
     * Get whether the processing must include encryption.
     *
     * @return <code>true</code> if the processing requires encryption;
     * <code>false</code> otherwise.
     */
    public final boolean isEncrypt() {
        // The @DependsOn condition on getEncryptionPolicy names this method as a string, so rename
        // both together.
        return _encrypt;
    }

    /**
     * Sets whether the processing must include encryption.
     *
     * @param encrypt <code>true</code> if the processing requires encryption;
     * <code>false</code> otherwise.
     */
    public final void setEncrypt(boolean encrypt) {
        _encrypt = encrypt;
    }

    /**
     * Gets the name of the security token policy to use to encrypt data.
     *
     * @return the unique name of the policy, or <code>null</code> if not set.
     *
     * @see #isEncrypt()
     */
    @DependsOn(type = EncryptionPolicy.class, methodName = "isEncrypt")
    public final String getEncryptionPolicy() {
        return _encryptionPolicy;
    }

    /**
     * Sets the name of the security token policy to use to encrypt data.
     *
     * @param encryptionPolicyName the unique name of the policy, or
     * <code>null</code> not to use a specific policy.
     *
     * @see #isEncrypt()
     */
    public final void setEncryptionPolicy(String encryptionPolicyName) {
        _encryptionPolicy = encryptionPolicyName;
    }

    /**
     * Gets the request process name, if any.
     *
     * @return the request process name, or an empty string if there is no
     * request process.
     *
     * @see #getRequestProcessType()
     */
    @DependsOn(accessor = "getRequestProcessTypeClass")
    public final String getRequestProcess() {
        return _requestProcessName;
    }

    /**
     * Sets the request process name.
     *
     * @param name the request process name, if any, or an empty string.
     */
    public final void setRequestProcess(String name) {
        _requestProcessName = name;
    }

    /**
     * Gets the response process name, if any.
     *
     * @return the response process name, or an empty string if there is no
     * response process.
     *
     * @see #getResponseProcessType()
     */
    @DependsOn(accessor = "getResponseProcessTypeClass")
    public final String getResponseProcess() {
        return _responseProcessName;
    }

    /**
     * Sets the response process name.
     *
     * @param name the response process name, if any, or an empty string.
     */
    public final void setResponseProcess(String name) {
        _responseProcessName = name;
    }

    @Deprecated
    public final void setRequestTaskListGroup(String name) {
        setRequestProcess(name);

        // Unlike setRequestProcess, this also marks the policy to be saved.
        setMarkedToBeSaved(true);
    }

    @Deprecated
    public final void setResponseTaskListGroup(String name) {
        setResponseProcess(name);

        // Unlike setResponseProcess, this also marks the policy to be saved.
        setMarkedToBeSaved(true);
    }

    /**
     * Gets the class of the object represented by the request process type.
     * Used to determine how the referenced object should be shown in the
     * request process drop-down.
     *
     * @return the class
     */
    public Class<? extends ManagedObject> getRequestProcessTypeClass() {
        // @DependsOn on getRequestProcess names this method as a string, so a rename must update
        // that annotation too. This throws NullPointerException if the process type was set to
        // null.
        return _requestProcessType.getProcessTypeClass();
    }

    /**
     * Gets the class of the object represented by the response process type.
     * Used to determine how the referenced object should be shown in the
     * response process drop-down.
     *
     * @return the class
     */
    public Class<? extends ManagedObject> getResponseProcessTypeClass() {
        // Named as a string by @DependsOn on getResponseProcess; rename both together.
        return _responseProcessType.getProcessTypeClass();
    }

    /**
     * Gets the class of the object represented by the encoded request process
     * type. Used to determine how the referenced object should be shown in the
     * encoded request process drop-down.
     *
     * @return the class
     */
    public Class<? extends ManagedObject> getEncodedRequestProcessTypeClass() {
        // Named as a string by @DependsOn on getEncodedRequestProcess; rename both together.
        return _encodedRequestProcessType.getProcessTypeClass();
    }

    /**
     * Gets the class of the object represented by the encoded response process
     * type. Used to determine how the referenced object should be shown in the
     * encoded response process drop-down.
     *
     * @return the class
     */
    public Class<? extends ManagedObject> getEncodedResponseProcessTypeClass() {
        // Named as a string by @DependsOn on getEncodedResponseProcess; rename both together.
        return _encodedResponseProcessType.getProcessTypeClass();
    }

    /**
     * Get the type of the process named by the
     * <code>getRequestProcess</code> method.
     *
     * @return the process type.
     */
    public ProcessType getRequestProcessType() {
        return _requestProcessType;
    }

    /**
     * Sets the type of the process named by the
     * <code>getRequestProcess</code> method.
     *
     * @param processType the process type
     */
    public void setRequestProcessType(ProcessType processType) {
        _requestProcessType = processType;
    }

    /**
     * Gets the encoded request process name, if any.
     *
     * @return the encoded request process name, or an empty string if there is
     * no encoded request process.
     */
    @DependsOn(accessor = "getEncodedRequestProcessTypeClass")
    public final String getEncodedRequestProcess() {
        return _encodedRequestProcessName;
    }

    /**
     * Sets the encoded request process name.
     *
     * @param name the encoded request process name, if any, or an empty string.
     */
    public final void setEncodedRequestProcess(String name) {
        _encodedRequestProcessName = name;
    }

    /**
     * Gets the encoded response process name, if any.
     *
     * @return the encoded response process name, or an empty string if there
     * is no encoded response process.
     */
    @DependsOn(accessor = "getEncodedResponseProcessTypeClass")
    public final String getEncodedResponseProcess() {
        return _encodedResponseProcessName;
    }

    /**
     * Sets the encoded response process name.
     *
     * @param name the encoded response process name, if any, or an empty
     * string.
     */
    public final void setEncodedResponseProcess(String name) {
        _encodedResponseProcessName = name;
    }

    @Deprecated
    public final void setEncodedRequestTaskListGroup(String name) {
        setEncodedRequestProcess(name);

        // Unlike setEncodedRequestProcess, this also marks the policy to be saved.
        setMarkedToBeSaved(true);
    }

    @Deprecated
    public final void setEncodedResponseTaskListGroup(String name) {
        setEncodedResponseProcess(name);

        // Unlike setEncodedResponseProcess, this also marks the policy to be saved.
        setMarkedToBeSaved(true);
    }

    /**
     * Get the type of the process named by the
     * <code>getResponseProcess</code> method.
     *
     * @return the process type.
     */
    public ProcessType getResponseProcessType() {
        return _responseProcessType;
    }

    /**
     * Sets the type of the process named by the
     * <code>getResponseProcess</code> method.
     *
     * @param processType the process type
     */
    public void setResponseProcessType(ProcessType processType) {
        _responseProcessType = processType;
    }

    /**
     * Get the type of the process named by the
     * <code>getEncodedRequestProcess</code> method.
     *
     * @return the process type.
     */
    public ProcessType getEncodedRequestProcessType() {
        return _encodedRequestProcessType;
    }

    /**
     * Sets the type of the process named by the
     * <code>getEncodedRequestProcess</code> method.
     *
     * @param encodedRequestProcessType the process type
     */
    public void setEncodedRequestProcessType(
            ProcessType encodedRequestProcessType) {
        _encodedRequestProcessType = encodedRequestProcessType;
    }

    /**
     * Get the type of the process named by the
     * <code>getEncodedResponseProcess</code> method.
     *
     * @return the process type.
     */
    public ProcessType getEncodedResponseProcessType() {
        return _encodedResponseProcessType;
    }

    /**
     * Sets the type of the process named by the
     * <code>getEncodedResponseProcess</code> method.
     *
     * @param encodedResponseProcessType the process type
     */
    public void setEncodedResponseProcessType(
            ProcessType encodedResponseProcessType) {
        _encodedResponseProcessType = encodedResponseProcessType;
    }

    /**
     * Get the WS-Trust version to use for this policy.
     *
     * @return the WS-Trust version.
     */
    public final WsTrustVersion getWsTrustVersion() {
        return _wsTrustVersion;
    }

    /**
     * Sets the WS-Trust version to use for this policy.
     *
     * @param wsTrustVersion the WS-Trust version.
     */
    public final void setWsTrustVersion(WsTrustVersion wsTrustVersion) {
        // Not checked for null; a null version makes getDisplayParameterMap throw.
        _wsTrustVersion = wsTrustVersion;
    }

    /**
     * Sets the Local URL used by this STS.
     *
     * @param localUrl the local URL
     */
    public final void setLocalUrl(String localUrl) {
        _localUrl = localUrl;
    }

    /**
     * Gets the local url used by this STS.
     *
     * @return local url used by this STS or <code>null</code> if not set.
     */
    public final String getLocalUrl() {
        return _localUrl;
    }

    /**
     * Set whether Sentry 7 compatibility is enabled.
     *
     * @param sentry7Compatible <code>true</code> if Sentry 7 compatibility is
     * enabled.
     */
    public final void setSentry7Compatible(boolean sentry7Compatible) {
        _sentry7Compatible = sentry7Compatible;
    }

    /**
     * Whether Sentry 7 compatibility is enabled.
     *
     * @return <code>true</code> if Sentry 7 compatibility is enabled.
     */
    public final boolean isSentry7Compatible() {
        return _sentry7Compatible;
    }

    /**
     * Returns a web service configurator for this policy.
     *
     * @return the configurator for the policy's WS-Trust version.
     */
    @Override
    public StsWebService getConfigurator() {
        // A new configurator is built on every call from the current version. It reflects a later
        // setWsTrustVersion only when fetched again.
        return new StsWebService(getWsTrustVersion());
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Entries are added to the map returned by the superclass, after its own entries.
        Map<String, String> map = super.getDisplayParameterMap();

        // Summary information for token issuance
        final Set<TokenType> tokenTypeSet = getTokenTypeSet();
        final Set<URI> appliesToSet = getAppliesToUriSet();
        final long lifetime = getLifetimeMillis();

        // Needs a WS-Trust version; after setWsTrustVersion(null) this throws
        // NullPointerException.
        map.put(
                ResourceBundleWrapper.LOGGING.getString("STS_POLICY_VERSION"),
                getWsTrustVersion().getNamespace());

        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_ENABLED_TOKEN_TYPES"),
                StringUtils.join(tokenTypeSet));

        // Parameters for enabled token types
        if (tokenTypeSet.contains(TokenType.SAML11)) {
            for (Map.Entry<String, String> entry :
                    getSaml11TokenConfig().getDisplayParameterMap().entrySet()) {
                // Both SAML configurations use the same labels, so each key is prefixed with the
                // enum name (for example "SAML20 " plus the label). This keeps the two sets of
                // rows from overwriting each other. Only enabled token types contribute rows.
                map.put(TokenType.SAML11.name() + " " + entry.getKey(),
                        entry.getValue());
            }
        }

        if (tokenTypeSet.contains(TokenType.SAML20)) {
            for (Map.Entry<String, String> entry :
                    getSaml20TokenConfig().getDisplayParameterMap().entrySet()) {
                map.put(TokenType.SAML20.name() + " " + entry.getKey(),
                        entry.getValue());
            }
        }

        // The joined URIs follow the set's iteration order. Choice 0 means AppliesTo is enabled,
        // and 1 means it is disabled.
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_ENABLED_APPLIESTO_URIS"),
                ResourceBundleWrapper.LOGGING.getString("STS_POLICY_APPLIESTO_URIS_VALUE", new Object[] {
                        StringUtils.join(appliesToSet),
                        isEnableAppliesTo() ? 0 : 1}));

        // Lifetime is shown in whole seconds, truncated: 90500 ms shows as 90. The second argument
        // selects choice 0 when lifetimes are enabled and 1 otherwise.
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_TOKEN_LIFETIME"),
                ResourceBundleWrapper.LOGGING.getString("STS_POLICY_TOKEN_LIFETIME_VALUE", new Object[] {
                        TimeUnit.MILLISECONDS.toSeconds(lifetime), isEnableLifetime() ? 0 : 1}));

        // Parameters for all token types
        final String signaturePolicyName = getSignaturePolicy();
        final SignaturePolicy signaturePolicy = SecurityPolicyManager.getInstance().
                getSignaturePolicy(signaturePolicyName);
        // Falls back to the stored name when the manager has no policy by that name, so an
        // unresolved policy still shows what was configured. The value is null when no name is
        // set.
        final String strSignaturePolicy =
                (signaturePolicy != null) ? signaturePolicy.getDisplayName() : signaturePolicyName;

        // Verification and encryption policy names are shown only when the matching flag is on. A
        // name kept while the flag is off displays as "".
        final String strVerificationPolicy = isVerify() ? getVerificationPolicy() : "";
        final String strEncryptionPolicy = isEncrypt() ? getEncryptionPolicy() : "";

        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SIGNATURE_POLICY"),
                strSignaturePolicy);
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SIGN_KEY_INFO"),
                LogUtils.yesNo(isSignKeyInfo()));
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_VERIFY"),
                LogUtils.yesNo(isVerify()));
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_VERIFICATION_POLICY"),
                strVerificationPolicy);
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_ENCRYPT"),
                LogUtils.yesNo(isEncrypt()));
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_ENCRYPTION_POLICY"),
                strEncryptionPolicy);

        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_REQUEST_PROCESSING"),
                ProcessDisplay.getProcessDisplay(getRequestProcess(), getRequestProcessType()));
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_RESPONSE_PROCESSING"),
                ProcessDisplay.getProcessDisplay(getResponseProcess(), getResponseProcessType()));
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_ENCODED_REQUEST_PROCESSING"),
                ProcessDisplay.getProcessDisplay(getEncodedRequestProcess(), getEncodedRequestProcessType()));
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_ENCODED_RESPONSE_PROCESSING"),
                ProcessDisplay.getProcessDisplay(getEncodedResponseProcess(), getEncodedResponseProcessType()));
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_LOCAL_URL"), getLocalUrl());
        map.put(ResourceBundleWrapper.LOGGING.getString("STS_POLICY_SENTRY_7_COMPATIBLE"),
                LogUtils.yesNo(isSentry7Compatible()));

        return map;
    }

    @Override
    public StsPolicy clone() {
        // super.clone copies field references only. Without the copies below, the clone and the
        // original would share, and mutate, the same sets and token configurations.
        final StsPolicy retval = (StsPolicy) super.clone();

        // Copy the mutable sets and token configurations
        retval._tokenTypeSet = new LinkedHashSet<TokenType>(_tokenTypeSet);
        // The token configurations are themselves shallow copies, and their _attrNames arrays stay
        // shared. Copying the sets into new LinkedHashSets keeps their order and gives the clone
        // modifiable sets, even when a setter stored an unmodifiable one.
        retval._saml11TokenConfig = _saml11TokenConfig.clone();
        retval._saml20TokenConfig = _saml20TokenConfig.clone();
        retval._requestTypeSet = new LinkedHashSet<RequestType>(_requestTypeSet);
        retval._appliesToUriSet = new LinkedHashSet<URI>(_appliesToUriSet);

        return retval;
    }

    public String getSamlMetadataProcess() {
        return _samlMetadataProcess;
    }

    public void setSamlMetadataProcess(String samlMetadataProcess) {
        _samlMetadataProcess = samlMetadataProcess;
    }

    public ProcessType getSamlMetadataProcessType() {
        return _samlMetadataProcessType;
    }

    public void setSamlMetadataProcessType(ProcessType samlMetadataProcessType) {
        _samlMetadataProcessType = samlMetadataProcessType;
    }
}
