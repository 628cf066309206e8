package com.ralreza.server.process.secureconversation;

import com.ralreza.server.SystemManager;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.process.task.WSSecureConversation;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.DomIdManager;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.KeyUsageEnum;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.TimedCache;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LimitExceededException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.apache.ws.security.SantuarioUtil;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDataRef;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.WsuIdAllocator;
import org.apache.ws.security.components.crypto.CertificateStore;
import org.apache.ws.security.components.crypto.CryptoBase;
import org.apache.ws.security.components.crypto.CryptoType;
import org.apache.ws.security.conversation.ConversationException;
import org.apache.ws.security.conversation.dkalgo.P_SHA1;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.CallbackLookup;
import org.apache.ws.security.message.WSSecDKEncrypt;
import org.apache.ws.security.message.WSSecDKSign;
import org.apache.ws.security.message.WSSecEncrypt;
import org.apache.ws.security.message.WSSecEncryptedKey;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecSignatureConfirmation;
import org.apache.ws.security.message.WSSecTimestamp;
import org.apache.ws.security.message.token.Reference;
import org.apache.ws.security.message.token.SecurityContextToken;
import org.apache.ws.security.message.token.SecurityTokenReference;
import org.apache.ws.security.message.token.SignatureConfirmation;
import org.apache.ws.security.message.token.X509Security;
import org.apache.ws.security.processor.Processor;
import org.apache.ws.security.util.Base64;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The WS-Secure Conversation processor is meant to process inbound and outbound messages containing
 * the SecureConversation headers.
 */
public final class SecureConversationProcessor {
    /**
     * Action suffix appended to the WS-Trust namespace indicating a new request.
     */
    public static final String RST_SUFFIX = "/RST/SCT";

    /**
     * Action suffix appended to the WS-Trust namespace indicating a response to a request.
     */
    private static final String RSTR_SUFFIX = "/RSTR/SCT";

    /**
     * Action URI indicating a request to the WS-2005/02 endpoint.
     */
    private static final String TRUST_2005_02_ACTION = "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/SCT";

    /**
     * Action URI indicating a request to the WS-2005/12 endpoint.
     */
    private static final String TRUST_2005_12_ACTION = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/SCT";

    /**
     * XML Namespace prefix for WS-SecureConversation.
     */
    private static final String WSC_PREFIX = "wsc";

    /**
     * Action suffix representing an issue request or response.
     */
    public static final String EMPTY_SUFFIX = "";

    /**
     * Action suffix representing a cancel request or response.
     */
    private static final String CANCEL_SUFFIX = "/Cancel";

    /**
     * Reference ValueType suffix appended to the namespace of a DerivedKeyToken.
     */
    private static final String DERIVED_KEY_SUFFIX = "/dk";

    /**
     * Encryption part modifier for encrypting a whole element.
     */
    private static final String ELEMENT_NAME = "Element";

    /**
     * Encryption part modifier for encrypting only an element's content.
     */
    private static final String CONTENT_NAME = "Content";

    /**
     * Disables a WSS processor.
     */
    private static final Processor NO_PROCESSOR = null;

    /**
     * Bounds for a received KeySize, in bits.
     */
    private static final int MIN_KEY_SIZE = 128;
    private static final int MAX_KEY_SIZE = 256;
    private static final int DEFAULT_KEY_SIZE = 128;
    private static final int BITS_PER_BYTE = 8;
    /**
     * 128 / 8 = 16 bytes.
     */
    private static final int DEFAULT_KEY_LENGTH = (DEFAULT_KEY_SIZE / BITS_PER_BYTE);
    private static final String UUID_PREFIX = "urn:uuid:";

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    private static final int BUFFER_SIZE = (int) (BinaryDataUnit.KILOBYTES.toBytes(10));
    private static SecureConversationProcessor INSTANCE;
    private static final SimpleDateFormat DATE_FORMAT;
    static {
        /*
         * Prevent Apache WS-Security from adding JCE providers.
         */
        WSSConfig.setAddJceProviders(false);
        // WS-Security verifies signatures with the xmlsec library's XML signature provider, looked up
        // by name; without it the platform's provider is taken, whose secure validation refuses the
        // SHA-1 algorithms the conversation signs with. Appended last, it leaves the order of the
        // other providers as it is.
        WSSConfig.appendJceProvider("ApacheXMLDSig", SantuarioUtil.getSantuarioProvider());
        // The pattern writes a literal 'Z'; the UTC zone set next makes that suffix correct.
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private StatisticsCounter signCreatePassCounter;
    private StatisticsCounter signCreateFailCounter;
    private StatisticsCounter encryptPassCounter;
    private StatisticsCounter encryptFailCounter;
    private StatisticsCounter decryptPassCounter;
    private StatisticsCounter verifyPassCounter;

    /**
     * Issuer side: tokens issued by buildIssueResponse, keyed by SCT identifier.
     */
    private final TimedCache<String, SecurityToken> tokenCache = new ExpiringCache<String, SecurityToken>("wssc", 1L);
    /**
     * Requester side: tokens obtained by processIssueResponse, keyed by cacheKeyForState.
     */
    private final TimedCache<String, SecurityToken> derivedTokenCache = new ExpiringCache<String, SecurityToken>("wssc", 1L);

    /**
     * Local names allowed as RequestSecurityToken children in the trust namespace.
     */
    private static final Set<String> REQUEST_PARAMETERS = new HashSet<String>();
    private static final Set<String> RESPONSE_PARAMETERS = new HashSet<String>();
    static {
        REQUEST_PARAMETERS.add("TokenType");
        REQUEST_PARAMETERS.add("RequestType");
        REQUEST_PARAMETERS.add("Lifetime");
        REQUEST_PARAMETERS.add("Entropy");
        REQUEST_PARAMETERS.add("KeySize");
        REQUEST_PARAMETERS.add("ComputedKeyAlgorithm");
        REQUEST_PARAMETERS.add("Claims");
        REQUEST_PARAMETERS.add("SecondaryParameters");
        REQUEST_PARAMETERS.add("AllowPostdating");
        REQUEST_PARAMETERS.add("Renewing");
        REQUEST_PARAMETERS.add("OnBehalfOf");
        REQUEST_PARAMETERS.add("Issuer");
        REQUEST_PARAMETERS.add("KeyType");
        REQUEST_PARAMETERS.add("SignatureAlgorithm");
        REQUEST_PARAMETERS.add("Encryption");
        REQUEST_PARAMETERS.add("EncryptionAlgorithm");
        REQUEST_PARAMETERS.add("CanonicalizationAlgorithm");
        REQUEST_PARAMETERS.add("ProofEncryption");
        REQUEST_PARAMETERS.add("SignWith");
        REQUEST_PARAMETERS.add("EncryptWith");
        REQUEST_PARAMETERS.add("DelegateTo");
        REQUEST_PARAMETERS.add("Forwardable");
        REQUEST_PARAMETERS.add("Delegatable");
        REQUEST_PARAMETERS.add("Policy");
        REQUEST_PARAMETERS.add("PolicyReference");
        REQUEST_PARAMETERS.add("CancelTarget");

        // Local names allowed as RequestSecurityTokenResponse children in the trust namespace.
        RESPONSE_PARAMETERS.add("TokenType");
        RESPONSE_PARAMETERS.add("RequestedSecurityToken");
        RESPONSE_PARAMETERS.add("RequestedAttachedReference");
        RESPONSE_PARAMETERS.add("RequestedUnattachedReference");
        RESPONSE_PARAMETERS.add("RequestedProofToken");
        RESPONSE_PARAMETERS.add("Lifetime");
        RESPONSE_PARAMETERS.add("Entropy");
        RESPONSE_PARAMETERS.add("KeySize");
        RESPONSE_PARAMETERS.add("ComputedKeyAlgorithm");
        RESPONSE_PARAMETERS.add("Claims");
        RESPONSE_PARAMETERS.add("SecondaryParameters");
        RESPONSE_PARAMETERS.add("Issuer");
        RESPONSE_PARAMETERS.add("KeyType");
        RESPONSE_PARAMETERS.add("SignatureAlgorithm");
        RESPONSE_PARAMETERS.add("Encryption");
        RESPONSE_PARAMETERS.add("EncryptionAlgorithm");
        RESPONSE_PARAMETERS.add("CanonicalizationAlgorithm");
        RESPONSE_PARAMETERS.add("ProofEncryption");
        RESPONSE_PARAMETERS.add("SignWith");
        RESPONSE_PARAMETERS.add("EncryptWith");
        RESPONSE_PARAMETERS.add("RequestedTokenCancelled");
    }

    /**
     * Private constructor to force access through the singleton.
     */
    private SecureConversationProcessor() {
        final StatisticsManager statistics = StatisticsManager.getInstance();
        tokenCache.setExpirationSeconds(300L);
        derivedTokenCache.setExpirationSeconds(300L);

        // Without statistics the counters stay null; recordStatistic ignores null counters.
        if (statistics == null) {
            LOGGER.warning("WSSC_STATISTICS_ERROR");
        } else {
            try {
                signCreatePassCounter = statistics.getCounter("fsgsDocSigCreatePass");
                signCreateFailCounter = statistics.getCounter("fsgsDocSigCreateFail");
                encryptPassCounter = statistics.getCounter("fsgsDocElemEncryptPass");
                encryptFailCounter = statistics.getCounter("fsgsDocElemEncryptFail");
                decryptPassCounter = statistics.getCounter("fsgsDocElemDecryptPass");
                statistics.getCounter("fsgsDocElemDecryptFail");
                verifyPassCounter = statistics.getCounter("fsgsDocSigVerifyPass");
                statistics.getCounter("fsgsDocSigVerifyFail");
            } catch (final StatisticsCounterException e) {
                LOGGER.error("WSSC_STATISTICS_ERROR", e);
            }
        }
    }

    /**
     * Returns the singleton {@code SecureConversationProcessor}.
     *
     * @return the global processor instance
     */
    public static synchronized SecureConversationProcessor getInstance() {
        // The synchronized method ensures a single instance is created.
        if (INSTANCE == null) {
            INSTANCE = new SecureConversationProcessor();
        }
        return INSTANCE;
    }

    /**
     * Processes a request containing WS-SecureConversation elements.
     *
     * @param conversation the SCT endpoint definition
     * @param funnel       the DataFunnel containing the SOAP request
     * @param state        the state containing the remote policy examined by the processor
     * @throws SecurityProcessingException if the request could not be processed
     */
    public void processInbound(final WSSecureConversation conversation, final DataFunnel funnel,
                               final ProcessState state) throws SecurityProcessingException {
        try {
            if (state.getProcessAs().isRequest()) {
                receiveIssueRequest(conversation, funnel, state);
            } else {
                validateReceivedToken(conversation, funnel, state);
            }
        } catch (final SecurityProcessingException e) {
            // A SecurityProcessingException is rethrown unchanged; every other exception, runtime
            // ones included, is wrapped.
            throw e;
        } catch (final Exception e) {
            throw new SecurityProcessingException(e);
        }
    }

    /**
     * Processes a response containing WS-SecureConversation elements.
     *
     * @param conversation the SCT endpoint definition
     * @param funnel       the DataFunnel containing the response SOAP document
     * @param state        the state containing the remote policy describing the request
     * @throws SecurityProcessingException if the response could not be processed
     */
    public void processOutbound(final WSSecureConversation conversation, final DataFunnel funnel,
                                final ProcessState state) throws SecurityProcessingException {
        try {
            if (state.getProcessAs().isRequest()) {
                sendIssueRequest(conversation, funnel, state);
            } else {
                sendResponse(conversation, funnel, state);
            }
        } catch (final SecurityProcessingException e) {
            throw e;
        } catch (final Exception e) {
            throw new SecurityProcessingException(e);
        }
    }

    /**
     * Secures the request using an established security context token. If none is cached for the
     * remote policy, a nested request is sent to obtain one.
     */
    private void receiveIssueRequest(final WSSecureConversation conversation, final DataFunnel funnel,
                                     final ProcessState state) throws WSSecurityException, SOAPException,
            DataFunnelExportException, ParserConfigurationException, AbortException, ConstraintException,
            LowMemoryException, SecurityProcessingException, ParseException, ConversationException {
        final WSSConfig config = createSecurityConfig(conversation);
        final SoapMessage soap = new SoapMessage(funnel, state);
        String tokenType;
        // Keyed by remote policy reference name and session ID, so a token is reused only within
        // one session to one endpoint. Expired entries are not returned.
        SecurityToken token = findCachedToken(state);
        final AddressingHeaders headers = readAddressing(soap);
        final String namespace = headers.getTrustNamespace();
        if (state.getRemotePolicy() != null) {
            if (token == null) {
                final AddressingHeaders entropyHeaders = headers.clone();
                final DataFunnel entropyFunnel;
                // Use a new message ID for the Entropy request
                entropyHeaders.setMessageId(newUrnUuid());
                entropyFunnel = buildEntropyRequest(conversation, config, entropyHeaders, namespace, state);
                // Read right after dispatch: this is the bootstrap key that secured the Entropy
                // request. Passing it as the expected token makes PasswordCallbackHandler hand out
                // only that key while the reply is verified.
                final SecurityToken bootstrapToken = (SecurityToken) state.getStateValue(encryptedKeyStateKey(conversation));
                // A fault reply is reported with its reason text before any security processing is
                // attempted.
                checkFault(entropyFunnel, state);
                verifySecurityHeader(conversation, config, bootstrapToken, entropyFunnel, state);
                // Read the response from the funnel
                final SoapMessage responseSoap = new SoapMessage(entropyFunnel, state);
                final AddressingHeaders responseHeaders = readAddressing(responseSoap);
                logMessage("WSSC_RECEIVED_MESSAGE", entropyFunnel);
                // The reply must carry the RSTR action and relate to the fresh message ID set
                // above.
                checkResponseAddressing(entropyHeaders, responseHeaders, namespace);
                token = processIssueResponse(responseSoap, responseHeaders, namespace, conversation, entropyFunnel, state);
                // Removing the bootstrap key makes signMessageWithToken and encryptMessage fall
                // through to the SCT stored below. Without this step the application request would
                // still be secured with the bootstrap key.
                state.removeState(encryptedKeyStateKey(conversation));
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WSSC_USING_ESTABLISHED_CONTEXT", token.getIdentifier());
            }
        }

        // May store null when there is no remote policy. applySecurityHeader then creates a new
        // EncryptedKey for this message.
        state.putState(securityTokenStateKey(conversation), token);
        if (token != null) {
            // Tokens built here carry the SecureConversation namespace as their type, not the
            // "/sct" token type. wscVersion and addSecurityContextToken depend on that.
            tokenType = token.getTokenType();
        } else {
            // Without a token, the SecureConversation namespace matching the request's trust
            // version is used.
            tokenType = secureConversationNamespace(namespace);
        }
        // Apply the security headers using the established key
        applySecurityHeader(soap, conversation, config, tokenType, funnel, state, false);
    }

    /**
     * Verifies the request using a PKI or symmetric key as per the shared security token.
     */
    private void validateReceivedToken(final WSSecureConversation conversation, final DataFunnel funnel,
                                       final ProcessState state) throws DataFunnelExportException, WSSecurityException,
            SecurityProcessingException {
        // The token stored for this exchange is the only key accepted. When none was stored, keys
        // come from tokenCache.
        verifySecurityHeader(conversation, createSecurityConfig(conversation),
                (SecurityToken) state.getStateValue(securityTokenStateKey(conversation)), funnel, state);
    }

    /**
     * Verifies a received WS-Trust SCT request, builds the issue or cancel response and applies a
     * new security header.
     */
    private void sendIssueRequest(final WSSecureConversation conversation, final DataFunnel funnel,
                                  final ProcessState state) throws DataFunnelExportException, SOAPException, WSSecurityException,
            SecurityProcessingException, ConversationException {
        final SoapMessage soap = new SoapMessage(funnel, state);
        final AddressingHeaders headers = readAddressing(soap);
        final WSSConfig config = createSecurityConfig(conversation);
        final String action = headers.getAction();
        String suffix = null;
        String trustNamespace = null;
        SoapMessage response;
        // Verify the security header of the request
        try {
            // With no expected token, keys are looked up by identifier in tokenCache. Engine
            // failures become a wsse fault carrying the engine's fault code, or InvalidSecurity
            // when there is none.
            verifySecurityHeader(conversation, config, null, funnel, state);
        } catch (final WSSecurityException e) {
            final ErrorInfo c1 = ErrorInfo.wsseFault(e.getMessage(), faultCodeString(e.getFaultCode()));
            throw new SecurityProcessingException(new AbortException(c1, e));
        }
        if (action != null) {
            // Example: ".../ws-trust/200512/RST/SCT" gives suffix "" and
            // ".../ws-trust/200512/RST/SCT/Cancel" gives "/Cancel". An Action without either
            // prefix leaves the suffix null.
            if (action.startsWith(TRUST_2005_12_ACTION)) {
                suffix = action.substring(TRUST_2005_12_ACTION.length());
                trustNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
            } else if (action.startsWith(TRUST_2005_02_ACTION)) {
                suffix = action.substring(TRUST_2005_02_ACTION.length());
                trustNamespace = "http://schemas.xmlsoap.org/ws/2005/02/trust";
            }
        }
        // Any other message passes on with only its security header removed by the verification
        // above.
        if (suffix != null) {
            final String secureNamespace = secureConversationNamespace(trustNamespace);
            logMessage("WSSC_RECEIVED_MESSAGE", funnel);
            try {
                // Build the response in the funnel
                if (suffix.equals(EMPTY_SUFFIX)) {
                    response = buildIssueResponse(soap, headers, trustNamespace, conversation, funnel, state);
                } else if (suffix.equals(CANCEL_SUFFIX)) {
                    response = buildCancelResponse(soap, headers, trustNamespace, conversation, funnel, state);
                } else {
                    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_UNSUPPORTED_ACTION", action));
                }
            } catch (final Exception e) {
                final ErrorInfo c1 = ErrorInfo.invalidRequest(e.getMessage(), trustNamespace);
                throw new SecurityProcessingException(new AbortException(c1, e));
            }
            logMessage("WSSC_SENDING_MESSAGE", funnel);
            // Apply the security header using the previously agreed key
            applySecurityHeader(response, conversation, config, secureNamespace, funnel, state, false);
            logMessage("WSSC_SENDING_SECURE_MESSAGE", funnel);
        }
    }

    /**
     * Secures the message using the key from the negotiated security token.
     */
    private void sendResponse(final WSSecureConversation conversation, final DataFunnel funnel,
                              final ProcessState state) throws SOAPException, DataFunnelExportException,
            WSSecurityException, SecurityProcessingException, ConversationException {
        // Requires a token stored under securityTokenStateKey earlier in the exchange. Its type
        // selects the SecureConversation version.
        applySecurityHeader(new SoapMessage(funnel, state), conversation, createSecurityConfig(conversation),
                ((SecurityToken) state.getStateValue(securityTokenStateKey(conversation))).getTokenType(), funnel, state, false);
    }

    /**
     * Returns the WS-Addressing namespace and header values used by the enclosing SOAP
     * message.
     *
     * @param soap the SOAP message containing the headers
     * @return the addressing namespace and values
     */
    private static AddressingHeaders readAddressing(final SoapMessage soap) {
        // WSA_04_NAMESPACE is tried first. The namespace that yields an Action is used for every
        // other header. If neither has one, the second namespace is used and the action stays
        // null.
        String namespace = WSAddressing.WSA_04_NAMESPACE;
        String action = readElementText(soap, namespace, "Action");
        if (action == null) {
            namespace = WSAddressing.WSA_NAMESPACE;
            action = readElementText(soap, namespace, "Action");
        }
        final AddressingHeaders headers = new AddressingHeaders(namespace);
        headers.setTo(readElementText(soap, namespace, "To"));
        headers.setReplyTo(readAddress(soap, namespace, "ReplyTo"));
        headers.setFaultTo(readAddress(soap, namespace, "FaultTo"));
        headers.setMessageId(readElementText(soap, namespace, "MessageID"));
        headers.setAction(action);
        headers.setRelatesTo(readElementText(soap, namespace, "RelatesTo"));
        return headers;
    }

    /**
     * Returns an empty {@code WSSConfig} with options based on the configured endpoint.
     */
    private static WSSConfig createSecurityConfig(final WSSecureConversation conversation) {
        final WSSConfig newInstance = WSSConfig.getNewInstance();
        final int clockSkew = SystemManager.getInstance().getSystemPolicy().getClockSkew();
        // The SAML, SAML2 and EncryptedData processors are removed, so the engine does not process
        // those elements.
        newInstance.setProcessor(WSSecurityEngine.SAML_TOKEN, NO_PROCESSOR);
        newInstance.setProcessor(WSSecurityEngine.SAML2_TOKEN, NO_PROCESSOR);
        newInstance.setProcessor(WSSecurityEngine.ENCRYPTED_DATA, NO_PROCESSOR);
        newInstance.setWsiBSPCompliant(conversation.isBsp11Compliant());
        newInstance.setTimeStampTTL(conversation.getTimeToLiveSecs());
        // The future TTL is the system clock skew, so timestamps slightly ahead of the local clock
        // are accepted.
        newInstance.setTimeStampFutureTTL(clockSkew);
        return newInstance;
    }

    /**
     * Sends an outbound request for a security context token using client Entropy. The request
     * is secured with the configured keys.
     */
    private DataFunnel buildEntropyRequest(final WSSecureConversation conversation, final WSSConfig config,
                                           final AddressingHeaders headers, final String namespace, final ProcessState state)
            throws ParserConfigurationException, SOAPException, WSSecurityException, AbortException,
            ConstraintException, LowMemoryException, DataFunnelExportException, SecurityProcessingException,
            ConversationException {
        final DataFunnel funnel;
        final SoapMessage soap;
        final Element element;
        final String context = null;
        final String tokenNamespace;
        MultiMap existingHeaders;
        final MultiMap requestHeaders;
        final byte[] bs;
        String to;
        final Document ownerDocument;
        final Element entropy;
        final Element binarySecret;
        final Element computedKeyAlgorithm;
        final String algorithm;
        funnel = new DataFunnel(null, null);
        soap = createIssueRequestMessage(headers, EMPTY_SUFFIX, namespace, funnel, state);
        element = addRequestSecurityToken(soap, namespace, context);
        tokenNamespace = secureConversationNamespace(namespace);
        existingHeaders = state.getRequestHeaders();
        // Add the optional AppliesTo parameter using the original WS-Addressing To value
        to = headers.getTo();
        if (!StringUtils.isEmpty(to)) {
            WsTrustSupport.appendEndpointReference(element, to, false);
        }
        // Add Entropy for PSHA1 derived key algorithm
        bs = WSSecurityUtil.generateNonce(keyLengthBytes(conversation));
        ownerDocument = element.getOwnerDocument();
        entropy = WsTrustSupport.createWstElement(ownerDocument, namespace, "Entropy");
        binarySecret = WsTrustSupport.createWstElement(ownerDocument, namespace, "BinarySecret");
        computedKeyAlgorithm = WsTrustSupport.createWstElement(ownerDocument, namespace, "ComputedKeyAlgorithm");
        // Example: ".../ws-trust/200512" gives ".../ws-trust/200512/CK/PSHA1".
        algorithm = namespace + "/" + "CK/PSHA1";
        element.appendChild(entropy);
        entropy.appendChild(binarySecret);
        binarySecret.setTextContent(Base64.encode(bs));
        binarySecret.setAttributeNS(null, "Type", namespace + "/" + "Nonce");
        element.appendChild(computedKeyAlgorithm);
        computedKeyAlgorithm.setTextContent(algorithm);
        // Save the client Entropy until the response is recieved
        state.putState(ProcessStateKey.WSSC_SEND_CLIENT_ENTROPY, bs);
        // With no requested expiration only the configured lifetime is sent.
        addLifetime(element, conversation, null);
        logMessage("WSSC_SENDING_MESSAGE", funnel);
        // true adds the certificate signature over the token signature.
        applySecurityHeader(soap, conversation, config, tokenNamespace, funnel, state, true);
        if (existingHeaders == null) {
            requestHeaders = new MultiMap();
        } else {
            // The nested request gets its own header map, in which SOAPAction is replaced.
            requestHeaders = existingHeaders.clone();
        }
        dispatchSoapMessage(namespace, state, requestHeaders, funnel);
        return funnel;
    }

    /**
     * Dispatches a SOAP message using the remote policy of the current request.
     *
     * @param namespace the WS-Trust namespace to use
     * @param state     the process state containing the original request
     * @param headers   the headers to set on the new request
     * @param funnel    the SOAP message to dispatch
     * @throws ConstraintException if the request could not be dispatched
     * @throws AbortException      if the request was aborted
     * @throws LowMemoryException  if the system was unable to process the request
     */
    void dispatchSoapMessage(final String namespace, final ProcessState state, final MultiMap headers, final DataFunnel funnel)
            throws ConstraintException, AbortException, LowMemoryException {
        // The SOAPAction value is quoted, for example "\".../ws-trust/200512/RST/SCT\"", and is
        // always the issue action.
        headers.replace("SOAPAction", "\"" + namespace + RST_SUFFIX + "" + "\"");
        // The caller reads and checks the reply from the same funnel after this returns, so no
        // process runs on the reply on its way back. It goes to the request's remote path.
        final ProcessState replyState = new ProcessState();
        replyState.setProcessAs(ProcessState.ProcessAs.NONE);
        RequestProcessor.getInstance().processRequest(new ListenerSettings.Builder().setRemotePolicy(state.getRemotePolicy())
                .setName(state.getContextPath()).setRequestState(state).setResponseState(replyState).setFunnel(funnel)
                .setParameters(headers).build());
    }

    /**
     * Performs PKI or symmetric verification and security processing of the WS-Security headers.
     *
     * @param conversation the SCT endpoint
     * @param config       the default security configuration
     * @param token        the token whose key is expected.  If this value is {@code null} then
     *                     the key is looked up in the token cache.
     * @param funnel       the SOAP document
     * @param state        the current request state
     * @throws DataFunnelExportException if the SOAP message cannot be exported
     * @throws WSSecurityException       if the X.509 certificates or symmetric keys could not be secured
     * @throws SecurityProcessingException if the results do not meet the configuration
     */
    private void verifySecurityHeader(final WSSecureConversation conversation, final WSSConfig config, final SecurityToken token,
                                      final DataFunnel funnel, final ProcessState state) throws DataFunnelExportException,
            WSSecurityException, SecurityProcessingException {
        final String actor = null;
        List results;
        final Document document = funnel.getDocument();
        final Element securityHeader = WSSecurityUtil.getSecurityHeader(document, actor);
        final WSSecurityEngine engine = new WSSecurityEngine();
        final RequestData data = new RequestData();
        final ElementLookup lookup = new ElementLookup(document);
        final VerifyCrypto verifyCrypto = new VerifyCrypto(conversation);
        final DecryptCrypto decryptCrypto = new DecryptCrypto(conversation);
        // A non-null token restricts the keys handed to the engine to that token; null falls back
        // to tokenCache.
        final PasswordCallbackHandler callbackHandler = new PasswordCallbackHandler(token);
        engine.setWssConfig(config);
        engine.setCallbackLookup(lookup);
        data.setDecCrypto(decryptCrypto);
        data.setSigCrypto(verifyCrypto);
        data.setCallbackHandler(callbackHandler);
        // The engine runs even when verification is skipped, so decryption still happens; only the
        // policy checks in checkResults are bypassed.
        results = engine.processSecurityHeader(securityHeader, data);
        if (!state.isVerificationSkipped()) {
            checkResults(results, securityHeader, conversation, state);
            // Dump the raw message received once it has been decrypted for debugging purposes
            if (LOGGER.isDebugEnabled() && conversation.isDecrypt()) {
                funnel.setDocument(document);
                logMessage("WSSC_RECEIVED_SIGNED_MESSAGE", funnel);
            }
        }
        // The processed header is always removed, so later processing never sees it.
        if (securityHeader != null) {
            securityHeader.getParentNode().removeChild(securityHeader);
        }
        funnel.setDocument(document);
    }

    /**
     * Signs and/or encrypts the SOAP message as per the settings on the SCT endpoint.
     *
     * @param soap         the SOAP message
     * @param conversation the SCT endpoint and policy defaults
     * @param config       the security configuration
     * @param namespace    the WS-Trust or WS-SecureConversation namespace to use
     * @param funnel       the DataFunnel
     * @param state        the WebService process state
     * @param withCertificate {@code true} if the signature should also be signed with the
     *                     certificate.
     * @throws DataFunnelExportException if the message cannot be exported
     * @throws WSSecurityException       if the security information could not be added
     * @throws SecurityProcessingException if the configured keys cannot be used
     */
    private void applySecurityHeader(final SoapMessage soap, final WSSecureConversation conversation,
                                     final WSSConfig config, final String namespace, final DataFunnel funnel, final ProcessState state,
                                     final boolean withCertificate) throws DataFunnelExportException, WSSecurityException,
            SecurityProcessingException, ConversationException {
        final String actor = null;
        Element securityHeader;
        final WSSecHeader header = new WSSecHeader(actor, true);
        final Document document = funnel.getDocument();
        securityHeader = header.insertSecurityHeader(document);
        final Element parentNode = (Element) securityHeader.getParentNode();
        final DomIdManager idManager = new DomIdManager(document);
        final boolean encryptBeforeSigning = conversation.isEncryptBeforeSigning();
        // A new IdGenerator per message, so generated IDs such as "X509-1" start again at 1 for
        // each message.
        config.setIdAllocator(new IdGenerator());
        // Move the security header to the end of the list of headers
        parentNode.removeChild(securityHeader);
        parentNode.appendChild(securityHeader);
        // Add the timestamp if included in the configuration
        if (conversation.isIncludeTimestamp()) {
            final WSSecTimestamp timestamp = new WSSecTimestamp(config);
            timestamp.prepare(document);
            final Element element = timestamp.getElement();
            if (conversation.isTimestampLast()) {
                appendSecurityElement(securityHeader, element, true);
            } else {
                insertBeforeContextToken(securityHeader, element, false);
            }
        }
        // In encrypt-before-sign mode, encryption runs first and the signature covers the
        // encrypted content. Otherwise the signature is built first, and its first Signature
        // element is then encrypted together with the body.
        if (encryptBeforeSigning && conversation.isEncrypt()) {
            encryptMessage(soap, securityHeader, conversation, config, namespace, idManager, state);
        }
        if (conversation.isSign()) {
            signMessageWithToken(soap, header, conversation, config, namespace, idManager, state);
            // Only the Entropy request sets this. The certificate signature signs the token
            // signature, so it must run after signMessageWithToken has put that element in the
            // header.
            if (withCertificate) {
                signMessageWithCertificate(soap, header, conversation, config, idManager, state);
            }
        }
        if (!encryptBeforeSigning && conversation.isEncrypt()) {
            if (LOGGER.isDebugEnabled()) {
                // The document is written back before logging, so the debug dump shows the signed
                // but still unencrypted message.
                funnel.setDocument(document);
                logMessage("WSSC_SENDING_SIGNED_MESSAGE", funnel);
            }
            encryptMessage(soap, securityHeader, conversation, config, namespace, idManager, state);
        }
        funnel.setDocument(document);
    }

    /**
     * Signs the SOAP headers and body using the outbound security token.
     */
    private void signMessageWithToken(final SoapMessage soap, final WSSecHeader header, final WSSecureConversation conversation,
                                      final WSSConfig config, final String namespace, final DomIdManager idManager,
                                      final ProcessState state) throws WSSecurityException, SecurityProcessingException,
            ConversationException {
        final Element securityHeader = header.getSecurityHeader();
        final Document ownerDocument = securityHeader.getOwnerDocument();
        final SignaturePolicy signaturePolicy = SecurityPolicyManager.getInstance().getSignaturePolicy(
                conversation.getSignPolicy());
        // Only an RSA-SHA1 signature policy is accepted; it is turned into HMAC-SHA1 because this
        // signature is keyed with a shared secret.
        final String signatureAlgorithm = signatureAlgorithmUri(SecurityPolicyManager.getSignatureUri(signaturePolicy
                .getAlgorithm()));
        final String digestAlgorithm = SecurityPolicyManager.getDigestUri(signaturePolicy.getDigestAlgorithm());
        final WSSecSignature signature = new WSSecSignature(config);
        final List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
        final SignCrypto signCrypto = new SignCrypto(conversation);
        SecurityToken token = (SecurityToken) state.getStateValue(encryptedKeyStateKey(conversation));
        SecurityTokenReference reference;
        final boolean timestampLast = conversation.isTimestampLast();
        final boolean useDerivedKeys = conversation.isUseDerivedKeys();
        boolean encrypt = false;
        // The bootstrap encrypted key wins over an SCT. It is present while the Entropy request is
        // signed, or on the receiving side after decryptResult stored it. receiveIssueRequest
        // removes it once the SCT is known, so the application request is then secured with the
        // SCT.
        if (token != null) {
            reference = createTokenReference(ownerDocument, token, idManager);
            // Marks use of the bootstrap key. This selects the bootstrap signature-confirmation
            // setting below instead of the plain one.
            encrypt = true;
        } else {
            token = (SecurityToken) state.getStateValue(securityTokenStateKey(conversation));
            // If a token has been shared upstream then add it here or reference it
            if (token != null) {
                final Element element = (Element) ownerDocument.importNode(token.getUnattachedElement(), true);
                reference = new SecurityTokenReference(element, false);
                addSecurityContextToken(token, securityHeader, conversation);
            } else {
                // Otherwise generate an encrypted key that is added to the message and reused
                // for signing and encryption.
                token = createEncryptedKey(securityHeader, conversation, config, idManager, state);
                reference = createTokenReference(ownerDocument, token, idManager);
                encrypt = true;
            }
        }

        // If the configuration requires a derived key then sign with the derived key
        if (useDerivedKeys) {
            final DerivedKeySign derivedKey = new DerivedKeySign(config);
            derivedKey.setWscVersion(wscVersion(namespace));
            derivedKey.setExternalKey(token.getSecret(), reference.getElement());
            derivedKey.setSignatureAlgorithm(signatureAlgorithm);
            derivedKey.setDerivedKeyLength(WSSecurityUtil.getKeyLength(signatureAlgorithm));
            derivedKey.prepare(ownerDocument, header);
            final Element element = derivedKey.getdktElement();
            insertBeforeContextToken(securityHeader, element, timestampLast);
            // From here on the derived key replaces the base token. The signature is keyed with
            // the derived bytes and references the DerivedKeyToken by ID with the "/dk" value
            // type.
            token = new SecurityToken(derivedKey.getId(), derivedKey.getDerivedKeyBytes(), namespace);
            token.setAttachedElement(element);
            reference = createTokenReference(ownerDocument, token, idManager);
        }
        // The receiver confirms the signature values it has received.
        final boolean useBootstrapConfirmation = useBootstrapConfirmation(conversation, encrypt);
        // Confirmations are added before the parts are collected so that collectSignedTimestamps
        // includes them in this signature.
        if (!conversation.isSender() && useBootstrapConfirmation) {
            addSignatureConfirmations(securityHeader, conversation, config, state);
        }
        collectSignedTimestamps(securityHeader, parts, idManager);
        if (conversation.isSignHeaders()) {
            collectSignedHeaderParts((Element) securityHeader.getParentNode(), parts, idManager);
        }
        if (conversation.isSignBody()) {
            WsTrustSupport.setNamespaceDeclaration(soap.getBody(), WsSecurityHeader.WSU_PREFIX, WsSecurityHeader.WSU_2004_NS);
            addPart(parts, soap.getBody(), idManager);
        }
        signature.setSecurityTokenReference(reference);
        signature.setKeyIdentifierType(9);
        signature.setCustomTokenId(token.getIdentifier());
        signature.setSecretKey(token.getSecret());
        signature.setSignatureAlgorithm(signatureAlgorithm);
        signature.setDigestAlgo(digestAlgorithm);
        signature.setParts(parts);
        try {
            signature.build(ownerDocument, signCrypto, header);
            recordStatistic(signCreatePassCounter, state);
        } catch (final WSSecurityException e) {
            recordStatistic(signCreateFailCounter, state);
            throw e;
        }
        final Element signatureElement = signature.getSignatureElement();
        // The built signature is moved to the end of the header, or before a trailing Timestamp,
        // so it follows the token elements it references.
        securityHeader.removeChild(signatureElement);
        appendSecurityElement(securityHeader, signatureElement, timestampLast);
        // The sender records the signature value so that its confirmation can be checked in the
        // response.
        if (conversation.isSender() && useBootstrapConfirmation) {
            // Checked by checkResults when the reply arrives. Any value still unconfirmed then
            // aborts that reply.
            state.addPendingKey(Base64.encode(signature.getSignatureValue()));
        }
    }

    /**
     * Returns true if the signature confirmation should be used.
     */
    private static boolean useBootstrapConfirmation(final WSSecureConversation conversation, final boolean encrypt) {
        final boolean bootstrapSignatureConfirmation;
        if (encrypt) {
            bootstrapSignatureConfirmation = conversation.isBootstrapSignatureConfirmation();
        } else {
            bootstrapSignatureConfirmation = conversation.isSignatureConfirmation();
        }
        return bootstrapSignatureConfirmation;
    }

    /**
     * Signs the existing signature using the configured signing certificate and adds the
     * certificate to the message as a BinarySecurityToken.
     */
    private void signMessageWithCertificate(final SoapMessage soap, final WSSecHeader header, final WSSecureConversation conversation,
                                            final WSSConfig config, final DomIdManager idManager, final ProcessState state)
            throws WSSecurityException {
        final Element securityHeader = header.getSecurityHeader();
        final Document ownerDocument = securityHeader.getOwnerDocument();
        final SignaturePolicy signaturePolicy = SecurityPolicyManager.getInstance().getSignaturePolicy(
                conversation.getSignPolicy());
        final String signatureAlgorithm = SecurityPolicyManager.getSignatureUri(signaturePolicy.getAlgorithm());
        final String digestAlgorithm = SecurityPolicyManager.getDigestUri(signaturePolicy.getDigestAlgorithm());
        final WSSecSignature signature = new WSSecSignature(config);
        final List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
        final SignCrypto signCrypto = new SignCrypto(conversation);
        final X509Certificate certificate;
        final Element signatureRef;
        final SecurityTokenReference reference;
        final Reference directReference;
        final X509Security security;
        final String id;
        final boolean timestampLast = conversation.isTimestampLast();
        signatureRef = XmlUtils.firstChildNamespaced(securityHeader, "http://www.w3.org/2000/09/xmldsig#", "Signature");
        reference = new SecurityTokenReference(ownerDocument);
        directReference = new Reference(ownerDocument);
        security = new X509Security(ownerDocument);
        certificate = findSigningCertificate(signaturePolicy);
        id = config.getIdAllocator().createId("X509-", certificate);
        security.setID(id);
        security.setX509Certificate(certificate);
        directReference.setURI("#" + id);
        directReference.setValueType(security.getValueType());
        reference.setReference(directReference);
        signature.setSecurityTokenReference(reference);
        signature.setKeyIdentifierType(9);
        signature.setSignatureAlgorithm(signatureAlgorithm);
        signature.setDigestAlgo(digestAlgorithm);
        addPart(parts, signatureRef, idManager);
        signature.setParts(parts);
        try {
            signature.build(ownerDocument, signCrypto, header);
            recordStatistic(signCreatePassCounter, state);
        } catch (final WSSecurityException e) {
            recordStatistic(signCreateFailCounter, state);
            throw e;
        }
        final Element signatureElement = signature.getSignatureElement();
        securityHeader.removeChild(signatureElement);
        appendSecurityElement(securityHeader, signatureElement, timestampLast);
        insertBeforeContextToken(securityHeader, security.getElement(), timestampLast);
    }

    /**
     * Adds a SignatureConfirmation element for each received signature value, or a single one
     * without a value if none has been received.
     */
    private static void addSignatureConfirmations(final Element securityHeader, final WSSecureConversation conversation,
                                                  final WSSConfig config, final ProcessState state) throws WSSecurityException {
        final Document ownerDocument = securityHeader.getOwnerDocument();
        final boolean timestampLast = conversation.isTimestampLast();
        final WSSecSignatureConfirmation confirmation = new WSSecSignatureConfirmation(config);
        final Set<String> pendingKeys = state.getPendingKeys();
        // One confirmation per received signature value. When none was received, a single
        // confirmation without a value is added.
        if (pendingKeys.size() > 0) {
            for (final String value : pendingKeys) {
                confirmation.setSignatureValue(Base64.decode(value));
                confirmation.prepare(ownerDocument);
                appendSecurityElement(securityHeader, confirmation.getSignatureConfirmationElement(), timestampLast);
            }
        } else {
            confirmation.prepare(ownerDocument);
            appendSecurityElement(securityHeader, confirmation.getSignatureConfirmationElement(), timestampLast);
        }
    }

    /**
     * Adds the timestamp and all SignatureConfirmation elements to {@code parts}, identifying
     * every element by ID.
     *
     * @param securityHeader the WS-Security header
     * @param parts          the list elements to collect
     * @param idManager      the generator for missing IDs
     */
    private static void collectSignedTimestamps(final Element securityHeader, final List<WSEncryptionPart> parts,
                                                final DomIdManager idManager) {
        for (Element element = XmlUtils.firstChildElement(securityHeader); element != null; element = XmlUtils
                .nextSiblingElement(element)) {
            final String localName = element.getLocalName();
            boolean include = false;
            if (localName.equals("Timestamp")) {
                include = true;
            } else if (localName.equals("SignatureConfirmation")) {
                include = true;
            }
            if (include) {
                addPart(parts, element, idManager);
            }
        }
    }

    /**
     * Finds the timestamp and all SignatureConfirmation elements.
     *
     * @param securityHeader the WS-Security header
     * @param headerElements the list elements to collect
     */
    private static void collectTimestampElements(final Element securityHeader, final List<Element> headerElements) {
        for (Element element = XmlUtils.firstChildElement(securityHeader); element != null; element = XmlUtils
                .nextSiblingElement(element)) {
            final String localName = element.getLocalName();
            boolean include = false;
            if (localName.equals("Timestamp")) {
                include = true;
            } else if (localName.equals("SignatureConfirmation")) {
                include = true;
            }
            if (include) {
                headerElements.add(element);
            }
        }
    }

    /**
     * Collects all headers that should be signed.  These elements will be signed using the {@code
     * wsu:Id} attributes.
     *
     * @param header    the SOAP header to search
     * @param parts     the elements to return
     * @param idManager the generator for missing IDs
     */
    private static void collectSignedHeaderParts(final Element header, final List<WSEncryptionPart> parts,
                                                 final DomIdManager idManager) {
        Element element = XmlUtils.firstChildElement(header);
        boolean first = true;
        while (element != null) {
            // Every header entry except Security is signed. The wsu namespace is declared once on
            // the SOAP header before the first ID is added.
            if (!"Security".equals(element.getLocalName())) {
                if (first) {
                    WsTrustSupport.setNamespaceDeclaration(header, WsSecurityHeader.WSU_PREFIX, WsSecurityHeader.WSU_2004_NS);
                    first = false;
                }
                addPart(parts, element, idManager);
            }
            element = XmlUtils.nextSiblingElement(element);
        }
    }

    /**
     * Collects all headers that should be signed. These elements will be signed using the {@code
     * wsu:Id} attributes.
     *
     * @param header         the SOAP header to search
     * @param headerElements the list of header elements to return
     */
    private static void collectHeaderElements(final Element header, final List<Element> headerElements) {
        Element element = XmlUtils.firstChildElement(header);
        while (element != null) {
            if (!"Security".equals(element.getLocalName())) {
                headerElements.add(element);
            }
            element = XmlUtils.nextSiblingElement(element);
        }
    }

    /**
     * Encrypts the SOAP body and signatures described by the {@code EncryptionPolicy} on the SCT
     * port.
     */
    private void encryptMessage(final SoapMessage soap, final Element securityHeader, final WSSecureConversation conversation,
                                final WSSConfig config, final String namespace, final DomIdManager idManager, final ProcessState state)
            throws WSSecurityException, SecurityProcessingException, ConversationException {
        final Document ownerDocument = securityHeader.getOwnerDocument();
        final Element body = soap.getBody();
        final EncryptionPolicy encryptionPolicy = SecurityPolicyManager.getInstance().getEncryptionPolicy(
                conversation.getEncryptPolicy());
        final String cipherAlgorithm = SecurityPolicyManager.getCipherUri(encryptionPolicy.getAlgorithm());
        final String keyWrapAlgorithm = SecurityPolicyManager.getKeyWrapUri(encryptionPolicy
                .getKeyWrappingAlgorithm());
        final WSSecEncrypt encrypt = new WSSecEncrypt(config);
        final List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
        // Building EncryptCrypto resolves the encryption certificate. Encryption therefore needs a
        // usable certificate even when the key comes from an SCT.
        final EncryptCrypto encryptCrypto = new EncryptCrypto(conversation, state);
        final Element encryptedData;
        SecurityTokenReference reference;
        final boolean timestampLast = conversation.isTimestampLast();
        final boolean useDerivedKeys = conversation.isUseDerivedKeys();
        SecurityToken token = (SecurityToken) state.getStateValue(encryptedKeyStateKey(conversation));
        // Type of SecurityTokenReference to add to the message
        if (token != null) {
            reference = createTokenReference(ownerDocument, token, idManager);
        } else {
            token = (SecurityToken) state.getStateValue(securityTokenStateKey(conversation));
            // If a token has been shared upstream then add it here or reference it
            if (token != null) {
                final Element element = (Element) ownerDocument.importNode(token.getUnattachedElement(), true);
                reference = new SecurityTokenReference(element, false);
                addSecurityContextToken(token, securityHeader, conversation);
            } else {
                token = createEncryptedKey(securityHeader, conversation, config, idManager, state);
                reference = createTokenReference(ownerDocument, token, idManager);
            }
        }

        // If the configuration requires a derived key then encrypt with the derived key
        if (useDerivedKeys) {
            final DerivedKeyEncrypt derivedKey = new DerivedKeyEncrypt(config);
            derivedKey.setWscVersion(wscVersion(namespace));
            derivedKey.setExternalKey(token.getSecret(), reference.getElement());
            derivedKey.setSymmetricEncAlgorithm(cipherAlgorithm);
            derivedKey.setDerivedKeyLength(WSSecurityUtil.getKeyLength(cipherAlgorithm));
            derivedKey.prepare(ownerDocument);
            final Element element = derivedKey.getdktElement();
            // Add the derived key token before the reference token to which it is related
            insertBeforeContextToken(securityHeader, element, timestampLast);
            token = new SecurityToken(derivedKey.getId(), derivedKey.getDerivedKeyBytes(), namespace);
            token.setAttachedElement(element);
            reference = createTokenReference(ownerDocument, token, idManager);
        }
        encrypt.setSecurityTokenReference(reference);
        encrypt.setKeyIdentifierType(6);
        encrypt.setEncKeyIdDirectId(true);
        encrypt.setEncKeyId(token.getIdentifier());
        encrypt.setEphemeralKey(token.getSecret());
        // The content key is taken from the token, so no further EncryptedKey is produced here.
        encrypt.setEncryptSymmKey(false);
        encrypt.setDocument(ownerDocument);
        encrypt.setSymmetricEncAlgorithm(cipherAlgorithm);
        encrypt.setKeyEncAlgo(keyWrapAlgorithm);
        encrypt.setCustomReferenceValue(token.getIdentifier());
        encrypt.prepare(ownerDocument, encryptCrypto);
        // Only the first Signature is encrypted, as a whole element. The body is encrypted as
        // content, which leaves the Body element itself in place.
        collectSignatureParts(securityHeader, parts, idManager);
        WsTrustSupport.setNamespaceDeclaration(body, WsSecurityHeader.WSU_PREFIX, WsSecurityHeader.WSU_2004_NS);
        addPartWithContent(parts, body, CONTENT_NAME, idManager);
        try {
            encryptedData = encrypt.encryptForRef(null, parts);
        } catch (final WSSecurityException e) {
            recordStatistic(encryptFailCounter, state);
            throw e;
        }
        insertBeforeContextToken(securityHeader, encryptedData, timestampLast);
        // One pass count per encrypted part; for example, Signature plus body counts 2.
        for (int i = 0; i < parts.size(); i++) {
            recordStatistic(encryptPassCounter, state);
        }
    }

    /**
     * Adds the attached element of the token to the security header unless a
     * SecurityContextToken is already present.
     *
     * @param token        the token to add
     * @param securityHeader the WS-Security header
     * @param conversation the SCT endpoint
     */
    private static void addSecurityContextToken(final SecurityToken token, final Element securityHeader,
                                                final WSSecureConversation conversation) {
        final Element existingToken = XmlUtils.firstChildNamespaced(securityHeader, token.getTokenType(),
                "SecurityContextToken");
        // Both signing and encryption call this; the check keeps a single SCT in the header.
        if (existingToken == null) {
            insertBeforeContextToken(securityHeader,
                    (Element) securityHeader.getOwnerDocument().importNode(token.getAttachedElement(), true),
                    conversation.isTimestampLast());
        }
    }

    /**
     * Adds the first Signature element of the security header to {@code parts}.  The element is
     * assigned an ID if it has none.
     *
     * @param securityHeader the WS-Security header
     * @param parts          the list elements to collect
     * @param idManager      the generator for missing IDs
     */
    private static void collectSignatureParts(final Element securityHeader, final List<WSEncryptionPart> parts,
                                              final DomIdManager idManager) {
        Element element = XmlUtils.firstChildElement(securityHeader);
        boolean first = true;
        while (element != null) {
            final String localName = element.getLocalName();
            boolean include = false;
            // Only the first Signature child in document order is taken. When
            // signMessageWithCertificate has added a second signature after it, only the token
            // signature is encrypted.
            if (localName.equals("Signature") && first) {
                include = true;
                first = false;
            }
            if (include) {
                addPart(parts, element, idManager);
            }
            element = XmlUtils.nextSiblingElement(element);
        }
    }

    /**
     * Generates a symmetric key, encrypts it for the configured encryption certificate and adds
     * the EncryptedKey to the security header.
     *
     * @param securityHeader the WS-Security header
     * @param conversation   the SCT endpoint
     * @param config         the default security configuration
     * @param idManager      the generator for missing IDs
     * @param state          the current request state
     * @return the token representing the generated key
     * @throws WSSecurityException    if a symmetric key could not be generated or asymmetrically
     *                                encrypted
     * @throws SecurityProcessingException if no usable encryption certificate was found
     */
    private static SecurityToken createEncryptedKey(final Element securityHeader, final WSSecureConversation conversation,
                                                    final WSSConfig config, final DomIdManager idManager, final ProcessState state) throws WSSecurityException,
            SecurityProcessingException {
        final Document ownerDocument = securityHeader.getOwnerDocument();
        final WSSecEncryptedKey key = new WSSecEncryptedKey(config);
        final EncryptionPolicy encryptionPolicy = SecurityPolicyManager.getInstance().getEncryptionPolicy(
                conversation.getEncryptPolicy());
        final String cipherAlgorithm = SecurityPolicyManager.getCipherUri(encryptionPolicy.getAlgorithm());
        final String keyWrapAlgorithm = SecurityPolicyManager.getKeyWrapUri(encryptionPolicy
                .getKeyWrappingAlgorithm());
        final EncryptCrypto encryptCrypto = new EncryptCrypto(conversation, state);
        final int encryptedKeyIdentifier = conversation.getEncryptedKeyIdentifier();
        final boolean timestampLast = conversation.isTimestampLast();
        final String keyId = idManager.generateId("Id");
        key.setKeyIdentifierType(encryptedKeyIdentifier);
        key.setUseThisCert(findEncryptionCertificate(encryptionPolicy, state));
        key.setSymmetricEncAlgorithm(cipherAlgorithm);
        key.setKeyEncAlgo(keyWrapAlgorithm);
        key.setEncKeyId(keyId);
        key.prepare(ownerDocument, encryptCrypto);

        // The digest of the encrypted key becomes the token identifier, matching the value
        // decryptResult computes on the receiving side.
        final String digest = computeDigest(key.getEncryptedEphemeralKey());
        final SecurityToken token = new SecurityToken(digest, key.getEphemeralKey());
        final Element element = key.getEncryptedKeyElement();
        token.setAttachedElement(element);
        // Kept in the state so that the rest of this message and the verification of its reply
        // (receiveIssueRequest reads this key) use the same secret.
        state.putState(encryptedKeyStateKey(conversation), token);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WSSC_KEY_SAVED", digest);
        }

        insertBeforeContextToken(securityHeader, element, timestampLast);
        // Identifier type 1 adds the certificate as a BinarySecurityToken
        if (encryptedKeyIdentifier == 1) {
            insertBeforeContextToken(securityHeader, key.getBinarySecurityTokenElement(), timestampLast);
        }
        return token;
    }

    /**
     * Returns the process state key where an inbound or outbound encrypted key should be stored.
     *
     * @param conversation the SCT endpoint
     * @return the inbound or outbound key
     */
    private static ProcessStateKey encryptedKeyStateKey(final WSSecureConversation conversation) {
        final ProcessStateKey key;
        // Sender and receiver use separate state keys, so one process state can hold both an
        // inbound and an outbound key.
        if (conversation.isSender()) {
            key = ProcessStateKey.WSSC_SEND_ENCRYPTED_KEY;
        } else {
            key = ProcessStateKey.WSSC_RECEIVE_ENCRYPTED_KEY;
        }
        return key;
    }

    /**
     * Returns the process state key where an inbound or outbound security token should be stored.
     *
     * @param conversation the SCT endpoint
     * @return the inbound or outbound key
     */
    private static ProcessStateKey securityTokenStateKey(final WSSecureConversation conversation) {
        final ProcessStateKey key;
        if (conversation.isSender()) {
            key = ProcessStateKey.WSSC_SEND_SCT;
        } else {
            key = ProcessStateKey.WSSC_RECEIVE_SCT;
        }
        return key;
    }

    /**
     * Adds the {@code element} found or given an {@code wsu:Id}.
     */
    private static void addPart(final List<WSEncryptionPart> parts, final Element element, final DomIdManager idManager) {
        addPartWithContent(parts, element, null, idManager);
    }

    /**
     * Adds the {@code element} found or given an {@code wsu:Id} with the given encryption
     * modifier.
     */
    private static void addPartWithContent(final List<WSEncryptionPart> parts, final Element element, final String name,
                                           final DomIdManager idManager) {
        final String id = ensureIdAttribute(element, idManager);
        final WSEncryptionPart part = new WSEncryptionPart(id, name);
        part.setElement(element);
        parts.add(part);
    }

    /**
     * Ensures that the required the results are present in the document.
     */
    private void checkResults(final List<WSSecurityEngineResult> results, final Element securityHeader,
                              final WSSecureConversation conversation, final ProcessState state) throws SecurityProcessingException,
            WSSecurityException {
        int i;
        int action;
        final Set pendingSignatureValues = state.getPendingKeys();
        i = results.size();
        boolean signatureSeen = false;
        boolean decryptSeen = false;
        boolean timestampSeen = false;
        // Stays true unless a SecurityContextToken result is seen. It is passed to
        // useBootstrapConfirmation in place of the "encrypt" flag, so a message without an SCT is
        // checked against the bootstrap confirmation setting and an SCT message against the plain
        // one. signMessageWithToken makes the same choice when sending.
        boolean stsAvailable = true;
        // Process the messages received
        while (i-- > 0) {
            final WSSecurityEngineResult wsSecurityEngineResult = results.get(i);
            action = (Integer) wsSecurityEngineResult.get("action");
            if (LOGGER.isFinestEnabled()) {
                actionName(action);
                logResult(wsSecurityEngineResult);
            }
            switch (action) {
                case 1024: {
                    handleSecurityContextToken(wsSecurityEngineResult, conversation, state);
                    stsAvailable = false;
                    break;
                }
                case 2: {
                    if (conversation.isVerify()) {
                        verifySignatureResult(wsSecurityEngineResult, securityHeader, conversation, signatureSeen,
                                state);
                    }
                    signatureSeen = true;
                    break;
                }
                case 4: {
                    if (conversation.isDecrypt()) {
                        decryptSeen |= decryptResult(wsSecurityEngineResult, securityHeader, conversation, state);
                    }
                    break;
                }
                case 32: {
                    timestampSeen = true;
                    break;
                }
                case 128: {
                    handleSignatureConfirmation(wsSecurityEngineResult, pendingSignatureValues);
                    break;
                }
                default:
                    break;
            }
        }
        // Each requirement is checked only after all results have been seen, so its order in the
        // header does not matter.
        if (conversation.isRequireTimestamp() && !timestampSeen) {
            abortWithFault(ResourceBundleWrapper.LOGGING.getString("WSSC_ELEMENT_NOT_FOUND", "Timestamp"));
        }
        if (conversation.isVerify() && !signatureSeen) {
            abortWithFault(ResourceBundleWrapper.LOGGING.getString("WSSC_ELEMENT_NOT_FOUND", "Signature"));
        }
        if (conversation.isDecrypt() && !decryptSeen) {
            abortWithFault(ResourceBundleWrapper.LOGGING.getString("WSSC_DECRYPT_FAILED"));
        }
        // Check that all signature values sent have been confirmed.
        if (useBootstrapConfirmation(conversation, stsAvailable) && !pendingSignatureValues.isEmpty()) {
            abortWithFault(ResourceBundleWrapper.LOGGING.getString("WSSC_SIG_CONF_NOT_FOUND"));
        }
    }

    /**
     * Removes the signature value and logs that it has been validated.
     */
    private static void handleSignatureConfirmation(final WSSecurityEngineResult wsSecurityEngineResult,
                                                    final Set<String> pendingSignatureValues) {
        final SignatureConfirmation confirmationValue = ((SignatureConfirmation) wsSecurityEngineResult
                .get("signature-confirmation"));
        final String signatureValue = Base64.encode(confirmationValue.getSignatureValue());
        // Values are compared in Base64 form, the same form the sender recorded with
        // addPendingSignatureValue.
        pendingSignatureValues.remove(signatureValue);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WSSC_SIGNATURE_CONFIRMATION", signatureValue);
        }
    }

    /**
     * Logs the received security context token and, on the receiving side, stores the cached token
     * with that identifier in the process state.
     */
    private void handleSecurityContextToken(final WSSecurityEngineResult wsSecurityEngineResult,
                                            final WSSecureConversation conversation, final ProcessState state) {
        final SecurityContextToken contextToken;
        final String identifier;
        SecurityToken token;
        contextToken = (SecurityContextToken) wsSecurityEngineResult.get("security-context-token");
        identifier = contextToken.getIdentifier();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WSSC_SECURE_CONTEXT_TOKEN", identifier);
        }
        if (!conversation.isSender()) {
            // On the receiving side the cached token replaces what was stored. An unknown or
            // expired identifier stores null.
            token = tokenCache.get(identifier);
            state.putState(securityTokenStateKey(conversation), token);
        }
    }

    /**
     * Ensures that the signature uses the allowed algorithms and references all required
     * elements.
     */
    private void verifySignatureResult(final WSSecurityEngineResult wsSecurityEngineResult, final Element securityHeader,
                                       final WSSecureConversation conversation, final boolean firstSignatureSeen, final ProcessState state)
            throws SecurityProcessingException {
        final String signatureMethod;
        final String canonicalizationMethod;
        final List dataRefUris;
        final byte[] signatureValue;
        final VerificationPolicy verificationPolicy = SecurityPolicyManager.getInstance().getVerificationPolicy(
                conversation.getVerifyPolicy());
        signatureMethod = (String) wsSecurityEngineResult.get("signature-method");
        canonicalizationMethod = (String) wsSecurityEngineResult.get("canonicalization-method");
        dataRefUris = (List) wsSecurityEngineResult.get("data-ref-uris");
        signatureValue = (byte[]) wsSecurityEngineResult.get("signature-value");
        final List<Element> headerElements = new ArrayList<Element>();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WSSC_C14N_ALGORITHM", canonicalizationMethod);
            LOGGER.debug("WSSC_SIGNATURE_ALGORITHM", signatureMethod);
        }
        // A result with no signature method skips the algorithm check. Otherwise a policy that
        // allows any algorithm is the only way past it.
        if (!verificationPolicy.isAllowAnyAlgorithm() && signatureMethod != null) {
            final Set algorithmIds = verificationPolicy.getAlgorithmIds();
            final boolean match;
            if (!firstSignatureSeen) {
                // The token signature uses HMAC-SHA1, which is allowed when RSA-SHA1 is allowed.
                match = algorithmIds.contains("http://www.w3.org/2000/09/xmldsig#rsa-sha1")
                        && "http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(signatureMethod);
            } else {
                match = algorithmIds.contains(signatureMethod);
            }
            if (!match) {
                abortWithMessage("WSSC_SIGNATURE_ALGORITHM_MISMATCH", StringUtils.join(algorithmIds, ","),
                        signatureMethod);
            }
        }
        // Collect all elements that must have a data reference.
        if (firstSignatureSeen) {
            // A second signature only has to cover the first Signature child of the header, which
            // is the element signMessageWithCertificate signs.
            headerElements.add(XmlUtils.firstChildNamespaced(securityHeader, "http://www.w3.org/2000/09/xmldsig#", "Signature"));
        } else {
            // The first signature must cover every Timestamp and SignatureConfirmation element of
            // the header.
            collectTimestampElements(securityHeader, headerElements);
        }
        if (!firstSignatureSeen && conversation.isRequireSignedHeaders()) {
            // With signed headers required, every SOAP header entry except Security must also be
            // referenced.
            collectHeaderElements((Element) securityHeader.getParentNode(), headerElements);
        }
        // The token signature must also reference the body when required
        if (!firstSignatureSeen && conversation.isRequireSignedBody()) {
            headerElements.add(WSSecurityUtil.findBodyElement(securityHeader.getOwnerDocument()));
        }
        // Ensure that the data references match the required signatures.  Each header
        // element must have a data reference and the references must use the required
        // digests and transforms.
        if (dataRefUris != null) {
            // Digest and transform rules are applied to every data reference, including references
            // to elements that were not required.
            final boolean allowAnyDigestAlgorithm = verificationPolicy.isAllowAnyDigestAlgorithm();
            final boolean allowXpathAndXslt = conversation.isAllowXpathAndXslt();
            final Set digestAlgorithmIds = verificationPolicy.getDigestAlgorithmIds();
            for (final WSDataRef dataRef : (List<WSDataRef>) dataRefUris) {
                final String digestMethod = dataRef.getDigestAlgorithm();
                final Element element = dataRef.getProtectedElement();
                final List<String> transformMethods = dataRef.getTransformAlgorithms();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WSSC_DIGEST_ALGORITHM", digestMethod);
                }
                if (!allowAnyDigestAlgorithm && !digestAlgorithmIds.contains(digestMethod)) {
                    abortWithMessage("WSSC_DIGEST_ALGORITHM_MISMATCH", StringUtils.join(digestAlgorithmIds),
                            digestMethod);
                }
                for (final String transformMethod : transformMethods) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("WSSC_TRANSFORM_ALGORITHM", transformMethod);
                    }
                    if (!allowXpathAndXslt) {
                        rejectXpathTransform(transformMethod);
                    }
                }
                // Remove the reference from the list of unsigned headers
                if (element != null) {
                    // Removal is by element identity. Any element still in the list after all
                    // references have been seen is unsigned and aborts the request.
                    headerElements.remove(element);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("WSSC_SIGNED_ELEMENT", element.getLocalName());
                    }
                }
            }
        }
        // Every verified signature value is remembered so that addSignatureConfirmations can echo
        // it in the reply. This happens before the unsigned-element abort below, so a rejected
        // signature is still recorded in the state.
        state.addPendingKey(Base64.encode(signatureValue));
        recordStatistic(verifyPassCounter, state);
        // Abort if there is an unsigned or unreferenced header
        if (!headerElements.isEmpty()) {
            abortWithFault(ResourceBundleWrapper.LOGGING.getString("WSSC_UNSIGNED_ELEMENT", headerElements.get(0)
                    .getLocalName()));
        }
    }

    /**
     * Fails if the XPath or XSLT transformation algorithm has been used to reference an XML
     * element.
     *
     * @param transformMethod the transformation method
     * @throws SecurityProcessingException if the reference uses the XPath transformation
     */
    private static void rejectXpathTransform(final String transformMethod) throws SecurityProcessingException {
        if ("http://www.w3.org/TR/1999/REC-xslt-19991116".equals(transformMethod)
                || "http://www.w3.org/2002/06/xmldsig-filter2".equals(transformMethod)
                || "http://www.w3.org/TR/1999/REC-xpath-19991116".equals(transformMethod)) {
            abort(ResourceBundleWrapper.LOGGING.getString("WSSC_XPATH_XSLT_ALGORITHM", transformMethod));
        }
    }

    /**
     * Ensures that the required elements are present in the document and that the inputs can be
     * decrypted.
     */
    private boolean decryptResult(final WSSecurityEngineResult wsSecurityEngineResult, final Element securityHeader,
                                  final WSSecureConversation conversation, final ProcessState state) throws SecurityProcessingException,
            WSSecurityException {
        final DecryptionPolicy decryptionPolicy = SecurityPolicyManager.getInstance().getDecryptionPolicy(
                conversation.getDecryptPolicy());
        final String keyWrapMethod;
        final List dataRefUris;
        final byte[] ephemeralKey;
        final byte[] sharedSecret;
        final boolean decrypted;
        final boolean symmetricEncryption;
        ephemeralKey = (byte[]) wsSecurityEngineResult.get("encrypted-ephemeral-key-bytes");
        sharedSecret = (byte[]) wsSecurityEngineResult.get("secret");
        keyWrapMethod = (String) wsSecurityEngineResult.get("encrypted-key-transport-method");
        dataRefUris = (List) wsSecurityEngineResult.get("data-ref-uris");
        // A result without data references counts as no decryption. checkResults ORs the values,
        // so one result with references is enough.
        decrypted = dataRefUris != null;
        // Both values are present for a result that carried an encrypted key. Only such results
        // create a bootstrap token.
        symmetricEncryption = ephemeralKey != null && sharedSecret != null;
        if (symmetricEncryption) {
            /*
             * Save the decrypted key as the encrypted key token, identified by its digest.
             */
            final String digestValue = computeDigest(ephemeralKey);
            final SecurityToken token = new SecurityToken(digestValue, sharedSecret);
            // This is the state key that signMessageWithToken and encryptMessage read first, so
            // the reply is secured with this key rather than with an SCT.
            state.putState(encryptedKeyStateKey(conversation), token);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WSSC_KEY_SAVED", digestValue);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WSSC_KEY_ENCRYPTION_ALGORITHM", keyWrapMethod);
        }
        // The key-wrap rule is only checked when the result names a transport method, that is,
        // when it carried an encrypted key.
        if (!decryptionPolicy.isAllowAnyKeyWrappingAlgorithm() && keyWrapMethod != null) {
            final String keyWrapId = decryptionPolicy.getKeyWrappingAlgorithmId();
            if (!keyWrapId.equals(keyWrapMethod)) {
                abortWithMessage("WSSC_KEY_ENCRYPTION_ALGORITHM_MISMATCH", keyWrapId, keyWrapMethod);
            }
        }
        // Verify that the decrypted elements match the algorithm for every body
        // and header
        if (decrypted) {
            final boolean allowAnyEncryptionAlgorithm = decryptionPolicy.isAllowAnyAlgorithm();
            final String encryptionAlgorithmId = decryptionPolicy.getAlgorithmId();
            final List<Element> unencryptedElements = new ArrayList<Element>();
            final Element bodyElement = WSSecurityUtil.findBodyElement(securityHeader.getOwnerDocument());
            final Element signatureElement = XmlUtils.firstChildNamespaced(securityHeader, "http://www.w3.org/2000/09/xmldsig#",
                    "Signature");
            // The body must always be among the decrypted elements.
            unencryptedElements.add(bodyElement);
            // The Signature must also be encrypted when it is verified and was made before
            // encryption. This matches encryptMessage, which encrypts the first Signature in
            // sign-then-encrypt mode.
            if ((signatureElement != null) && (conversation.isVerify()) && (!conversation.isEncryptBeforeSigning())) {
                unencryptedElements.add(signatureElement);
            }
            for (final WSDataRef dataRef : (List<WSDataRef>) dataRefUris) {
                final String encryptionAlgorithm = dataRef.getAlgorithm();
                final Element element = dataRef.getProtectedElement();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WSSC_ENCRYPTION_ALGORITHM", encryptionAlgorithm);
                }
                if (!allowAnyEncryptionAlgorithm && !encryptionAlgorithmId.equals(encryptionAlgorithm)) {
                    abortWithMessage("WSSC_ENCRYPTION_ALGORITHM_MISMATCH", encryptionAlgorithmId, encryptionAlgorithm);
                }
                if (element != null) {
                    unencryptedElements.remove(element);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("WSSC_ENCRYPTED_ELEMENT", element.getLocalName());
                    }
                }
                // One pass count per decrypted reference.
                recordStatistic(decryptPassCounter, state);
            }
            // Abort if required headers and bodies were not found
            if (!unencryptedElements.isEmpty()) {
                abortWithFault(ResourceBundleWrapper.LOGGING.getString("WSSC_UNENCRYPTED_ELEMENT", unencryptedElements
                        .get(0).getLocalName()));
            }
        }
        return decrypted;
    }

    /**
     * Verifies that the response action and the WS-Addressing correlation values match the
     * Entropy request.
     *
     * @param requestHeaders  the request headers for the Entropy request
     * @param responseHeaders the response headers
     * @param namespace       the WS-Trust namespace
     * @throws SecurityProcessingException if any value does not match its correlating value
     */
    private static void checkResponseAddressing(final AddressingHeaders requestHeaders,
                                                final AddressingHeaders responseHeaders, final String namespace) throws SecurityProcessingException {
        Object[] arguments;
        final String responseAction;
        final String expectedAction;
        final String relatesToRequest;
        final String relatesToResponse;
        responseAction = responseHeaders.getAction();
        // Example: ".../ws-trust/200512" gives ".../ws-trust/200512/RSTR/SCT".
        expectedAction = namespace + RSTR_SUFFIX + "";
        relatesToRequest = requestHeaders.getMessageId();
        relatesToResponse = responseHeaders.getRelatesTo();
        if (!expectedAction.equals(responseAction)) {
            arguments = new Object[]{expectedAction, responseAction};
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_ACTION_MISMATCH",
                    arguments));
        } else if (!StringUtils.isEmpty(relatesToRequest) && !relatesToRequest.equals(relatesToResponse)) {
            arguments = new Object[]{relatesToRequest, relatesToResponse};
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_RELATES_TO_MISMATCH",
                    arguments));
        }
    }

    /**
     * Validates an issue request and builds the response containing a new security context token
     * and its proof token.  The response is secured later by the security header applier.
     *
     * @param soap         the request message
     * @param headers      the WS-Addressing headers from the request
     * @param namespace    the WS-Trust version
     * @param conversation the SCT endpoint
     * @param funnel       the incoming data funnel
     * @param state        the current process state
     * @throws SecurityProcessingException if the request is not valid
     */
    private SoapMessage buildIssueResponse(final SoapMessage soap, final AddressingHeaders headers, final String namespace,
                                           final WSSecureConversation conversation, final DataFunnel funnel, final ProcessState state)
            throws ParseException, SecurityProcessingException, LowMemoryException, WSSecurityException,
            ParserConfigurationException, SOAPException, ConversationException {
        final SoapMessage responseSoap;
        final Element requestToken;
        final Date expirationDate;
        final Element requestedTokenChild = null;
        // Always null here. createTokenEntry therefore uses the server Entropy as the key, and
        // addProofToken returns it as a plain BinarySecret; Entropy in the request does not affect
        // the key.
        final byte[] clientEntropy = null;
        final int keyLength;
        final String tokenType;
        final String context;
        requestToken = XmlUtils.firstChildElement(soap.getBody());
        keyLength = keyLengthBytes(conversation);
        tokenType = secureConversationNamespace(namespace);
        checkRequestSecurityToken(requestToken, "Issue", namespace);
        checkTokenType(requestToken);
        expirationDate = WsTrustSupport.parseLifetime(requestToken);
        checkComputedKeyAlgorithm(requestToken);
        checkKeyType(requestToken);
        context = WsTrustSupport.getContextAttribute(requestToken);
        responseSoap = createResponseMessage(funnel, state, headers);
        final Element appendChild = addRequestSecurityTokenResponse(responseSoap, namespace, context, true);
        final byte[] serverEntropy;
        final String requestId;
        final SecurityToken token;
        serverEntropy = WSSecurityUtil.generateNonce(keyLength);
        // The same value becomes the SCT Identifier, the URI of the unattached reference and the
        // tokenCache key. Later lookups by identifier and cancels by URI all find it.
        requestId = newUrnUuid();
        token = createTokenEntry(clientEntropy, serverEntropy, null, requestId, keyLength, tokenType);
        // Save the new token for securing the response
        state.putState(securityTokenStateKey(conversation), token);
        WsTrustSupport.setNamespaceDeclaration(responseSoap.getBody(), WsSecurityHeader.WSU_PREFIX, WsSecurityHeader.WSU_2004_NS);
        addRequestedTokenElements(appendChild, token, requestedTokenChild);
        addProofToken(appendChild, token, clientEntropy, serverEntropy, keyLength);
        final int ttl = addLifetime(appendChild, conversation, expirationDate);
        // A lifetime that is not positive leaves the token uncached, so later requests naming it
        // get no key from PasswordCallbackHandler.
        if (ttl > 0) {
            tokenCache.putWithExpiry(requestId, token, ttl);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WSSC_TOKEN_STORED", requestId);
            }
        }
        return responseSoap;
    }

    /**
     * Reads the issue response and creates the shared security token from its proof token and
     * Entropy.  If a remote policy is defined, the token is cached for later requests to the
     * same endpoint.
     *
     * @param soap         the SOAP response
     * @param headers      the WS-Addressing headers from the response
     * @param namespace    the WS-Trust controlling namespace
     * @param conversation the SCT endpoint
     * @param funnel       the incoming data funnel
     * @param state        the current process state
     */
    private SecurityToken processIssueResponse(final SoapMessage soap, final AddressingHeaders headers, final String namespace,
                                               final WSSecureConversation conversation, final DataFunnel funnel, final ProcessState state)
            throws ParseException, SecurityProcessingException, ConversationException, LowMemoryException,
            WSSecurityException {
        final String tokenType;
        final Element requestedAttachedTokenElement;
        final Element requestedUnattachedTokenElement;
        final byte[] proofToken;
        final byte[] clientEntropy;
        final byte[] nonce;
        final String requestId;
        final int keySize;
        final Date expirationDate;
        final Element responseElement;
        final SecurityToken token;
        int ttl;
        final Element responseHeader;
        final String bootstrapTokenKey;
        responseHeader = XmlUtils.firstChildElement(soap.getBody());
        // The client Entropy saved by buildEntropyRequest. If none was saved, the server nonce or
        // the proof token alone becomes the key.
        clientEntropy = (byte[]) state.getStateValue(ProcessStateKey.WSSC_SEND_CLIENT_ENTROPY);
        tokenType = secureConversationNamespace(namespace);
        responseElement = findResponseElement(responseHeader, namespace);
        requestedAttachedTokenElement = findSecurityContextToken(responseElement);
        requestId = readChildText(requestedAttachedTokenElement, tokenType, "Identifier");
        requestedUnattachedTokenElement = findAttachedReference(responseElement);
        nonce = readBinarySecret(responseElement);
        // Null means the key is computed from both Entropy values rather than sent.
        proofToken = readProofToken(responseElement, clientEntropy, nonce);
        checkTokenType(responseElement);
        expirationDate = WsTrustSupport.parseLifetime(responseElement);
        keySize = readKeySize(responseElement, keyLengthBytes(conversation));
        // Precedence in createTokenEntry: an explicit proof token, otherwise P_SHA1 over client
        // Entropy and server nonce when both exist.
        token = createTokenEntry(clientEntropy, nonce, proofToken, requestId, keySize, tokenType);
        bootstrapTokenKey = cacheKeyForState(state);
        // Use the attached reference or create one referencing the security context token
        if (requestedUnattachedTokenElement == null) {
            final Document ownerDocument = responseElement.getOwnerDocument();
            final DomIdManager idManager = new DomIdManager(ownerDocument);
            final String tokenId = ensureIdAttribute(requestedAttachedTokenElement, idManager);
            token.setUnattachedElement(createSecurityTokenReference(ownerDocument, tokenId, namespace));
        } else {
            token.setUnattachedElement(requestedUnattachedTokenElement);
        }
        // Save the token as an attachment of the response
        token.setAttachedElement(requestedAttachedTokenElement);
        if (expirationDate != null) {
            // Example: an Expires value 10 minutes ahead gives 600. An Expires already past gives
            // zero or less, so the token still serves this request but is not cached.
            ttl = (int) TimeUnit.MILLISECONDS.toSeconds(expirationDate.getTime() - System.currentTimeMillis());
        } else {
            ttl = conversation.getTokenLifetime();
        }
        // Cache the token for the remote endpoint while it is valid
        if (bootstrapTokenKey != null && ttl > 0) {
            derivedTokenCache.putWithExpiry(bootstrapTokenKey, token, ttl);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WSSC_TOKEN_STORED", requestId);
            }
        }
        return token;
    }

    /**
     * Cancels the token given by the cancel target and builds the response.
     *
     * @param soap         the SOAP request
     * @param headers      the WS-Addressing headers from the request
     * @param namespace    the WS-Trust controlling namespace
     * @param conversation the SCT endpoint
     * @param funnel       the incoming data funnel
     * @param state        the current process state
     * @throws SecurityProcessingException if the request is not valid
     */
    private SoapMessage buildCancelResponse(final SoapMessage soap, final AddressingHeaders headers, final String namespace,
                                            final WSSecureConversation conversation, final DataFunnel funnel, final ProcessState state)
            throws SecurityProcessingException, ParserConfigurationException, SOAPException {
        final Element securityContextToken;
        final SoapMessage responseSoap;
        final String context;
        securityContextToken = XmlUtils.firstChildElement(soap.getBody());
        checkRequestSecurityToken(securityContextToken, "Cancel", namespace);
        context = WsTrustSupport.getContextAttribute(securityContextToken);
        // An identifier not found in the cache is not an error; the reply still contains
        // RequestedTokenCancelled.
        cancelToken(readCancelTarget(securityContextToken, conversation));
        responseSoap = createResponseMessage(funnel, state, headers);
        final Document ownerDocument = responseSoap.getEnvelope().getOwnerDocument();
        addRequestSecurityTokenResponse(responseSoap, namespace, context, false).appendChild(
                WsTrustSupport.createWstElement(ownerDocument, namespace, "RequestedTokenCancelled"));
        return responseSoap;
    }

    /**
     * Verifies that the cancel response contains the {@code RequestedTokenCancelled} element.
     *
     * @param soap         the SOAP response
     * @param headers      the WS-Addressing headers from the response
     * @param namespace    the WS-Trust controlling namespace
     * @param funnel       the incoming data funnel
     * @param state        the current process state
     * @throws SecurityProcessingException if the element is missing
     */
    private void checkCancelResponse(final SoapMessage soap, final AddressingHeaders headers, final String namespace,
                                     final DataFunnel funnel, final ProcessState state) throws SecurityProcessingException {
        final Element responseElement;
        final Element cancelledElement;
        responseElement = findResponseElement(XmlUtils.firstChildElement(soap.getBody()), namespace);
        cancelledElement = XmlUtils.firstChildNamespaced(responseElement, namespace, "RequestedTokenCancelled");
        if (cancelledElement == null) {
            throwElementNotFound("RequestedTokenCancelled");
        }
    }

    /**
     * Verifies that all elements are present in the WS-Trust namespace.
     *
     * @param requestElement the request element
     * @param requestType    the required request type (e.g. {@code "Issue"})
     * @param namespace      the request namespace
     * @throws SecurityProcessingException if an element is missing or unsupported
     */
    private static void checkRequestSecurityToken(final Element requestElement, final String requestType,
                                                  final String namespace) throws SecurityProcessingException {
        if (requestElement == null || !namespace.equals(requestElement.getNamespaceURI())
                || !"RequestSecurityToken".equals(requestElement.getLocalName())) {
            throwElementNotFound("RequestSecurityToken");
        }
        checkUnsupportedAttributes(requestElement, "Context");
        checkUnsupportedElements(requestElement, REQUEST_PARAMETERS, namespace);
        checkRequestType(requestElement, requestType, namespace);
    }

    /**
     * Verifies and returns the RequestSecurityTokenResponse element.
     */
    private static Element findResponseElement(final Element responseElement, final String namespace)
            throws SecurityProcessingException {
        Element requestElement = null;
        if (responseElement != null) {
            final String responseNamespace;
            final String localName;
            responseNamespace = responseElement.getNamespaceURI();
            localName = responseElement.getLocalName();
            // Under 200512 the RSTR must be wrapped in an RSTR collection; under 2005/02 the first
            // body child must be the RSTR itself. This mirrors addRequestSecurityTokenResponse.
            if ("http://docs.oasis-open.org/ws-sx/ws-trust/200512".equals(namespace)) {
                if (localName.equals("RequestSecurityTokenResponseCollection")
                        && namespace.equals(responseNamespace)) {
                    requestElement = XmlUtils.firstChildNamespaced(responseElement, responseNamespace,
                            "RequestSecurityTokenResponse");
                }
            } else if (localName.equals("RequestSecurityTokenResponse") && namespace.equals(responseNamespace)) {
                requestElement = responseElement;
            }
        }
        if (requestElement == null) {
            throwElementNotFound("RequestSecurityTokenResponse");
        }
        {
            final String context;
            context = WsTrustSupport.getContextAttribute(requestElement);
            // The Entropy request is sent without a Context, so a reply that carries one is
            // rejected.
            if (!StringUtils.isEmpty(context)) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_BAD_CONTEXT",
                        context));
            }
        }
        checkUnsupportedAttributes(requestElement, "Context");
        checkUnsupportedElements(requestElement, RESPONSE_PARAMETERS, namespace);
        return requestElement;
    }

    /**
     * Verifies that the optional {@code TokenType} child element matches the security context
     * token type of the WS-Trust version.
     *
     * @param requestElement the RequestSecurityToken request element
     * @throws SecurityProcessingException if the token type is not supported
     */
    private static void checkTokenType(final Element requestElement) throws SecurityProcessingException {
        final String namespace;
        final String expectedTokenType;
        String tokenType;
        namespace = requestElement.getNamespaceURI();
        expectedTokenType = secureConversationTokenType(namespace);
        tokenType = readChildText(requestElement, namespace, "TokenType");
        // TokenType is optional. When present it must match; for example, 200512 requires
        // ".../ws-secureconversation/200512/sct".
        if (tokenType != null && !expectedTokenType.equals(tokenType)) {
            final Object[] arguments = new Object[]{expectedTokenType, tokenType};
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_TOKEN_TYPE_MISMATCH",
                    arguments));
        }
    }

    /**
     * Verifies that the request type matches the expected opcode.
     */
    private static void checkRequestType(final Element requestElement, final String requestType, final String namespace)
            throws SecurityProcessingException {
        final String requestTypeValue;
        requestTypeValue = readChildText(requestElement, namespace, "RequestType");
        if (requestTypeValue == null) {
            throwElementNotFound("RequestType");
        } else {
            final String expectedRequestType;
            // Example: ".../ws-trust/200512" with "Issue" gives ".../ws-trust/200512/Issue".
            expectedRequestType = namespace + "/" + requestType;
            if (!expectedRequestType.equals(requestTypeValue)) {
                final Object[] arguments = new Object[]{expectedRequestType, requestTypeValue};
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                        "WSSC_REQUEST_TYPE_MISMATCH", arguments));
            }
        }
    }

    /**
     * Verifies that no computed key algorithm or the correct algorithm has been provided.
     *
     * @throws SecurityProcessingException if a computed key algorithm has been provided that is
     *                                     not supported
     */
    private static void checkComputedKeyAlgorithm(final Element requestElement) throws SecurityProcessingException {
        final String namespace;
        namespace = requestElement.getNamespaceURI();
        final String computedKeyAlgorithm = readChildText(requestElement, namespace, "ComputedKeyAlgorithm");
        // ComputedKeyAlgorithm is optional. When present only PSHA1 in the request's namespace is
        // accepted.
        if (computedKeyAlgorithm != null) {
            final String psha1;
            psha1 = namespace + "/" + "CK/PSHA1";
            if (!psha1.equals(computedKeyAlgorithm)) {
                abortWithMessage("WSSC_COMPUTED_KEY_ALGORITHM_MISMATCH", psha1, computedKeyAlgorithm);
            }
        }
    }

    /**
     * Verifies that the request asks for a symmetric key as no other key types are supported.
     */
    private static void checkKeyType(final Element requestElement) throws SecurityProcessingException {
        final String namespace;
        namespace = requestElement.getNamespaceURI();
        final String keyType = readChildText(requestElement, namespace, "KeyType");
        // KeyType is optional. When present only SymmetricKey is accepted.
        if (keyType != null) {
            final String symmetric;
            symmetric = namespace + "/" + "SymmetricKey";
            if (!symmetric.equals(keyType)) {
                final Object[] arguments = new Object[]{symmetric, keyType};
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_KEY_TYPE_MISMATCH",
                        arguments));
            }
        }
    }

    /**
     * Returns the AppliesTo child of the {@code RequestSecurityToken} element.
     *
     * @param requestElement the request token
     * @param headers        the WS-Addressing headers
     * @return the AppliesTo child element or {@code null} if none was specified
     */
    private static Element findAppliesTo(final Element requestElement, final AddressingHeaders headers) {
        final String namespace = requestElement.getNamespaceURI();
        Element appliesTo = XmlUtils.firstChildNamespaced(requestElement, WsTrustSupport.WS_POLICY_NAMESPACE_WSP, "AppliesTo");
        // The 200512 namespace also accepts AppliesTo in the W3C WS-Policy namespace.
        if (appliesTo == null && "http://docs.oasis-open.org/ws-sx/ws-trust/200512".equals(namespace)) {
            appliesTo = XmlUtils.firstChildNamespaced(requestElement, "http://www.w3.org/ns/ws-policy", "AppliesTo");
        }
        if (appliesTo != null) {
            final String addressingNamespace;
            addressingNamespace = headers.getNamespace();
            {
                final Element endpointReference = XmlUtils.firstChildNamespaced(appliesTo, addressingNamespace,
                        "EndpointReference");
                if (endpointReference != null) {
                    readChildText(endpointReference, addressingNamespace, "Address");
                }
            }
        }
        return appliesTo;
    }

    /**
     * Verifies that the valid optional {@code Entropy/BinarySecret} is present and decodes its
     * value.
     *
     * @param responseElement the entropy element
     * @throws SecurityProcessingException if BinarySecret was not found or its type is not
     *                                     recognized
     * @throws WSSecurityException if the value cannot be decoded
     */
    private static byte[] readBinarySecret(final Element responseElement) throws SecurityProcessingException,
            WSSecurityException {
        final String namespace = responseElement.getNamespaceURI();
        final Element entropyElement = XmlUtils.firstChildNamespaced(responseElement, namespace, "Entropy");
        byte[] binarySecret = null;
        // Entropy is optional and gives null when absent. When present it needs a BinarySecret of
        // type ".../Nonce".
        if (entropyElement != null) {
            final Element binarySecretElement = XmlUtils.firstChildNamespaced(entropyElement, namespace,
                    "BinarySecret");
            if (binarySecretElement == null) {
                throwElementNotFound("BinarySecret");
            }
            final String encodedKey = StringUtils.trimToNull(binarySecretElement.getTextContent());
            final String type = binarySecretElement.getAttributeNS(null, "Type");
            final String nonceType = namespace + "/" + "Nonce";
            if (!nonceType.equals(type)) {
                final Object[] arguments = new Object[]{nonceType, type};
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                        "WSSC_BINARY_SECRET_TYPE_MISMATCH", arguments));
            }
            checkUnsupportedAttributes(binarySecretElement, "Type");
            binarySecret = Base64.decode(encodedKey);
        }
        return binarySecret;
    }

    /**
     * Returns the key size in bytes from the response or returns the default.
     *
     * @throws SecurityProcessingException if the key size is out of the supported range
     */
    private static int readKeySize(final Element responseElement, final int defaultBytes)
            throws SecurityProcessingException {
        int keySize;
        final String namespace;
        namespace = responseElement.getNamespaceURI();
        keySize = defaultBytes;
        {
            final String keySizeValue = readChildText(responseElement, namespace, "KeySize");
            if (keySizeValue != null) {
                final int bits;
                // A non-numeric KeySize throws NumberFormatException, which processInbound wraps.
                bits = Integer.parseInt(keySizeValue);
                if (bits < MIN_KEY_SIZE || bits > MAX_KEY_SIZE) {
                    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                            "WSSC_INVALID_KEY_SIZE", Integer.valueOf(bits)));
                }
                // Example: 256 bits gives 32 bytes and 192 gives 24. Integer division drops a
                // remainder, so 130 gives 16.
                keySize = bits / BITS_PER_BYTE;
            }
        }
        return keySize;
    }

    /**
     * Returns 32 bytes for derived keys, the key length of the configured encryption algorithm,
     * or a default length of 16 bytes.
     *
     * @return the size of the key in bytes
     */
    private static int keyLengthBytes(final WSSecureConversation conversation) throws WSSecurityException {
        final DecryptionPolicy decryptionPolicy;
        final SecurityPolicyManager instance;
        instance = SecurityPolicyManager.getInstance();
        String algorithmUri = null;
        int keyLength = DEFAULT_KEY_LENGTH;
        if (conversation.isUseDerivedKeys()) {
            // Derived keys always get a 32-byte base secret, whatever the policies say.
            keyLength = 32;
        } else if (conversation.isEncrypt()) {
            algorithmUri = instance.getEncryptionPolicy(conversation.getEncryptPolicy()).getAlgorithm();
        } else if (conversation.isDecrypt()) {
            decryptionPolicy = instance.getDecryptionPolicy(conversation.getDecryptPolicy());
            // When any algorithm is allowed no length can be inferred, so the 16-byte default
            // stays.
            if (!decryptionPolicy.isAllowAnyAlgorithm()) {
                algorithmUri = decryptionPolicy.getAlgorithm();
            }
        }
        if (algorithmUri != null) {
            final String encryptionAlgorithmUri;
            encryptionAlgorithmUri = SecurityPolicyManager.getCipherUri(algorithmUri);
            if (encryptionAlgorithmUri != null) {
                final int size;
                size = WSSecurityUtil.getKeyLength(encryptionAlgorithmUri);
                // A size that is not positive keeps the default.
                if (size > 0) {
                    keyLength = size;
                }
            }
        }
        return keyLength;
    }

    /**
     * Finds the required security context token child of the {@code RequestedSecurityToken}
     * element.  If either element is not found then an exception will be thrown.
     */
    private static Element findSecurityContextToken(final Element responseElement) throws SecurityProcessingException {
        final String namespace = responseElement.getNamespaceURI();
        final String secureNamespace;
        final Element requestedSecurityTokenElement;
        final Element securityContextTokenElement;
        secureNamespace = secureConversationNamespace(namespace);
        requestedSecurityTokenElement = XmlUtils.firstChildNamespaced(responseElement, namespace,
                "RequestedSecurityToken");
        if (requestedSecurityTokenElement == null) {
            throwElementNotFound("RequestedSecurityToken");
        }
        securityContextTokenElement = XmlUtils.firstChildNamespaced(requestedSecurityTokenElement, secureNamespace,
                "SecurityContextToken");
        // The SCT must be in the SecureConversation namespace matching the trust version.
        if (securityContextTokenElement == null) {
            throwElementNotFound("SecurityContextToken");
        }
        return securityContextTokenElement;
    }

    /**
     * Finds the optional security token reference child of the
     * {@code RequestedAttachedReference} element.
     *
     * @param responseElement the WS-Trust response
     * @return {@code null} if the RequestedAttachedReference element cannot be found
     */
    private static Element findAttachedReference(final Element responseElement) throws SecurityProcessingException {
        final Element requestedAttachedReferenceElement = XmlUtils.firstChildNamespaced(responseElement,
                responseElement.getNamespaceURI(), "RequestedAttachedReference");
        Element securityTokenReferenceElement = null;
        if (requestedAttachedReferenceElement != null) {
            securityTokenReferenceElement = XmlUtils.firstChildNamespaced(requestedAttachedReferenceElement,
                    WsSecurityHeader.WSSE_2004_NS, "SecurityTokenReference");
            // A RequestedAttachedReference must contain a wsse SecurityTokenReference.
            if (securityTokenReferenceElement == null) {
                throwElementNotFound("SecurityTokenReference");
            }
        }
        return securityTokenReferenceElement;
    }

    /**
     * Reads the required {@code RequestedProofToken} element and returns the decoded
     * {@code BinarySecret}, or {@code null} if the key is computed from both Entropy values.
     *
     * @param responseElement the WS-Trust response
     * @param clientEntropy   the Entropy sent by the client
     * @param serverEntropy   the Entropy returned by the server
     * @return the decoded {@code RequestedProofToken/BinarySecret} or {@code null}
     * @throws SecurityProcessingException if the key does not match the requirements or if the child
     *                                     element is not found
     * @throws WSSecurityException         if the proof token could not be decoded
     */
    private static byte[] readProofToken(final Element responseElement, final byte[] clientEntropy, final byte[] serverEntropy)
            throws SecurityProcessingException, WSSecurityException {
        final String namespace = responseElement.getNamespaceURI();
        final Element requestedProofTokenElement = XmlUtils.firstChildNamespaced(responseElement, namespace,
                "RequestedProofToken");
        final byte[] key;
        if (requestedProofTokenElement == null) {
            throwElementNotFound("RequestedProofToken");
        }
        {
            final Element binarySecretElement = XmlUtils.firstChildNamespaced(requestedProofTokenElement, namespace,
                    "BinarySecret");
            // Without a BinarySecret the key must be computed from both Entropy values
            if (binarySecretElement == null) {
                final String computedKeyAlgorithm;
                final String psha1;
                computedKeyAlgorithm = readChildText(requestedProofTokenElement, namespace, "ComputedKey");
                psha1 = namespace + "/" + "CK/PSHA1";
                if (clientEntropy == null || serverEntropy == null || computedKeyAlgorithm == null) {
                    throwElementNotFound("BinarySecret");
                }
                if (!psha1.equals(computedKeyAlgorithm)) {
                    abortWithMessage("WSSC_COMPUTED_KEY_ALGORITHM_MISMATCH", psha1, computedKeyAlgorithm);
                }
                key = null;
            } else {
                final String encodedKey = StringUtils.trimToNull(binarySecretElement.getTextContent());
                // The Type attribute is optional. When present it must be ".../SymmetricKey".
                if (binarySecretElement.hasAttributeNS(null, "Type")) {
                    final String type = binarySecretElement.getAttributeNS(null, "Type");
                    final String symmetric = namespace + "/" + "SymmetricKey";
                    if (!type.equals(symmetric)) {
                        final Object[] arguments = new Object[]{symmetric, type};
                        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                                "WSSC_BINARY_SECRET_TYPE_MISMATCH", arguments));
                    }
                }
                checkUnsupportedAttributes(binarySecretElement, "Type");
                key = Base64.decode(encodedKey);
            }
        }
        return key;
    }

    /**
     * Reads the required cancel target reference child of the {@code RequestSecurityToken}
     * element.
     *
     * @param requestElement the WS-Trust request
     * @return the URI of the referenced token
     * @throws SecurityProcessingException if any required element cannot be found or if any
     *                                     present value does not match the required type
     */
    private static String readCancelTarget(final Element requestElement, final WSSecureConversation conversation)
            throws SecurityProcessingException {
        final String namespace = requestElement.getNamespaceURI();
        final String requestedTokenType = secureConversationTokenType(namespace);
        final Element cancelTargetElement = XmlUtils.firstChildNamespaced(requestElement, namespace, "CancelTarget");
        final Element securityTokenReferenceElement;
        final Element referenceElement;
        final String uri;
        String valueType;
        // CancelTarget, its SecurityTokenReference, the Reference and a non-empty URI are all
        // required.
        if (cancelTargetElement == null) {
            throwElementNotFound("CancelTarget");
        }
        securityTokenReferenceElement = XmlUtils.firstChildNamespaced(cancelTargetElement, WsSecurityHeader.WSSE_2004_NS,
                "SecurityTokenReference");
        if (securityTokenReferenceElement == null) {
            throwElementNotFound("SecurityTokenReference");
        }
        referenceElement = XmlUtils.firstChildNamespaced(securityTokenReferenceElement, WsSecurityHeader.WSSE_2004_NS, "Reference");
        if (referenceElement == null) {
            throwElementNotFound("Reference");
        }
        // The URI is used as the tokenCache key as is. The unattached reference in an issue reply
        // carries the bare identifier, so a target copied from it matches.
        uri = referenceElement.getAttributeNS(null, "URI");
        valueType = referenceElement.getAttributeNS(null, "ValueType");
        if (StringUtils.isEmpty(uri)) {
            throwAttributeNotFound("URI");
        }
        // The ValueType is only required when Basic Security Profile 1.1 is enabled
        if (conversation.isBsp11Compliant()) {
            if (StringUtils.isEmpty(valueType)) {
                throwAttributeNotFound("ValueType");
            }
            if (!valueType.equals(requestedTokenType)) {
                final Object[] arguments = new Object[]{requestedTokenType, valueType};
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_VALUE_TYPE_MISMATCH",
                        arguments));
            }
        }
        WsSecurityHeader.validateTokenElement(securityTokenReferenceElement);
        WsSecurityHeader.validateSimpleElement(referenceElement);
        return uri;
    }

    /**
     * Creates a new document, and adds the WS-Addressing headers to a new SOAP message.
     *
     * @param headers   the request headers to copy or map to
     * @param suffix    the WS-Trust action suffix
     * @param namespace the version of of WS-Trust to use
     * @param funnel    the data funnel for the request
     * @param state     the current request state
     * @throws ParserConfigurationException if the document builder could not be created
     * @throws SOAPException if the SOAP message could not be created
     */
    private static SoapMessage createIssueRequestMessage(final AddressingHeaders headers, final String suffix,
                                                         final String namespace, final DataFunnel funnel, final ProcessState state)
            throws ParserConfigurationException, SOAPException {
        final DocumentBuilderPool pool;
        final DocumentBuilder builder;
        final Document document;
        final SoapMessage soap;
        final String addressingNamespace;
        final String to;
        final String replyTo;
        final String messageId;
        final Element action;
        /*
         * Create a new document for the request.
         */
        pool = DocumentBuilderPool.getInstance();
        builder = pool.acquire();
        document = builder.newDocument();
        pool.release(builder);
        funnel.setDocument(document);
        soap = new SoapMessage(funnel, state, true, state.getContentLanguage(), null);
        addressingNamespace = headers.getNamespace();
        to = headers.getTo();
        replyTo = headers.getReplyTo();
        messageId = headers.getMessageId();
        // Add the required WS-Addressing action header.
        action = WSAddressing.createWsaElement(document, addressingNamespace, "Action");
        if (to != null) {
            final Element toElement;
            toElement = WSAddressing.createWsaElement(document, addressingNamespace, "To");
            toElement.setTextContent(to);
            soap.appendHeaderEntry(toElement);
        }
        if (replyTo != null) {
            final Element replyToElement;
            final Element addressElement;
            replyToElement = WSAddressing.createWsaElement(document, addressingNamespace, "ReplyTo");
            addressElement = WSAddressing.createWsaElement(document, addressingNamespace, "Address");
            // The original ReplyTo only decides whether the header is sent. Its address is always
            // the anonymous URI of the addressing version in use, so the reply returns on the same
            // exchange.
            addressElement.setTextContent(headers.getAnonymousUri());
            replyToElement.appendChild(addressElement);
            soap.appendHeaderEntry(replyToElement);
        }
        // Example: ".../ws-trust/200512" with suffix "" gives ".../ws-trust/200512/RST/SCT".
        action.setTextContent(namespace + RST_SUFFIX + suffix);
        soap.appendHeaderEntry(action);
        WsTrustSupport.setNamespaceDeclaration(soap.getHeader(), WSAddressing.WSA_PREFIX, addressingNamespace);
        if (messageId != null) {
            final Element messageIdElement;
            messageIdElement = WSAddressing.createWsaElement(document, addressingNamespace, "MessageID");
            messageIdElement.setTextContent(messageId);
            soap.appendHeaderEntry(messageIdElement);
        }
        return soap;
    }

    /**
     * Creates a new document, adds the WS-Addressing response headers and returns the SOAP
     * message.
     *
     * @throws ParserConfigurationException if the document builder could not be created
     * @throws SOAPException if an error occurs.
     */
    private static SoapMessage createResponseMessage(final DataFunnel funnel, final ProcessState state, final AddressingHeaders headers)
            throws ParserConfigurationException, SOAPException {
        final DocumentBuilderPool pool;
        final DocumentBuilder builder;
        final Document document;
        final SoapMessage soap;
        final String addressingNamespace;
        final String replyTo;
        final String action;
        final String messageId;
        final Element actionElement;
        pool = DocumentBuilderPool.getInstance();
        builder = pool.acquire();
        document = builder.newDocument();
        // The builder goes back to the pool at once; the new document does not depend on it.
        pool.release(builder);
        funnel.setDocument(document);
        state.setAsync(true);
        // The state parameters are replaced with an empty map for the reply.
        state.setRequestHeaders(new MultiMap());
        soap = new SoapMessage(funnel, state, true, state.getContentLanguage(), null);
        addressingNamespace = headers.getNamespace();
        replyTo = headers.getReplyTo();
        action = headers.getAction();
        messageId = headers.getMessageId();
        actionElement = WSAddressing.createWsaElement(document, addressingNamespace, "Action");
        // The reply is addressed to the request's ReplyTo address, and RelatesTo below carries the
        // request's MessageID.
        if (replyTo != null) {
            final Element toElement;
            toElement = WSAddressing.createWsaElement(document, addressingNamespace, "To");
            toElement.setTextContent(replyTo);
            soap.appendHeaderEntry(toElement);
        }
        // replaceFirst takes a regular expression; "/RST/SCT" contains no special characters, so
        // ".../RST/SCT/Cancel" becomes ".../RSTR/SCT/Cancel". The action is not null here because
        // sendIssueRequest only gets this far after matching an Action prefix.
        actionElement.setTextContent(action.replaceFirst(RST_SUFFIX, RSTR_SUFFIX));
        soap.appendHeaderEntry(actionElement);
        WsTrustSupport.setNamespaceDeclaration(soap.getHeader(), WSAddressing.WSA_PREFIX, addressingNamespace);
        if (messageId != null) {
            final Element relatesToElement;
            relatesToElement = WSAddressing.createWsaElement(document, addressingNamespace, "RelatesTo");
            relatesToElement.setTextContent(headers.getMessageId());
            soap.appendHeaderEntry(relatesToElement);
        }
        return soap;
    }

    /**
     * Adds the RequestSecurityToken root element to the SOAP body.
     *
     * @return a new element to which all request parameters will be appended
     */
    private static Element addRequestSecurityToken(final SoapMessage soap, final String namespace, final String context) {
        final Element body = soap.getBody();
        final Document document = body.getOwnerDocument();
        final Element requestSecurityToken = WsTrustSupport.createWstElement(document, namespace, "RequestSecurityToken");
        final Element tokenType = WsTrustSupport.createWstElement(document, namespace, "TokenType");
        final Element requestType = WsTrustSupport.createWstElement(document, namespace, "RequestType");
        WsTrustSupport.setNamespaceDeclaration(requestSecurityToken, WsTrustSupport.WST12_PREFIX, namespace);
        body.appendChild(requestSecurityToken);
        // Context is set only when non-empty. buildEntropyRequest passes null.
        if (!StringUtils.isEmpty(context)) {
            requestSecurityToken.setAttributeNS(null, "Context", context);
        }
        requestSecurityToken.appendChild(tokenType);
        tokenType.setTextContent(secureConversationTokenType(namespace));
        requestSecurityToken.appendChild(requestType);
        requestType.setTextContent(namespace + "/" + "Issue");
        return requestSecurityToken;
    }

    /**
     * Adds the {@code RequestSecurityTokenResponse} element and its collection.  Optional context
     * is not added if the value is {@code null} or empty.
     *
     * @param soap      the SOAP envelope
     * @param namespace the version of the trust namespace
     * @param context   the optional trust context
     * @param issue     {@code true} for issue SCTs and {@code false} for canceled SCTs
     * @return the token response element
     */
    private static Element addRequestSecurityTokenResponse(final SoapMessage soap, final String namespace, final String context,
                                                           final boolean issue) {
        final Element body = soap.getBody();
        final Document document = body.getOwnerDocument();
        final Element response = WsTrustSupport.createWstElement(document, namespace, "RequestSecurityTokenResponse");
        final Element root;
        // 2005/02 puts the RSTR directly in the body. Other versions wrap it in a collection,
        // matching findResponseElement.
        if ("http://schemas.xmlsoap.org/ws/2005/02/trust".equals(namespace)) {
            root = response;
        } else {
            root = WsTrustSupport.createWstElement(document, namespace, "RequestSecurityTokenResponseCollection");
            root.appendChild(response);
        }
        WsTrustSupport.setNamespaceDeclaration(root, WsTrustSupport.WST12_PREFIX, namespace);
        body.appendChild(root);
        if (!StringUtils.isEmpty(context)) {
            response.setAttributeNS(null, "Context", context);
        }
        return response;
    }

    /**
     * Creates a token from the proof key, a single Entropy value, or a PSHA1 key derived from
     * both Entropy values.
     *
     * @param clientEntropy     the optional client Entropy
     * @param serverEntropy     the optional server Entropy
     * @param requestedProofKey the optional proof key
     * @param identifier        the key and token identifier
     * @param keyLength         the length of the generated key in bytes
     * @param tokenType         the token type namespace
     * @return a token for the created key
     * @throws ConversationException if the key could not be derived
     */
    private static SecurityToken createTokenEntry(final byte[] clientEntropy, final byte[] serverEntropy, final byte[] requestedProofKey,
                                                  final String identifier, final int keyLength, final String tokenType) throws ConversationException {
        final byte[] key;
        // Precedence: an explicit proof key first, then the server Entropy alone, then the client
        // Entropy alone. A P_SHA1 key is built only when both Entropy values exist.
        if (requestedProofKey != null) {
            key = requestedProofKey;
        } else if (clientEntropy == null) {
            key = serverEntropy;
        } else {
            if (serverEntropy == null) {
                key = clientEntropy;
            } else {
                // P_SHA1 with the client Entropy as secret and the server Entropy as seed, offset
                // 0. It yields exactly keyLength bytes whatever the Entropy sizes; for example, 32
                // gives a 256-bit key.
                key = new P_SHA1().createKey(clientEntropy, serverEntropy, 0, keyLength);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WSSC_KEY_SIZE", Integer.toString(key.length * BITS_PER_BYTE));
        }
        return new SecurityToken(identifier, key, tokenType);
    }

    /**
     * Removes the token associated with the given identifier from the token cache.
     *
     * @param identifier the token to remove
     * @return the cached token or {@code null} if none was found
     */
    private SecurityToken cancelToken(final String identifier) {
        final SecurityToken token = tokenCache.remove(identifier);
        if (token != null && LOGGER.isDebugEnabled()) {
            LOGGER.debug("WSSC_TOKEN_CANCELLED", identifier);
        }
        return token;
    }

    /**
     * Adds the {@code RequestedSecurityToken}, {@code RequestedAttachedReference} and
     * {@code RequestedUnattachedReference} elements for the token to the response.
     *
     * @param responseElement     the RequestSecurityResponse element
     * @param token               the token reference on which the attached element will be constructed
     * @param requestedTokenChild an optional element to copy into the response
     */
    private static void addRequestedTokenElements(final Element responseElement, final SecurityToken token,
                                                  final Element requestedTokenChild) {
        final Document ownerDocument = responseElement.getOwnerDocument();
        final String namespace = responseElement.getNamespaceURI();
        final String tokenType = secureConversationTokenType(namespace);
        final Element requestedAttachedToken = WsTrustSupport.createWstElement(ownerDocument, namespace, "RequestedSecurityToken");
        final Element securityContextToken = createSecurityContextTokenElement(ownerDocument, token);
        final DomIdManager idManager = new DomIdManager(ownerDocument);
        // The SCT gets a wsu:Id, and the attached reference points to it with "#".
        final String urn = ensureIdAttribute(securityContextToken, idManager);
        final Element reference = createSecurityTokenReference(ownerDocument, urn, namespace);
        final Element requestedAttachedReference;
        final Element requestedUnattachedReference;
        final SecurityTokenReference securityTokenReference;
        final Reference oasisReference;
        // Add the RequestedSecurityToken
        responseElement.appendChild(requestedAttachedToken);
        requestedAttachedToken.appendChild(securityContextToken);
        // Keep a reference to the attached token for later correlation
        token.setAttachedElement(securityContextToken);
        if (requestedTokenChild != null) {
            responseElement.appendChild(ownerDocument.importNode(requestedTokenChild, true));
        }
        token.setUnattachedElement(reference);
        // Add the RequestedAttachedReference
        requestedAttachedReference = WsTrustSupport.createWstElement(ownerDocument, namespace,
                "RequestedAttachedReference");
        requestedAttachedReference.appendChild(reference);
        responseElement.appendChild(requestedAttachedReference);

        // Add the RequestedUnattachedReference
        requestedUnattachedReference = WsTrustSupport.createWstElement(ownerDocument, namespace,
                "RequestedUnattachedReference");
        securityTokenReference = new SecurityTokenReference(ownerDocument);
        oasisReference = new Reference(ownerDocument);
        responseElement.appendChild(requestedUnattachedReference);
        requestedUnattachedReference.appendChild(securityTokenReference.getElement());
        securityTokenReference.addWSSENamespace();
        securityTokenReference.setReference(oasisReference);
        // The unattached reference uses the bare identifier without "#", which readCancelTarget
        // later takes as the cache key.
        oasisReference.setURI(token.getIdentifier());
        oasisReference.setValueType(tokenType);
    }

    /**
     * Creates a {@code wsse:SecurityTokenReference} element that references the element with
     * the given ID.
     *
     * @param document the document owning the new element
     * @param tokenId  the ID of the element to reference
     * @param wstNs    the trust namespace
     */
    private static Element createSecurityTokenReference(final Document document, final String tokenId, final String wstNs) {
        final SecurityTokenReference securityTokenReference = new SecurityTokenReference(document);
        final Reference reference = new Reference(document);
        final String valueType = secureConversationTokenType(wstNs);
        securityTokenReference.addWSSENamespace();
        securityTokenReference.setReference(reference);
        reference.setURI("#" + tokenId);
        reference.setValueType(valueType);
        return securityTokenReference.getElement();
    }

    /**
     * Creates an {@code SecurityContextToken} element with the token identifier as the identifier.
     */
    private static Element createSecurityContextTokenElement(final Document document, final SecurityToken token) {
        final String namespace;
        final Element securityContextTokenElement;
        final Element identifierElement;
        namespace = token.getTokenType();
        securityContextTokenElement = createWscElement(document, namespace, "SecurityContextToken");
        identifierElement = createWscElement(document, namespace, "Identifier");
        WsTrustSupport.setNamespaceDeclaration(securityContextTokenElement, WSC_PREFIX, namespace);
        securityContextTokenElement.appendChild(identifierElement);
        identifierElement.setTextContent(token.getIdentifier());
        return securityContextTokenElement;
    }

    /**
     * Adds the {@code RequestedProofToken} to the response, either as a {@code BinarySecret}
     * or as a computed key with the server Entropy and key size.
     *
     * @param requestedTokenElement the {@code RequestSecurityTokenResponse} top-level element
     * @param token                 the token containing the bytes to add
     */
    private static void addProofToken(final Element requestedTokenElement, final SecurityToken token,
                                      final byte[] clientEntropy, final byte[] serverEntropy, final int keyLengthBytes) {
        final Document ownerDocument;
        final String namespace;
        final Element requestedProofToken;
        final Element binarySecretElement;
        ownerDocument = requestedTokenElement.getOwnerDocument();
        namespace = requestedTokenElement.getNamespaceURI();
        requestedProofToken = WsTrustSupport.createWstElement(ownerDocument, namespace, "RequestedProofToken");
        binarySecretElement = WsTrustSupport.createWstElement(ownerDocument, namespace, "BinarySecret");
        requestedTokenElement.appendChild(requestedProofToken);
        // Without client Entropy the whole secret is sent as a BinarySecret. With it, only the
        // server Entropy and the PSHA1 algorithm are sent, and the client computes the same key.
        if (clientEntropy == null) {
            requestedProofToken.appendChild(binarySecretElement);
            binarySecretElement.setTextContent(Base64.encode(token.getSecret()));
        } else {
            final Element computedKey;
            final Element entropyElement;
            final Element keySize;
            computedKey = WsTrustSupport.createWstElement(ownerDocument, namespace, "ComputedKey");
            entropyElement = WsTrustSupport.createWstElement(ownerDocument, namespace, "Entropy");
            keySize = WsTrustSupport.createWstElement(ownerDocument, namespace, "KeySize");
            requestedProofToken.appendChild(computedKey);
            computedKey.setTextContent(namespace + "/" + "CK/PSHA1");
            requestedTokenElement.appendChild(entropyElement);
            entropyElement.appendChild(binarySecretElement);
            binarySecretElement.setTextContent(Base64.encode(serverEntropy));
            binarySecretElement.setAttributeNS(null, "Type", namespace + "/" + "Nonce");
            requestedTokenElement.appendChild(keySize);
            // Example: a 16-byte key gives a KeySize of "128".
            keySize.setTextContent(Integer.toString(keyLengthBytes * BITS_PER_BYTE));
        }
    }

    /**
     * Adds the {@code Lifetime} element using the configured token lifetime, limited by the
     * requested expiration if that is sooner.
     *
     * @param requestedTokenElement the element to which the {@code Lifetime} is added
     * @param conversation          the SCT endpoint
     * @param expirationDate        the requested expiration.  A value of {@code null} indicates
     *                              that no lifetime was provided.
     * @return the lifetime in seconds
     */
    private static int addLifetime(final Element requestedTokenElement, final WSSecureConversation conversation,
                                   final Date expirationDate) {
        int lifetime;
        lifetime = conversation.getTokenLifetime();
        // A configured lifetime that is not positive adds no Lifetime element and is returned
        // unchanged. Callers treat that as "do not cache".
        if (lifetime > 0) {
            final Document ownerDocument;
            final Element lifetimeElement;
            final Element createdElement;
            final Element expiresElement;
            final Date created;
            final long createdMillis;
            final long lifetimeMillis;
            final Date expires;
            ownerDocument = requestedTokenElement.getOwnerDocument();
            lifetimeElement = WsTrustSupport.createWstElement(ownerDocument, requestedTokenElement.getNamespaceURI(), "Lifetime");
            createdElement = WsTrustSupport.createWsseElement(ownerDocument, "Created");
            expiresElement = WsTrustSupport.createWsseElement(ownerDocument, "Expires");
            created = new Date();
            createdMillis = created.getTime();
            lifetimeMillis = TimeUnit.SECONDS.toMillis(lifetime);
            expires = new Date(createdMillis + lifetimeMillis);
            // Set the expiring time to be the client requested time if it is sooner than the given
            // default
            if (expirationDate != null && expirationDate.before(expires)) {
                expires.setTime(expirationDate.getTime());
                lifetime = (int) TimeUnit.MILLISECONDS.toSeconds(expirationDate.getTime() - createdMillis);
            }
            requestedTokenElement.appendChild(lifetimeElement);
            lifetimeElement.appendChild(createdElement);
            createdElement.setTextContent(formatDate(created));
            lifetimeElement.appendChild(expiresElement);
            expiresElement.setTextContent(formatDate(expires));
        }
        return lifetime;
    }

    /**
     * Creates a SecurityTokenReference to the token.  Without an attached element the key is
     * referenced by its EncryptedKeySHA1 identifier; otherwise the attached element is referenced
     * by its ID.
     *
     * @param document  the document owning the reference
     * @param token     the token to reference
     * @param idManager the DOM ID generator
     */
    private static SecurityTokenReference createTokenReference(final Document document, final SecurityToken token,
                                                               final DomIdManager idManager) throws WSSecurityException {
        final SecurityTokenReference securityTokenReference;
        final Element attachedElement;
        securityTokenReference = new SecurityTokenReference(document);
        attachedElement = token.getAttachedElement();
        // A token without an element is a key recovered by decryptResult. It is referenced through
        // an EncryptedKeySHA1 key identifier built from its identifier, which is that digest.
        if (attachedElement == null) {
            final String oasisSoapMessageSecurity;
            oasisSoapMessageSecurity = "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#EncryptedKey";
            securityTokenReference.setKeyIdentifierEncKeySHA1(token.getIdentifier());
            securityTokenReference.addTokenType(oasisSoapMessageSecurity);
        } else {
            final Reference oasisReference;
            final String ns;
            final String valueType;
            final String soapMessageSecurity;
            oasisReference = new Reference(document);
            // Example: a DerivedKeyToken in ".../ws-secureconversation/200512" gets the value type
            // ".../ws-secureconversation/200512/dk".
            if (attachedElement.getLocalName().equals("DerivedKeyToken")) {
                ns = attachedElement.getNamespaceURI();
                valueType = ns + DERIVED_KEY_SUFFIX;
            } else {
                soapMessageSecurity = "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#EncryptedKey";
                valueType = soapMessageSecurity;
                // Basic Security Profile: a reference to an EncryptedKey names its token type
                securityTokenReference.addTokenType(soapMessageSecurity);
            }
            securityTokenReference.setReference(oasisReference);
            // ensureIdAttribute gives the element an ID if needed, so the reference always has a
            // fragment target.
            oasisReference.setURI("#" + ensureIdAttribute(attachedElement, idManager));
            oasisReference.setValueType(valueType);
        }
        return securityTokenReference;
    }

    /**
     * If FIPS is enabled and the provided {@code certificate} is not valid for FIPS then an
     * exception will be thrown.
     */
    private static void checkFipsCertificate(final X509Certificate certificate) throws WSSecurityException {
        // Outside FIPS mode no certificate is checked here.
        if (FipsManager.getInstance().isFipsMode()) {
            try {
                PKIKeyStoreUtils.validateCertificate(certificate);
            } catch (final CertificateException e) {
                throw new WSSecurityException(0, "noCertsFound", new Object[]{"(KeyId)"}, e);
            }
        }
    }

    /**
     * Throws a SecurityProcessingException if the SOAP message contains a fault.
     *
     * @throws javax.xml.soap.SOAPException if an error occurs parsing the message.
     */
    private static void checkFault(final DataFunnel funnel, final ProcessState state) throws SOAPException,
            SecurityProcessingException {
        final SoapMessage soap = new SoapMessage(funnel, state);
        if (soap.hasFault()) {
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_FAULT",
                    soap.getFaultReasonText()));
        }
    }

    /**
     * Creates a base 64 digest value from the {@code data}.
     */
    private static String computeDigest(final byte[] data) throws WSSecurityException {
        return Base64.encode(WSSecurityUtil.generateDigest(data));
    }

    /**
     * Returns a display string representing the fault code.
     */
    private static String faultCodeString(QName name) {
        if (name == null) {
            // A null fault code is reported as InvalidSecurity.
            name = WSConstants.INVALID_SECURITY;
        }
        return Namespace.WSSE.getPrefix() + ":" + name.getLocalPart();
    }

    /**
     * Returns the WS-SecureConversation namespace matching the version of WS-Trust.
     */
    private static String secureConversationNamespace(String ns) {
        final String secureConversationNamespace;
        // Any namespace other than the 200512 trust namespace maps to the 2005/02
        // SecureConversation namespace.
        if (ns.equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {
            secureConversationNamespace = "http://docs.oasis-open.org/ws-sx/ws-secureconversation/200512";
        } else {
            secureConversationNamespace = "http://schemas.xmlsoap.org/ws/2005/02/sc";
        }
        return secureConversationNamespace;
    }

    /**
     * Returns the WS-SecureConversation version for derived key tokens.
     *
     * @param namespace the namespace to check
     * @return 2 if the namespace is the WS-SecureConversation 200512 namespace and 1 otherwise
     */
    private static int wscVersion(final String namespace) {
        final int wscVersion;
        // Expects a SecureConversation namespace. A trust namespace gives 1.
        if (namespace.equals("http://docs.oasis-open.org/ws-sx/ws-secureconversation/200512")) {
            wscVersion = 2;
        } else {
            wscVersion = 1;
        }
        return wscVersion;
    }

    /**
     * Returns the WS-SecureConversation ValueType matching the version of WS-Trust.
     */
    private static String secureConversationTokenType(final String namespace) {
        final String secureConversationNamespace;
        if (namespace.equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {
            secureConversationNamespace = "http://docs.oasis-open.org/ws-sx/ws-secureconversation/200512/sct";
        } else {
            secureConversationNamespace = "http://schemas.xmlsoap.org/ws/2005/02/sc/sct";
        }
        return secureConversationNamespace;
    }

    /**
     * Translates the XMLDSig algorithm to the HMAC_SHA1 algorithm.
     *
     * @param uri the XMLDSig algorithm URI
     * @return the HMAC_SHA1 algorithm URI
     * @throws SecurityProcessingException if the algorithm is not recognized
     */
    private static String signatureAlgorithmUri(final String uri) throws SecurityProcessingException {
        /*
         * Only RSA-SHA1 policies are supported; symmetric signatures use HMAC-SHA1.
         */
        final String algorithmUri;
        if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri)) {
            algorithmUri = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
        } else {
            // abortWithMessage always throws, so null is never returned.
            algorithmUri = null;
            abortWithMessage("WSSC_SIGNATURE_ALGORITHM_MISMATCH", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", uri);
        }
        return algorithmUri;
    }

    /**
     * Returns the date in UTC time as {@code yyyy-MM-dd'T'HH:mm:ss'Z'}.
     */
    private static String formatDate(final Date date) {
        // SimpleDateFormat keeps mutable state, so calls are serialized on the shared instance.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * Returns the identified signing certificate or {@code null} if no certificate was
     * configured.
     */
    private static X509Certificate findSigningCertificate(final SignaturePolicy signaturePolicy) {
        final Certificate[] certificateChain;
        X509Certificate x509Certificate;
        final String keyPairAlias;
        keyPairAlias = signaturePolicy.getKeyPairAlias();
        x509Certificate = null;
        if (keyPairAlias != null) {
            certificateChain = PKIManager.getInstance().getCertificateChain(keyPairAlias);
            if (certificateChain != null) {
                // Only the first certificate of the chain is used. Null is returned when the alias
                // is unset or has no chain.
                x509Certificate = (X509Certificate) certificateChain[0];
            }
        }
        return x509Certificate;
    }

    /**
     * Finds the encryption certificates as configured in the policy and returns the first one.
     *
     * @param encryptionPolicy the SCT endpoint encryption settings
     * @param state            the current request state
     * @return the first matching certificate from the list
     * @throws SecurityProcessingException if the certificate could not be found or is not trusted
     * @throws WSSecurityException         if a certificate is not valid for FIPS
     */
    private static X509Certificate findEncryptionCertificate(final EncryptionPolicy encryptionPolicy,
                                                             final ProcessState state) throws SecurityProcessingException, WSSecurityException {
        final String keyAlgorithm;
        List<X509Certificate> certificates;
        final boolean symmetric;
        final X509Certificate certificate;
        final String signerGroupName;
        keyAlgorithm = encryptionPolicy.getKeyWrappingAlgorithm();
        // Only RSA and RSA-OAEP key wrapping can encrypt for a certificate. Anything else aborts
        // with an unsupported-algorithm fault.
        symmetric = !"RSA".equals(keyAlgorithm) && !"RSA-OAEP".equals(keyAlgorithm);
        signerGroupName = encryptionPolicy.getSignerGroup();
        if (symmetric) {
            abort(ResourceBundleWrapper.LOGGING.getString("WSSC_SYMMETRIC_ENCRYPTION", keyAlgorithm));
            certificates = Collections.emptyList();
        } else if (encryptionPolicy.isUseCertificateFromAttribute()) {
            final String name;
            name = encryptionPolicy.getCertificateAttributeName();
            certificates = CertificateUtils.extractCertificatesFromState(name, state);
        } else if (encryptionPolicy.isUseIdentifiedUserCert()) {
            final AccessUser identifiedUser;
            final X509Certificate userCertificate;
            identifiedUser = state.getAccessUser();
            // Using the identified user's certificate requires an identified user in the state.
            if (identifiedUser == null) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_NO_IDENTIFIED_USER"));
            } else {
                userCertificate = identifiedUser.getUserCertificate();
                certificates = userCertificate == null ? Collections.<X509Certificate> emptyList()
                        : Collections.<X509Certificate> singletonList(userCertificate);
            }
        } else if (encryptionPolicy.isUseClientSigCert()) {
            final X509Certificate signerCert;
            signerCert = state.findCertificate(null);
            certificates = signerCert == null ? Collections.<X509Certificate> emptyList()
                    : Collections.<X509Certificate> singletonList(signerCert);
        } else {
            // Find the fixed certificate alias
            final String certificateAlias;
            certificateAlias = encryptionPolicy.getPeerCertificate();
            if (certificateAlias != null) {
                final X509Certificate peerCertificate = (X509Certificate) PKIManager.getInstance()
                        .getCertificate(certificateAlias);
                certificates = peerCertificate == null ? Collections.<X509Certificate> emptyList()
                        : Collections.<X509Certificate> singletonList(peerCertificate);
            } else {
                certificates = Collections.emptyList();
            }
        }

        if (certificates.isEmpty()) {
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_NO_CERTIFICATE"));
        } else {
            // Only the first certificate is used, but the whole list is checked.
            certificate = certificates.get(0);
            // With a signer group the list is verified against it. Otherwise each certificate gets
            // only the FIPS check, which does nothing outside FIPS mode.
            if (!StringUtils.isEmpty(signerGroupName)) {
                try {
                    CertificateUtils.verifyCertificateList(signerGroupName, certificates);
                } catch (CertificateException | SecurityException e) {
                    throw new SecurityProcessingException(e);
                }
            } else {
                for (X509Certificate element : certificates) {
                    checkFipsCertificate(element);
                }
            }
            return certificate;
        }
    }

    /**
     * Returns the certificates of the CA group of the verification policy.
     */
    private static X509Certificate[] loadCAGroupCertificates(final VerificationPolicy verificationPolicy) {
        final String certificateGroupName = verificationPolicy.getCAGroupAlias();
        final PKIManager pkiManager = PKIManager.getInstance();
        final String[] certificateNames = pkiManager.getCAGroup(certificateGroupName)
                .getFSTrustedX509CertificateReferenceNames();
        final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (final String certificateName : certificateNames) {
            final FSTrustedX509Certificate certificate = pkiManager
                    .getActiveFSTrustedX509Certificate(certificateName);
            // Names without an active certificate are skipped.
            if (certificate != null) {
                certificates.add(certificate.getX509Certificate());
            }
        }
        return certificates.toArray(new X509Certificate[0]);
    }

    /**
     * Fails if there are any attributes other than namespace declarations, XML attributes, a
     * {@code wsu:Id} or the unqualified attribute {@code localName}.
     *
     * @param responseElement the element to check
     * @param localName       the allowed unqualified attribute
     * @throws SecurityProcessingException if there is an attribute that is not allowed on the
     *                                     element
     */
    private static void checkUnsupportedAttributes(final Element responseElement, final String localName)
            throws SecurityProcessingException {
        final NamedNodeMap attributes;
        attributes = responseElement.getAttributes();
        for (int i = 0, count = attributes.getLength(); i < count; ++i) {
            final Attr attribute;
            final String attributeName;
            final String namespaceUri;
            boolean allowed = false;
            attribute = (Attr) attributes.item(i);
            attributeName = attribute.getLocalName();
            namespaceUri = attribute.getNamespaceURI();
            // Example: wsu:Id, xml:* and xmlns declarations pass. On RequestSecurityToken and its
            // response the only unqualified attribute allowed is Context, on BinarySecret only
            // Type. Any other attribute fails.
            if (WsSecurityHeader.WSU_2004_NS.equals(namespaceUri)) {
                allowed = "Id".equals(attributeName);
            } else if ("http://www.w3.org/XML/1998/namespace".equals(namespaceUri)) {
                allowed = true;
            } else if ("http://www.w3.org/2000/xmlns/".equals(namespaceUri)) {
                allowed = true;
            } else if (namespaceUri == null) {
                allowed = attributeName.equals(localName);
            }
            if (!allowed) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                        "WSSC_UNSUPPORTED_ATTRIBUTE", attributeName));
            }
        }
    }

    /**
     * Fails if there are any child elements in the parent's namespace that are not included in
     * {@code allowedElementNames}, or in other namespaces other than AppliesTo and ActAs.
     *
     * @param elementToCheck     the element to check
     * @param allowedElementNames the names of all local elements that may have the same namespace
     *                           as the parent
     * @throws SecurityProcessingException if there is an element which is not allowed
     */
    private static void checkUnsupportedElements(final Element elementToCheck, final Set<String> allowedElementNames,
                                                 final String namespace) throws SecurityProcessingException {
        Element responseElement;
        responseElement = XmlUtils.firstChildElement(elementToCheck);
        while (responseElement != null) {
            final String localName = responseElement.getLocalName();
            final String elementNamespace = responseElement.getNamespaceURI();
            // Elements from other namespaces are only allowed for AppliesTo and ActAs.
            boolean important = false;
            // Children in the trust namespace must be listed. For example, wst:Renewing is
            // accepted in a request but not in a response, since only REQUEST_PARAMETERS names it.
            // Any child outside the listed names and namespaces aborts.
            if (namespace.equals(elementNamespace)) {
                important = allowedElementNames.contains(localName);
            } else if (WsTrustSupport.WS_POLICY_NAMESPACE_WSP.equals(elementNamespace)
                    || ("http://docs.oasis-open.org/ws-sx/ws-trust/200512".equals(namespace)
                    && "http://www.w3.org/ns/ws-policy".equals(elementNamespace))) {
                if (localName.equals("AppliesTo")) {
                    important = true;
                }
            } else if ("http://docs.oasis-open.org/ws-sx/ws-trust/200802".equals(elementNamespace)) {
                if (localName.equals("ActAs")) {
                    important = true;
                }
            }
            if (!important) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                        "WSSC_UNSUPPORTED_ELEMENT", localName));
            }
            responseElement = XmlUtils.nextSiblingElement(responseElement);
        }
    }

    /**
     * Searches the {@code derivedTokenCache} using the cache key for the state.  Any tokens
     * expired in the cache will not be returned.
     *
     * @param state the process state containing the request identifier
     * @return the token cached for the given identifier or {@code null} if none found
     */
    private SecurityToken findCachedToken(final ProcessState state) {
        final String key = cacheKeyForState(state);
        SecurityToken token = null;
        if (key != null) {
            token = derivedTokenCache.get(key);
        }
        return token;
    }

    /**
     * Returns the {@code derivedTokenCache} key for the current state.  {@code null} is returned
     * if no remote policy has been defined.
     *
     * @param state the current request state
     * @return the identifier representing the process state and remote endpoint
     */
    private static String cacheKeyForState(final ProcessState state) {
        final AbstractRemotePolicy policy;
        final String key;
        policy = state.getRemotePolicy();
        key = null;
        if (policy != null) {
            // The reference name is followed directly by the session ID, so cached tokens are per
            // endpoint and per session.
            return policy.getReferenceName() + state.getSessionId();
        } else {
            return key;
        }
    }

    /**
     * Clears all tokens from the token caches.
     */
    public void flushCaches() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("WSSC_FLUSH_CACHE");
        }
        tokenCache.clear();
        derivedTokenCache.clear();
    }

    /**
     * Generate an ID for an element if its {@code wsu:Id} or the XML signature {@code Id}
     * attribute is not set.
     *
     * @param element   the element to modify
     * @param idManager the ID creator
     * @return the ID for the new attribute
     */
    private static String ensureIdAttribute(final Element element, final DomIdManager idManager) {
        final String namespace;
        final String idAttribute;
        final String idLocalName;
        final String xmldsigDraft;
        final String xmlmime;
        final boolean xmlSecurityNamespace;
        namespace = element.getNamespaceURI();
        xmldsigDraft = "http://www.w3.org/2000/09/xmldsig#";
        xmlmime = "http://www.w3.org/2001/04/xmlenc#";
        xmlSecurityNamespace = xmldsigDraft.equals(namespace) || xmlmime.equals(namespace);
        // XML Signature and XML Encryption elements use an unqualified Id attribute. All other
        // elements get wsu:Id.
        if (xmlSecurityNamespace) {
            idAttribute = "Id";
            idLocalName = null;
        } else {
            idAttribute = WsSecurityHeader.WSU_PREFIX + ":" + "Id";
            idLocalName = WsSecurityHeader.WSU_2004_NS;
        }
        {
            String urn = element.getAttributeNS(idLocalName, "Id");
            // An existing ID is kept, so repeated calls on the same element return the same value.
            if (StringUtils.isEmpty(urn)) {
                urn = idManager.generateId("Id");
                element.setAttributeNS(idLocalName, idAttribute, urn);
                idManager.registerId(urn, element);
            }
            return urn;
        }
    }

    /**
     * Returns a new {@code UUID} token in the {@code urn:uuid} URI namespace.
     *
     * @return a new identifier in the GUID form
     */
    private static String newUrnUuid() {
        return UUID_PREFIX + UUID.randomUUID();
    }

    /**
     * Reads the WS-Addressing address only from the first matching WS-Addressing header matching
     * {@code headerName}.
     *
     * @param headerName the header element to find
     * @return the WS-Addressing address URI or {@code null} if header entry could not be found
     *         or there is no child {@code Address} element
     */
    private static String readAddress(final SoapMessage soap, final String namespace, final String headerName) {
        final Element entry;
        entry = soap.findHeaderEntry(namespace, headerName);
        String address = null;
        if (entry != null) {
            final Element addressNdx;
            addressNdx = XmlUtils.firstChildNamespaced(entry, namespace, "Address");
            if (addressNdx != null) {
                address = StringUtils.trimToNull(addressNdx.getTextContent());
            }
        }
        return address;
    }

    /**
     * Reads the default WS-Addressing header value.
     *
     * @param headerName the header element to find
     * @return the text value of the entry or {@code null} if the entry could not be found
     */
    private static String readElementText(final SoapMessage soap, final String namespace, final String headerName) {
        final Element entry;
        entry = soap.findHeaderEntry(namespace, headerName);
        String text = null;
        if (entry != null) {
            text = StringUtils.trimToNull(entry.getTextContent());
        }
        return text;
    }

    /**
     * Returns the text of the first child element matching the namespace and localname given.
     *
     * @param parent    the parent element to search
     * @param namespace the child namespace
     * @param localName the child localname
     * @return the trimmed text content or {@code null} if no text exists or no element is found
     */
    private static String readChildText(final Element parent, final String namespace, final String localName) {
        final Element element;
        element = XmlUtils.firstChildNamespaced(parent, namespace, localName);
        String text = null;
        if (element != null) {
            text = StringUtils.trimToNull(element.getTextContent());
        }
        return text;
    }

    /**
     * Returns a new {@code wsc} element with name {@code localName} in namespace {@code namespaceUri}.
     *
     * @param doc          the document to own the new element
     * @param namespaceUri the element's namespace
     * @param localName    the element's local name
     * @return the new {@code wsc} element
     */
    private static Element createWscElement(final Document doc, final String namespaceUri, final String localName) {
        return doc.createElementNS(namespaceUri, WSC_PREFIX + ":" + localName);
    }

    /**
     * Inserts the given {@code element} into the WS-Security header after the leading timestamp
     * (unless it is last) and the leading SecurityContextToken, DerivedKeyToken,
     * BinarySecurityToken and EncryptedKey elements.
     *
     * @param securityHeader the WS-SecureConversation header
     * @param element        the token element to insert
     * @param timestampLast  {@code true} if the timestamp was added as the last security header
     */
    private static void insertBeforeContextToken(final Element securityHeader, final Element element,
                                                 final boolean timestampLast) {
        Node child;
        child = securityHeader.getFirstChild();
        // A leading Timestamp is skipped only when timestamps go first. With timestampLast the
        // scan starts at the first child.
        if (child != null && !timestampLast && "Timestamp".equals(child.getLocalName())) {
            child = child.getNextSibling();
        }
        // The scan stops at the first node that is not one of the four token elements; text nodes
        // have a null local name and stop it too. Example: for [Timestamp, EncryptedKey,
        // Signature] the new element goes between EncryptedKey and Signature, so tokens stay ahead
        // of signatures in insertion order.
        while (child != null) {
            final String localName = child.getLocalName();
            if (!"SecurityContextToken".equals(localName) && !"DerivedKeyToken".equals(localName)
                    && !"BinarySecurityToken".equals(localName) && !"EncryptedKey".equals(localName)) {
                break;
            }
            child = child.getNextSibling();
        }
        if (child == null) {
            securityHeader.appendChild(element);
        } else {
            securityHeader.insertBefore(element, child);
        }
    }

    /**
     * Add the given {@code element} as the last child of the WS-Security header, or before the
     * timestamp if the timestamp is last.
     *
     * @param securityHeader the WS-SecureConversation header
     * @param element        the element to add to the WS-Security header
     * @param timestampLast  {@code true} if the timestamp was added as the last security header
     */
    private static void appendSecurityElement(final Element securityHeader, final Element element,
                                              final boolean timestampLast) {
        final Node lastChild = securityHeader.getLastChild();
        // Keeps a trailing Timestamp last when timestampLast is set; otherwise the element is
        // appended.
        if (lastChild != null && timestampLast && "Timestamp".equals(lastChild.getLocalName())) {
            securityHeader.insertBefore(element, lastChild);
        } else {
            securityHeader.appendChild(element);
        }
    }

    /**
     * Throws a failed assertion exception indicating that an element could not be found.
     *
     * @param localName the localname of the required and missing element
     * @throws SecurityProcessingException always thrown if this method is called
     */
    private static void throwElementNotFound(final String localName) throws SecurityProcessingException {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WSSC_ELEMENT_NOT_FOUND",
                localName));
    }

    /**
     * Throws a failed assertion exception indicating that an attribute could not be found.
     *
     * @param localName the localname of the required and missing attribute
     * @throws SecurityProcessingException always thrown if this method is called
     */
    private static void throwAttributeNotFound(final String localName) throws SecurityProcessingException {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
                "WSSC_ATTRIBUTE_NOT_FOUND", localName));
    }

    /**
     * Throws an abort exception indicating that a parameter value is not supported for
     * this request.
     *
     * @param message the cause for failure
     * @throws SecurityProcessingException always thrown if this method is called
     */
    private static void abort(final String message) throws SecurityProcessingException {
        final ErrorInfo c1 = ErrorInfo.unsupportedAlgorithmFault(message);
        throw new SecurityProcessingException(new AbortException(c1));
    }

    /**
     * Throws an {@code AbortException} for the failed {@code message}.
     *
     * @param message the fault message to return
     * @throws SecurityProcessingException always thrown if this method is called
     */
    private static void abortWithFault(final String message) throws SecurityProcessingException {
        final ErrorInfo c1 = ErrorInfo.failedCheckFault(message);
        throw new SecurityProcessingException(new AbortException(c1));
    }

    /**
     * Aborts with the resource message formatted with the required and found values.
     *
     * @param messageKey the key in the resource bundle
     * @param required   the required values
     * @param found      the found values
     * @throws SecurityProcessingException always thrown if this method is called
     */
    private static void abortWithMessage(final String messageKey, final String required, final String found)
            throws SecurityProcessingException {
        final Object[] arguments = new Object[]{required, found};
        abort(ResourceBundleWrapper.LOGGING.getString(messageKey, arguments));
    }

    /**
     * Increments the counter if it has been defined.
     *
     * @param counter the counter to increment.  If this value is {@code null} then the method
     *                will do nothing.
     * @param state   the process state for the SCT request
     */
    private static void recordStatistic(final StatisticsCounter counter, final ProcessState state) {
        if (counter != null) {
            StatisticsRecorder.increment(counter, state);
        }
    }

    /**
     * Logs the results handled by the {@code WSSecurityEngine}.  Byte values are not included,
     * except for the digest of the encrypted key.
     *
     * @param result the WS-Security engine result to log
     */
    private static void logResult(final WSSecurityEngineResult result) {
        final StringBuilder builder = new StringBuilder();
        final Set keys = result.keySet();
        // Construct the property array
        {
            boolean first = true;
            builder.append("{");
            for (final Object keyObject : keys) {
                final String key = (String) keyObject;
                final Object value = result.get(key);
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(key);
                builder.append('=');
                if (value == null) {
                    builder.append("null");
                } else if (value instanceof String || value instanceof Integer || value instanceof Boolean
                        || value instanceof X500Principal) {
                    builder.append(value);
                } else if (value instanceof byte[]) {
                    builder.append(describeResultValue(key, (byte[]) value));
                } else {
                    builder.append("...");
                }
            }
            builder.append("}");
            LOGGER.debug("WSSC_RESULT", builder.toString());
        }
    }

    /**
     * Returns the digest of the encrypted key or a placeholder for other byte values, so that
     * no key bytes are written to the logs.
     */
    private static String describeResultValue(final String key, final byte[] value) {
        String digest = "...";
        // Only the encrypted key is logged, as its digest; other byte values print as "...".
        if (key.equals("encrypted-ephemeral-key-bytes")) {
            try {
                digest = computeDigest(value);
            } catch (final WSSecurityException e) {
                // Keep the placeholder
            }
        }
        return digest;
    }

    /**
     * Returns the name representing the current processing action bit.
     */
    private static String actionName(final int action) {
        final String name;
        switch (action) {
            case 256: {
                name = "No Serialize";
                break;
            }
            case 512: {
                name = "Serialize";
                break;
            }
            case 1: {
                name = "UsernameToken";
                break;
            }
            case 128: {
                name = "SignatureConfirmation";
                break;
            }
            case 8: {
                name = "SAML (unsigned)";
                break;
            }
            case 16: {
                name = "SAML (signed)";
                break;
            }
            case 8192: {
                name = "UsernameToken (no password)";
                break;
            }
            case 2048: {
                name = "DerivedKeyToken";
                break;
            }
            case 4096: {
                name = "BinarySecurityToken";
                break;
            }
            case 64: {
                name = "Signature (UsernameToken)";
                break;
            }
            case 2: {
                name = "Signature";
                break;
            }
            case 1024: {
                name = "SecurityContextToken";
                break;
            }
            case 4: {
                name = "Encryption";
                break;
            }
            case 32: {
                name = "Timestamp";
                break;
            }
            default: {
                name = Integer.toString(action);
                break;
            }
        }
        LOGGER.debug("WSSC_PROCESSED_ACTION", name);
        return name;
    }

    /**
     * Writes the current funnel data as a log entry.
     *
     * @param label  the label of the message, which describes how it is being used
     * @param funnel the document to dump to the logs
     */
    private static void logMessage(final String label, final DataFunnel funnel) throws DataFunnelExportException {
        if (LOGGER.isDebugEnabled()) {
            try (InputStream inputStream = funnel.getStream()) {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    StreamUtils.copy(inputStream, out, BUFFER_SIZE);
                    LOGGER.debug(label, out.toString());
                }
            } catch (final LimitExceededException e) {
                // Messages over the size limit are not logged
            } catch (final IOException e) {
                LOGGER.severe("Failed to obtain incoming document", e);
            }
        }
    }

    /**
     * Provides callback elements for encrypted data processing and signature handling.
     */
    private final class ElementLookup implements CallbackLookup {
        private final Document document;

        public ElementLookup(final Document doc) {
            document = doc;
        }

        public Element getElement(final String id, final String mode, final boolean secLevel) throws WSSecurityException {
            if (LOGGER.isFinestEnabled()) {
                LOGGER.finest("getElement(" + id + ")");
            }
            // the reference ("#id") names a wsu:Id or Id attribute, which the parsed document does not mark as an ID
            return WSSecurityUtil.findElementById(document.getDocumentElement(), WSSecurityUtil.getIDFromReference(id), secLevel);
        }

        public List<Element> getElements(final String name, final String id) {
            if (LOGGER.isFinestEnabled()) {
                LOGGER.finest("getElements(" + name + ", " + id + ")");
            }
            return null;
        }
    }

    /**
     * Supplies stored secrets to the WS-Security engine for references it resolves through
     * WSPasswordCallback.
     */
    private final class PasswordCallbackHandler implements CallbackHandler {
        private final SecurityToken expectedToken;

        private PasswordCallbackHandler(final SecurityToken token) {
            expectedToken = token;
        }

        @Override
        public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
            for (final Callback callback : callbacks) {
                if (callback instanceof WSPasswordCallback) {
                    handlePasswordCallback((WSPasswordCallback) callback);
                } else {
                    final String type = callback.getClass().getName();

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("WSSC_UNSUPPORTED_CALLBACK", type);
                    }
                    // Any other callback type ends header processing with an
                    // UnsupportedCallbackException.
                    throw new UnsupportedCallbackException(callback, ResourceBundleWrapper.LOGGING.getString(
                            "WSSC_UNSUPPORTED_CALLBACK", type));
                }
            }
        }

        /**
         * Sets the secret key of the expected token, or of the cached token, matching the
         * callback identifier.
         *
         * @param pwCallback the callback to complete
         */
        private void handlePasswordCallback(final WSPasswordCallback pwCallback) {
            // Get the identifier and type requested
            final int usage = pwCallback.getUsage();
            final String identifier = pwCallback.getIdentifier();
            SecurityToken token = null;
            if (LOGGER.isDebugEnabled()) {
                final Object[] arguments = new Object[]{identifier, pwCallback.getType(), usageName(usage),};
                LOGGER.fine("WSSC_PASSWORD_CALLBACK", arguments);
            }
            // With an expected token, only its identifier receives a key. Any other identifier is
            // left without one.
            if (expectedToken != null) {
                if (expectedToken.getIdentifier().equals(identifier)) {
                    token = expectedToken;
                }
            } else {
                // With no expected token the identifier is looked up in tokenCache, which this
                // class fills only in buildIssueResponse.
                token = tokenCache.get(identifier);
            }
            // Provide the secret key of the token
            if (token != null) {
                pwCallback.setKey(token.getSecret());
            }
        }

        private String usageName(final int usage) {
            final String name;
            switch (usage) {
                case 1: {
                    name = "Decrypt";
                    break;
                }
                case 2: {
                    name = "UsernameToken";
                    break;
                }
                case 7: {
                    name = "CustomToken";
                    break;
                }
                case 3: {
                    name = "Signature";
                    break;
                }
                case 6: {
                    name = "SecurityContextToken";
                    break;
                }
                case 9: {
                    name = "SecretKey";
                    break;
                }
                default: {
                    name = Integer.toString(usage);
                    break;
                }
            }
            return name;
        }
    }

    /**
     * Exposes the derived key bytes of the signature.
     */
    private static final class DerivedKeySign extends WSSecDKSign {
        public DerivedKeySign(final WSSConfig config) {
            super(config);
        }

        /**
         * Gives access to the derived key after prepare, so the message can reuse it as the
         * token's secret.
         */
        public byte[] getDerivedKeyBytes() {
            return derivedKeyBytes;
        }
    }

    /**
     * Exposes the derived key bytes of the encryption.
     */
    private static final class DerivedKeyEncrypt extends WSSecDKEncrypt {
        public DerivedKeyEncrypt(final WSSConfig config) {
            super(config);
        }

        public byte[] getDerivedKeyBytes() {
            return derivedKeyBytes;
        }
    }

    /**
     * Contains a token representing a key and identifier to use for WS-Security, along with the
     * attached and unattached elements referring to it.
     */
    private static final class SecurityToken {
        private final String identifier;
        private final byte[] secret;
        private final String tokenType;

        /**
         * These elements may belong to another document. Callers import them with importNode
         * before inserting them into a message.
         */
        private Element attachedElement;
        private Element unattachedElement;

        /**
         * Creates a new token entry without a token type.
         *
         * @param token        the token identifier
         * @param sharedSecret the secret shared by both parties of the conversation
         */
        public SecurityToken(final String token, final byte[] sharedSecret) {
            this(token, sharedSecret, null);
        }

        /**
         * Creates a new token entry with a specified tokenType.
         *
         * @param token        the token identifier
         * @param sharedSecret the secret shared by both parties of the conversation
         * @param tokenType   may be null
         */
        public SecurityToken(final String token, final byte[] sharedSecret, final String tokenType) {
            identifier = token;
            secret = sharedSecret;
            this.tokenType = tokenType;
        }

        /**
         * Returns the token identifier.
         */
        public String getIdentifier() {
            return identifier;
        }

        /**
         * The secret shared between the endpoints.
         */
        public byte[] getSecret() {
            return secret;
        }

        public String getTokenType() {
            return tokenType;
        }

        /**
         * The attached element corresponding to this token.
         */
        public Element getAttachedElement() {
            return attachedElement;
        }

        /**
         * Sets the attached element corresponding to this token.
         *
         * @param element the token element
         */
        public void setAttachedElement(final Element element) {
            attachedElement = element;
        }

        /**
         * The unattached element as the reference used in WS-Security to get the attached element.
         * If none has been defined then this method will return {@code null}.
         */
        public Element getUnattachedElement() {
            return unattachedElement;
        }

        /**
         * Sets the unattached element as the reference used in WS-Security to get the attached
         * element.
         *
         * @param element the reference element
         */
        public void setUnattachedElement(final Element element) {
            unattachedElement = element;
        }
    }

    /**
     * Generates sequential identifiers with an optional prefix.
     */
    private final class IdGenerator implements WsuIdAllocator {
        private int counter;

        /**
         * Thread-safe WS-Security identifier creation.
         *
         * @return a string of the next value of the {@code counter}
         */
        private synchronized String nextCounter() {
            // Synchronized so concurrent callers never receive the same number.
            return Integer.toString(++counter);
        }

        /**
         * Generates the id to reference the object.
         */
        @Override
        public String createId(final String prefix, final Object object) {
            final String id;
            if (prefix == null) {
                // A null prefix gives the bare counter value, for example "1".
                id = nextCounter();
            } else {
                id = prefix + nextCounter();
            }
            return id;
        }

        /**
         * Generates the id to reference the object.
         */
        public String createSecureId(final String prefix, final Object object) {
            return createId(prefix, object);
        }
    }

    /**
     * The signature provider for this instance.
     */
    private static final class SignCrypto extends CryptoAdapter {
        public SignCrypto(final WSSecureConversation conversation) {
            final SecurityPolicyManager instance = SecurityPolicyManager.getInstance();
            final PKIManager pkiManager = PKIManager.getInstance();
            final String keyAlias = instance.getSignaturePolicy(conversation.getSignPolicy())
                    .getKeyPairAlias();
            if (keyAlias != null) {
                final Certificate[] certificateChain = pkiManager.getCertificateChain(keyAlias);
                if (certificateChain != null) {
                    // Nothing is set if the alias has no chain, so signing then has no private
                    // key.
                    setIdentityCertificate(certificateChain[0]);
                    setPrivateKey(pkiManager.getPrivateKey(keyAlias));
                    setCertificateChain(certificateChain);
                }
            }
        }

        @Override
        protected String operationName() {
            return "sign";
        }
    }

    /**
     * The encryption provider for this instance.
     */
    private static final class EncryptCrypto extends CryptoAdapter {
        public EncryptCrypto(final WSSecureConversation conversation, final ProcessState state) throws WSSecurityException,
                SecurityProcessingException {
            final SecurityPolicyManager instance = SecurityPolicyManager.getInstance();
            final EncryptionPolicy encryptionPolicy = instance.getEncryptionPolicy(conversation
                    .getEncryptPolicy());
            final X509Certificate x509Certificate = findEncryptionCertificate(encryptionPolicy, state);
            if (x509Certificate != null) {
                setIdentityCertificate(x509Certificate);
                setCertificate(x509Certificate);
            }
        }

        @Override
        protected String operationName() {
            return "encrypt";
        }
    }

    private static final class VerifyCrypto extends CryptoAdapter {
        public VerifyCrypto(final WSSecureConversation conversation) {
            if (conversation.isVerify()) {
                final SecurityPolicyManager instance = SecurityPolicyManager.getInstance();
                final PKIManager pkiManager = PKIManager.getInstance();
                final VerificationPolicy verificationPolicy = instance
                        .getVerificationPolicy(conversation.getVerifyPolicy());
                final CertificateSource certificateSource = verificationPolicy.getCertificateSource();
                switch (certificateSource) {
                    // The store and chain hold only the configured certificate, so verifyTrust
                    // accepts only chains that start with it.
                    case PRESTORED: {
                        final Certificate certificate;
                        final String certificateAlias;
                        certificateAlias = verificationPolicy.getCertificateAlias();
                        // Use the certificate stored under the configured alias
                        if (certificateAlias != null) {
                            certificate = pkiManager.getCertificate(certificateAlias);
                            setIdentityCertificate(certificate);
                            setCertificate(certificate);
                        }
                        break;
                    }
                    // Trust comes from the CA group through the signer group, together with the
                    // required key usages.
                    case EMBEDDED: {
                        final X509Certificate[] caGroupCertificates;
                        // Trust the certificates of the CA group
                        caGroupCertificates = loadCAGroupCertificates(verificationPolicy);
                        setCertificateStore(caGroupCertificates);
                        setSignerGroup(verificationPolicy.getCAGroupAlias());
                        setRequireNonRepudiation(verificationPolicy.isRequireNonRepudiationCert());
                        setRequireDigitalSignature(verificationPolicy.isRequireDigitalSignatureCert());
                        break;
                    }
                    default:
                        // Thrown from the constructor. processInbound and processOutbound wrap it
                        // in a SecurityProcessingException.
                        throw new IllegalStateException("Unsupported certificate source: " + certificateSource);
                }
            }
        }

        @Override
        protected String operationName() {
            return "verify";
        }
    }

    private static final class DecryptCrypto extends CryptoAdapter {
        public DecryptCrypto(final WSSecureConversation conversation) throws SecurityProcessingException {
            if (conversation.isDecrypt()) {
                final SecurityPolicyManager instance = SecurityPolicyManager.getInstance();
                final PKIManager pkiManager = PKIManager.getInstance();
                final DecryptionPolicy decryptionPolicy = instance
                        .getDecryptionPolicy(conversation.getDecryptPolicy());
                // A symmetric-key decryption policy is rejected when the crypto is built, before
                // any header element is processed.
                if (decryptionPolicy.isSymmetricKey()) {
                    abort(ResourceBundleWrapper.LOGGING.getString("WSSC_SYMMETRIC_ENCRYPTION",
                            decryptionPolicy.getKeyWrappingAlgorithm()));
                } else {
                    final String keyAlias = decryptionPolicy.getKeyPairAlias();
                    if (keyAlias != null) {
                        final Certificate[] certificateChain = pkiManager.getCertificateChain(keyAlias);
                        if (certificateChain != null) {
                            setIdentityCertificate(certificateChain[0]);
                            setPrivateKey(pkiManager.getPrivateKey(keyAlias));
                            setCertificateChain(certificateChain);
                        }
                    }
                }
            }
        }

        @Override
        protected String operationName() {
            return "decrypt";
        }
    }

    /**
     * Provides the configured keys and certificates to WS-Security and verifies trust in
     * certificates.
     */
    private static abstract class CryptoAdapter extends CryptoBase {
        private X509Certificate[] certificateChain; // Chain for signing or identification
        private PrivateKey privateKey;
        private CertificateStore certificateStore;
        private String signerGroup;
        private boolean requireNonRepudiation;
        private boolean requireDigitalSignature;

        /**
         * Sets the certificate for identification.
         */
        protected void setCertificate(final Certificate cert) {
            // A one-element chain. verifyTrust compares presented chains against its first entry.
            certificateChain = new X509Certificate[]{(X509Certificate) cert};
        }

        /**
         * Sets the certificate chain for signing.
         */
        protected void setCertificateChain(final Certificate[] certs) {
            // Every entry must be an X509Certificate, or the cast throws.
            certificateChain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                certificateChain[i] = (X509Certificate) certs[i];
            }
        }

        /**
         * Sets the private key for signing.
         */
        protected void setPrivateKey(final PrivateKey key) {
            privateKey = key;
        }

        /**
         * Identity certificate.
         */
        protected void setIdentityCertificate(final Certificate certificate) {
            final X509Certificate x509Certificate = (X509Certificate) certificate;
            final X509Certificate[] x509Certificates;
            if (x509Certificate != null) {
                setDefaultX509Identifier(getX509Identifier(x509Certificate));
                x509Certificates = new X509Certificate[]{x509Certificate};
            } else {
                x509Certificates = new X509Certificate[0];
            }
            // Replaces the store, so the identity certificate becomes the only certificate that
            // can be found. A null certificate gives an empty store.
            certificateStore = new CertificateStore(x509Certificates);
        }

        /**
         * Replaces the certificate store with the given certificates.
         */
        protected void setCertificateStore(final X509Certificate[] certificates) {
            certificateStore = new CertificateStore(
                    certificates);
        }

        /**
         * Sets the signer group against which certificate chains are verified.
         *
         * @param group the signer group name
         */
        protected void setSignerGroup(final String group) {
            signerGroup = group;
        }

        /**
         * Fails if the certificates are not marked with NonRepudiation key usage.
         *
         * @param value {@code true} to require nonRepudiation certificates
         */
        protected void setRequireNonRepudiation(final boolean value) {
            requireNonRepudiation = value;
        }

        /**
         * Fails if the certificates are not marked with DigitalSignature key usage.
         *
         * @param value {@code true} to require digitalSignature certificates
         */
        protected void setRequireDigitalSignature(final boolean value) {
            requireDigitalSignature = value;
        }

        /**
         * Verify the certificate chain.
         *
         * @deprecated as per {@link CryptoBase#verifyTrust(X509Certificate[])}
         */
        @Deprecated
        public boolean verifyTrust(final X509Certificate[] certs) throws WSSecurityException {
            return verifyTrust(certs, true);
        }

        /**
         * Verify the certificate chain.
         */
        public boolean verifyTrust(final X509Certificate[] certs, final boolean enableRevocation) throws WSSecurityException {
            Exception ex = null;
            if (LOGGER.isFinestEnabled()) {
                LOGGER.finest("verifyTrust(certs) " + operationName());
            }
            // Without a signer group only the configured certificate is trusted
            if (signerGroup == null && certificateChain != null && certs.length > 0
                    && !certificateChain[0].equals(certs[0])) {
                return false;
            }
            try {
                if (signerGroup != null) {
                    CertificateUtils.verifyChainWithSigner(signerGroup, certs);
                }
                // Key usage is checked on every certificate of the presented chain, CA
                // certificates included.
                for (final X509Certificate certificate : certs) {
                    if (requireNonRepudiation && !KeyUsageEnum.checkKeyUsage(certificate, KeyUsageEnum.NONREPUDIATION)) {
                        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NO_NON_REPUDIATION_KEY_USAGE"));
                    }
                    if (requireDigitalSignature && !KeyUsageEnum.checkKeyUsage(certificate, KeyUsageEnum.DIGITAL_SIGNATURE)) {
                        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_NO_DIGITAL_SIGNATURE_KEY_USAGE"));
                    }
                }
            } catch (final SecurityException | CertificateException e) {
                ex = e;
            }
            if (ex != null) {
                // Any trust failure is rethrown as "noCertsFound" with the cause attached.
                throw new WSSecurityException(0, "noCertsFound", new Object[]{"(KeyId)"}, ex);
            }
            return true;
        }

        /**
         * Verify trust in this public key; public keys are never trusted.
         */
        public boolean verifyTrust(final PublicKey key) {
            if (LOGGER.isFinestEnabled()) {
                LOGGER.finest("verifyTrust(publicKey) " + operationName());
            }
            return false;
        }

        /**
         * Returns the X509 identifier corresponding to this certificate.
         */
        public String getX509Identifier(final X509Certificate cert) {
            return cert.getSubjectDN().toString();
        }

        /**
         * Gets the private key for the certificate.
         */
        public PrivateKey getPrivateKey(final X509Certificate certificate, final CallbackHandler callbackHandler) {
            if (LOGGER.isFinestEnabled()) {
                LOGGER.finest("getPrivateKey(certificate) " + operationName());
            }
            return privateKey;
        }

        /**
         * Gets a private key for the alias.
         */
        public PrivateKey getPrivateKey(final String identifier, final String password) {
            if (LOGGER.isFinestEnabled()) {
                LOGGER.finest("getPrivateKey(identifier, password) " + operationName());
            }
            return privateKey;
        }

        public X509Certificate[] getX509Certificates(final CryptoType encryptionProperties) throws WSSecurityException {
            X509Certificate[] certs = null;
            if (LOGGER.isFinestEnabled()) {
                LOGGER.finest("getX509Certificates(" + encryptionProperties.getType() + ") " + operationName());
            }
            if (certificateStore != null) {
                if (encryptionProperties.getType() == CryptoType.TYPE.ALIAS
                        && encryptionProperties.getSubjectDN() == null) {
                    // The default identifier set in setIdentityCertificate is the subject DN
                    // string, so alias lookups are matched as subject DN lookups.
                    encryptionProperties.setSubjectDN(encryptionProperties.getAlias());
                }
                certs = certificateStore.getX509Certificates(encryptionProperties);
            }
            // Return the configured certificate chain when a certificate was found
            if (certs != null && certs.length > 0 && certificateChain != null) {
                certs = certificateChain;
            }

            // Check that the returned certificates are valid for FIPS
            if (certs != null) {
                for (final X509Certificate certificate : certs) {
                    checkFipsCertificate(certificate);
                }
                // Issuer/serial lookups get a trust check only when no chain was configured. A
                // failed check returns null.
                if (encryptionProperties.getType() == CryptoType.TYPE.ISSUER_SERIAL) {
                    // Verify trust when no certificate chain was configured
                    if (certificateChain == null) {
                        if (!verifyTrust(certs, true)) {
                            certs = null;
                        }
                    }
                }
            }
            return certs;
        }

        protected abstract String operationName();
    }

    private static final class AddressingHeaders implements Cloneable {
        private final String namespace;
        private String to;
        private String replyTo;
        private String faultTo;
        private String messageId;
        private String action;
        private String relatesTo;

        public AddressingHeaders(final String ns) {
            namespace = ns;
        }

        /**
         * Returns the namespace used to construct the WS-Addressing headers.
         *
         * @return the WS-Addressing namespace for the request
         */
        public String getNamespace() {
            return namespace;
        }

        /**
         * Returns the WS-Trust namespace matching the action.
         *
         * @return the WS-Trust namespace for the request
         */
        public String getTrustNamespace() {
            final String trustNamespaceUri;
            // Anything not starting with the 2005/02 trust namespace, including a null Action,
            // maps to 200512.
            if (action != null && action.startsWith("http://schemas.xmlsoap.org/ws/2005/02/trust")) {
                trustNamespaceUri = "http://schemas.xmlsoap.org/ws/2005/02/trust";
            } else {
                trustNamespaceUri = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
            }
            return trustNamespaceUri;
        }

        /**
         * Returns the anonymous URI for the current WS-Addressing namespace.
         */
        public String getAnonymousUri() {
            final String uri;
            if (WSAddressing.WSA_NAMESPACE.equals(namespace)) {
                uri = WSAddressing.WSA_ANONYMOUS;
            } else {
                uri = WSAddressing.WSA_04_ANONYMOUS;
            }
            return uri;
        }

        /**
         * Returns the WS-Addressing To value.
         *
         * @return the To value or {@code null} if there was none in the request
         */
        public String getTo() {
            return to;
        }

        public void setTo(final String value) {
            to = value;
        }

        /**
         * Returns the WS-Addressing ReplyTo address.
         *
         * @return the ReplyTo address or {@code null} if there was none
         */
        public String getReplyTo() {
            return replyTo;
        }

        public void setReplyTo(final String value) {
            replyTo = value;
        }

        /**
         * Returns the WS-Addressing FaultTo address.
         *
         * @return the FaultTo address or {@code null} if there was none
         */
        public String getFaultTo() {
            return faultTo;
        }

        public void setFaultTo(final String value) {
            faultTo = value;
        }

        /**
         * Returns the WS-Addressing MessageID to be correlated during the response.
         */
        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(final String value) {
            messageId = value;
        }

        /**
         * Returns the WS-Addressing Action information.
         *
         * @return the request action or {@code null} if the header was not present
         */
        public String getAction() {
            return action;
        }

        public void setAction(final String value) {
            action = value;
        }

        /**
         * Returns the WS-Addressing RelatesTo information.
         *
         * @return the correlated MessageID
         */
        public String getRelatesTo() {
            return relatesTo;
        }

        public void setRelatesTo(final String value) {
            relatesTo = value;
        }

        @Override
        public AddressingHeaders clone() {
            try {
                // All fields are Strings, so the shallow copy can be changed through its setters
                // without affecting the original.
                return (AddressingHeaders) super.clone();
            } catch (final CloneNotSupportedException e) {
                throw new UnsupportedOperationException(e.getMessage());
            }
        }
    }
}
