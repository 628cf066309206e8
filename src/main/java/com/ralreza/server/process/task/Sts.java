/*
 * Issues SAML assertions in reply to WS-Trust RequestSecurityToken messages, SAML 2.0 AuthnRequest
 * or LogoutRequest messages (SOAP, HTTP-Redirect or HTTP-POST), WS-Federation sign-in parameters
 * and WS-Federation SignOut messages. execute runs an optional process on the encoded input,
 * decodes HTTP-binding parameters into bytes, runs an optional process on the decoded request,
 * then calls process. process tries the SAML, WS-Trust and WS-Federation handlers in turn until
 * one claims the root element. The setters keep derived lookup sets and defaults in step with the
 * typed sets. A per-call StsRequestState carries the binding flags from decoding to the handlers
 * and the HTML encoding.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.process.wsdl.InvalidEnvelopeException;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

/**
 * All per-task settings live in the fields below, while each execute call builds its own
 * StsRequestState, so flags for one request are never kept on the shared task instance.
 */
@ObjectType(displayKey = "TL_TYPE")
@TaskLink(url = Sts.LINK_URL)
public final class Sts extends AbstractTask {

    /**
     * Format string for the task's UI link; the two %s slots take the task list reference name and
     * then the task index.
     */
    public final static String LINK_URL = "/showTaskSts.do?taskListReferenceName=%s&index=%s";


    /**
     * Typed allow-lists; iteration order matters for token types because setTokenTypeSet takes the
     * first element as the default used when a request names no TokenType.
     */
    private Set<StsPolicy.TokenType> _tokenTypeSet = new LinkedHashSet<>();
    private Set<StsPolicy.RequestType> _requestTypeSet = new LinkedHashSet<>();

    /**
     * Starts empty, so getDefaultAppliesToUri returns null until setAppliesToUriSet has been
     * called with at least one URI.
     */
    private Set<URI> _appliesToUriSet = new LinkedHashSet<>();

    /**
     * Passed to SamlSettings for every issued token; the NotBefore and NotOnOrAfter values it
     * yields are echoed into the response only when _enableLifetime is set.
     */
    private long _lifetimeMillis = StsPolicy.DEFAULT_LIFETIME_MILLIS;
    /**
     * Separate configs per SAML version; WS-Trust picks one through getSamlConfig, while SAML
     * protocol requests always work on a clone of the 2.0 config.
     */
    private StsPolicy.SamlTokenConfig _saml11TokenConfig = new StsPolicy.SamlTokenConfig();
    private StsPolicy.SamlTokenConfig _saml20TokenConfig = new StsPolicy.SamlTokenConfig();
    private boolean _enableLifetime;
    private boolean _enableAppliesTo;

    /**
     * Name of the policy set handed to SamlSettings for signing; it is read at issuance time, so a
     * change applies to the next request.
     */
    private String _signaturePolicy;
    private boolean _signKeyInfo = true;

    private String _verificationPolicy;
    private String _encryptionPolicy;

    /**
     * _verify gates signature checks in all three handlers; _encrypt gates encryption of the
     * element each handler returns and makes processRaw look for EncryptedAssertion instead of
     * Assertion.
     */
    private boolean _verify;
    private boolean _encrypt;

    /**
     * Process names default to empty, which runProcessing treats as run nothing, so an unset
     * process costs no call.
     */
    private String _requestProcessName = "";
    private String _responseProcessName = "";

    private String _encodedRequestProcessName = "";
    private String _encodedResponseProcessName = "";

    /**
     * Each process name is paired with a type passed along to
     * DocIdentificationManager.runTaskList; all four default to TASK_LIST_GROUP.
     */
    private ProcessType _requestProcessType = ProcessType.TASK_LIST_GROUP;
    private ProcessType _responseProcessType = ProcessType.TASK_LIST_GROUP;

    private ProcessType _encodedRequestProcessType = ProcessType.TASK_LIST_GROUP;
    private ProcessType _encodedResponseProcessType = ProcessType.TASK_LIST_GROUP;

    /**
     * Expected value of a SAML 2.0 request's Destination attribute; when blank, checkDestination
     * falls back to the servlet request URL.
     */
    private String _localUrl;
    /**
     * Defaults to true, which yields a bare RequestSecurityTokenResponse; false wraps it in a
     * collection for every WS-Trust namespace except 1.2.
     */
    private boolean _sentry7Compatible = true;

    /**
     * Derived lookup sets rebuilt by the matching setters and consulted by the allows* checks;
     * they are only filled through those setters, never directly.
     */
    private Set<String> _tokenTypeUriStringSet = new LinkedHashSet<>();
    private Set<String> _requestTypeStringSet = new LinkedHashSet<>();
    private Set<String> _appliesToUriStringSet = new LinkedHashSet<>();

    /**
     * Both defaults are the first element of their typed set at the time its setter ran.
     */
    private StsPolicy.TokenType _defaultTokenType;
    private URI _defaultAppliesToUri;
    /**
     * When true, WS-Federation responses are sent base64url-encoded with a wencoding hidden field;
     * otherwise the response XML is markup-escaped into the form.
     */
    private boolean _useBase64UrlEncode;


    /**
     * Shared zero-length array handed to SamlSettings for the one array slot this task never
     * fills.
     */
    private static final String[] EMPTY_STRING_ARRAY = {};

    @Override
    public String getTaskName() {
        // Display name comes from the logging resource bundle, so it follows that bundle's locale
        // rather than a fixed string.
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_STS");
    }

    @Override
    public boolean supportsStreaming() {
        // The task reads the request as a DOM, replaces the document and rewrites the bytes, so it
        // declares no streaming support.
        return false;
    }

    public Set<StsPolicy.TokenType> getTokenTypeSet() {
        return _tokenTypeSet;
    }

    /**
     * Sets supported SAML implementations. The first entry is the default.
     *
     * @param tokenTypeSet the list of supported SAML handlers
     */
    public void setTokenTypeSet(Set<StsPolicy.TokenType> tokenTypeSet) {
        // A null set is rejected here; an empty set passes this check but then fails at
        // iterator().next() with NoSuchElementException, so at least one type is required.
        if (tokenTypeSet == null) {
            throw new NullPointerException();
        }
        // The caller's set is stored by reference; changing it afterwards does not rebuild the
        // derived URI strings or the default, so call the setter again instead.
        _tokenTypeSet = tokenTypeSet;

        // Every type contributes its URI and all its aliases, so a request naming any alias passes
        // allowsTokenType and that exact string is echoed back in the response.
        _tokenTypeUriStringSet.clear();
        for (StsPolicy.TokenType tt : _tokenTypeSet) {
            _tokenTypeUriStringSet.add(tt.getUri());
            _tokenTypeUriStringSet.addAll(tt.getAliases());
        }

        // First element by the set's own iteration order; a LinkedHashSet keeps insertion order,
        // so the first type added becomes the default.
        _defaultTokenType = _tokenTypeSet.iterator().next();
    }

    public Set<StsPolicy.RequestType> getRequestTypeSet() {
        return _requestTypeSet;
    }

    /**
     * Sets supported request types.
     *
     * @param requestTypeSet The list of supported request types allowed for
     *                       the STS service.
     */
    public void setRequestTypeSet(Set<StsPolicy.RequestType> requestTypeSet) {
        if (requestTypeSet == null) {
            throw new NullPointerException();
        }
        _requestTypeSet = requestTypeSet;

        // Only the segment after the last slash is kept, because allowsRequestType strips the
        // request's WS-Trust namespace before comparing; for example "a/b/Issue" is stored as
        // "Issue".
        _requestTypeStringSet.clear();
        for (StsPolicy.RequestType rt : _requestTypeSet) {
            String uri = rt.getUri();
            int p = uri.lastIndexOf('/');
            // A URI without any slash is stored whole, as lastIndexOf returns -1.
            if (p >= 0) {
                uri = uri.substring(p + 1);
            }
            _requestTypeStringSet.add(uri);
        }
    }

    public Set<URI> getAppliesToUriSet() {
        return _appliesToUriSet;
    }

    /**
     * Sets allowed AppliesTo or wreply URIs.
     * If AppliesTo validation is enabled and none is supplied, the first entry will be the
     * default.
     *
     * @param appliesToUriSet the list of allowed appliesto uris
     */
    public void setAppliesToUriSet(Set<URI> appliesToUriSet) {
        if (appliesToUriSet == null) {
            throw new NullPointerException();
        }
        _appliesToUriSet = appliesToUriSet;

        _appliesToUriStringSet.clear();
        for (URI u : _appliesToUriSet) {
            _appliesToUriStringSet.add(u.toString());
        }

        // As with token types, an empty set throws NoSuchElementException here, so the AppliesTo
        // default always exists once the setter succeeds.
        _defaultAppliesToUri = _appliesToUriSet.iterator().next();
    }

    public long getLifetimeMillis() {
        return _lifetimeMillis;
    }

    /**
     * When lifetime is enabled, sets the lifetime of the token
     *
     * @param lifetime lifetime in millis
     */
    public void setLifetimeMillis(long lifetime) {
        // No range check is made; the value goes unchanged into SamlSettings for every issued
        // token.
        _lifetimeMillis = lifetime;
    }

    public StsPolicy.SamlTokenConfig getSaml11TokenConfig() {
        return _saml11TokenConfig;
    }

    /**
     * Set the SAML 1.1 configuration.
     *
     * @param saml11TokenConfig the configuration.
     */
    public void setSaml11TokenConfig(StsPolicy.SamlTokenConfig saml11TokenConfig) {
        // A null argument leaves the current config in place; a non-null one is cloned so later
        // edits by the caller do not reach this task.
        if (saml11TokenConfig != null) {
            _saml11TokenConfig = saml11TokenConfig.clone();
        }
    }

    public StsPolicy.SamlTokenConfig getSaml20TokenConfig() {
        return _saml20TokenConfig;
    }

    /**
     * Set the SAML 2.0 configuration.
     *
     * @param saml20TokenConfig the configuration.
     */
    public void setSaml20TokenConfig(StsPolicy.SamlTokenConfig saml20TokenConfig) {
        if (saml20TokenConfig != null) {
            _saml20TokenConfig = saml20TokenConfig.clone();
        }
    }

    public String getSignaturePolicy() {
        return _signaturePolicy;
    }

    /**
     * Sets the policy set used to sign the resulting
     * SAML assertion.
     *
     * @param signaturePolicy the signature policy
     */
    public void setSignaturePolicy(String signaturePolicy) {
        _signaturePolicy = signaturePolicy;
    }

    /**
     * Gets flag to override default signature 'sign key' information.
     *
     * @return flag value
     */
    public boolean isSignKeyInfo() {
        return _signKeyInfo;
    }

    /**
     * Sets flag to override default signature 'sign key' information.
     *
     * @param signKeyInfo flag
     */
    public void setSignKeyInfo(boolean signKeyInfo) {
        _signKeyInfo = signKeyInfo;
    }

    /**
     * Exact string match against URIs and aliases; a null token type, from a blank TokenType
     * element, never matches and so is rejected.
     */
    private boolean allowsTokenType(String tokenType) {
        return _tokenTypeUriStringSet.contains(tokenType);
    }

    /**
     * Normalises the namespace to end in a slash and strips it from the request type so it can be
     * compared with the stored suffixes.
     */
    private boolean allowsRequestType(String wstNs, String requestType) {
        String ns = wstNs;
        String rt = requestType;
        // Example: namespace "x/trust" becomes "x/trust/", and request type "x/trust/Issue" is cut
        // to "Issue", which matches a configured "a/b/Issue".
        if (!ns.endsWith("/")) {
            ns += "/";
        }
        // A request type in another namespace keeps its full value, slashes included, so it cannot
        // match any stored suffix; a null value is rejected by contains.
        if ((rt != null) && (rt.startsWith(ns))) {
            rt = rt.substring(ns.length());
        }
        return _requestTypeStringSet.contains(rt);
    }

    /**
     * Exact, case-sensitive comparison against the configured URI strings, with no URI
     * normalisation.
     */
    private boolean allowsAppliesTo(String appliesTo) {
        return _appliesToUriStringSet.contains(appliesTo);
    }

    public StsPolicy.TokenType getDefaultTokenType() {
        return _defaultTokenType;
    }

    public URI getDefaultAppliesToUri() {
        return _defaultAppliesToUri;
    }

    public boolean isEnableLifetime() {
        return _enableLifetime;
    }

    /**
     * Sets flag to enable/disable lifetime
     *
     * @param enableLifetime flag
     */
    public void setEnableLifetime(boolean enableLifetime) {
        _enableLifetime = enableLifetime;
    }

    public boolean isEnableAppliesTo() {
        return _enableAppliesTo;
    }

    /**
     * Sets flag to support validation of the AppliesTo/wreply parameter.
     *
     * @param enableAppliesTo flag
     */
    public void setEnableAppliesTo(boolean enableAppliesTo) {
        _enableAppliesTo = enableAppliesTo;
    }

    public boolean isVerify() {
        return _verify;
    }

    /**
     * Sets flag for verification of tokens sent to the STS
     *
     * @param verify flag
     */
    public void setVerify(boolean verify) {
        _verify = verify;
    }

    public String getVerificationPolicy() {
        return _verificationPolicy;
    }

    /**
     * Sets the policy set used to verify signatures on tokens
     * sent to the STS.
     *
     * @param verificationPolicy the verification policy
     */
    public void setVerificationPolicy(String verificationPolicy) {
        _verificationPolicy = verificationPolicy;
    }

    public boolean isEncrypt() {
        return _encrypt;
    }

    /**
     * Sets flag for encryption of tokens sent from the STS
     *
     * @param encrypt flag
     */
    public void setEncrypt(boolean encrypt) {
        _encrypt = encrypt;
    }

    public String getEncryptionPolicy() {
        return _encryptionPolicy;
    }

    /**
     * Sets the policy set used to encrypt tokens
     * sent from the STS.
     *
     * @param encryptionPolicy the encryption policy
     */
    public void setEncryptionPolicy(String encryptionPolicy) {
        _encryptionPolicy = encryptionPolicy;
    }

    public String getRequestProcess() {
        return _requestProcessName;
    }

    /**
     * Sets the process to run on the decoded request before the STS
     * processes it.
     *
     * @param requestProcess process (Task List)
     */
    public void setRequestProcess(String requestProcess) {
        _requestProcessName = requestProcess;
    }

    public String getResponseProcess() {
        return _responseProcessName;
    }

    /**
     * Sets the process to run after the STS request has been
     * processed.
     *
     * @param responseProcess process (Task List)
     */
    public void setResponseProcess(String responseProcess) {
        _responseProcessName = responseProcess;
    }

    /**
     * Sets the TaskListGroup to run on the decoded request before the STS
     * processes it.
     *
     * @param requestTaskListGroup TaskListGroup
     * @deprecated
     */
    @Deprecated
    public void setRequestTaskListGroup(String requestTaskListGroup) {
        // Unlike setRequestProcess, this deprecated path also marks the task to be saved, so the
        // migrated value gets persisted under the new property.
        setRequestProcess(requestTaskListGroup);
        setMarkedToBeSaved(true);
    }

    /**
     * Sets the process to run after the STS request has been
     * processed
     *
     * @param responseTaskListGroup TaskListGroup
     * @deprecated
     */
    @Deprecated
    public void setResponseTaskListGroup(String responseTaskListGroup) {
        // Same forwarding as the request variant: sets the response process and marks the task to
        // be saved.
        setResponseProcess(responseTaskListGroup);
        setMarkedToBeSaved(true);
    }

    public String getEncodedRequestProcess() {
        return _encodedRequestProcessName;
    }

    /**
     * Sets the process to run on the encoded request before any other
     * processing has occurred.
     */
    public void setEncodedRequestProcess(String encodedRequestProcess) {
        _encodedRequestProcessName = encodedRequestProcess;
    }

    public String getEncodedResponseProcess() {
        return _encodedResponseProcessName;
    }

    /**
     * Sets the process to run on the encoded response.
     */
    public void setEncodedResponseProcess(String encodedResponseProcess) {
        _encodedResponseProcessName = encodedResponseProcess;
    }

    /**
     * Sets the process to run on the encoded STS request before it is
     * processed.
     *
     * @param encodedRequestTaskListGroup process (TaskListGroup)
     */
    @Deprecated
    public void setEncodedRequestTaskListGroup(String encodedRequestTaskListGroup) {
        // Deprecated alias that stores the encoded request process and marks the task to be saved.
        setEncodedRequestProcess(encodedRequestTaskListGroup);
        setMarkedToBeSaved(true);
    }

    /**
     * Sets the process to run on the encoded STS response after it has been
     * processed.
     *
     * @param encodedResponseTaskListGroup process (TaskListGroup)
     */
    @Deprecated
    public void setEncodedResponseTaskListGroup(String encodedResponseTaskListGroup) {
        // Deprecated alias that stores the encoded response process and marks the task to be
        // saved.
        setEncodedResponseProcess(encodedResponseTaskListGroup);
        setMarkedToBeSaved(true);
    }

    public boolean isSentry7Compatible() {
        return _sentry7Compatible;
    }

    /**
     * Sets flag to return a single RequestSecurityTokenResponse instead of wrapping it in a
     * RequestSecurityTokenResponseCollection (WS-Trust 1.3).
     *
     * @param sentry7Compatible flag: default: true
     */
    public void setSentry7Compatible(boolean sentry7Compatible) {
        _sentry7Compatible = sentry7Compatible;
    }

    /**
     * Local, public URL
     */
    public void setLocalUrl(String localUrl) {
        _localUrl = localUrl;
    }

    public String getLocalUrl() {
        return _localUrl;
    }

    /**
     * Use base64url encoding for WS-Federation responses
     */
    public boolean isUseBase64UrlEncode() {
        return _useBase64UrlEncode;
    }

    /**
     * Adds nothing to the inherited display parameters.
     */
    @Override
    public Map<String, String> getDisplayParameterMap() {
        return super.getDisplayParameterMap();
    }

    @Override
    public void execute(DataFunnel input, ProcessState state)
            throws ProcessException {
        try {
            LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();

            // Fresh per call; tryDecodeSamlSso fills it and process and encodeSamlSsoResponse read
            // it.
            StsRequestState requestState = new StsRequestState();

            // -- Processes to run on the request
            String preRequestProcess = getEncodedRequestProcess(); // pre-process encoded request
            // Both process pairs are read before the licence check, but nothing runs until the
            // check has passed.
            ProcessType preRequestProcessType = getEncodedRequestProcessType();

            String requestProcess = getRequestProcess(); // after decoding
            ProcessType requestProcessType = getRequestProcessType();

            // -- Is this task licensed?
            if (!licenseManager.supportsFeature(Feature.STS)) {
                WsTrustSupport.throwLoggedMessage("FSP_STS_FEATURE_NOT_LICENSED");
            }

            // -- Run encoded request process
            runProcessing(preRequestProcess, preRequestProcessType, input, state);
            // A process may switch the state to asynchronous; every later step is then skipped and
            // this call returns without producing a response.
            if (!state.isAsync()) {
                // Decoding replaces the input bytes with the XML request, so the request process
                // below and SoapMessage both see decoded XML.
                tryDecodeSamlSso(input, state, requestState); // HTTP Redirect/Post ?
                // Raw requests carry no message at all, so a default RequestSecurityToken or
                // AuthnRequest is built to give the handlers a root element.
                if (requestState.isRaw()) {
                    setDefaultDocument(input, requestState); // restore default for missing request
                }

                // -- Run request process
                runProcessing(requestProcess, requestProcessType, input, state);
                // Checked again because the request process may also switch to asynchronous mode.
                if (!state.isAsync()) {
                    process(input, state, requestState);
                }
            }
        } catch (ProcessException e) {
            // ProcessException passes through unchanged; any other exception is wrapped so callers
            // deal with one type.
            throw e;
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Runs the handlers and then the response steps in a fixed order: response process, HTML
     * encoding for HTTP bindings, encoded response process, headers.
     */
    private void process(DataFunnel input, ProcessState state, StsRequestState requestState)
            throws SOAPException, DataFunnelExportException, ProcessException, com.ralreza.server.security.SecurityException, ConstraintException {
        // -- Read SOAP envelope, if any
        SoapMessage soapMessage = null;
        boolean handled = false;
        Element element;
        // A body that is not a SOAP envelope leaves soapMessage null and uses the document root as
        // the request; each handler then decides whether a missing envelope is allowed.
        try {
            soapMessage = new SoapMessage(input, state);
            element = XmlUtils.firstChildElement(soapMessage.getBody());
        } catch (InvalidEnvelopeException e) {
            element = input.getDocument().getDocumentElement();
        }

        // -- Check body
        if (element == null) {
            WsTrustSupport.throwLoggedMessage("FSP_MISSING_RST_ELEMENT");
        }

        // A fresh header map is set before any handler runs, so the cache and cookie headers added
        // at the end start from an empty map.
        state.setResponseHeaders(new MultiMap());

        // -- Handle RST or RST collection
        if (!requestState.isWsFed()) {
            handled = tryProcessSaml(input, state, soapMessage, element, requestState);
        }
        // WS-Trust gets non-HTTP requests plus WS-Federation sign-ins, which arrive over HTTP but
        // are answered with an RST response.
        if (!handled && (!requestState.isSsoHttp() || requestState.isWsFed())) {
            handled = tryProcessWst(input, state, soapMessage, element, requestState);
        }
        if (!handled && !requestState.isSsoHttp()) {
            handled = tryProcessWsf(input, state, soapMessage, element);
        }

        // No handler claimed the root, so its namespace and local name are reported; a handled WS
        // request is cut down to the bare assertion instead.
        if (!handled) {
            WsTrustSupport.throwInvalidRstElement(element.getNamespaceURI(), element.getLocalName());
        } else if (requestState.isWsRequest()) {
            processRaw(input, state);
        }

        // -- Run response process
        runProcessing(getResponseProcess(), getResponseProcessType(), input, state);

        // -- Encode HTTP Redirect/Post Response
        if (requestState.isSsoHttp()) {
            if (SYSTEM_LOG.isDebugEnabled()) {
                SYSTEM_LOG.debug("FSP_SAML_SSO_SENDING_RESPONSE", new String(input.getBytes()));
            }
            encodeSamlSsoResponse(input, state, requestState);
        }

        // The encoded response process runs last on the final bytes, which are the HTML form for
        // HTTP bindings.
        runProcessing(getEncodedResponseProcess(), getEncodedResponseProcessType(), input, state);

        // -- Apply headers
        WsTrustSupport.setNoCacheHeaders(state);
        WsTrustSupport.applySessionCookie(state);
    }

    /**
     * Null or empty process names are skipped, so all four optional processes share this guard.
     */
    private static void runProcessing(String process, ProcessType processType, DataFunnel input, ProcessState state)
            throws ProcessException, ConstraintException {
        if (!StringUtils.isEmpty(process)) {
            DocIdentificationManager.runTaskList(process, processType, input, state, DebugProcessContext.STS);
        }
    }

    /**
     * Builds SamlSettings for one assertion from a per-version config and the task-wide lifetime
     * and signing settings; parent is where the assertion will be inserted.
     */
    private SamlSettings createSamlParameters(
            DataFunnel input, ProcessState state,
            StsPolicy.SamlTokenConfig config,
            Element parent)
            throws SecurityProcessingException {
        SamlSettings samlParams;
        String samlVersion = config.getSamlVersion();
        final AccessUser user = state.getAccessUser();
        X509Certificate cert;

        // Any failure reading the certificate, including a null user, leaves cert null instead of
        // aborting issuance.
        try {
            cert = user.getUserCertificate();
        } catch (Exception e) {
            cert = null;
        }

        // -- Major and minor SAML version
        int version;
        int protocol;
        // Only "2.0" selects version 2 with profile 0; any other value, such as "1.1", gives
        // version 1 with profile 1; a null version would throw here.
        if (samlVersion.equals("2.0")) {
            version = 2;
            protocol = 0;
        } else {
            version = 1;
            protocol = 1;
        }

        // The constructor takes its arguments by position; the literal values are the same for
        // every token this task issues, and the rest come from the config, the task settings and
        // the current user.
        samlParams = new SamlSettings(
                config.getIssuer(),
                isEnableLifetime(),
                0, // not before
                isEnableLifetime(),
                getLifetimeMillis(),
                config.isNoCache(),
                WsTrustSupport.nameIdFormat(config.getFormat()),
                config.isAuthentication(),
                config.isAttribute(),
                false,
                user,
                cert,
                Saml.getSamlAuthenticationMethod(state),
                config.getSubjectAttributeName(),
                config.getSubjectAttributeValueType(),
                config.getAttributeNamespace(),
                config.getAttributeNamesArray(),
                config.getAttributeValueType(),
                config.getAttributeValue(),
                "",
                "",
                EMPTY_STRING_ARRAY,
                true,
                "policy",
                config.isIncludeCerts(),
                getSignaturePolicy(),
                true,
                config.isUseIpAddress(),
                parent, input, state);
        // Version, profile, confirmation method, audience and the sign-key flag are set after
        // construction, overriding whatever the constructor chose.
        samlParams.setSamlVersion(version);
        samlParams.setProfile(protocol);
        samlParams.setMode(config.getConfirmationMethod());
        samlParams.setAudience(config.getAudience());
        samlParams.setSignKeyInfo(isSignKeyInfo());

        return samlParams;
    }

    /**
     * Returns the exact string sent or the default type's URI, after checking it against the
     * allowed URIs and aliases.
     */
    private String getTokenType(Element element)
            throws ProcessException {
        String ns = element.getNamespaceURI();
        String tokenType;
        Element typeElement = XmlUtils.firstChildNamespaced(element, ns, "TokenType");
        // A missing TokenType falls back to the default URI; a present but blank one becomes null
        // and is rejected as unsupported.
        if (typeElement == null) {
            tokenType = getDefaultTokenType().getUri();
        } else {
            tokenType = StringUtils.trimToNull(typeElement.getTextContent());
        }
        if (!allowsTokenType(tokenType)) {
            WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_TOKEN_TYPE", tokenType);
        }
        return tokenType;
    }

    /**
     * RequestType is required: a missing element raises FSP_MISSING_ELEMENT and a value outside
     * the allowed types raises FSP_UNSUPPORTED_REQUEST_TYPE.
     */
    private String getRequestType(Element element)
            throws ProcessException {
        String ns = element.getNamespaceURI();
        String requestType = null;

        Element typeElement = XmlUtils.firstChildNamespaced(element, ns, "RequestType");
        if (typeElement == null) {
            WsTrustSupport.throwLocalizedMessage("FSP_MISSING_ELEMENT",
                    "RequestType");
        } else {
            requestType = StringUtils.trimToNull(typeElement.getTextContent());
        }

        if (!allowsRequestType(ns, requestType)) {
            WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_REQUEST_TYPE",
                    requestType);
        }

        return requestType;
    }

    /**
     * Reads the AppliesTo address, then settles it against the WS-Federation realm and audience or
     * the configured allow-list, returning the value the token is issued for.
     */
    private String getAppliesTo(Element element, StsPolicy.SamlTokenConfig config, StsRequestState requestState)
            throws ProcessException {
        String ns = element.getNamespaceURI();
        String appliesTo = null;

        // elementName tracks the deepest element looked for, so an error names the first missing
        // piece: AppliesTo, then EndpointReference, then Address.
        String elementName = "AppliesTo";
        Element appliesToElement = XmlUtils.firstChildNamespaced(
                element, WsTrustSupport.WS_POLICY_NAMESPACE_WSP, "AppliesTo");
        // WS-Trust 1.3 requests may use either the WS-Policy namespace constant or the W3C
        // ws-policy namespace for AppliesTo; other versions accept only the first.
        if ((appliesToElement == null) &&
                WsTrustSupport.WST13_NAMESPACE.equals(ns)) {
            appliesToElement = XmlUtils.firstChildNamespaced(
                    element, "http://www.w3.org/ns/ws-policy", elementName);
        }
        if (appliesToElement != null) {
            String endpointNs = WsTrustSupport.samlNamespaceFor(ns);
            elementName = "EndpointReference";
            Element endpoint = XmlUtils.firstChildNamespaced(appliesToElement, endpointNs, elementName);
            // Requests in the incorrect-namespace variant may also spell the endpoint as
            // EndPointReference with a capital P.
            if ((endpoint == null) &&
                    WsTrustSupport.WST13_INCORRECT_NAMESPACE.equals(ns)) {

                // -- Handle incorrect namespace implementations
                endpoint = XmlUtils.firstChildNamespaced(appliesToElement, endpointNs, "EndPointReference");
            }
            if (endpoint != null) {
                elementName = "Address";
                Element addressElement = XmlUtils.firstChildNamespaced(endpoint, endpointNs, elementName);
                if (addressElement != null) {
                    appliesTo = StringUtils.trimToNull(addressElement.getTextContent());
                }
            }
        }

        // WS-Federation: a missing address takes the realm, and a present one must equal the
        // realm; the result must then equal the configured audience, or the audience fills in when
        // both were missing.
        if (requestState.isWsFed()) {
            String realm = requestState.getRealm();
            String audience = config.getAudience();
            if (appliesTo == null) {
                appliesTo = realm;
            } else {
                if ((realm != null) && (!realm.equals(appliesTo))) {
                    WsTrustSupport.throwLocalizedMessageArgs("FSP_REALM_CONFLICT", new String[]{realm, appliesTo});
                }
            }
            // Example: realm "urn:app", no AppliesTo and audience "urn:app" gives "urn:app"; with
            // audience "urn:other" it raises FSP_AUDIENCE_CONFLICT.
            if (appliesTo == null) {
                appliesTo = audience;
            } else {
                if (!appliesTo.equals(audience)) {
                    WsTrustSupport.throwLocalizedMessageArgs("FSP_AUDIENCE_CONFLICT", new String[]{audience, appliesTo});
                }
            }
        } else {
            // With validation off, the address is returned unchecked and may be null.
            if (isEnableAppliesTo()) {
                // With no AppliesTo element at all, the default URI is used; an AppliesTo that is
                // present but lacks an address is an error naming the missing element.
                if (appliesTo == null) {
                    if (appliesToElement != null) {
                        WsTrustSupport.throwLocalizedMessage("FSP_MISSING_ELEMENT", elementName);
                    }
                    appliesTo = getDefaultAppliesToUri().toString();
                } else {
                    if (!allowsAppliesTo(appliesTo)) {
                        WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_APPLIESTO", appliesTo);
                    }
                }
            }
        }

        return appliesTo;
    }

    /**
     * Claims the request when the root is in a WS-Trust namespace or is named RequestSecurityToken
     * in any namespace, and turns every failure into an abort carrying a WS-Trust error.
     */
    private boolean tryProcessWst(
            DataFunnel input,
            ProcessState state,
            SoapMessage soapMessage,
            Element element,
            StsRequestState requestState)
            throws ProcessException {
        boolean handled = false;
        String ns = element.getNamespaceURI();
        String localName = element.getLocalName();
        boolean match = WsTrustSupport.WST12_NAMESPACE.equals(ns) ||
                WsTrustSupport.WST13_NAMESPACE.equals(ns) ||
                WsTrustSupport.WST13_INCORRECT_NAMESPACE.equals(ns);
        if (match || ("RequestSecurityToken".equals(localName))) {
            AccessUser user = state.getAccessUser();
            // WS-Trust requires an authenticated user; the error detail carries the request's
            // namespace.
            if (user == null) {
                final ErrorInfo errorInfo =
                        ErrorInfo.failedAuthenticationWithDetail(
                                ResourceBundleWrapper.LOGGING.getString("FSP_NO_AUTHENTICATED_USER"), ns);
                throw new ProcessException(new AbortException(errorInfo));
            }
            // Without a SOAP envelope, only WS-Federation sign-ins and WS requests are allowed
            // through.
            if ((soapMessage == null) && !requestState.isWsFed() && !requestState.isWsRequest()) {
                throw new ProcessException(new InvalidEnvelopeException());
            }
            try {
                // Verification must run before processWst, because processWst replaces the input
                // document with the response.
                if (isVerify()) {
                    // -- Verify signature
                    WsTrustSupport.verifyTokenSignature(input, state, getVerificationPolicy());
                }
                Element containing = processWst(input, state, soapMessage, element, requestState);
                // Encrypts the element processWst returns, after lifetime and endpoint have been
                // added from the plaintext assertion.
                if (isEncrypt()) {
                    WsTrustSupport.encryptElement(input, state, containing, getEncryptionPolicy());
                }
            } catch (Exception e) {
                // Issuance failures, wrapped as RequestFailedException, map to a request-failed
                // error and all other failures to invalid-request; the namespace is the request's
                // when it was WS-Trust, otherwise 1.3.
                String detail = e.getMessage();
                String namespace = match ? ns : WsTrustSupport.WST13_NAMESPACE;
                ErrorInfo errorInfo = (e instanceof RequestFailedException) ?
                        ErrorInfo.requestFailed(detail, namespace) :
                        ErrorInfo.invalidRequest(detail, namespace);
                throw new ProcessException(new AbortException(errorInfo, e));
            }
            handled = true;
        }
        return handled;
    }

    // -- Returns token to sign/encrypt
    private Element processWst(
            DataFunnel input,
            ProcessState state,
            SoapMessage soapMessage,
            Element element,
            StsRequestState requestState)
            throws ProcessException, ParserConfigurationException, ParseException, SOAPException, RequestFailedException {

        // -- Parse and check request
        WsTrustSupport.checkRequestSecurityToken(element);
        getRequestType(element);
        WsTrustSupport.parseLifetime(element);

        String ns = element.getNamespaceURI();
        String context = WsTrustSupport.getContextAttribute(element);
        String tokenType = getTokenType(element);
        StsPolicy.TokenType tt = StsPolicy.TokenType.getTokenType(tokenType);
        // AppliesTo is settled against the config of the token type actually requested, which
        // matters for the WS-Federation audience check.
        String appliesTo = getAppliesTo(element, getSamlConfig(tt), requestState);

        // The pooled builder is needed only to create an empty document, so it goes back to the
        // pool at once.
        DocumentBuilderPool builderPool = DocumentBuilderPool.getInstance();
        DocumentBuilder docBuilder = builderPool.acquire();
        org.w3c.dom.Document outputDocument = docBuilder.newDocument();
        builderPool.release(docBuilder);

        // Everything needed from the request has been read above, before the input's document is
        // replaced with the response.
        input.setDocument(outputDocument);  // reset output document

        Element wstRstrElement = WsTrustSupport.createWstElement(
                outputDocument, ns, "RequestSecurityTokenResponse");

        Element returnElement;
        // Example: a 1.3 request with the compatibility flag false gets a collection wrapping one
        // RSTR; a 1.2 request always gets a bare RSTR.
        if (!WsTrustSupport.WST12_NAMESPACE.equals(ns) && !isSentry7Compatible()) {

            // -- Return responses as a collection
            returnElement = WsTrustSupport.createWstElement(
                    outputDocument, ns, "RequestSecurityTokenResponseCollection");
            returnElement.appendChild(wstRstrElement);
        } else {
            returnElement = wstRstrElement;
        }

        // Declares the WS-Trust prefix on whichever element becomes the root, so the declaration
        // sits on the outermost response element.
        WsTrustSupport.setNamespaceDeclaration(returnElement, WsTrustSupport.WST12_PREFIX, ns);
        outputDocument.appendChild(returnElement);

        // -- Respond with SOAP when the request used it
        if (soapMessage != null) {
            String contentNs = soapMessage.getBody().getNamespaceURI();
            new SoapMessage(input, state, true, contentNs, null);
        }

        // A Context attribute from the request is echoed on the RSTR so the client can match the
        // reply to its request.
        if (!StringUtils.isEmpty(context)) {
            wstRstrElement.setAttributeNS(null, "Context", context);
        }

        // TokenType echoes the requested string verbatim, including an alias if the client used
        // one.
        Element tokenTypeElement = WsTrustSupport.createWstElement(
                outputDocument, ns, "TokenType");
        wstRstrElement.appendChild(tokenTypeElement);
        tokenTypeElement.setTextContent(tokenType);

        // -- Add token
        Element requestedSecurityTokenElement = addStsToken(input, state, wstRstrElement, tt, appliesTo);

        // EndpointReference and Lifetime are appended after the token, and addLifetime needs the
        // token already in place to read its Conditions.
        if (isEnableAppliesTo()) {
            WsTrustSupport.appendEndpointReference(wstRstrElement, appliesTo, false);
        }
        if (isEnableLifetime()) {
            addLifetime(wstRstrElement, tt);
        }

        // -- Return value for Sign/Encrypt
        return requestedSecurityTokenElement;
    }

    // -- Add if token lifetime exists
    private static void addLifetime(Element rstrElement, StsPolicy.TokenType tokenType) {
        String ns = rstrElement.getNamespaceURI();
        org.w3c.dom.Document doc = rstrElement.getOwnerDocument();
        String validFrom = null;
        String validTo = null;

        // SAML11 tokens are looked up in the SAML 1.0 assertion namespace; every other type uses
        // the SAML 2.0 assertion namespace.
        String samlNs = ((tokenType == StsPolicy.TokenType.SAML11) ?
                "urn:oasis:names:tc:SAML:1.0:assertion" : "urn:oasis:names:tc:SAML:2.0:assertion");
        Element requestedSecurityToken = XmlUtils.firstChildNamespaced(
                rstrElement, ns, "RequestedSecurityToken");
        if (requestedSecurityToken != null) {
            Element assertion = XmlUtils.firstChildNamespaced(
                    requestedSecurityToken, samlNs, "Assertion");
            if (assertion != null) {
                Element conditions = XmlUtils.firstChildNamespaced(
                        assertion, samlNs, "Conditions");
                if (conditions != null) {
                    validFrom = conditions.getAttributeNS(null, "NotBefore");
                    validTo = conditions.getAttributeNS(null, "NotOnOrAfter");
                }
            }
        }
        // Lifetime is added only if at least one bound exists, and each child only for the bound
        // that is present; getAttributeNS yields an empty string for a missing attribute.
        if (!StringUtils.isEmpty(validFrom) || !StringUtils.isEmpty(validTo)) {
            Element lifetimeElement = WsTrustSupport.createWstElement(
                    doc, ns, "Lifetime");

            // The wsu namespace is declared on Lifetime itself so its Created and Expires children
            // resolve within the element.
            WsTrustSupport.setNamespaceDeclaration(lifetimeElement, WsSecurityHeader.WSU_PREFIX, WsSecurityHeader.WSU_2004_NS);
            rstrElement.appendChild(lifetimeElement);
            if (!StringUtils.isEmpty(validFrom)) {
                Element createdElement = WsTrustSupport.createWsseElement(doc, "Created");
                lifetimeElement.appendChild(createdElement);
                createdElement.setTextContent(validFrom);
            }
            if (!StringUtils.isEmpty(validTo)) {
                Element expiresElement = WsTrustSupport.createWsseElement(doc, "Expires");
                lifetimeElement.appendChild(expiresElement);
                expiresElement.setTextContent(validTo);
            }
        }
    }

    // -- Returns added token
    private Element addStsToken(
            DataFunnel input,
            ProcessState state,
            Element wstToken,
            StsPolicy.TokenType type,
            String appliesTo)
            throws RequestFailedException {
        String ns = wstToken.getNamespaceURI();
        org.w3c.dom.Document doc = wstToken.getOwnerDocument();
        Element requestedToken = WsTrustSupport.createWstElement(doc, ns, "RequestedSecurityToken");

        StsPolicy.SamlTokenConfig config = getSamlConfig(type);
        // The wrapper is appended before issuing because it is passed as the parent the assertion
        // is written into.
        wstToken.appendChild(requestedToken);
        try {
            SamlSettings samlParams = createSamlParameters(input, state, config, requestedToken);
            // The recipient is set only when AppliesTo validation is on, since only then is
            // appliesTo known to be allowed and non-null.
            if (isEnableAppliesTo()) {
                samlParams.setRecipient(appliesTo);
            }
            SamlAssertionProcessor.issueAssertion(samlParams);
        } catch (SecurityProcessingException e) {
            throw new RequestFailedException(e);
        }

        return WsTrustSupport.createSamlAssertion(requestedToken, config);
    }

    /**
     * Anything other than SAML11, including null, selects the SAML 2.0 config.
     */
    private StsPolicy.SamlTokenConfig getSamlConfig(StsPolicy.TokenType tt) {
        return (tt == StsPolicy.TokenType.SAML11) ? getSaml11TokenConfig() : getSaml20TokenConfig();
    }

    /**
     * Claims SAML protocol requests by namespace or local name, and claims every HTTP-binding
     * request whatever its root; failures are wrapped in ProcessException without a WS-Trust error
     * mapping.
     */
    private boolean tryProcessSaml(
            DataFunnel input,
            ProcessState state,
            SoapMessage soapMessage,
            Element element,
            StsRequestState requestState)
            throws ProcessException {
        boolean handled = false;
        String ns = element.getNamespaceURI();
        String localName = element.getLocalName();
        boolean match = "urn:oasis:names:tc:SAML:1.0:protocol".equals(ns)
                || "urn:oasis:names:tc:SAML:2.0:protocol".equals(ns);
        if (match ||
                "AuthnRequest".equals(localName) ||
                "Request".equals(localName) ||
                "LogoutRequest".equals(localName) ||
                requestState.isSsoHttp()) {
            try {
                // Here the request element itself is verified, whereas the WS-Trust path verifies
                // the message's token signature.
                if (isVerify()) {
                    // -- Verify signature
                    WsTrustSupport.verifyElementSignature(input, state, element, getVerificationPolicy());
                }
                Element containing = processSaml(input, state, soapMessage, element, requestState);
                if (isEncrypt()) {
                    WsTrustSupport.encryptElement(input, state, containing, getEncryptionPolicy());
                }
                handled = true;
            } catch (Exception e) {
                throw new ProcessException(e);
            }
        }
        return handled;
    }

    /**
     * Builds a SAML Response or LogoutResponse; on SOAP, validation failures become an error
     * status instead of an exception, while HTTP and WS requests rethrow them.
     */
    private Element processSaml(
            DataFunnel input,
            ProcessState state,
            SoapMessage soapMessage,
            Element element,
            StsRequestState requestState)
            throws SOAPException, ParserConfigurationException, SecurityProcessingException {
        String ns = element.getNamespaceURI();

        SamlSettings responseParams = new SamlSettings(input, state);
        // Works on a clone so per-request changes never reach the task's stored SAML 2.0 config.
        StsPolicy.SamlTokenConfig config = getSaml20TokenConfig().clone();

        boolean ssoHttp = requestState.isSsoHttp();
        boolean wsRequest = requestState.isWsRequest();
        boolean raw = requestState.isRaw();
        // True for HTTP-binding requests that carry a message; it makes a missing
        // AssertionConsumerServiceURL or issuer an error.
        boolean ssoNoMessage = ssoHttp && !raw;
        boolean logout = "LogoutRequest".equals(element.getLocalName());
        String inResponseTo = null;
        String issuer = null;
        String serviceUrl = null;

        Exception samlException = null;

        // A plain POST that is neither an HTTP binding nor a WS request must have had a SOAP
        // envelope; this throws before the try, so no SAML error response is built.
        boolean preFailure = (!ssoHttp && !wsRequest && (soapMessage == null));
        if (preFailure) {
            throw new InvalidEnvelopeException();
        }

        try {
            // Logout is the only request allowed without an authenticated user.
            if ((state.getAccessUser() == null) && !logout) {
                final ErrorInfo errorInfo =
                        ErrorInfo.unauthorizedMessage(
                                ResourceBundleWrapper.LOGGING.getString("FSP_NO_AUTHENTICATED_USER"));
                throw new AbortException(errorInfo);
            }
            // An HTTP-binding request whose body parsed as SOAP is rejected, naming the SOAP Body
            // element.
            if (ssoHttp && (soapMessage != null)) {
                Element body = soapMessage.getBody();
                String bodyNs = body.getNamespaceURI();
                String bodyNm = body.getLocalName();
                WsTrustSupport.throwInvalidRstElement(bodyNs, bodyNm);
            }
            // Only SAML 2.0 AuthnRequest and LogoutRequest pass, so a SAML 1.0 request over SOAP
            // ends in an error response, not an assertion.
            validateSamlRequest(element);
            // Sets the major version on responseParams; the request ID attribute name, the
            // Destination check and NameIDPolicy handling all branch on it.
            checkVersion(element, responseParams);

            serviceUrl = getServiceUrl(element, ssoNoMessage);

            // -- Raw requests don't have these values
            if (!raw) {
                inResponseTo = getRequestId(element, responseParams);
                SamlAssertionProcessor.readIssueInstant(element);
            }

            checkDestination(element, responseParams);
            issuer = WsTrustSupport.getIssuer(element, responseParams, ssoNoMessage);

            // -- Request validation
            if (logout) {
                WsTrustSupport.checkNotOnOrAfter(element);
                checkNameId(element, responseParams);
                new Logout().execute(input, state);
            } else {
                checkForceAuthn(element, state);
                checkIsPassive(element);
                checkProtocolBinding(element, ssoHttp, state.getHttpMethod());
                checkNameIdPolicy(element, responseParams);
                WsTrustSupport.checkAuthnContext(element, responseParams);

            }
        } catch (Exception e) {
            // The failure is logged either way; only SOAP callers get a SAML error response, with
            // status taken from samlException.
            SYSTEM_LOG.warning("FSP_STS_SAML_REQUEST_FAILED", e);
            if (wsRequest || ssoHttp) {
                throw new SecurityProcessingException(e);
            }
            samlException = e;

            // -- Fall back to SAML 2.0 protocol for the error response
            if (!"urn:oasis:names:tc:SAML:1.0:protocol".equals(ns)
                    && !"urn:oasis:names:tc:SAML:2.0:protocol".equals(ns)) {
                ns = "urn:oasis:names:tc:SAML:2.0:protocol";
                responseParams.setSamlVersion(2);
                responseParams.setProfile(0);
            }
        }

        DocumentBuilderPool builderPool = DocumentBuilderPool.getInstance();
        DocumentBuilder docBuilder = builderPool.acquire();
        org.w3c.dom.Document outputDocument = docBuilder.newDocument();
        String elementNm = (logout ? "LogoutResponse" : "Response");
        builderPool.release(docBuilder);

        // The request element stays readable after this swap, which validateSubjectMatch relies on
        // further down.
        input.setDocument(outputDocument);  // reset document

        // The root is named LogoutResponse or Response and uses the request's protocol namespace,
        // or the fallback set in the catch block.
        Element rootElement = WsTrustSupport.createSamlpElement(outputDocument, ns, elementNm);
        WsTrustSupport.setNamespaceDeclaration(rootElement, "samlp", ns);
        outputDocument.appendChild(rootElement);
        if (soapMessage != null) { // respond with SOAP when the request used it

            // -- Use same namespace as request
            String contentNs = soapMessage.getBody().getNamespaceURI();
            new SoapMessage(input, state, true, contentNs, null);
        }

        SamlAssertionProcessor.setAssertionVersion(rootElement, responseParams);

        // A new response ID is always added; InResponseTo is set only when the request ID was read
        // successfully.
        WsTrustSupport.addRequestId(rootElement, responseParams, false);
        if (!StringUtils.isEmpty(inResponseTo)) {
            rootElement.setAttributeNS(null, "InResponseTo", inResponseTo);
        }

        WsTrustSupport.setDestination(rootElement, responseParams, serviceUrl);

        // The Issuer always comes from the SAML 2.0 config, whatever the request's version.
        responseParams.setIssuer(config.getIssuer());
        WsTrustSupport.appendIssuer(rootElement, responseParams);
        WsTrustSupport.setSamlStatus(rootElement, responseParams, samlException);

        // Error and logout responses carry only a status, with no assertion.
        if ((samlException != null) || logout) {

            if (samlException != null && ssoHttp && StringUtils.isEmpty(serviceUrl)) {
                throw new SecurityProcessingException(samlException);
            }

        } else {
            // On success the assertion goes under the Response root, addressed to the service URL
            // and tied to the request ID.
            SamlSettings samlParams = createSamlParameters(input, state, config, rootElement);
            samlParams.setRecipient(serviceUrl);
            samlParams.setInResponseTo(inResponseTo);
            // With no organization configured, the requester's Issuer becomes the assertion's
            // audience.
            if (StringUtils.isEmpty(samlParams.getOrganization())) {
                samlParams.setAudience(issuer);
            }
            SamlAssertionProcessor.issueAssertion(samlParams);
            WsTrustSupport.validateSubjectMatch(element, rootElement, samlParams);
        }
        // The returned element is what tryProcessSaml encrypts, and the response's IssueInstant is
        // set from it.
        Element signingElement = WsTrustSupport.createSamlAssertion(rootElement, config);
        WsTrustSupport.setIssueInstant(rootElement, signingElement);
        return signingElement;
    }

    /**
     * Detects the HTTP binding, then decodes SAMLRequest or WS-Federation parameters into the
     * input bytes, or marks the request as carrying no message.
     */
    private void tryDecodeSamlSso(DataFunnel input, ProcessState state, StsRequestState requestState)
            throws ProcessException, javax.mail.internet.ParseException, IOException {
        HttpServletRequest request = state.getRequest();
        String contentType = state.getContentType();
        boolean get = "GET".equals(state.getHttpMethod());

        if (request != null) {
            // Any GET with a servlet request is treated as HTTP-Redirect; a POST counts only with
            // a form content type, so SOAP POSTs stay non-HTTP.
            if (get) {                                    // -- HTTP-Redirect binding
                requestState.setSsoHttp(true);
            } else {
                if (!StringUtils.isEmpty(contentType)) { // -- HTTP-POST binding
                    // Only the base type is compared, case-insensitively, so
                    // "application/x-www-form-urlencoded; charset=UTF-8" also qualifies.
                    ContentType ct = new ContentType(contentType);
                    if (ct.getBaseType().equalsIgnoreCase("application/x-www-form-urlencoded")) {
                        requestState.setSsoHttp(true);
                    }
                }
            }
        }

        // Precedence is SAMLRequest, then wa, then neither; a request carrying both is decoded as
        // SAML.
        if (requestState.isSsoHttp()) {
            Map pmap = request.getParameterMap();
            Object req = Identify.getParameterValue("SAMLRequest", state);
            Object relay = Identify.getParameterValue("wa", state);
            if (req != null) {
                decodeSamlSso(req, get, input, state);
            } else if (relay != null) {
                decodeWsfSso(relay, requestState, input, state);
            } else {
                // Only the presence of a raw parameter counts, not its value; raw requests leave
                // HTTP mode, so execute builds a default document and no HTML form is produced.
                boolean raw = pmap.containsKey("raw");
                requestState.setNoMessage(true);
                if (raw) {
                    requestState.setRaw(true);
                    requestState.setSsoHttp(false);
                }
            }
        }
    }

    // -- Read HTTP Redirect/Post parameter, uncompress if Redirect
    private static void decodeSamlSso(Object req, boolean get,
                                      DataFunnel input, ProcessState state)
            throws ProcessException, IOException {
        byte[] decoded;
        // A non-String value means the parameter was repeated, which is rejected.
        if (!(req instanceof String)) {
            WsTrustSupport.throwLocalizedMessage("FORMREQ_MULTIPLE_PARAMS_MATCH", "SAMLRequest");
        }

        // -- Base64 decode
        decoded = Base64Codec.decode(req.toString());

        // Redirect requests may name only the DEFLATE encoding, or none; POST values are plain
        // base64 of the XML and skip inflation.
        if (get) {
            Object enc = Identify.getParameterValue("SAMLEncoding", state);
            if (enc != null) {
                String encValue = enc.toString();
                if (!StringUtils.isEmpty(encValue) &&
                        !encValue.equals("urn:oasis:names:tc:SAML:2.0:bindings:URL-Encoding:DEFLATE")) {
                    WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_ENCODING", encValue);
                }
            }

            // -- GET requires raw inflate (nowrap)
            try (ByteArrayInputStream bis = new ByteArrayInputStream(decoded)) {
                // The true flag selects nowrap mode, raw DEFLATE without a zlib header, which is
                // how HTTP-Redirect payloads are compressed.
                try (InflaterInputStream iis = new InflaterInputStream(bis, new Inflater(true))) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        StreamUtils.copy(iis, bos);
                        decoded = bos.toByteArray();
                    }
                }
            }
        }

        // The decoded XML replaces the input bytes so the request process and SoapMessage parse
        // the request rather than the form.
        input.setBytes(decoded);
        if (SYSTEM_LOG.isDebugEnabled()) {
            SYSTEM_LOG.debug("FSP_SAML_SSO_RECEIVED_REQUEST", new String(decoded));
        }
    }

    // -- Read WS-Federation sign-in parameters
    private void decodeWsfSso(Object action, StsRequestState requestState, DataFunnel input, ProcessState state)
            throws ProcessException {
        Object wreq = Identify.getParameterValue("wreq", state);
        Object wencoding = Identify.getParameterValue("wencoding", state);
        Object wtrealm = Identify.getParameterValue("wtrealm", state);
        Object wreply = Identify.getParameterValue("wreply", state);
        byte[] decoded;
        String act = action.toString();
        String appliesToUri = null;

        // Only the WSIGNIN_10 action is accepted; any other wa value is rejected as unsupported.
        if (!WsTrustSupport.WSIGNIN_10.equals(act)) {
            WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_ACTION", act);
        }
        // A missing wreply falls back to the default AppliesTo URI only when validation is on; a
        // given wreply is checked against the allow-list only in that case.
        if (wreply == null) {
            if (isEnableAppliesTo()) {
                appliesToUri = getDefaultAppliesToUri().toString();
            } else {
                WsTrustSupport.throwLocalizedMessage("FSP_MISSING_PARAMETER", "wreply");
            }
        } else {
            appliesToUri = wreply.toString();
            if (isEnableAppliesTo()) {
                if (!allowsAppliesTo(appliesToUri)) {
                    WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_SERVICE_URL", appliesToUri);
                }
            }
        }
        // wtrealm is always required; its value later seeds the realm checks in getAppliesTo.
        if (wtrealm == null) {
            WsTrustSupport.throwLocalizedMessage("FSP_MISSING_PARAMETER", "wtrealm");
        }

        requestState.setWsRequest(true);
        requestState.setRealm(wtrealm.toString());
        // The reply URL is stored in the process state, where encodeSamlSsoResponse reads it as
        // the form's destination.
        state.putState(ProcessStateKey.SAMLP_DESTINATION, appliesToUri);
        // Without wreq the request has no message; otherwise wreq's UTF-8 bytes become the input,
        // base64url-decoded first when wencoding asks for it.
        if (wreq == null) {
            requestState.setNoMessage(true);
        } else {
            if (!(wreq instanceof String)) {
                WsTrustSupport.throwLocalizedMessage("FORMREQ_MULTIPLE_PARAMS_MATCH", "wreq");
            }

            decoded = StringUtils.getUtf8Bytes(wreq.toString());
            if (wencoding != null) {
                String enc = wencoding.toString();
                if (!StringUtils.isEmpty(enc)) {
                    // Only "base64url" or an empty wencoding is accepted; commons-codec's
                    // decodeBase64 reads the URL-safe alphabet.
                    if (enc.equals("base64url")) {
                        decoded = Base64.decodeBase64(decoded);
                    } else {
                        WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_ENCODING", enc);
                    }
                }
            }
            input.setBytes(decoded);

            if (SYSTEM_LOG.isDebugEnabled()) {
                SYSTEM_LOG.debug("FSP_SAML_SSO_RECEIVED_REQUEST", new String(decoded));
            }
        }
    }

    private static void setDefaultDocument(DataFunnel input, StsRequestState requestState)
            throws ProcessException {
        final DocumentBuilderPool builderPool;
        final DocumentBuilder builder;
        final org.w3c.dom.Document outputDocument;
        final Element rootElement;
        final Element requestElement;
        String ns;
        String element;

        try {
            builderPool = DocumentBuilderPool.getInstance();
            builder = builderPool.acquire();
            outputDocument = builder.newDocument();
            // The builder only creates the empty document, so it goes back to the pool straight
            // away.
            builderPool.release(builder); // release builder immediately

            // -- Build default document
            input.setDocument(outputDocument); // replace current document

            if (requestState.isWsRequest() || requestState.isWsFed()) {
                ns = WsTrustSupport.WST13_NAMESPACE;
                element = "RequestSecurityToken";

                rootElement = WsTrustSupport.createWstElement(outputDocument, ns, element);
                WsTrustSupport.setNamespaceDeclaration(rootElement, WsTrustSupport.WST12_PREFIX, ns);
                outputDocument.appendChild(rootElement);

                requestElement = WsTrustSupport.createWstElement(outputDocument, ns, "RequestType");
                String requestType = StsPolicy.RequestType.ISSUE_1_3.getUri();
                rootElement.appendChild(requestElement);
                requestElement.setTextContent(requestType);
            } else {
                ns = "urn:oasis:names:tc:SAML:2.0:protocol";
                element = "AuthnRequest";

                rootElement = WsTrustSupport.createSamlpElement(outputDocument, ns, element);

                // Settings with a null state are used here only to stamp version 2 and profile 0
                // onto the AuthnRequest root.
                SamlSettings requestParams = new SamlSettings(input, null);
                WsTrustSupport.setNamespaceDeclaration(rootElement, "samlp", ns);
                outputDocument.appendChild(rootElement);

                int v = 2;
                requestParams.setSamlVersion(v);
                requestParams.setProfile(0);
                SamlAssertionProcessor.setAssertionVersion(rootElement, requestParams);
            }
            input.setDocument(outputDocument);
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    // -- Note: document or bytes may be replaced
    private void encodeSamlSsoResponse(DataFunnel input, ProcessState state, StsRequestState requestState) throws DataFunnelExportException {
        // Placeholders in the HTML templates; the RelayState slot receives wctx for WS-Federation
        // and RelayState for SAML.
        String samlResponseReplacement = "{SAMLResponse}";
        String relayStateReplacement = "{RelayState}";
        String destinationReplacement = "{Destination}";
        String encodingReplacement = "{wencoding}";
        String template;
        String property;
        String value;
        String base64Content;

        String serviceUrl = (String) state.getStateValue(ProcessStateKey.SAMLP_DESTINATION);
        if (requestState.isWsFed()) {
            template = WsTrustSupport.HTML_POST_WSFED_TEMPLATE;
            property = "wctx";

            // base64url output needs a wencoding hidden field so the relying party decodes it;
            // otherwise the response XML is escaped into the form.
            if (isUseBase64UrlEncode()) {
                template = StringUtils.
                        replace(template, encodingReplacement, "<input type=\"hidden\" name=\"wencoding\" value=\"base64url\"/>");
                base64Content = Base64.encodeBase64URLSafeString(input.getBytes());
            } else {
                template = StringUtils.replace(template, encodingReplacement, "");
                base64Content = XmlUtils.escapeMarkup(StringUtils.newStringUtf8(input.getBytes()));
            }
        } else {
            template = WsTrustSupport.HTML_POST_RESPONSE_TEMPLATE;
            property = "RelayState";
            // SAML POST responses are always standard base64 of the response bytes.
            base64Content = Base64Codec.encodeToString(input.getBytes());
        }
        // A missing destination becomes an empty string, giving a form with an empty action.
        if (serviceUrl == null) {
            serviceUrl = "";
        }
        // The relay value and destination are markup-escaped; the response content is inserted
        // last, already in base64 or escaped form.
        value = StringUtils.replace(
                StringUtils.replace(
                        StringUtils.replace(
                                template, relayStateReplacement, XmlUtils.escapeMarkup(Identity.getStringParameterValue(property, state))),
                        destinationReplacement, XmlUtils.escapeMarkup(serviceUrl)),
                samlResponseReplacement, base64Content);
        // The HTML form replaces the response bytes, and the content type and HTML flag are set to
        // match.
        input.setBytes(StringUtils.getUtf8Bytes(value));
        state.setContentType("text/html");
        input.setHtmlAllowed(true);
    }

    private static void validateSamlRequest(Element element)
            throws ProcessException {
        String ns = element.getNamespaceURI();
        String localName = element.getLocalName();
        // Only SAML 2.0 protocol AuthnRequest or LogoutRequest pass; a SAML 1.0 request fails here
        // even though checkVersion could read it.
        if (!"urn:oasis:names:tc:SAML:2.0:protocol".equals(ns) ||
                (!"AuthnRequest".equals(localName) &&
                        !"LogoutRequest".equals(localName))) {
            WsTrustSupport.throwInvalidRstElement(ns, localName);
        }
    }

    private void checkVersion(Element element, SamlSettings responseParams)
            throws SecurityProcessingException {
        if ("urn:oasis:names:tc:SAML:1.0:protocol".equals(element.getNamespaceURI())) {
            SamlAssertionProcessor.readSaml1Version(element, responseParams);
        } else {
            SamlAssertionProcessor.readSaml2Version(element, responseParams);
        }
        int major = responseParams.getSamlVersion();
        // Any major version above 1 is treated as SAML 2.0; the request fails unless that token
        // type is in the configured typed set.
        StsPolicy.TokenType tt = (major > 1) ? StsPolicy.TokenType.SAML20 : StsPolicy.TokenType.SAML11;

        if (!_tokenTypeSet.contains(tt)) {
            throw new SecurityProcessingException(
                    ResourceBundleWrapper.LOGGING.getString("SA_UNSUPPORTED_VERSION",
                            String.valueOf(major)));
        }

    }

    private static String getRequestId(Element element, SamlSettings responseParams)
            throws ProcessException {
        // SAML 2.0 requests carry "ID" and SAML 1.x requests "RequestID"; an empty or missing
        // value is an error.
        String attributeName = (responseParams.getSamlVersion() > 1) ?
                "ID" : "RequestID";
        String requestId = element.getAttributeNS(null, attributeName);
        if (StringUtils.isEmpty(requestId)) {
            WsTrustSupport.throwLocalizedMessage("SA_ATTRIBUTE_NOT_FOUND", attributeName);
        }
        return requestId;
    }

    private void checkDestination(Element element, SamlSettings responseParams)
            throws ProcessException {
        String destination = null;
        // Destination is checked only for SAML 2.0 requests, and only when the attribute is
        // present and non-empty.
        if (responseParams.getSamlVersion() > 1) {
            destination = element.getAttributeNS(null, "Destination");
        }
        if (!StringUtils.isEmpty(destination)) {
            ProcessState state = responseParams.getProcessState();
            String expected = getLocalUrl();
            if (StringUtils.isBlank(expected)) {

                // -- Try to build from URL (don't include name value pairs)
                HttpServletRequest request = state.getRequest();
                if (request != null) {
                    // getRequestURL excludes the query string, so a Redirect request's parameters
                    // do not break the comparison.
                    expected = (request.getRequestURL()).toString();
                }
            }
            // If neither a local URL nor a request is available, expected stays null and any
            // Destination is rejected.
            if (!destination.equals(expected)) {
                WsTrustSupport.throwLocalizedMessageArgs("FSP_INVALID_DESTINATION", new String[]{expected, destination});
            }
        }
    }

    private static void checkForceAuthn(Element element, ProcessState state)
            throws ProcessException {
        // Only the exact string "true" counts as ForceAuthn; the abort happens when it is combined
        // with authentication method code 5.
        if ("true".equals(element.getAttributeNS(null, "ForceAuthn")) &&
                (Saml.getSamlAuthenticationMethod(state) == 5)) {
            final ErrorInfo errorInfo = ErrorInfo.unauthorized();
            throw new ProcessException(new AbortException(errorInfo));
        }
    }

    private static void checkIsPassive(Element element) {
        // -- IsPassive is not evaluated
    }

    private static void checkProtocolBinding(Element element, boolean ssoHttp, String httpMethod)
            throws ProcessException {
        // An absent binding passes; with an HTTP binding the check depends on the HTTP method,
        // otherwise only the SOAP binding URI is allowed.
        String protocolBinding = element.getAttributeNS(null, "ProtocolBinding");
        if (!StringUtils.isEmpty(protocolBinding)) {
            if (ssoHttp) {
                WsTrustSupport.checkProtocolBinding(protocolBinding, httpMethod);
            } else if (!protocolBinding.equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")) {
                WsTrustSupport.throwLocalizedMessageArgs("FSP_INVALID_PROTOCOL_BINDING",
                        new String[]{"urn:oasis:names:tc:SAML:2.0:bindings:SOAP", protocolBinding});
            }
        }
    }

    private void checkNameIdPolicy(Element element, SamlSettings responseParams)
            throws ProcessException, SecurityProcessingException {
        // NameIDPolicy is read only for SAML 2.0 requests, and only when present.
        if (responseParams.getSamlVersion() > 1) {
            Element nameIdPolicy = XmlUtils.firstChildNamespaced(
                    element, element.getNamespaceURI(), "NameIDPolicy");
            if (nameIdPolicy != null) {
                setSamlFormat(responseParams, nameIdPolicy);
            }
        }
    }

    /**
     * Takes the request's AssertionConsumerServiceURL, falls back to the default AppliesTo URI,
     * and checks a given URL against the allow-list.
     */
    private String getServiceUrl(Element element, boolean ssoNoMessage)
            throws ProcessException {
        String serviceUrl = element.getAttributeNS(null, "AssertionConsumerServiceURL");
        // getAttributeNS returns an empty string for a missing attribute; SOAP requests with
        // validation off can therefore return an empty service URL without error.
        if (StringUtils.isEmpty(serviceUrl)) {
            if (isEnableAppliesTo()) { // acts as default ASCU
                serviceUrl = getDefaultAppliesToUri().toString();
            } else if (ssoNoMessage) {
                WsTrustSupport.throwLocalizedMessage("SA_ATTRIBUTE_NOT_FOUND",
                        "AssertionConsumerServiceURL");
            }
        } else {
            if (isEnableAppliesTo()) {
                if (!allowsAppliesTo(serviceUrl)) {
                    WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_SERVICE_URL", serviceUrl);
                }
            }
        }
        return serviceUrl;
    }

    private void checkNameId(Element element, SamlSettings responseParams)
            throws ProcessException, SecurityProcessingException {
        // NameID is looked up in the SAML 2.0 assertion namespace under the LogoutRequest, and its
        // absence is an error.
        Element nameId = XmlUtils.firstChildNamespaced(
                element, "urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
        if (nameId == null) {
            WsTrustSupport.throwLocalizedMessage("SA_ELEMENT_NOT_FOUND", "NameID");
        } else {

            // -- Currently only checking for format match
            setSamlFormat(responseParams, nameId);
        }
    }

    // -- Set name ID format for assertion
    private void setSamlFormat(SamlSettings responseParams, Element element)
            throws SecurityProcessingException, ProcessException {
        // The configured format is always applied to responseParams; a non-empty Format in the
        // request must equal it, or the request fails.
        StsPolicy.SamlTokenConfig config = getSaml20TokenConfig();
        String format = element.getAttributeNS(null, "Format");
        responseParams.setFormat(
                WsTrustSupport.nameIdFormat(config.getFormat()));
        if (!StringUtils.isEmpty(format) &&
                !format.equals(responseParams.getNameIdFormat())) {
            WsTrustSupport.throwLocalizedMessage("FSP_UNSUPPORTED_NAME_FORMAT", format);
        }
    }

    // -- Replace response document with the bare assertion
    private void processRaw(DataFunnel input, ProcessState state)
            throws DataFunnelExportException {
        final org.w3c.dom.Document document;
        final Element rootElement;
        String elementNs;
        String element;

        document = input.getDocument();
        rootElement = document.getDocumentElement();
        elementNs = "urn:oasis:names:tc:SAML:2.0:assertion";
        // With encryption on, the assertion has already been replaced by EncryptedAssertion, so
        // that name is searched for instead.
        element = ((isEncrypt()) ? "EncryptedAssertion" : "Assertion");

        Element samlElement = XmlUtils.firstChildNamespaced(rootElement, elementNs, element);
        if (samlElement == null) {
            elementNs = "urn:oasis:names:tc:SAML:1.0:assertion";

            samlElement = XmlUtils.firstChildNamespaced(rootElement, elementNs, element);
        }
        if (samlElement != null) {
            // The assertion is detached from the old root before it is swapped in as the document
            // element.
            rootElement.removeChild(samlElement);
            document.replaceChild(samlElement, document.getFirstChild());
        }

        // -- Tell HttpServletResponse what content type to use
        state.setContentType("text/xml");
    }

    // -- WS-Federation SignOut
    private boolean tryProcessWsf(DataFunnel input, ProcessState state, SoapMessage soapMessage, Element element)
            throws ProcessException, com.ralreza.server.security.SecurityException {
        boolean handled = false;
        String ns = element.getNamespaceURI();
        String localName = element.getLocalName();
        // Claimed by either WS-Federation namespace or by a SignOut local name in any namespace;
        // sign-out must arrive in a SOAP envelope.
        if ("http://schemas.xmlsoap.org/ws/2006/12/federation".equals(ns) ||
                "http://docs.oasis-open.org/wsfed/federation/200706".equals(ns) ||
                "SignOut".equals(localName)) {
            if (soapMessage == null) {
                throw new ProcessException(new InvalidEnvelopeException());
            }
            // The token signature is verified before handleSignOut acts on the request.
            if (isVerify()) {
                WsTrustSupport.verifyTokenSignature(input, state, getVerificationPolicy());
            }
            WsTrustSupport.handleSignOut(input, state, element);
            handled = true;
        }
        return handled;
    }

    /**
     * Marks failures during token issuance so tryProcessWst reports them as request-failed rather
     * than invalid-request.
     */
    private static final class RequestFailedException extends Exception {

        private static final long serialVersionUID = 1L;

        public RequestFailedException(Throwable e) {
            // Keeps the cause's message so the error detail shows the underlying text.
            super(e.getMessage(), e);
        }
    }

    /**
     * Copies every collection and both SAML configs, so editing the copy's settings never changes
     * the original task.
     */
    @Override
    public Sts clone() {
        Sts newItem = (Sts) super.clone();
        if (_tokenTypeSet != null) {
            newItem._tokenTypeSet = new HashSet<>(_tokenTypeSet);
        }
        if (_requestTypeSet != null) {
            newItem._requestTypeSet = new HashSet<>(_requestTypeSet);
        }
        if (_appliesToUriSet != null) {
            newItem._appliesToUriSet = new HashSet<>(_appliesToUriSet);
        }
        if (_saml11TokenConfig != null) {
            newItem._saml11TokenConfig = _saml11TokenConfig.clone();
        }
        if (_saml20TokenConfig != null) {
            newItem._saml20TokenConfig = _saml20TokenConfig.clone();
        }
        if (_tokenTypeUriStringSet != null) {
            newItem._tokenTypeUriStringSet = new HashSet<>(_tokenTypeUriStringSet);
        }
        if (_requestTypeStringSet != null) {
            newItem._requestTypeStringSet = new HashSet<>(_requestTypeStringSet);
        }
        if (_appliesToUriStringSet != null) {
            newItem._appliesToUriStringSet = new HashSet<>(_appliesToUriStringSet);
        }
        return newItem;
    }

    /**
     * Process types are passed along with their names to DocIdentificationManager.runTaskList.
     */
    public ProcessType getRequestProcessType() {
        return _requestProcessType;
    }

    public void setRequestProcessType(ProcessType processType) {
        this._requestProcessType = processType;
    }

    public ProcessType getResponseProcessType() {
        return _responseProcessType;
    }

    /**
     * Type of the response process.
     */
    public void setResponseProcessType(ProcessType processType) {
        this._responseProcessType = processType;
    }

    public ProcessType getEncodedResponseProcessType() {
        return _encodedResponseProcessType;
    }

    /**
     * Type of the encoded response process.
     */
    public void setEncodedResponseProcessType(ProcessType encodedResponseProcessType) {
        this._encodedResponseProcessType = encodedResponseProcessType;
    }

    public ProcessType getEncodedRequestProcessType() {
        return _encodedRequestProcessType;
    }

    /**
     * Type of the encoded request process.
     */
    public void setEncodedRequestProcessType(ProcessType preRequestProcessType) {
        this._encodedRequestProcessType = preRequestProcessType;
    }
}
