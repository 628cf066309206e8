/*
 * Signs XML in the pipeline, holding the options that shape the signature and passing them to the
 * security checker at execution time. The setters for signature type, transform and key type
 * accept only their listed constants and throw IllegalArgumentException otherwise, while the key
 * source is limited to user or policy. secureExecute first resolves the key alias and algorithms,
 * either from the identified user's signing key or from a named SignaturePolicy. It then packs
 * them with the task options, funnel and state into an XmlSignaturePolicy and calls sign.
 * getDisplayParameterMap renders the same options and applies the same key type and key source
 * rules as secureExecute.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.XmlSignaturePolicy;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * Extends AbstractSecurityTask, which supplies the XPaths, namespaces, policy name and on-error
 * setting used below; the signing itself happens in secureExecute.
 */
@TaskLink(url = Signature.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/signature.png")
public class Signature
        extends AbstractSecurityTask
{
    /**
     * Format string with two placeholders: the task list reference name and the task index.
     */
    public static final String LINK_URL =
            "/showTaskSign.do?taskListReferenceName=%s&index=%s";

    /**
     * The only two accepted key source values; setKeySource and setKeyType(String) refuse any
     * other string.
     */
    public static final String USER   = "user";
    public static final String POLICY = "policy";

    /**
     * Type for enveloped signatures.
     */
    public static final int ENVELOPED_SIGNATURE = 0;

    /**
     * Type for enveloping signatures.
     */
    public static final int ENVELOPING_SIGNATURE = 1;

    /**
     * Type for wss-2002 signatures.
     */
    public static final int WSS_2002_SIGNATURE = 2;

    /**
     * Type for wss-2004 signatures.
     */
    public static final int WSS_2004_SIGNATURE = 3;

    /**
     * Type for wss 1.1 signatures.
     */
    public static final int WSS_1_1_SIGNATURE = 4;

    /**
     * Type for 'none' KeyInfo.
     */
    public static final int KEY_TYPE_NONE = 0;

    /**
     * Type for KeyName KeyInfo.
     */
    public static final int KEY_TYPE_KEY_NAME = 1;

    /**
     * Type for Subject Key Identifier KeyInfo.
     */
    public static final int KEY_TYPE_SUBJECT_KEY_IDENTIFIER = 2;

    /**
     * Type for x509 KeyInfo.
     */
    public static final int KEY_TYPE_X509 = 3;

    /**
     * Type for x509 IssuerSerial KeyInfo.
     */
    public static final int KEY_TYPE_X509_ISSUER_SERIAL = 4;

    /**
     * Type for Thumb print SHA1 KeyInfo.
     */
    public static final int KEY_TYPE_THUMB_PRINT_SHA1 = 5;

    /** Type for SAML KeyInfo.
     */
    public static final int KEY_TYPE_SAML = 6;

    /**
     * The defaults match what the no-argument constructor passes through the setters, except for
     * the SOAP action.
     */
    private int     _signatureType      = ENVELOPED_SIGNATURE;
    private String  _transform          = "canonical";
    private boolean _signSignatures     = true;
    private boolean _signKeyInfo        = true;
    private boolean _signAttachments    = false;
    private boolean _includeCerts        = false;
    private String  _keySource   = POLICY;
    private boolean _mustUnderstand     = true;
    /**
     * Starts empty, but both constructors overwrite it; the no-argument constructor sets a string
     * of two double quote characters.
     */
    private String  _strSoapAction       = "";
    /**
     * Used only when includeCerts is true; otherwise KEY_TYPE_NONE is applied, both when signing
     * and in the display map.
     */
    private int     _keyType            = KEY_TYPE_X509;
    /**
     * This field and the three boolean flags below it are not set by any constructor. They keep
     * Java's defaults of false until their setters are called.
     */
    private boolean _useInclusiveNamespaces;
    private String  _strInclusiveNamespaces      = "";
    private boolean _useXmlId;
    private boolean _signObject;
    private boolean _useSamlKeyIdentifier;

    public Signature()
    {
        // Empty name and display name, and no XPaths.
        this("", "", new XPath[0], ENVELOPED_SIGNATURE,
                "canonical", true, true, false,
                false, POLICY, true, "\"\"");
    }

    /**
     * Create a new signature task.
     *
     * @param name task name
     * @param displayName task display name
     * @param xpaths xpath configurations
     * @param signatureType signature type used to sign XML
     * @param transform transform algorithm definition
     * @param signSignatures true sign signatures as well.
     * @param signKeyInfo true sign key info as well.
     * @param signAttachments true sign attachment objects
     * @param includeCerts True, if key information should be included.
     * @param keySource The key source, user or policy.
     * @param mustUnderstand the mustUnderstand flag.
     * @param strSoapAction SOAP action string
     */
    public Signature(final String name,
                     final String displayName,
                     final XPath[] xpaths,
                     final int signatureType,
                     final String transform,
                     final boolean signSignatures,
                     final boolean signKeyInfo,
                     final boolean signAttachments,
                     final boolean includeCerts,
                     final String keySource,
                     final boolean mustUnderstand,
                     final String strSoapAction)
    {
        // super instantiation
        super(name, displayName, xpaths);

        // set the fields
        setSignatureType(signatureType);
        // An unknown signature type or transform makes construction throw IllegalArgumentException
        // from these setters; a null transform keeps the canonical default.
        setSignatureTransform(transform);
        setSignSignatures(signSignatures);
        setSignKeyInfo(signKeyInfo);
        setSignAttachments(signAttachments);
        setIncludeCerts(includeCerts);
        // An unrecognized key source is not stored, so the field keeps its POLICY default.
        setKeySource(keySource);
        setMustUnderstand(mustUnderstand);
        setSoapAction(strSoapAction);
    }

    public int getSignatureType()
    {
        return _signatureType;
    }

    public void setSignatureType(final int signatureType)
    {
        // Accepts only the five signature type constants, 0 through 4. For example, 5 throws
        // IllegalArgumentException with the value in the message.
        if (signatureType == ENVELOPED_SIGNATURE ||
            signatureType == ENVELOPING_SIGNATURE ||
            signatureType == WSS_2002_SIGNATURE ||
            signatureType == WSS_2004_SIGNATURE ||
            signatureType == WSS_1_1_SIGNATURE) {
            this._signatureType = signatureType;
        }
        else {
            throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING
                    .getString("TS_INVALID_SIGNATURE_TYPE", signatureType));
        }
    }

    public String getSignatureTransform()
    {
        return _transform;
    }

    public void setSignatureTransform(String transform)
    {
        // A null transform is ignored and the current value kept; any non-null value outside the
        // four names throws.
        if (transform != null) {
            if (transform.equals("canonical") ||
                transform.equals("canonicalwc") ||
                transform
                        .equals("exclusive") ||
                transform
                        .equals("exclusivewc")) {
                this._transform = transform;
            }
            else {
                throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING
                        .getString("TS_INVALID_SIGNATURE_TRANSFORM", transform));
            }
        }
    }

    public boolean isSignSignatures()
    {
        return _signSignatures;
    }

    public void setSignSignatures(final boolean signSignatures)
    {
        this._signSignatures = signSignatures;
    }

    public boolean isSignKeyInfo()
    {
        return _signKeyInfo;
    }

    public void setSignKeyInfo(final boolean signKeyInfo)
    {
        this._signKeyInfo = signKeyInfo;
    }

    /**
     * Whether attachments are signed.
     *
     * @return true or false.
     */
    public boolean isSignAttachments()
    {
        return _signAttachments;
    }

    /**
     * Changes whether attachments are signed.
     *
     * @param newSignAttachments true or false.
     */
    public void setSignAttachments(final boolean newSignAttachments)
    {
        this._signAttachments = newSignAttachments;
    }

    /**
     * Whether key information is included; if not, the key type none is used.
     *
     * @return true or false.
     */
    public boolean isIncludeCerts()
    {
        return _includeCerts;
    }

    /**
     * Changes whether key information is included.
     *
     * @param newIncludeCerts true or false.
     */
    public void setIncludeCerts(final boolean newIncludeCerts)
    {
        this._includeCerts = newIncludeCerts;
    }

    public String getTransform()
    {
        return _transform;
    }

    public void setTransform(final String transform)
    {
        // Writes the same field as setSignatureTransform, but without its check on the name.
        this._transform = transform;
    }

    public String getKeySource()
    {
        return _keySource;
    }

    public void setKeySource(final String keySource)
    {
        // Stores only user or policy. Any other value, including null, keeps the old source and
        // only marks the task to be saved.
        if (USER.equals(keySource) || POLICY.equals(keySource)) {
            this._keySource = keySource;
        }
        else {
            setMarkedToBeSaved(true);
        }
    }

    public void setKeyType(final String newKeySource)
    {
        // This String overload writes the key source, not the key type. It marks the task to be
        // saved only when it accepts the value and ignores any other input.
        if ((USER.equals(newKeySource) || POLICY.equals(newKeySource))) {
            this._keySource = newKeySource;
            setMarkedToBeSaved(true);
        }
    }

    public int getKeyType()
    {
        return _keyType;
    }

    public void setKeyType(final int keyType)
    {
        // Accepts the seven key type constants, 0 through 6.
        if (keyType == KEY_TYPE_NONE ||
            keyType == KEY_TYPE_KEY_NAME ||
            keyType == KEY_TYPE_SAML ||
            keyType == KEY_TYPE_SUBJECT_KEY_IDENTIFIER ||
            keyType == KEY_TYPE_THUMB_PRINT_SHA1 ||
            keyType == KEY_TYPE_X509 ||
            keyType == KEY_TYPE_X509_ISSUER_SERIAL) {
            this._keyType = keyType;
        }
        else {
            throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING
                    .getString("TS_INVALID_KEY_TYPE", keyType));
        }
    }

    public boolean isMustUnderstand()
    {
        return _mustUnderstand;
    }

    public void setMustUnderstand(final boolean mustUnderstand)
    {
        _mustUnderstand = mustUnderstand;
    }

    public String getSoapAction()
    {
        return _strSoapAction;
    }

    public void setSoapAction(final String soapAction)
    {
        _strSoapAction = soapAction;
    }

    public boolean isUseInclusiveNamespaces()
    {
        return _useInclusiveNamespaces;
    }

    public void setUseInclusiveNamespaces(final boolean inclusiveNamespaces)
    {
        _useInclusiveNamespaces = inclusiveNamespaces;
    }

    public String getInclusiveNamespaces()
    {
        return _strInclusiveNamespaces;
    }

    public void setInclusiveNamespaces(final String prefix)
    {
        _strInclusiveNamespaces = prefix;
    }

    public boolean isUseXmlId()
    {
        return _useXmlId;
    }

    public void setUseXmlId(final boolean newXmlId)
    {
        _useXmlId = newXmlId;
    }

    public boolean isSignObject()
    {
        return _signObject;
    }

    public void setSignObject(final boolean signObject)
    {
        this._signObject = signObject;
    }

    /** Whether a SAML key identifier is used.
     *
     * @return true, if a SAML key identifier is used.
     */
    public boolean isUseSamlKeyIdentifier()
    {
        return _useSamlKeyIdentifier;
    }

    /** Changes whether a SAML key identifier is used.
     * @param useSamlKeyIdentifier true, if a SAML key identifier should be used.
     * @see #isUseSamlKeyIdentifier()
     */
    public void setUseSamlKeyIdentifier(final boolean useSamlKeyIdentifier)
    {
        _useSamlKeyIdentifier = useSamlKeyIdentifier;
    }

    /**
     * Gets a naming Map for this task, mapping internationalized field names
     * to values held by this instance.
     *
     * @return A mapping of names to values.
     */
    @Override
    public final Map<String, String> getDisplayParameterMap()
    {
        final Map<String, String> params = super.getDisplayParameterMap();

        final int signatureType = getSignatureType();
        String signObject = "";

        // For any other signature type the sign-object entry is shown with an empty value.
        if (signatureType == ENVELOPING_SIGNATURE) {
            // sign object param relevant only to enveloping signatures
            signObject = LogUtils.yesNo(isSignObject());
        }
        params.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING
                        .getString("TASK_ON_ERROR_CHOICE", getOnError()));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_TYPE"),
                (ResourceBundleWrapper.LOGGING.getString(
                        "TASK_SIGNATURE_TYPE_CHOICE", signatureType)));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_TRANSFORM"), getTransform());
        // The key source choice index is 0 for user and 1 for anything else. The policy entry is
        // left blank for a user key source because no policy is consulted then.
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_KEY_SOURCE"),
                ResourceBundleWrapper.LOGGING.getString(
                        "TASK_SIGNATURE_KEY_SOURCE_CHOICE",
                        USER.equals(getKeySource()) ? 0 : 1));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_POLICY"),
                USER.equals(getKeySource()) ? "" : getPolicy());
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_SIGN_ATTACHMENTS"),
                LogUtils.yesNo(isSignAttachments()));
        // Shows KEY_TYPE_NONE when certs are not included, the same substitution secureExecute
        // makes.
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_KEY_TYPE"), ResourceBundleWrapper.LOGGING
                .getString("TASK_SIGNATURE_KEY_TYPE_CHOICE",
                        isIncludeCerts() ? _keyType : KEY_TYPE_NONE));
        // The filter-signatures entry is the inverse of signSignatures: when signSignatures is
        // true, this entry shows No.
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_FILTER_SIGNATURES"),
                LogUtils.yesNo(!isSignSignatures()));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_SIGN_KEY_INFO"),
                LogUtils.yesNo(isSignKeyInfo()));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_USE_XML_ID"),
                LogUtils.yesNo(isUseXmlId()));
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_SIGN_OBJECT"), signObject);
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_USE_SAML_KEY_IDENTIFIER"),
                LogUtils.yesNo(isUseSamlKeyIdentifier()));
        // An empty heading entry, followed by one entry per XPath added under the element label.
        params.put(ResourceBundleWrapper.LOGGING.getString(
                "TASK_SIGNATURE_ELEMENTS"), "");
        XPath.addDisplayParameters(params, getXPaths(), ResourceBundleWrapper
                .LOGGING.getString("TASK_SIGNATURE_ELEMENT"));
        return params;
    }

    /**
     * Returns the inherited value unchanged; the override carries the DependsOn annotation that
     * links it to getPolicyType and isPolicyKeySource.
     */
    @Override
    @DependsOn(accessor="getPolicyType", methodName="isPolicyKeySource")
    public String getPolicy()
    {
        return super.getPolicy();
    }

    /**
     * Tests whether the signature policy name parameter is to be used.
     *
     * @return true, if the key source is a policy
     */
    public boolean isPolicyKeySource()
    {
        // Compares case-sensitively, so only the exact string policy counts.
        return POLICY.equals(getKeySource());
    }


    /**
     * Names SignaturePolicy as the policy class this task refers to.
     */
    @Override
    public Class<SignaturePolicy> getPolicyType() 
    {
        return SignaturePolicy.class;
    }
    
    /**
     * Executes the task in the pipeline.
     *
     * @param funnel a <code>DataFunnel</code> containing the entire XML
     * document.
     * @param state The <code>ProcessState</code> object containing
     * information about the process - headers, remote policies, etc.
     * @throws ProcessException if the process failed
     * @throws com.ralreza.server.security.SecurityException if a security
     * failure occurred in the process
     */
    @Override
    public void secureExecute(DataFunnel funnel, ProcessState state)
            throws ProcessException,
            com.ralreza.server.security.SecurityException
    {
        // keyAlias, algorithm and digAlgorithm are set on every path that reaches the
        // XmlSignaturePolicy, because each branch either assigns them or throws.
        final PKIManager pkiManager = PKIManager.getInstance();
        String keyAlias;
        String algorithm;
        String digAlgorithm;
        // Stays null on the user path; only a signature policy supplies a symmetric key.
        String symmetricKey = null;

        // determine if the signature is signed with the user or policy key
        if (getKeySource().equals(USER)) {
            // get the user access information
            final AccessUser accessUser = state.getAccessUser();

            // test if no user detected
            if (accessUser == null) {
                // The warning is skipped for an aborted request, but the exception is thrown
                // either way.
                if (!state.isAborted()) {
                    // log error that no user detected
                    SYSTEM_LOG.warning("FSP_USER_NOT_IDENTIFIED");
                }
                throw new ProcessException(ResourceBundleWrapper.LOGGING
                        .getString("FSP_USER_NOT_IDENTIFIED"));
            }
            // get the signing key name
            final String userName = accessUser.getUsername();

            try {
                // An UnsupportedOperationException from getSigningKey is turned into a
                // ProcessException carrying its message.
                keyAlias = accessUser.getSigningKey();
            }
            catch (UnsupportedOperationException e) {
                throw new ProcessException(e.getMessage());
            }
            // The message is built once and reused by both failure checks below.
            final String[] parameters = { userName };
            final String msg = ResourceBundleWrapper.LOGGING.getString(
                    "FSP_NO_SIGNING_KEY_FOUND", parameters);

            // test if the key is not defined for the user
            if (keyAlias == null || keyAlias.equals(UserPolicy.NONE)) {
                if (!state.isAborted()) {
                    // log error that the user has no signing key
                    SYSTEM_LOG.error("FSP_NO_SIGNING_KEY_FOUND", parameters);
                }
                throw new ProcessException(msg);
            }
            // get the signing key
            final FSTrustedKeyPair signingKey =
                    pkiManager.getActiveFSTrustedKeyPair(keyAlias);

            // Unlike the alias check, this logs even when the request is aborted. A key pair
            // without a private key is treated the same as a missing key.
            if (signingKey == null || signingKey.getPrivateKey() == null) {
                SYSTEM_LOG.error("FSP_NO_SIGNING_KEY_FOUND", parameters);
                throw new ProcessException(msg);
            }
            else {
                // get the algorithm used by the key
                algorithm =
                    PKIKeyStoreUtils.getKeyAlgorithm((FSTrusted) signingKey)
                            .toUpperCase();

                // use "ECDSA" for EC keys 
                if (algorithm.equals("EC")) {
                    // The key's algorithm name was upper-cased first, so ec also maps to ECDSA;
                    // other names pass through unchanged. For a user key the digest is always
                    // fixed at SHA-256.
                    algorithm = "ECDSA";
                }

                // set the digest algorithm to sha-256
                digAlgorithm = "SHA-256";
            }
        }
        else {
            // get the security policy manager
            final SecurityPolicyManager policyManager =
                    SecurityPolicyManager.getInstance();

            // get the policy
            final String policyName = getPolicy();
            // The policy name comes from the inherited getPolicy. A missing policy is logged and
            // thrown with the name in both messages.
            final SignaturePolicy signaturePolicy =
                    policyManager.getSignaturePolicy(policyName);

            // make sure the policy is valid
            if (signaturePolicy == null) {
                final String[] params = { policyName };

                SYSTEM_LOG.error("FSP_POLICY_NOT_FOUND", params);
                throw new ProcessException(ResourceBundleWrapper.LOGGING
                        .getString("FSP_POLICY_NOT_FOUND", params));
            }
            // set the parameters to sign the XML
            keyAlias = signaturePolicy.getKeyPairAlias();
            algorithm = signaturePolicy.getAlgorithm();
            digAlgorithm = signaturePolicy.getDigestAlgorithm();
            // Only this branch can supply a symmetric key, which is later passed on through
            // setProviderName.
            symmetricKey = signaturePolicy.getSymmetricKey();
        }
        // create an XML signature policy object
        int keyType = KEY_TYPE_NONE;

        // Without included certs the key type is forced to KEY_TYPE_NONE, whatever value is
        // configured.
        if (isIncludeCerts()) {
            keyType = getKeyType();
        }

        // Everything goes into the constructor except the settings applied through the setters
        // that follow. Those must be applied before sign is called, because sign consumes the
        // finished object.
        final XmlSignaturePolicy signaturePolicy = new XmlSignaturePolicy(
                keyAlias, algorithm, digAlgorithm, getXPathsArray(),
                getNamespacesArray(), getSignatureType(), getSignatureTransform(),
                isSignSignatures(), isSignKeyInfo(), isSignAttachments(),
                keyType, isMustUnderstand(),
                getSoapAction(), funnel, state);

        // get the signature security checker
        final SecurityChecker checker = SecurityChecker.getInstance();

        // pass the XML id setting
        signaturePolicy.setEnveloped(isUseXmlId());

        // pass the sign object setting
        signaturePolicy.setCacheEnabled(isSignObject());

        // pass the inclusive namespace settings
        signaturePolicy.setStrictMode(isUseInclusiveNamespaces());
        signaturePolicy.setPrefix(getInclusiveNamespaces());

        // pass the symmetric key of the policy, if any
        signaturePolicy.setProviderName(symmetricKey);

        // pass the SAML key identifier setting
        signaturePolicy.setValidateOnLoad(isUseSamlKeyIdentifier());

        // sign the XML
        checker.sign(signaturePolicy);
    }

    /**
     * Gets a printable name for the task.
     *
     * @return Gets a printable name for the task.
     */
    @Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_SIGN_DOCUMENT");
    }

    /**
     * Indicates whether this task supports streaming data.
     *
     * @return true, if streaming is supported.  Not all tasks support streaming.
     */
    @Override
    public boolean supportsStreaming()
    {
        return false;
    }

    @Override
    public Signature clone()
    {
        // Narrows the return type of the inherited clone.
        return (Signature)super.clone();
    }
}
