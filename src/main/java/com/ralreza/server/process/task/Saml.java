/*
 * Holds the configuration of a SAML assertion task and, when executed, combines it with the
 * current request state to issue an assertion. Constructors and setters fill the fields, and two
 * setters also split comma- or whitespace-separated lists into arrays that execute later passes
 * on. getDisplayParameterMap shows the same fields as localized key/value pairs, blanking those
 * that the chosen format or the feature flags make irrelevant. execute picks the subject user and
 * certificate from the format and token configuration, derives an authentication-method code from
 * the process state, builds SamlSettings and hands it to SamlAssertionProcessor.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Task whose string fields (_format, _tokenConfiguration, _version) hold the string constants
 * below, while the int FORMAT_CHOICE_* and ATTR_* codes are what execute and the display map pass
 * on.
 */
@TaskLink(
    url = Saml.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public final class Saml extends AbstractTask
{
    /** The page to configure the Saml assertion task */
    public static final String LINK_URL = "/showTaskSaml.do?taskListReferenceName=%s&index=%s";
    /** property key for 'username' */
    static final String OLD_USERNAME = "username";
    /** property key for 'email' */
    public static final String EMAIL = "email";

    /** property key for 'x509' */
    public static final String X509 = "x509";

    /** property key for 'transient' */
    public static final String TRANSIENT = "transient";

    /** property key for 'unspecified' */
    public static final String UNSPECIFIED = "unspecified";

    /** property key for 'persistent' */

    public static final String PERSISTENT = "persistent";

    /** property key for 'authentication' (old code) */
    static final String OLD_AUTHENTICATION = "authentication";

    /** property key for 'attribute' (old code) */
    static final String OLD_ATTRIBUTE = "attribute";

    /** property key for 'authorization' (old code) */
    static final String OLD_AUTHORIZATION = "authorization";

    /** value key for 'email' */
    public static final int FORMAT_CHOICE_EMAIL = 0;
    /** value key for 'x509' */
    public static final int FORMAT_CHOICE_X509 = 1;
    /** value key for 'unspecified' */
    public static final int FORMAT_CHOICE_CUSTOM = 2;
    /** value key for 'persistent' */
    public static final int FORMAT_CHOICE_PERSISTENT = 3;
    /** value key for 'transient' */
    public static final int FORMAT_CHOICE_TRANSIENT = 4;

    /** property constant for dynamic */

    public static final String DYNAMIC = "dynamic";
    /** property constant for static */

    public static final String STATIC = "static";

    /** value key for old tokens */
    public static final int ATTR_OLD = 0;

    /**
     * Value-type codes ATTR_USERNAME through ATTR_COOKIE go into _subjAttrValueType and
     * _attrValueType; ATTR_OLD never stays in _attrValueType because setAttributeValueType
     * replaces it with ATTR_DN or ATTR_EMAIL.
     */
    public static final int ATTR_USERNAME = 1;

    public static final int ATTR_EMAIL = 2;

    public static final int ATTR_DN = 3;

    /**
     * With ATTR_CONSTANT the fixed _attrValue is shown in the display map, and for unspecified or
     * persistent formats execute accepts a missing user when the subject value type is this code.
     */
    public static final int ATTR_CONSTANT = 4;

    public static final int ATTR_CUSTOM = 5;

    public static final int ATTR_COOKIE = 6;

    /**
     * Version strings compared against _version; the display map shows the attribute namespace
     * only when the version equals SAML11.
     */
    public static final String SAML11 = "1.1";
    public static final String SAML20 = "2.0";

    /** The default version for SAML assumes version 1.1 */

    public static final String DEFAULT_VERSION = SAML11;

    /**
     * Confirmation-method codes stored in _confirmationMethod and passed unchanged to
     * SamlSettings.setMode in execute.
     */
    public static final int SENDER_VOUCHES = 0;

    public static final int HOLDER_OF_KEY = 1;
    /** The default confirmation method value("SENDER_VOUCHES") */
    public static final int DEFAULT_CONFIRMATION_METHOD = SENDER_VOUCHES;
    /** The default issuer name for SAML Assertions */
    public static final String DEFAULT_ISSUER = "http://www.vendor.example/gateway";
    /** The default begin time for the validity of SAML Assertions */
    public static final long DEFAULT_BEGIN = 0;
    /** The default time to live for SAML Assertions */
    public static final long DEFAULT_TTL = WSSecurity.DEFAULT_TTL_MILLIS;
    /** The default name for the SAML attribute name */
    public static final String DEFAULT_ATTRIBUTE_NAME = "User";
    /** The default namespace for the SAML Attribute */
    public static final String DEFAULT_ATTRIBUTE_NAMESPACE = "http://www.vendor.example/gateway";
    /** The default type of the SAML attribute value ("USERNAME") */
    public static final int DEFAULT_ATTRIBUTE_VALUE_TYPE = ATTR_USERNAME;

    /**
     * Empty default for the constant attribute value, which is only shown when the attribute value
     * type is ATTR_CONSTANT.
     */
    public static final String DEFAULT_ATTRIBUTE_VALUE = "";

    public static final String DEFAULT_AUTHORIZED_RESOURCE = "";

    /**
     * Default authorization namespace used by the no-argument constructor and shown only when
     * authorization is enabled.
     */
    public static final String DEFAULT_AUTHORIZED_NAMESPACE = "urn:oasis:names:tc:SAML:1.0:action:rwedc-negation";

    /**
     * Default action list; setAuthorizedAction turns this single word into a one-element action
     * array.
     */
    public static final String DEFAULT_AUTHORIZED_ACTIONS = "Execute";

    /**
     * Either SAML11 or SAML20 in the shown code; it is passed to SamlSettings.setVersion after
     * construction rather than through the settings constructor.
     */
    private String _version;
    /**
     * One of SENDER_VOUCHES or HOLDER_OF_KEY.
     */
    private int _confirmationMethod;
    private String _issuer;
    /**
     * Not set by either constructor, so it stays empty until setAudience is called; execute passes
     * it to SamlSettings.setOrganization.
     */
    private String _audience = "";
    private boolean _begins;
    /**
     * Offset in milliseconds; the display map shows it in minutes and only when _begins is true.
     */
    private long _timeToBeginMillis;
    private boolean _expires;
    /**
     * Lifetime in milliseconds; shown in minutes only when _expires is true.
     */
    private long _timeToLiveMillis;
    private boolean _noCache;
    /**
     * One of EMAIL, X509, TRANSIENT, UNSPECIFIED or PERSISTENT, and it drives both the display
     * branches and how execute resolves the subject.
     */
    private String _format;
    private boolean _isAuthentication;
    private boolean _isAttribute;
    private boolean _isAuthorization;
    /**
     * DYNAMIC takes the user and certificate from the request context; STATIC uses the configured
     * _user or _certAlias instead.
     */
    private String _tokenConfiguration;
    /**
     * Name looked up through AccessManager in execute only for the static email configuration.
     */
    private String _user;
    /**
     * Alias resolved through PKIManager in execute only for the static x509 configuration.
     */
    private String _certAlias;
    private String _subjAttrName;
    private int _subjAttrValueType;
    /**
     * Raw list as entered; _attrNamesArray is its tokenized form, and setAttributeNames keeps the
     * two in step.
     */
    private String _attrNames;
    private String[] _attrNamesArray;
    private String _attrNamespace;
    private int _attrValueType;
    private String _attrValue;
    private String _authResource;
    private String _authNamespace;
    /**
     * Raw action list; _authActionArray is its tokenized form, rebuilt on every
     * setAuthorizedAction call.
     */
    private String _authActions;
    private String[] _authActionArray;
    private boolean _sign;
    /**
     * Defaults to true and is not a constructor parameter, so only setSignKeyInfo changes it.
     */
    private boolean _signKeyInfo = true;
    private String _sigKeyType;
    private boolean _includeCerts;
    private String _sigPolicy;
    private boolean _useFormat;
    private boolean _useIpAddress;

    /**
     * Not set by either constructor, so it starts false; execute passes it to
     * SamlSettings.setAnonymous.
     */
    private boolean _useAdvice;


    /**
     * Creates a SAML task with default values.
     */
    public Saml()
    {
        // Defaults: version 1.1, sender-vouches, start time and expiry on, email format with
        // dynamic configuration, authentication only, signing on with key type "policy", and the
        // default attribute name as both the subject attribute name and the single attribute name.
        this(DEFAULT_VERSION, DEFAULT_CONFIRMATION_METHOD, DEFAULT_ISSUER, true, DEFAULT_BEGIN, true,
                DEFAULT_TTL, false, EMAIL, true, false, false, DYNAMIC, "", "", DEFAULT_ATTRIBUTE_NAME,
                DEFAULT_ATTRIBUTE_VALUE_TYPE, DEFAULT_ATTRIBUTE_NAMESPACE, DEFAULT_ATTRIBUTE_NAME, DEFAULT_ATTRIBUTE_VALUE_TYPE,
                DEFAULT_ATTRIBUTE_VALUE, DEFAULT_AUTHORIZED_RESOURCE, DEFAULT_AUTHORIZED_NAMESPACE, DEFAULT_AUTHORIZED_ACTIONS, true,
                "policy", false, "", true, false);
    }

    /**
     * Creates a SAML task with the provided parameters.
     */
    public Saml(final String version, final int confirmationMethod, final String issuer,
            final boolean begins, final long timeToBeginMillis, final boolean expires, final long timeToLiveMillis, final boolean noCache,
            final String format, final boolean isAuthentication,
            final boolean isAttribute, final boolean isAuthorization, final String tokenConfiguration, final String user,
            final String certAlias,
            final String subjAttrName,
            final int subjAttrValueType,
            final String attrNamespace,
            final String attrNames,
            final int attrValueType,
            final String attrValue, final String authResource, final String authNamespace,
            final String authActions,
            final boolean sign, final String sigKeyType, final boolean includeCerts, final String sigPolicy,
            final boolean useFormat, final boolean useIpAddress)
    {
        _version = version;
        _confirmationMethod = confirmationMethod;
        _issuer = issuer;
        _begins = begins;
        _timeToBeginMillis = timeToBeginMillis;
        _expires = expires;
        _timeToLiveMillis = timeToLiveMillis;
        _noCache = noCache;
        // _format must be assigned before setAttributeValueType runs below, because an ATTR_OLD
        // value type is resolved by reading _format.
        _format = format;
        _isAuthentication = isAuthentication;
        _isAttribute = isAttribute;
        _isAuthorization = isAuthorization;
        _tokenConfiguration = tokenConfiguration;
        _user = user;
        _certAlias = certAlias;
        _subjAttrName = subjAttrName;
        _subjAttrValueType = subjAttrValueType;
        _attrNamespace = attrNamespace;
        // Goes through the setter so that _attrNamesArray is built at once; a null argument leaves
        // both name fields null.
        setAttributeNames(attrNames);
        setAttributeValueType(attrValueType);
        _attrValue = attrValue;
        _authResource = authResource;
        _authNamespace = authNamespace;
        // Goes through the setter so that _authActionArray is built; authActions must not be null
        // here, because StringTokenizer is built directly from it.
        setAuthorizedAction(authActions);
        _sign = sign;
        _sigKeyType = sigKeyType;
        _includeCerts = includeCerts;
        _sigPolicy = sigPolicy;
        _useFormat = useFormat;
        _useIpAddress = useIpAddress;
    }


    public String getSamlVersion()
    {
        return _version;

    }

    public void setSamlVersion(final String version)
    {
        _version = version;
    }

    public int getConfirmationMethod()
    {
        return _confirmationMethod;
    }

    public void setConfirmationMethod(final int confirmationMethod)
    {
        _confirmationMethod = confirmationMethod;
    }


    public String getIssuer()
    {
        return _issuer;
    }

    public void setIssuer(final String issuer)
    {
        _issuer = issuer;
    }

    public String getAudience()
    {
        return _audience;
    }

    public void setAudience(final String audience)
    {
        _audience = audience;
    }

    public boolean isBegins()
    {
        return _begins;
    }

    public void setBegins(final boolean begins)
    {
        _begins = begins;
    }

    public long getBeginMillis()
    {
        return _timeToBeginMillis;
    }

    public void setBeginMillis(final long timeToBeginMillis)
    {
        _timeToBeginMillis = timeToBeginMillis;
    }

    public long getBeginMins()
    {
        // TimeUnit conversion truncates, so 90000 ms gives 1 minute and anything under 60000 ms
        // gives 0.
        return TimeUnit.MILLISECONDS.toMinutes(_timeToBeginMillis);
    }

    public boolean isExpires()
    {
        return _expires;
    }

    public void setExpires(final boolean expires)
    {
        _expires = expires;
    }

    public long getTtl()
    {
        return _timeToLiveMillis;
    }

    public void setTtl(final long timeToLiveMillis)
    {
        _timeToLiveMillis = timeToLiveMillis;
    }

    public long getTimeToLiveMins()
    {
        // Truncates like getBeginMins, e.g. 150000 ms gives 2 minutes.
        return TimeUnit.MILLISECONDS.toMinutes(_timeToLiveMillis);
    }

    public boolean isNoCache()
    {
        return _noCache;
    }

    public void setNoCache(final boolean noCache)
    {
        _noCache = noCache;
    }


    public String getFormat()
    {
        return _format;
    }

    public void setFormat(final String format)
    {
        _format = format;
    }

    public boolean isAuthentication()
    {
        return _isAuthentication;
    }

    public void setAuthentication(final boolean isAuthentication)
    {
        _isAuthentication = isAuthentication;
    }


    public boolean isAttribute()
    {
        return _isAttribute;
    }

    public void setAttribute(final boolean isAttribute)
    {
        _isAttribute = isAttribute;
    }


    public boolean isAuthorization()
    {
        return _isAuthorization;
    }

    public void setAuthorization(final boolean isAuthorization)
    {
        _isAuthorization = isAuthorization;
    }

    public String getTokenConfiguration()
    {
        return _tokenConfiguration;
    }

    public void setTokenConfiguration(String tokenConfiguration)
    {
        _tokenConfiguration = tokenConfiguration;
    }

    @DependsOn(type = UserPolicy.class, methodName = "isEmail")
    public String getUser()
    {
        return _user;
    }

    public void setUser(final String user)
    {
        _user = user;
    }

    @DependsOn(type = FSTrustedX509Certificate.class, methodName = "isX509")
    public String getCertAlias()
    {
        return _certAlias;
    }

    public boolean isX509()
    {
        // True only for the x509 format with the static configuration, which is the case in which
        // execute resolves the certificate from getCertAlias.
        return X509.equals(getFormat()) && isStatic();
    }

    private boolean isStatic()
    {
        return STATIC.equals(getTokenConfiguration());
    }

    public void setCertAlias(final String certAlias)
    {
        _certAlias = certAlias;
    }

    public String getSubjectAttributeName()
    {
        return _subjAttrName;
    }

    public void setSubjectAttributeName(String subjAttrName)
    {
        _subjAttrName = subjAttrName;
    }

    public int getSubjectAttributeValueType()
    {
        return _subjAttrValueType;
    }

    public void setSubjectAttributeValueType(final int subjAttrValueType)
    {
        _subjAttrValueType = subjAttrValueType;
    }

    public String getAttributeNamespace()
    {
        return _attrNamespace;
    }

    public void setAttributeNamespace(String attrNamespace)
    {
        _attrNamespace = attrNamespace;
    }


    public String[] getAttributeNamesArray()
    {
        // Returns the internal array itself, which is why clone copies it instead of sharing it.
        return _attrNamesArray;
    }

    public String getAttributeNames()
    {
        return _attrNames;
    }

    public void setAttributeNames(final String attrNames)
    {
        // A null argument is ignored and leaves the previous raw string and array as they were.
        if (attrNames != null)
        {
            _attrNames = attrNames;
            List<String> list = new ArrayList<String>();
            // Spaces, tabs, line breaks and commas all separate names, and runs of them give no
            // empty tokens, so "User, Role\tGroup" gives [User, Role, Group] and a blank string
            // gives an empty array.
            final StringTokenizer tokens = new StringTokenizer(attrNames, " \t\n\r\f,");
            while (tokens.hasMoreTokens())
            {
                list.add(tokens.nextToken());
            }
            _attrNamesArray = list.toArray(new String[0]);
        }
    }

    public int getAttributeValueType()
    {
        return _attrValueType;
    }

    public void setAttributeValueType(final int attrValueType)
    {
        // The legacy value 0 is mapped from the current format: x509 gives ATTR_DN and every other
        // format, including a null one, gives ATTR_EMAIL.
        if (attrValueType == ATTR_OLD)
        {
            if (X509.equals(_format))
            {
                _attrValueType = ATTR_DN;
            }
            else
            {
                _attrValueType = ATTR_EMAIL;
            }
        }
        else
        {
            _attrValueType = attrValueType;
        }
    }

    public String getAttributeValue()
    {
        return _attrValue;
    }

    public void setAttributeValue(String attrValue)
    {
        _attrValue = attrValue;
    }

    public String getAuthorizedResource()
    {
        return _authResource;
    }

    public void setAuthorizedResource(String authResource)
    {
        _authResource = authResource;
    }

    public String getAuthorizedNamespace()
    {
        return _authNamespace;
    }

    public void setAuthorizedNamespace(String authNamespace)
    {
        _authNamespace = authNamespace;
    }


    public String[] getAuthorizedActions()
    {
        // Internal array, rebuilt only by setAuthorizedAction and copied by clone.
        return _authActionArray;
    }


    public String getAuthorizedAction()
    {
        return _authActions;
    }


    public void setAuthorizedAction(final String authActions)
    {
        _authActions = authActions;
        final List<String> list = new ArrayList<String>();
        // Same delimiters as setAttributeNames, so "Execute, Read" gives [Execute, Read]; unlike
        // that setter, null input is not skipped.
        final StringTokenizer tokens = new StringTokenizer(_authActions, " \t\n\r\f,");
        while (tokens.hasMoreTokens())
        {
            list.add(tokens.nextToken());
        }
        _authActionArray = list.toArray(new String[0]);
    }


    public boolean isSign()
    {
        return _sign;
    }

    public void setSign(final boolean sign)
    {
        _sign = sign;
    }

    public String getSigKeyType()
    {
        return _sigKeyType;
    }

    public void setSigKeyType(final String sigKeyType)
    {
        _sigKeyType = sigKeyType;
    }

    public boolean isIncludeCerts()
    {
        return _includeCerts;
    }

    public void setIncludeCerts(final boolean includeCerts)
    {
        _includeCerts = includeCerts;
    }


    @DependsOn(type = SignaturePolicy.class, methodName = "isSign")
    public String getSigPolicy()
    {
        return _sigPolicy;
    }

    public void setSigPolicy(String sigPolicy)
    {
        _sigPolicy = sigPolicy;
    }

    public boolean isSignKeyInfo()
    {
        return _signKeyInfo;
    }

    public void setSignKeyInfo(final boolean signKeyInfo)
    {
        _signKeyInfo = signKeyInfo;
    }

    public boolean isUseFormat()
    {
        return _useFormat;
    }

    public void setUseFormat(final boolean useFormat)
    {
        _useFormat = useFormat;
    }

    public boolean isUseIpAddress()
    {
        return _useIpAddress;
    }

    public void setUseIpAddress(final boolean useIpAddress)
    {
        _useIpAddress = useIpAddress;
    }

    public boolean isUseAdvice()
    {
        return _useAdvice;
    }

    public void setUseAdvice(final boolean useAdvice)
    {
        _useAdvice = useAdvice;
    }

    public void setParentElementXPath(XPath parentXPath)
    {
        // Intentionally left empty.
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // Starts from the parent's entries and then adds one localized entry per SAML setting;
        // fields left "" below are shown blank.
        Map<String, String> map = super.getDisplayParameterMap();

        String user = "";
        String certAlias = "";
        String begin = "";
        String timeToLive = "";
        String tokenConfiguration = "";
        String subjAttrName = "";
        String attrNamespace = "";
        String attrNames = "";
        String attrValue = "";
        String authResource = "";
        String authNamespace = "";
        String authActions = "";
        String sigKeyType = "";
        String includeCerts = "";
        String sigPolicy = "";
        String useIpAddress = "";
        // These defaults stay in force for any branch that does not overwrite them, so a format
        // outside the five known strings displays as the email choice.
        int formatChoice = FORMAT_CHOICE_EMAIL;
        int attrValueChoice = ATTR_OLD;
        int subjAttrValueChoice = ATTR_OLD;
        if (_begins)
        {
            begin = Long.toString(TimeUnit.MILLISECONDS.toMinutes(_timeToBeginMillis));
        }

        if (_expires)
        {
            timeToLive = Long.toString(TimeUnit.MILLISECONDS.toMinutes(_timeToLiveMillis));
        }

        // Unspecified and persistent formats share the subject-attribute display: the choice code
        // is the stored subject value type, and the attribute name is shown unless that type is
        // ATTR_USERNAME.
        if (UNSPECIFIED.equals(_format) || PERSISTENT.equals(_format))
        {
            if (UNSPECIFIED.equals(_format))
            {
                formatChoice = FORMAT_CHOICE_CUSTOM;
            }
            else
            {
                formatChoice = FORMAT_CHOICE_PERSISTENT;
            }
            subjAttrValueChoice = _subjAttrValueType;
            if (subjAttrValueChoice != ATTR_USERNAME)
            {
                subjAttrName = _subjAttrName;
            }
        }
        else if (TRANSIENT.equals(_format))
        {
            // Transient format shows neither the token configuration nor any user, certificate or
            // subject attribute.
            formatChoice = FORMAT_CHOICE_TRANSIENT;
        }
        else
        {
            if (X509.equals(_format))
            {
                formatChoice = FORMAT_CHOICE_X509;
            }

            // The email and x509 formats (and any unknown format) show the token configuration,
            // and with STATIC also the fixed user for email or the certificate alias otherwise.
            tokenConfiguration = _tokenConfiguration;
            if (STATIC.equals(_tokenConfiguration))
            {
                if (EMAIL.equals(_format))
                {
                    // Static & Email
                    user = _user;
                }
                else
                {
                    // Static & X509
                    certAlias = _certAlias;
                }
            }
        }
        // Use of the IP address is only shown when the authentication statement is enabled.
        if (_isAuthentication)
        {
            useIpAddress = LogUtils.yesNo(_useIpAddress);
        }
        if (_isAttribute)
        {
            // Namespace is shown only for version 1.1; for other versions it stays blank even when
            // attributes are enabled.
            if (SAML11.equals(_version))
            {
                attrNamespace = _attrNamespace;
            }
            attrNames = _attrNames;

            attrValueChoice = _attrValueType;
            // The constant attribute value is only shown when the value type is ATTR_CONSTANT.
            if (attrValueChoice == ATTR_CONSTANT)
            {
                attrValue = _attrValue;
            }
        }
        if (_isAuthorization)
        {
            authResource = _authResource;
            authNamespace = _authNamespace;
            authActions = _authActions;
        }
        // Signature key type, certificate inclusion and policy are shown only when signing is on,
        // though sign-key-info is always shown below.
        if (_sign)
        {
            sigKeyType = _sigKeyType;
            includeCerts = LogUtils.yesNo(_includeCerts);
            sigPolicy = _sigPolicy;
        }

        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_VERSION"), _version);
        // The confirmation method, format, and both value-type codes are passed to the bundle
        // lookup along with their keys instead of being shown as raw numbers.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_CONFIRMATION_METHOD"),
                ResourceBundleWrapper.LOGGING.getString("TASK_SAML_CONFIRMATION_METHOD_CHOICE",_confirmationMethod));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ISSUER"), _issuer);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_AUDIENCE"), _audience);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_INCLUDE_START_TIME"), LogUtils.yesNo(_begins));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_TIME_TO_START"), begin);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ASSERTION_EXPIRES"), LogUtils.yesNo(_expires));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_TIME_TO_EXPIRE"), timeToLive);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_DISALLOW_CACHING"), LogUtils.yesNo(_noCache));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_FORMAT"),
                ResourceBundleWrapper.LOGGING.getString("TASK_SAML_FORMAT_CHOICE",formatChoice));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_AUTHENTICATION"), LogUtils.yesNo(_isAuthentication));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ATTRIBUTE"), LogUtils.yesNo(_isAttribute));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_AUTHORIZATION"), LogUtils.yesNo(_isAuthorization));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_TOKEN_CONFIGURATION"), tokenConfiguration);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_USER"), user);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_CERTIFICATE"), certAlias);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_SUBJECT_ATTRIBUTE_VALUE_TYPE"),
                ResourceBundleWrapper.LOGGING.getString("TASK_SAML_SUBJECT_ATTRIBUTE_VALUE_TYPE_CHOICE",subjAttrValueChoice));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_SUBJECT_ATTRIBUTE_NAME"), subjAttrName);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ATTRIBUTE_NAMESPACE"), attrNamespace);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ATTRIBUTE_NAMES"), attrNames);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ATTRIBUTE_VALUE_TYPE"),
                ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ATTRIBUTE_VALUE_TYPE_CHOICE",attrValueChoice));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_ATTRIBUTE_VALUE"), attrValue);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_AUTHORIZED_RESOURCE"), authResource);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_AUTHORIZED_NAMESPACE"), authNamespace);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_AUTH_ACTION"), authActions);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_SIGN_ASSERTION"), LogUtils.yesNo(_sign));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_SIG_KEY_TYPE"), sigKeyType);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_INCLUDE_CERTS"), includeCerts);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_SIGN_KEY_INFO"), LogUtils.yesNo(_signKeyInfo));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_SIGN_POLICY"), sigPolicy);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_USE_FORMAT"), LogUtils.yesNo(_useFormat));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_USE_IP"), useIpAddress);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_SAML_USE_ADVICE"), LogUtils.yesNo(_useAdvice));

        return map;
    }

    public boolean isEmail()
    {
        // True only for the email format with the static configuration, the case in which execute
        // looks the user up by getUser.
        return EMAIL.equals(getFormat()) && isStatic();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final DataFunnel dataFunnel, final ProcessState cxt) throws ProcessException
    {
        try
        {
            final String version = getSamlVersion();
            final String format = getFormat();
            AccessUser user = cxt.getAccessUser();
            AccessUser userPolicy = null;
            final X509Certificate cert = cxt.getCertificate();
            X509Certificate userCert = null;
            // Any token configuration other than DYNAMIC, including null, takes the static paths
            // below.
            boolean isDynamic = DYNAMIC.equals(getTokenConfiguration());
            final AccessManager instance = AccessManager.getInstance();
            final PKIManager pkiManager = PKIManager.getInstance();
            final String certAlias = getCertAlias();

            int formatChoice;
            // For x509, the dynamic path takes both the request certificate and the request user,
            // and the static path takes only the certificate found under the alias, so userPolicy
            // stays null there.
            if (X509.equals(format))
            {
                formatChoice = FORMAT_CHOICE_X509;
                if (isDynamic)
                {
                    userCert = cert;
                    userPolicy = user;
                }
                else
                {
                    userCert = pkiManager.getX509Certificate(certAlias);
                }
                // Fails only when neither a user nor a certificate was found; the log entry is
                // skipped for an aborted context, but the ProcessException is thrown either way.
                if (userPolicy == null && userCert == null)
                {
                    if (!cxt.isAborted())
                    {
                        SYSTEM_LOG.info("FSP_NO_CERTIFICATE");
                    }
                    throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_NO_CERTIFICATE"));
                }
            }
            else if (EMAIL.equals(format))
            {
                formatChoice = FORMAT_CHOICE_EMAIL;
                // For email, the dynamic path uses the request user and certificate, while the
                // static path resolves the configured user name and leaves userCert null.
                if (isDynamic)
                {
                    userPolicy = user;
                    userCert = cert;
                }
                else
                {
                    userPolicy = instance.getUserPolicy(getUser());
                }
                if (userPolicy == null && userCert == null)
                {
                    if (!cxt.isAborted())
                    {
                        SYSTEM_LOG.info("FSP_USER_NOT_IDENTIFIED");
                    }

                    throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED"));
                }
            }
            else if (TRANSIENT.equals(format))
            {
                formatChoice = FORMAT_CHOICE_TRANSIENT;
                // Transient format uses whatever request user exists with no null check and never
                // sets a certificate.
                userPolicy = user;
            }
            else
            {
                // Every remaining format lands here; anything other than unspecified is treated as
                // persistent.
                if (UNSPECIFIED.equals(format))
                {
                    formatChoice = FORMAT_CHOICE_CUSTOM;
                }
                else
                {
                    formatChoice = FORMAT_CHOICE_PERSISTENT;
                }
                userPolicy = user;
                // A missing request user is accepted only when the subject value comes from a
                // constant; for example, persistent format with ATTR_USERNAME and no user throws.
                if (userPolicy == null && getSubjectAttributeValueType() != ATTR_CONSTANT)
                {
                    if (!cxt.isAborted())
                    {
                        SYSTEM_LOG.info("FSP_USER_NOT_IDENTIFIED");
                    }

                    throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED"));
                }
            }
            final int authenticationMethod = getSamlAuthenticationMethod(cxt);
            // The constructor passes null for one argument; version, mode, audience, sign-key-info
            // and advice are applied through setters afterwards.
            final SamlSettings settings = new SamlSettings(getIssuer(), this.isBegins(),
                    getBeginMillis(), this.isExpires(), getTtl(), this.isNoCache(),
                    formatChoice, this.isAuthentication(),
                    this.isAttribute(), this.isAuthorization(), userPolicy, userCert,
                    authenticationMethod, getSubjectAttributeName(), getSubjectAttributeValueType(),
                    getAttributeNamespace(), getAttributeNamesArray(), getAttributeValueType(),
                    getAttributeValue(), getAuthorizedResource(), getAuthorizedNamespace(),
                    getAuthorizedActions(), this.isSign(), getSigKeyType(),
                    this.isIncludeCerts(), getSigPolicy(), this.isUseFormat(), this.isUseIpAddress(),
                    null, dataFunnel, cxt );

            settings.setVersion(version);
            settings.setMode(getConfirmationMethod());
            settings.setOrganization(getAudience());
            settings.setSignKeyInfo(this.isSignKeyInfo());
            settings.setAnonymous(this.isUseAdvice());

            SamlAssertionProcessor.issueAssertion(settings);

        }
        catch (final SecurityProcessingException e)
        {
            // Security failures from issuing the assertion are rethrown as ProcessException so
            // that callers see only that one checked type.
            throw new ProcessException(e);
        }
    }

    /**
     * Maps process-state flags to an int code with a fixed precedence: keep-alive first, then
     * forwarded, then persistent, then authenticated.
     */
    public static int getSamlAuthenticationMethod(final ProcessState cxt)
    {
        final int authenticationMethod;
        // Under keep-alive only authentication matters: authenticated gives 3 and otherwise 0,
        // whatever the forwarded or persistent flags are.
        if (cxt.isKeepAlive())
        {
            if (cxt.isAuthenticated())
            {
                authenticationMethod = 3;
            }
            else
            {
                authenticationMethod = 0;
            }
        }
        else if (cxt.isForwarded())
        {
            authenticationMethod = 4;
        }
        else
        {
            // A request that is not keep-alive and not forwarded gives 1 when persistent;
            // otherwise authenticated gives 2 and unauthenticated gives 5, e.g. a plain
            // authenticated request yields 2.
            if (cxt.isPersistent())
            {
                authenticationMethod = 1;
            }
            else
            {
                if (cxt.isAuthenticated())
                {
                    authenticationMethod = 2;
                }
                else
                {
                    authenticationMethod = 5;
                }
            }
        }
        return authenticationMethod;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_SAML");
    }


    /**
     * The SAML task does not support streaming.
     *
     * @return <code>false</code>
     */
    @Override
    public boolean supportsStreaming()
    {
        return false;
    }


    @Override
    public Saml clone()
    {
        // super.clone gives a field-by-field copy, so the two token arrays would be shared without
        // the copies below.
        final Saml saml = (Saml) super.clone();

        // Both arrays are copied when present, so a caller who changes the array from
        // getAttributeNamesArray or getAuthorizedActions on one task does not change the other.
        if (this._attrNamesArray != null)
        {
            saml._attrNamesArray = this._attrNamesArray.clone();
        }
        if (this._authActionArray != null)
        {
            saml._authActionArray = this._authActionArray.clone();
        }

        return saml;
    }
}
