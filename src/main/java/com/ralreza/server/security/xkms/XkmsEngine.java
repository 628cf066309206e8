/*
 * Runs the XKMS protocol on both sides: the client side builds a signed Locate/Validate request
 * carrying X.509 certificates and checks the result that comes back, and the server side answers
 * such requests. On the server, processRequest parses the incoming document (a SOAP envelope is
 * optional), creates a fresh response document, verifies the request signature, and fills a key
 * binding with the RespondWith data, key usages, UseKeyWith copies, a validity interval and, for
 * validation, a Status. It then signs the response. Failures are raised as XkmsException carrying
 * ResultMajor/ResultMinor URIs, and processRequest writes these onto the response root or turns
 * them into a SOAP fault abort. The DataFunnel is the shared state: createResponse replaces its
 * document with the new message, so the request is read only through the XkmsMessage built before
 * that.
 */
package com.ralreza.server.security.xkms;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.task.Xkms;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.process.wsdl.InvalidEnvelopeException;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.VerificationRequest;
import com.ralreza.server.security.InvalidCertificateException;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.XmlSignaturePolicy;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.crl.CRLManager;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.KeyUsageEnum;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Singleton engine whose helpers are all static; its only public instance methods are the two
 * client calls and processRequest.
 */
public final class XkmsEngine {
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
     * initialisation makes that creation thread-safe without locking.
     */
    private static class InstanceHolder {
        public static final XkmsEngine INSTANCE = new XkmsEngine();
    }

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Serves both as the namespace of every created element and as the prefix of every result,
     * reason and RespondWith URI below, which are built by plain string concatenation.
     */
    public static final String namespaceUri = Namespace.XKMS.getUri();

    /**
     * Only these two request types are dispatched by processRequest; each maps to the result name
     * it is answered with.
     */
    public static final String LOCATE_REQUEST = "LocateRequest";
    public static final String LOCATE_RESULT = "LocateResult";
    public static final String VALIDATE_REQUEST = "ValidateRequest";
    public static final String VALIDATE_RESULT = "ValidateResult";

    /**
     * Local names of XKMS elements and attributes; the attributes (RequestId, ResultMajor,
     * ResultMinor, Application, Identifier, NotBefore, NotOnOrAfter, StatusValue) are always set
     * in no namespace.
     */
    public static final String RESULT = "Result";
    public static final String INVALID_REASON = "InvalidReason";
    public static final String KEY_BINDING = "KeyBinding";
    public static final String KEY_USAGE = "KeyUsage";
    public static final String OPAQUE_CLIENT_DATA = "OpaqueClientData";
    public static final String OPAQUE_DATA = "OpaqueData";
    public static final String QUERY_KEY_BINDING = "QueryKeyBinding";
    public static final String REQUEST_SIGNATURE_VALUE = "RequestSignatureValue";
    public static final String RESPOND_WITH = "RespondWith";
    public static final String RESPONSE_MECHANISM = "ResponseMechanism";
    public static final String STATUS = "Status";
    public static final String TIME_INSTANT = "TimeInstant";
    public static final String UNVERIFIED_KEY_BINDING = "UnverifiedKeyBinding";
    public static final String USE_KEY_WITH = "UseKeyWith";
    public static final String VALID_REASON = "ValidReason";
    public static final String VALIDITY_INTERVAL = "ValidityInterval";
    public static final String APPLICATION = "Application";
    public static final String ID = "Id";
    public static final String IDENTIFIER = "Identifier";
    public static final String NOT_BEFORE = "NotBefore";
    public static final String NOT_ON_OR_AFTER = "NotOnOrAfter";
    public static final String REQUEST_ID = "RequestId";
    public static final String RESPONSE_LIMIT = "ResponseLimit";
    public static final String RESULT_MAJOR = "ResultMajor";
    public static final String RESULT_MINOR = "ResultMinor";
    public static final String SERVICE = "Service";
    public static final String STATUS_VALUE = "StatusValue";
    public static final String TIME = "Time";

    /**
     * ResultMajor values; processRequest's catch treats anything other than SUCCESS_URI as a
     * failure worth logging.
     */
    public static final String SUCCESS_URI = namespaceUri + "Success";
    public static final String VERSION_MISMATCH_URI = namespaceUri + "VersionMismatch";
    public static final String SENDER_URI = namespaceUri + "Sender";
    public static final String RECEIVER_URI = namespaceUri + "Receiver";

    /**
     * ResultMinor values; MESSAGE_NOT_SUPPORTED_URI additionally selects the kind of SOAP fault
     * processRequest raises.
     */
    public static final String REPRESENT_URI = namespaceUri + "Represent";
    public static final String PENDING_URI = namespaceUri + "Pending";
    public static final String NO_MATCH_URI = namespaceUri + "NoMatch";
    public static final String TOO_MANY_RESPONSES_URI = namespaceUri + "TooManyResponses";
    public static final String INCOMPLETE_URI = namespaceUri + "Incomplete";
    public static final String FAILURE_URI = namespaceUri + "Failure";
    public static final String REFUSED_URI = namespaceUri + "Refused";
    public static final String NO_AUTHENTICATION_URI = namespaceUri + "NoAuthentication";
    public static final String MESSAGE_NOT_SUPPORTED_URI = namespaceUri + "MessageNotSupported";
    public static final String UNKNOWN_RESPONSE_ID_URI = namespaceUri + "UnknownResponseId";
    public static final String REPRESENT_REQUIRED_URI = namespaceUri + "RepresentRequired";
    public static final String NOT_SYNCHRONOUS_URI = namespaceUri + "NotSynchronous";
    public static final String OPTIONAL_ELEMENT_NOT_SUPPORTED_URI = namespaceUri + "OptionalElementNotSupported";
    public static final String PROOF_OF_POSSESSION_REQUIRED_URI = namespaceUri + "ProofOfPossessionRequired";
    public static final String TIME_INSTANT_NOT_SUPPORTED_URI = namespaceUri + "TimeInstantNotSupported";
    public static final String TIME_INSTANT_OUT_OF_RANGE_URI = namespaceUri + "TimeInstantOutOfRange";

    /**
     * RespondWith values; addRespondWithElements handles only KeyName, KeyValue, X509Cert,
     * X509Chain and X509CRL, and any other value marks the response unsupported.
     */
    public static final String KEY_NAME_URI = namespaceUri + "KeyName";
    public static final String KEY_VALUE_URI = namespaceUri + "KeyValue";
    public static final String X509_CERT_URI = namespaceUri + "X509Cert";
    public static final String X509_CHAIN_URI = namespaceUri + "X509Chain";
    public static final String X509_CRL_URI = namespaceUri + "X509CRL";
    public static final String RETRIEVAL_METHOD_URI = namespaceUri + "RetrievalMethod";
    public static final String PGP_URI = namespaceUri + "PGP";
    public static final String PGP_WEB_URI = namespaceUri + "PGPWeb";
    public static final String SPKI_URI = namespaceUri + "SPKI";
    public static final String PRIVATE_KEY_URI = namespaceUri + "PrivateKey";

    /**
     * ResponseMechanism value that asks the server to echo the request's signature, plus the three
     * KeyUsage URIs that addKeyUsages maps to certificate key-usage bits.
     */
    private static final String REQUEST_SIGNATURE_VALUE_URI = namespaceUri + REQUEST_SIGNATURE_VALUE;
    private static final String ENCRYPTION_URI = namespaceUri + "Encryption";
    private static final String SIGNATURE_URI = namespaceUri + "Signature";
    private static final String EXCHANGE_URI = namespaceUri + "Exchange";

    /**
     * Reason texts placed under Status by processValidateKeyBinding; VALID_URI and INVALID_URI go
     * into the StatusValue attribute instead.
     */
    private static final String ISSUER_TRUST_URI = namespaceUri + "IssuerTrust";
    private static final String REVOCATION_STATUS_URI = namespaceUri + "RevocationStatus";
    private static final String VALIDITY_INTERVAL_URI = namespaceUri + VALIDITY_INTERVAL;
    private static final String VALID_URI = namespaceUri + "Valid";
    private static final String INDETERMINATE_URI = namespaceUri + "Indeterminate";
    private static final String INVALID_URI = namespaceUri + "Invalid";

    /**
     * The 'Z' is a literal, so the output is correct only because the static block fixes the zone
     * to UTC; SimpleDateFormat is not thread-safe, hence addValidityInterval locks on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        // Without this the JVM default zone would be used and the literal Z suffix would mislabel
        // local times.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Private so getInstance is the only way to obtain the engine.
     */
    private XkmsEngine() {
    }

    public static XkmsEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    //
    //      Client Methods
    //

    public XkmsMessage createRequestWithCertificates(String method, X509Certificate[] certs, Xkms xkms, String serviceUrl, String envelopeNamespaceUri, DataFunnel funnel)
            throws SecurityProcessingException {
        // Builds a client request whose root element is named by method, with optional
        // ResponseMechanism, a RespondWith asking for X509CRL, and a QueryKeyBinding holding every
        // given certificate, then signs it when signing is configured.
        XkmsMessage msg;
        Element respondWith;
        Element responseMechanism;
        Element queryKeyBinding;

        KeyInfo keyInfo;
        X509Data x509Data;
        Document document;
        Element root;

        // Reuses the server-side builder with a null request, so the root gets no RequestId and no
        // ResultMajor; the new document also replaces the funnel's document, and a SOAP envelope
        // is added only when envelopeNamespaceUri is non-null.
        msg = createResponse(method, null, serviceUrl, envelopeNamespaceUri, funnel, null);
        document = msg.getDocument();
        root = msg.getRootElement();

        respondWith = createXkmsElement(document, RESPOND_WITH, false);
        responseMechanism = createXkmsElement(document, RESPONSE_MECHANISM, false);
        queryKeyBinding = createXkmsElement(document, QUERY_KEY_BINDING, false);

        // Both are created on the message's own document, so their elements can be appended
        // directly without importing.
        keyInfo = new KeyInfo(document);
        x509Data = new X509Data(document);

        try {
            // Binds the ds prefix for the XML Signature namespace, so the serialised KeyInfo uses
            // that prefix.
            keyInfo.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
            keyInfo.add(x509Data);

            // Certificates keep the caller's order inside a single X509Data; an empty array still
            // yields an empty X509Data element.
            for (X509Certificate cert : certs) {
                x509Data.addCertificate(cert);
            }

            queryKeyBinding.appendChild(keyInfo.getElement());
            // Only a signing client asks for the signature echo, because confirmSignatureValue
            // later compares the echo with the SignatureValue that signResponse stores on this
            // message.
            if (xkms.isSign()) {
                root.appendChild(responseMechanism);
                responseMechanism.appendChild(document.createTextNode(REQUEST_SIGNATURE_VALUE_URI));
            }
            root.appendChild(respondWith);
            // Always requests CRLs, matching parseResponseCertificates, which returns only the
            // CRLs found in the result's KeyInfo.
            respondWith.appendChild(document.createTextNode(X509_CRL_URI));
            // Records the QueryKeyBinding as the message's binding element before the message is
            // signed.
            msg.setBindingElement(queryKeyBinding);
            root.appendChild(queryKeyBinding);

            // Must run after every child is appended: the signature covers the root element, so
            // any later addition would invalidate it.
            signResponse(xkms, msg, funnel, null);
        } catch (XMLSecurityException e) {
            // Errors from building KeyInfo or X509Data are rewrapped in the checked exception this
            // method declares.
            throw new SecurityProcessingException(e);
        }

        return msg;
    }

    /**
     * Validates the result currently held in the funnel against the request it answers, then
     * returns the CRLs from the result's key binding. Checks run in this order: root present, XKMS
     * namespace, local name equal to method, service URL, RequestId, ResultMajor, signature and
     * signature echo. method is the expected result name, for example LocateResult.
     */
    public List<X509CRL> parseResponseCertificates(String method, Xkms xkms, XkmsMessage request, DataFunnel funnel)
            throws SecurityProcessingException {
        XkmsMessage response;
        Document document;
        SoapMessage responseSoapMsg;
        Element root;
        String namespaceUri;
        String expectedServiceUrl;
        String expectedRequestId;
        String requestId;
        String result;
        String elementName;
        Element e;

        expectedServiceUrl = request.getServiceUrl();
        expectedRequestId = request.getRequestId();

        try {
            responseSoapMsg = null;
            // The response must already have been placed in the funnel; this reads it and does not
            // parse anything.
            document = funnel.getDocument();

            try {
                // The SoapMessage constructor rejects a non-SOAP document with
                // InvalidEnvelopeException, and the catch then uses the document element itself as
                // the XKMS root.
                responseSoapMsg = new SoapMessage(funnel, null);
                root = XmlUtils.firstChildElement(responseSoapMsg.getBody());
            } catch (InvalidEnvelopeException ie) {
                // SOAP packaging is optional
                root = document.getDocumentElement();
            }

            response = new XkmsMessage(document, responseSoapMsg, root);
            if (root == null) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_INVALID_RESPONSE", ""));
            }

            namespaceUri = root.getNamespaceURI();
            elementName = root.getLocalName();
            // DOM getAttributeNS yields an empty string for an absent attribute, so a result
            // without RequestId or ResultMajor fails the equality checks below rather than passing
            // them.
            requestId = root.getAttributeNS(null, REQUEST_ID);
            result = root.getAttributeNS(null, RESULT_MAJOR);

            if (!XkmsEngine.namespaceUri.equals(namespaceUri)) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_UNSUPPORTED_NAMESPACE", namespaceUri));
            }

            if (!elementName.equals(method)) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_INVALID_RESPONSE", elementName));
            }

            // The service URL is compared only when the request recorded one; an empty expectation
            // skips the check.
            if (!StringUtils.isEmpty((CharSequence) expectedServiceUrl)) {
                if (!expectedServiceUrl.equals(response.getServiceUrl())) {
                    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_INVALID_SERVICE",
                            new Object[]{response.getServiceUrl(), expectedServiceUrl}));
                }
            }

            // Ties the result to this request: a result whose RequestId differs, for example one
            // answering another request, is rejected here.
            if (!expectedRequestId.equals(requestId)) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_INVALID_REQUEST_ID",
                        new Object[]{requestId, expectedRequestId}));
            }

            // Any ResultMajor other than Success, including Receiver or Sender, ends processing
            // with the major code in the message.
            if (!result.equals(SUCCESS_URI)) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_UNSUCCESSFUL", result));
            }

            // Acts only when the Xkms settings require a signature; it also records the result's
            // SignatureValue on the response message.
            verifySignedElement(xkms, response, funnel, null);
            // Checks the server echoed this request's own SignatureValue, which binds the signed
            // result to the signed request.
            confirmSignatureValue(xkms, response, request);

            // Locate answers carry UnverifiedKeyBinding and all other results carry KeyBinding;
            // for example method ValidateResult looks for KeyBinding.
            elementName = method.equals(LOCATE_RESULT) ? UNVERIFIED_KEY_BINDING : KEY_BINDING;
            e = findChild(root, elementName);
            if (e == null) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_ELEMENT_NOT_FOUND", elementName));
            }

            // A binding without ds:KeyInfo throws from getKeyInfo; a KeyInfo with no CRLs is
            // passed to extractCrls as it is.
            return CertificateUtils.extractCrls(getKeyInfo(e));
        } catch (DataFunnelExportException | SecurityException | SOAPException e1) {
            // Funnel, SOAP and security failures all reach the caller as
            // SecurityProcessingException.
            throw new SecurityProcessingException(e1);
        }
    }

    //
    //      Server Methods
    //

    public void processRequest(Xkms xkms, DataFunnel funnel, ProcessState state)
            throws SecurityProcessingException {
        // Answers one XKMS request held in the funnel. After this method returns normally, the
        // funnel's document is the response; a failure before any response exists on a SOAP
        // request instead becomes an AbortException carrying a SOAP fault.
        XkmsMessage request;
        XkmsMessage response;

        String elementName;
        String resultElementName;
        String namespaceUri;
        String envelopeNamespaceUri;
        String serviceUrl;
        Document document;
        SoapMessage requestSoapMsg;
        Element root;
        URL url;

        //
        //      Handle the request.
        //

        request = null;
        response = null;
        // Default result name used when a failure happens before the request type is known, so a
        // non-SOAP error response is still named Result.
        resultElementName = RESULT;
        requestSoapMsg = null;
        envelopeNamespaceUri = null;
        serviceUrl = null;

        try {
            // Parses the incoming bytes into the funnel's document; createResponse later swaps in
            // a new document, so request data is read through the request message from then on.
            document = funnel.parseDocument(state);

            try {
                requestSoapMsg = new SoapMessage(funnel, state);

                root = XmlUtils.firstChildElement(requestSoapMsg.getBody());
            } catch (InvalidEnvelopeException ie) {
                // SOAP packaging is optional
                root = document.getDocumentElement();
            }

            request = new XkmsMessage(document, requestSoapMsg, root);

            // The body's namespace is the envelope's SOAP namespace, and passing it on makes the
            // response use the same SOAP version; it stays null for a bare XKMS request.
            if (requestSoapMsg != null) {
                envelopeNamespaceUri = requestSoapMsg.getBody().getNamespaceURI();
            }
            // When the request names no service, the listener's own URL stands in; it stays null
            // for a non-TCP listener or when that URL cannot be formed.
            serviceUrl = request.getServiceUrl();
            if (StringUtils.isEmpty((CharSequence) serviceUrl)) {
                url = buildListenerUrl(state);
                if (url != null) {
                    serviceUrl = url.toString();
                }
            }

            // A SOAP body without a child element leaves root null, which is reported as a sender
            // failure.
            if (root == null) {
                throw new XkmsException(SENDER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_UNSUPPORTED_REQUEST", ""));
            }

            namespaceUri = root.getNamespaceURI();
            elementName = root.getLocalName();

            if (!XkmsEngine.namespaceUri.equals(namespaceUri)) {
                throw new XkmsException(SENDER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_UNSUPPORTED_NAMESPACE", namespaceUri));
            }

            if (logger.isFineEnabled()) {
                logger.fine("XKMS_REQUEST", elementName);
            }

            //
            //      Only locate and validate requests are supported.
            //

            if (elementName.equals(LOCATE_REQUEST)) {
                // LocateRequest is answered with LocateResult; the check repeats below to choose
                // the processing path.
                resultElementName = LOCATE_RESULT;
            } else if (elementName.equals(VALIDATE_REQUEST)) {
                resultElementName = VALIDATE_RESULT;
            } else {
                // Any other element in the XKMS namespace is a Sender/MessageNotSupported error,
                // which for SOAP requests becomes a messageNotSupported fault.
                throw new XkmsException(SENDER_URI, MESSAGE_NOT_SUPPORTED_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_UNSUPPORTED_REQUEST", elementName));
            }

            // Created before signature checks so that every later failure can be reported inside a
            // proper XKMS response that carries the request's RequestId.
            response = createResponse(resultElementName, request, serviceUrl, envelopeNamespaceUri, funnel, state);

            // Must precede copyRequestSignature, which echoes the SignatureValue that verification
            // stores on the request.
            verifySignedElement(xkms, request, funnel, state);
            copyRequestSignature(xkms, request, response);

            if (elementName.equals(LOCATE_REQUEST)) {
                processLocateKeyBinding(xkms, request, response, state);
            } else {
                processValidateKeyBinding(xkms, request, response, state);
            }

            // Runs after the binding is built; a ResponseLimit of zero then makes applyFaultStatus
            // strip that binding again.
            checkResponseLimit(request);

            // A response that reports itself as a fault keeps ResultMajor Success from
            // createResponse but gains ResultMinor Incomplete.
            if (response.isFault()) {
                response.getRootElement().setAttributeNS(null, RESULT_MINOR, INCOMPLETE_URI);
            }
        } catch (DataFunnelExportException | SOAPException e) {
            // Thrown from a catch clause, so the sibling XkmsException handler below does not see
            // it and the error leaves processRequest directly.
            throw new XkmsException(SENDER_URI, FAILURE_URI, e);
        } catch (XkmsException e) {
            // Logs only at fine level and skips Success-major errors such as the NoMatch raised by
            // addKeyUsage.
            if (logger.isFineEnabled() && !SUCCESS_URI.equals(e.getResultMajor())) {
                logger.warning("XKMS_FAILED", e);
            }

            // No response yet means the failure came from parsing, a missing root, a wrong
            // namespace or an unsupported element.
            if (response == null) {
                // there is no valid XKMS response to send
                if (requestSoapMsg != null) {
                    // send a SOAP fault
                    ErrorInfo errInfo;
                    // Unsupported message types get their own fault kind; every other early
                    // failure is reported as a bad message.
                    if (MESSAGE_NOT_SUPPORTED_URI.equals(e.getResultMinor())) {
                        errInfo = ErrorInfo.messageNotSupported(e.getMessage());
                    } else {
                        errInfo = ErrorInfo.badMessage(e.getMessage());
                    }
                    // Wrapping in AbortException stops normal output so the listener can send
                    // errInfo as a SOAP fault.
                    throw new SecurityProcessingException(new AbortException(errInfo, e));
                }

                // send an XKMS error response instead
                response = createResponse(resultElementName, request, serviceUrl, null, funnel, state);
            }

            // Puts the exception's codes on the root and drops any binding built so far.
            applyFaultStatus(response, e);
        }

        // Reached for both successful and error responses, so error responses are signed too when
        // signing is on.
        try {
            signResponse(xkms, response, funnel, state);
        } catch (XkmsException e) {
            // A signing failure only rewrites the result codes to Receiver/Failure; no second
            // signing attempt is made.
            applyFaultStatus(response, e);
        }
    }

    /**
     * Overwrites both result attributes, replacing the Success set by createResponse, and removes
     * the payload element when one was attached, so an error response carries only codes.
     */
    private static void applyFaultStatus(XkmsMessage response, XkmsException e) {
        String resultMajor = e.getResultMajor();
        String resultMinor = e.getResultMinor();
        Element root = response.getRootElement();
        Element payload = response.getPayloadElement();
        root.setAttributeNS(null, RESULT_MAJOR, resultMajor);
        root.setAttributeNS(null, RESULT_MINOR, resultMinor);
        if (payload != null) {
            root.removeChild(payload);
        }
    }

    /**
     * Echoes the request's SignatureValue only when the request listed RequestSignatureValue among
     * its ResponseMechanism values.
     */
    private static void copyRequestSignature(Xkms xkms, XkmsMessage request, XkmsMessage response) throws SecurityProcessingException {
        boolean isResponseSignatureSupported;
        Document document;
        Element root;
        Element reqSig;
        String requestSignatureValue;

        isResponseSignatureSupported = false;
        for (String responseMechanism : request.getResponseMechanisms()) {
            if (responseMechanism.equals(REQUEST_SIGNATURE_VALUE_URI)) {
                isResponseSignatureSupported = true;
                break;
            }
        }

        if (isResponseSignatureSupported) {
            // An echo needs a verified request signature, which exists only when signatures are
            // required; otherwise the request is refused with NoAuthentication.
            if (!xkms.isSignatureRequired()) {
                throw new XkmsException(SENDER_URI, NO_AUTHENTICATION_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_SIGNATURE_NOT_VERIFIED"));
            }

            document = response.getDocument();
            root = response.getRootElement();
            reqSig = createXkmsElement(document, REQUEST_SIGNATURE_VALUE, false);
            // Value stored by verifySignedElement from the request's ds:SignatureValue.
            requestSignatureValue = request.getSignatureValue();
            root.appendChild(reqSig);
            reqSig.appendChild(document.createTextNode(requestSignatureValue));
        }
    }

    /**
     * When signatures are required, demands a ds:Signature that is a direct child of the root and
     * that covers the root element itself. It then records that signature's SignatureValue on the
     * message; when signatures are not required it does nothing.
     */
    private static void verifySignedElement(Xkms xkms, XkmsMessage request, DataFunnel funnel, ProcessState state) throws SecurityProcessingException {
        SecurityPolicyManager spm;
        SecurityChecker securityChecker;
        VerificationPolicy policy;
        String policyName;
        Element root;
        Element sigElement;
        VerificationRequest verificationRequest;
        List signatureConfirmations;

        if (xkms.isSignatureRequired()) {
            spm = SecurityPolicyManager.getInstance();
            securityChecker = SecurityChecker.getInstance();
            policy = null;
            policyName = xkms.getVerificationPolicy();
            root = request.getRootElement();
            sigElement = XmlUtils.firstChildNamespaced((Node) root, "http://www.w3.org/2000/09/xmldsig#", "Signature");

            // A missing policy name and an unknown name both end in Receiver/Failure, since the
            // fault lies in server configuration.
            if (policyName != null) {
                policy = spm.getVerificationPolicy(policyName);
            }
            if (policy == null) {
                logger.warning("XKMS_POLICY_NOT_FOUND", policyName);
                throw new XkmsException(RECEIVER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_POLICY_NOT_FOUND", policyName));
            }

            // Checked after the policy, so a misconfigured server reports Receiver even for
            // unsigned requests.
            if (sigElement == null) {
                throw new XkmsException(SENDER_URI, NO_AUTHENTICATION_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_ELEMENT_NOT_FOUND", "Signature"));
            }

            try {
                verificationRequest = new VerificationRequest(policy, new String[0], null, false, new XPath[0], false, false, false, funnel, state);
                // verifySignatureElement collects the nodes the signature actually covers; a valid
                // signature over some other element still fails the contains check.
                signatureConfirmations = new ArrayList();
                securityChecker.verifySignatureElement(sigElement, verificationRequest, signatureConfirmations);
                if (!signatureConfirmations.contains(root)) {
                    throw new XkmsException(SENDER_URI, NO_AUTHENTICATION_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_UNSIGNED_ELEMENT",
                            new Object[]{root.getNodeName()}));
                }
            } catch (SecurityException e) {
                try {
                    // Only an exception rethrown by handleVerifyError stops processing, and it is
                    // reported to the sender as NoAuthentication.
                    securityChecker.handleVerifyError(e, state);
                } catch (SecurityException e2) {
                    throw new XkmsException(SENDER_URI, NO_AUTHENTICATION_URI, e2);
                }
            }

            // Stored for copyRequestSignature on the server and for confirmSignatureValue on the
            // client.
            request.setSignatureValue(XmlUtils.getElementText(XmlUtils.firstChildNamespaced((Node) sigElement, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue")));
        }
    }

    /**
     * When this side signs its requests, requires the result's RequestSignatureValue text to equal
     * the SignatureValue saved when the request was signed.
     */
    private static void confirmSignatureValue(Xkms xkms, XkmsMessage response, XkmsMessage request) throws SecurityProcessingException {
        String requestSignatureValue;

        if (xkms.isSign()) {
            requestSignatureValue = XmlUtils.getElementText(findChild(response.getRootElement(), REQUEST_SIGNATURE_VALUE));
            if (!request.getSignatureValue().equals(requestSignatureValue)) {
                throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("XKMS_SIGNATURE_UNCONFIRMED"));
            }
        }
    }

    private static void checkServiceUrl(XkmsMessage request, ProcessState state) throws SecurityProcessingException {
        String requestedUrl = request.getServiceUrl();

        URL listenerUrl = buildListenerUrl(state);

        // With no listener URL to compare against, any requested URL is accepted.
        if (listenerUrl != null) {
            boolean match = false;

            try {
                URL url = new URL(requestedUrl);

                if (url.getProtocol().equals(listenerUrl.getProtocol())
                        && Arrays.equals(resolveAddress(url), resolveAddress(listenerUrl))
                        && getPortOrDefault(url) == getPortOrDefault(listenerUrl)
                        && url.getPath().equals(listenerUrl.getPath())) {
                    match = true;
                }
            } catch (UnknownHostException | MalformedURLException e) {
                // not a match
            }

            if (!match) {
                // A mismatch is refused as Sender/Refused, naming both URLs.
                throw new XkmsException(SENDER_URI, REFUSED_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_INVALID_SERVICE",
                        new Object[]{requestedUrl, listenerUrl.toString()}));
            }
        }
    }

    private static byte[] resolveAddress(URL url) throws UnknownHostException {
        // Performs a name lookup, which may block, and compares only the first address returned
        // for the host.
        return InetAddress.getByName(url.getHost()).getAddress();
    }

    private static int getPortOrDefault(URL url) {
        // URL.getPort returns -1 when the URL has no explicit port; the protocol's default, for
        // example 443 for https, is used instead.
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return port;
    }

    /**
     * Rebuilds the URL this request arrived on from the TCP listener's protocol, normalised IP and
     * port plus the request URI. It returns null when state is null, the listener is not
     * TCP-based, or the parts do not form a URL.
     */
    private static URL buildListenerUrl(ProcessState state) {
        AbstractListenerPolicy listenerPolicy;
        AbstractTcpListenerPolicy tcpListenerPolicy;
        URL listenerUrl = null;

        if (state != null) {
            listenerPolicy = state.getListenerPolicy();
            if (listenerPolicy instanceof AbstractTcpListenerPolicy) {
                tcpListenerPolicy = (AbstractTcpListenerPolicy) listenerPolicy;

                try {
                    listenerUrl = new URL(tcpListenerPolicy.getListenerProtocolString(), tcpListenerPolicy.getNormalizedListenerIp(), tcpListenerPolicy.getListenerPort(), state.getRequestUri());
                } catch (MalformedURLException e) {
                    // no listenerUrl to compare
                }
            }
        }
        return listenerUrl;
    }

    private static void checkResponseLimit(XkmsMessage request) throws SecurityProcessingException {
        // Only a limit of exactly zero is rejected; any other count passes.
        if (request.getResponseCount() == 0) {
            throw new XkmsException(RECEIVER_URI, TOO_MANY_RESPONSES_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_RESPONSE_LIMIT_EXCEEDED"));
        }
    }

    /**
     * When signing is on, signs the response root under the named signature policy and stores the
     * new SignatureValue on the message. A missing policy or a signing error is reported as
     * Receiver/Failure.
     */
    private static void signResponse(Xkms xkms, XkmsMessage response, DataFunnel funnel, ProcessState state) throws SecurityProcessingException {
        if (xkms.isSign()) {
            SecurityPolicyManager spm;
            SecurityChecker securityChecker;
            SignaturePolicy policy;
            String policyName;
            String keyPairAlias;
            String signatureAlgorithm;
            String digestAlgorithm;
            Element responseRoot;
            XPath signedElement;

            spm = SecurityPolicyManager.getInstance();
            securityChecker = SecurityChecker.getInstance();
            policy = null;
            policyName = xkms.getSignaturePolicy();

            if (policyName != null) {
                policy = spm.getSignaturePolicy(policyName);
            }

            if (policy == null) {
                logger.warning("XKMS_POLICY_NOT_FOUND", policyName);
                throw new XkmsException(RECEIVER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_POLICY_NOT_FOUND", policyName));
            }

            try {
                keyPairAlias = policy.getKeyPairAlias();
                signatureAlgorithm = policy.getAlgorithm();
                digestAlgorithm = policy.getDigestAlgorithm();
                responseRoot = response.getRootElement();
                // Produces the XPath expression and namespace map that identify the root element
                // as the part to sign.
                signedElement = new XPath(responseRoot);

                securityChecker.sign(new XmlSignaturePolicy(keyPairAlias, signatureAlgorithm, digestAlgorithm, new String[]{signedElement.getXPath()}, new Map[]{signedElement.getNamespaces()}, 0, "exclusive", true, true, false, 3, false, "", funnel, state));

                // Reads back the ds:Signature that signing placed as a direct child of the root,
                // so the client side can later compare the echoed value against it.
                response.setSignatureValue(XmlUtils.getElementText(XmlUtils.firstChildNamespaced(
                        (Node) XmlUtils.firstChildNamespaced((Node) responseRoot, "http://www.w3.org/2000/09/xmldsig#", "Signature"),
                        "http://www.w3.org/2000/09/xmldsig#",
                        "SignatureValue")));
            } catch (SecurityException e) {
                throw new XkmsException(RECEIVER_URI, FAILURE_URI, e);
            }
        }
    }

    /**
     * Starts a new XKMS message whose root element is named method and declares the XKMS
     * namespace, and makes its document the funnel's current document. The message is wrapped in a
     * SOAP envelope when an envelope namespace is given, and answering a request copies its
     * RequestId and sets ResultMajor Success.
     */
    private static XkmsMessage createResponse(String method, XkmsMessage request, String serviceUrl, String envelopeNamespaceUri, DataFunnel funnel, ProcessState state) throws SecurityProcessingException {
        Document document;
        Element root;
        Element requestElement;
        String requestId;
        EnvelopeHolder soapMessage;
        DocumentBuilderPool pool;
        DocumentBuilder builder;

        try {
            soapMessage = null;
            pool = DocumentBuilderPool.getInstance();
            builder = pool.acquire();
            document = builder.newDocument();
            requestElement = null;
            // The builder goes back to the pool right after newDocument, since the document no
            // longer needs it; parser configuration errors are mapped to Receiver/Failure below.
            pool.release(builder);

            // Installs the new document before the envelope wrapper is built from the same funnel,
            // so the request's DOM stays reachable only through the request message.
            funnel.setDocument(document);
            root = createXkmsElement(document, method, true);
            document.appendChild(root);

            if (envelopeNamespaceUri != null) {
                soapMessage = new EnvelopeHolder(funnel, state, true, envelopeNamespaceUri, null);
            }

            if (request != null) {
                requestId = request.getRequestId();

                // An empty RequestId is not copied, so the response then has no RequestId
                // attribute.
                if (!StringUtils.isEmpty((CharSequence) requestId)) {
                    root.setAttributeNS(null, REQUEST_ID, requestId);
                }
                root.setAttributeNS(null, RESULT_MAJOR, SUCCESS_URI);

                // Kept on the response so the message can refer back to the request element.
                requestElement = request.getRequestElement();
            }

            return new XkmsMessage(document, soapMessage, root, serviceUrl, requestElement);
        } catch (ParserConfigurationException | SOAPException e) {
            throw new XkmsException(RECEIVER_URI, FAILURE_URI, e);
        }
    }

    /**
     * Builds an UnverifiedKeyBinding from the request's QueryKeyBinding without checking the
     * certificate chain. The first certificate in the request's KeyInfo is the subject of every
     * piece of data added here.
     */
    private static void processLocateKeyBinding(Xkms xkms, XkmsMessage request, XkmsMessage response, ProcessState state) throws SecurityProcessingException {
        try {
            Element root = request.getRootElement();
            Document document = response.getDocument();
            Element responseRoot = response.getRootElement();
            String[] respondWith = request.getRespondWith();
            Element qkb = getQueryKeyBinding(root);
            Element keyInfo = getKeyInfo(qkb);
            X509Certificate[] certs = getCertificates(keyInfo);
            Element keyBinding = createXkmsElement(document, UNVERIFIED_KEY_BINDING, false);

            // Bindings are registered and the key binding attached before its content is filled,
            // so a later throw leaves a partial binding that applyFaultStatus removes.
            request.setBindingElement(qkb);
            response.setBindingElement(keyBinding);
            responseRoot.appendChild(keyBinding);

            addRespondWithElements(certs, respondWith, xkms, keyBinding, response, state);
            addKeyUsages(certs[0], qkb, keyBinding);
            copyUseKeyWith(qkb, keyBinding);
            // TimeInstant is checked only after RespondWith and key usages, so errors from those
            // steps are reported first.
            checkNoTimeInstant(qkb);
            addValidityInterval(certs[0], keyBinding);
        } catch (SecurityException e) {
            throw new XkmsException(SENDER_URI, FAILURE_URI, e);
        }
    }

    /**
     * Like the locate path, but it checks the request's certificate chain against the configured
     * CA group and appends a Status whose StatusValue is Valid or Invalid.
     */
    private static void processValidateKeyBinding(Xkms xkms, XkmsMessage request, XkmsMessage response, ProcessState state) throws SecurityProcessingException {
        try {
            Element root = request.getRootElement();
            Document document = response.getDocument();
            Element responseRoot = response.getRootElement();
            VerificationPolicy vp = new VerificationPolicy();
            String[] respondWith = request.getRespondWith();
            Element qkb = getQueryKeyBinding(root);
            Element keyInfo = getKeyInfo(qkb);
            X509Certificate[] certs = getCertificates(keyInfo);
            Element keyBinding = createXkmsElement(document, KEY_BINDING, false);
            Element status = createXkmsElement(document, STATUS, false);
            boolean validated;
            String reason;
            String statusValue;
            Throwable t = null;

            request.setBindingElement(qkb);
            response.setBindingElement(keyBinding);
            responseRoot.appendChild(keyBinding);

            // Checked after the binding is attached, so the unconfigured-server error also strips
            // it from the response.
            if (StringUtils.isEmpty((CharSequence) xkms.getCAGroupAlias())) {
                throw new XkmsException(RECEIVER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_UNCONFIGURED", xkms.getDisplayName()));
            }

            // EMBEDDED makes verification use the certificates carried in the request rather than
            // fetching any.
            vp.setCertificateSource(CertificateSource.EMBEDDED);
            vp.setCAGroupAlias(xkms.getCAGroupAlias());

            addRespondWithElements(certs, respondWith, xkms, keyBinding, response, state);
            addKeyUsages(certs[0], qkb, keyBinding);
            copyUseKeyWith(qkb, keyBinding);
            checkNoTimeInstant(qkb);
            addValidityInterval(certs[0], keyBinding);

            try {
                // A valid chain yields all four ValidReason entries; any
                // InvalidCertificateException yields Invalid.
                CertificateUtils.verifyCertificateChain(certs, vp);
                validated = true;
                reason = VALID_REASON;
                statusValue = VALID_URI;
            } catch (InvalidCertificateException e) {
                validated = false;
                reason = INVALID_REASON;
                statusValue = INVALID_URI;
                // The cause, not the wrapper, decides whether a ValidityInterval reason is given.
                t = e.getCause();

                if (logger.isFineEnabled()) {
                    logger.warning("XKMS_INVALID_CERTIFICATE", e);
                }
            }

            // Status comes last in the binding, after KeyInfo, KeyUsage, UseKeyWith and
            // ValidityInterval.
            keyBinding.appendChild(status);

            status.setAttributeNS(null, STATUS_VALUE, statusValue);

            if (validated) {
                appendTextElement(status, reason, ISSUER_TRUST_URI);
                appendTextElement(status, reason, SIGNATURE_URI);
                appendTextElement(status, reason, REVOCATION_STATUS_URI);
                appendTextElement(status, reason, VALIDITY_INTERVAL_URI);
            } else if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                appendTextElement(status, reason, VALIDITY_INTERVAL_URI);
            }
        } catch (SecurityException e) {
            throw new XkmsException(SENDER_URI, FAILURE_URI, e);
        }
    }

    /**
     * Collects every requested item into one ds:KeyInfo, following the request's order, and
     * appends it only if at least one item was produced. Repeated RespondWith values add their
     * data again; unknown values and an empty CRL result mark the response unsupported instead of
     * failing.
     */
    private static void addRespondWithElements(X509Certificate[] certs, String[] respondWith, Xkms xkms, Element keyBinding, XkmsMessage response, ProcessState state) throws SecurityProcessingException {
        try {
            boolean elementFound = false;
            Document document = keyBinding.getOwnerDocument();
            KeyInfo keyInfo = new KeyInfo(document);

            for (String respond : respondWith) {
                if (respond.equals(KEY_NAME_URI)) {
                    // The key name is the subject display name of the first certificate only.
                    keyInfo.addKeyName(CertificateUtils.getSubjectDisplayName(certs[0]));
                    elementFound = true;
                } else if (respond.equals(KEY_VALUE_URI)) {
                    keyInfo.addKeyValue(certs[0].getPublicKey());
                    elementFound = true;
                } else if (respond.equals(X509_CERT_URI)) {
                    X509Data x509Data = new X509Data(document);
                    keyInfo.add(x509Data);
                    x509Data.addCertificate(certs[0]);
                    elementFound = true;
                } else if (respond.equals(X509_CHAIN_URI)) {
                    X509Data x509Data = new X509Data(document);
                    // May be just the request's certificates when the CA group cannot complete the
                    // chain.
                    X509Certificate[] chain = getCaGroupChain(certs, xkms);
                    keyInfo.add(x509Data);
                    for (X509Certificate x509Certificate : chain) {
                        x509Data.addCertificate(x509Certificate);
                    }
                    elementFound = true;
                } else if (respond.equals(X509_CRL_URI)) {
                    X509Data x509Data = new X509Data(document);
                    List<CRL> crls = getCrls(certs, xkms, state);
                    Iterator crlIter = crls.iterator();

                    // With no CRLs found, no empty X509Data is added; the response is flagged
                    // unsupported instead.
                    if (crls.size() > 0) {
                        keyInfo.add(x509Data);

                        while (crlIter.hasNext()) {
                            // Each CRL is added in DER form; an encoding error surfaces as
                            // CRLException and becomes Receiver/Failure.
                            x509Data.addCRL((((X509CRL) crlIter.next()).getEncoded()));
                        }
                        elementFound = true;
                    } else {
                        response.setUnsupported(true);
                    }
                } else {
                    response.setUnsupported(true);

                    if (logger.isFineEnabled()) {
                        logger.fine("XKMS_RESPOND_WITH_NOT_SUPPORTED", respond);
                    }
                }
            }

            if (elementFound) {
                keyInfo.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
                keyBinding.appendChild(keyInfo.getElement());
            }
        } catch (XMLSecurityException | CRLException e) {
            throw new XkmsException(RECEIVER_URI, FAILURE_URI, e);
        }
    }

    /**
     * Returns the chain completed through the CA group when the alias is set and verification
     * succeeds; otherwise it returns the request's certificates unchanged.
     */
    private static X509Certificate[] getCaGroupChain(X509Certificate[] certs, Xkms xkms) {
        String caGroupAlias;
        X509Certificate[] chain;

        caGroupAlias = xkms.getCAGroupAlias();
        chain = certs;

        // complete the chain from the CA group when possible; failures are ignored
        if (!StringUtils.isEmpty((CharSequence) caGroupAlias)) {
            try {
                chain = CertificateUtils.verifyChainWithSigner(caGroupAlias, chain);
            } catch (CertificateException | SecurityException e) {
                // ignored
            }
        }
        return chain;
    }

    /**
     * Gathers the CRLs for the first certificate from every CRL policy of the configured CA group,
     * using chain[1] as the issuer. The result is empty when no alias is set or no issuer is
     * available; entries are concatenated, so overlapping policies may repeat a CRL.
     */
    private static List<CRL> getCrls(X509Certificate[] certs, Xkms xkms, ProcessState state) throws SecurityProcessingException {
        List<CRL> crls;
        X509Certificate[] chain;
        String caGroupAlias;

        crls = new ArrayList();
        SecurityException se = null;
        caGroupAlias = xkms.getCAGroupAlias();
        chain = certs;

        try {
            // complete the chain from the CA group when possible; failures are ignored
            if (!StringUtils.isEmpty((CharSequence) caGroupAlias) && chain.length == 1) {
                try {
                    chain = CertificateUtils.verifyChainWithSigner(caGroupAlias, chain);
                } catch (CertificateException | SecurityException ce) {
                    // ignored
                }
            }

            // An issuer is needed at index 1; for example, one request certificate completed to
            // [leaf, issuer] passes this test, while an uncompleted single certificate does not.
            if (!StringUtils.isEmpty((CharSequence) caGroupAlias) && chain.length > 1) {
                CAGroup caGroup = PKIManager.getInstance().getCAGroup(caGroupAlias);
                String[] crlPolicies = caGroup.getCRLPolicyReferenceNames();
                CRLManager crlManager = CRLManager.getInstance();
                // The issuer is identified to the CRL policies by its Base64-encoded SHA-1
                // thumbprint together with the distribution point the CA group gives for it.
                String issuerThumbprint = Base64Codec.encodeToString(CertificateUtils.getSha1Thumbprint(chain[1]));
                String cdpUri = caGroup.getCdpUri(chain[1]);

                for (String crlPolicyAlias : crlPolicies) {
                    crls.addAll(crlManager.findCRLPolicy(crlPolicyAlias)
                            .getCRLs(chain[0], chain[1], issuerThumbprint, cdpUri, new Date(), state));
                }

                if (logger.isFineEnabled() && crls.size() == 0) {
                    logger.fine("XKMS_NO_CRL");
                }
            }
        } catch (SecurityException e) {
            // Any security failure in the lookup ends the whole RespondWith handling as
            // Receiver/Failure.
            se = e;
        }

        if (se != null) {
            throw new XkmsException(RECEIVER_URI, FAILURE_URI, se);
        }

        return crls;
    }

    /**
     * Adds a KeyUsage element for each of Encryption, Signature and Exchange that the certificate
     * permits, in that order. A requested usage the certificate lacks yields NoMatch, and any
     * requested value outside those three is a Sender/Failure. For example, a request for
     * Signature plus an unknown URI with a signing certificate adds Signature and then fails on
     * the unknown URI.
     */
    private static void addKeyUsages(X509Certificate cert, Element qkb, Element keyBinding) throws SecurityProcessingException {
        Element ku = findChild(qkb, KEY_USAGE);
        // A set, so a usage requested twice is treated as a single request.
        Set<String> requestedKeyUsages = new HashSet();

        while (ku != null) {
            requestedKeyUsages.add(XmlUtils.getElementText(ku));
            ku = findNextSibling(ku, KEY_USAGE);
        }

        addKeyUsage(cert, keyBinding, requestedKeyUsages, ENCRYPTION_URI, KeyUsageEnum.DATA_ENCIPHERMENT);
        addKeyUsage(cert, keyBinding, requestedKeyUsages, SIGNATURE_URI, KeyUsageEnum.DIGITAL_SIGNATURE);
        addKeyUsage(cert, keyBinding, requestedKeyUsages, EXCHANGE_URI, KeyUsageEnum.KEY_AGREEMENT);

        // Whatever remains after the three removals was not a recognised usage URI; the error
        // names one of them.
        if (requestedKeyUsages.size() > 0) {
            throw new XkmsException(SENDER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_INVALID_KEY_USAGE", requestedKeyUsages.iterator().next()));
        }
    }

    private static void addKeyUsage(X509Certificate cert, Element keyBinding, Set<String> requestedKeyUsages, String keyUsageUri, KeyUsageEnum keyUsageEnum) throws SecurityProcessingException {
        boolean requested;
        Document document;
        Element ku;

        // The request is consumed before the check, so a permitted usage never reaches the
        // leftover test in addKeyUsages.
        requested = requestedKeyUsages.remove(keyUsageUri);
        if (KeyUsageEnum.checkKeyUsage(cert, keyUsageEnum)) {
            document = keyBinding.getOwnerDocument();

            ku = createXkmsElement(document, KEY_USAGE, false);
            ku.appendChild(document.createTextNode(keyUsageUri));
            keyBinding.appendChild(ku);
        } else if (requested) {
            // Uses a Success major with a NoMatch minor, which processRequest's logging treats as
            // a non-failure.
            throw new XkmsException(SUCCESS_URI, NO_MATCH_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_KEY_USAGE_NOT_ALLOWED", keyUsageUri));
        }
    }

    /**
     * Copies every UseKeyWith from the query, in order, keeping only the Application and
     * Identifier attributes as getAttributeNS returns them.
     */
    private static void copyUseKeyWith(Element qkb, Element keyBinding) {
        Element ukw = findChild(qkb, USE_KEY_WITH);
        Document document = keyBinding.getOwnerDocument();

        while (ukw != null) {
            Element element = createXkmsElement(document, USE_KEY_WITH, false);
            String application = ukw.getAttributeNS(null, APPLICATION);
            String identifier = ukw.getAttributeNS(null, IDENTIFIER);
            element.setAttributeNS(null, APPLICATION, application);
            element.setAttributeNS(null, IDENTIFIER, identifier);

            keyBinding.appendChild(element);
            ukw = findNextSibling(ukw, USE_KEY_WITH);
        }
    }

    /**
     * Appends the certificate's validity period with both bounds formatted in UTC; the
     * certificate's notAfter value is written as NotOnOrAfter.
     */
    private static void addValidityInterval(X509Certificate cert, Element keyBinding) {
        String notBefore;
        String notAfter;
        Element validityInterval = createXkmsElement(keyBinding.getOwnerDocument(), VALIDITY_INTERVAL, false);

        // Both formats share the static formatter, so they are made under one lock.
        synchronized (DATE_FORMAT) {
            notBefore = DATE_FORMAT.format(cert.getNotBefore());
            notAfter = DATE_FORMAT.format(cert.getNotAfter());
        }

        keyBinding.appendChild(validityInterval);
        validityInterval.setAttributeNS(null, NOT_BEFORE, notBefore);
        validityInterval.setAttributeNS(null, NOT_ON_OR_AFTER, notAfter);
    }

    private static void checkNoTimeInstant(Element qkb) throws SecurityProcessingException {
        // Point-in-time queries are not supported, so any TimeInstant in the query fails the
        // request with Receiver/TimeInstantNotSupported.
        if (findChild(qkb, TIME_INSTANT) != null) {
            throw new XkmsException(RECEIVER_URI, TIME_INSTANT_NOT_SUPPORTED_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_TIME_INSTANT_NOT_SUPPORTED"));
        }
    }

    /**
     * elementName is the XKMS element and textValue its content; for example ValidReason
     * containing the IssuerTrust URI.
     */
    private static void appendTextElement(Element parent, String elementName, String textValue) {
        Document document = parent.getOwnerDocument();
        Element element = createXkmsElement(document, elementName, false);
        element.appendChild(document.createTextNode(textValue));
        parent.appendChild(element);
    }

    private static Element getQueryKeyBinding(Element root) throws SecurityProcessingException {
        // Only the first QueryKeyBinding is used; its absence is a Sender/Failure.
        Element qkb = findChild(root, QUERY_KEY_BINDING);
        if (qkb == null) {
            throw new XkmsException(SENDER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_ELEMENT_NOT_FOUND", QUERY_KEY_BINDING));
        }
        return qkb;
    }

    private static Element getKeyInfo(Element element) throws SecurityProcessingException {
        // Looks only at direct children for the first ds:KeyInfo; both server paths and the client
        // result parser rely on it.
        Element keyInfoElement = XmlUtils.firstChildNamespaced((Node) element, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

        if (keyInfoElement == null) {
            throw new XkmsException(SENDER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_ELEMENT_NOT_FOUND", "KeyInfo"));
        }
        return keyInfoElement;
    }

    private static X509Certificate[] getCertificates(Element keyInfo) throws SecurityProcessingException, SecurityException {
        // Certificates keep the order returned by the extractor, and callers treat index 0 as the
        // subject certificate; an empty result is a Sender/Failure, which guarantees certs[0]
        // exists.
        List certList = CertificateUtils.extractSignatureCertificates(keyInfo, true);
        if (certList == null || certList.size() == 0) {
            throw new XkmsException(SENDER_URI, FAILURE_URI, ResourceBundleWrapper.LOGGING.getString("XKMS_NO_CERT"));
        }
        return (X509Certificate[]) certList.toArray(new X509Certificate[0]);
    }

    // XKMS element utilities

    public static Element findChild(Element parent, String elementName) {
        // Returns the first direct child with this local name in the XKMS namespace, or null;
        // deeper descendants are not searched.
        return XmlUtils.firstChildNamespaced((Node) parent, namespaceUri, elementName);
    }

    private static Element findNextSibling(Element previous, String elementName) {
        // Continues from previous to the next sibling with the same XKMS name, which lets callers
        // walk repeated elements such as KeyUsage or UseKeyWith.
        return XmlUtils.nextSiblingNamespaced(previous, namespaceUri, elementName);
    }

    public static Element createXkmsElement(Document document, String elementName, boolean declareNamespace) {
        // Every element uses the XKMS prefix; only roots pass declareNamespace, and descendants
        // then rely on the declaration in scope at the root.
        String qName = Namespace.XKMS.getPrefix() + ":" + elementName;
        Element element = document.createElementNS(namespaceUri, qName);
        if (declareNamespace) {
            element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + Namespace.XKMS.getPrefix(), namespaceUri);
        }
        return element;
    }

    public static String[] getTextValues(Element parent, String elementName) {
        // Returns the trimmed text of each matching direct child in document order, or an empty
        // array when there is none.
        List<String> values = new ArrayList();
        Element e = findChild(parent, elementName);

        while (e != null) {
            values.add(XmlUtils.getElementText(e).trim());
            e = findNextSibling(e, elementName);
        }
        return (String[]) values.toArray(new String[0]);
    }

    //
    //      Classes
    //

    private final static class EnvelopeHolder extends SoapMessage {
        /**
         * Gives createResponse access to the SoapMessage constructor, which it calls with
         * isEnvelopePreferred true, the request's envelope namespace and a null soapAction.
         */
        private EnvelopeHolder(DataFunnel dataFunnel, ProcessState state, boolean isEnvelopePreferred, String envelopeNamespaceUri, String soapAction) throws SOAPException {
            super(dataFunnel, state, isEnvelopePreferred, envelopeNamespaceUri, soapAction);
        }
    }

    /**
     * Carries the ResultMajor and ResultMinor URIs that applyFaultStatus writes onto the response
     * root. As a SecurityProcessingException it passes through every helper's throws clause, and
     * callers of the client methods see it only as that type.
     */
    private final static class XkmsException extends SecurityProcessingException {
        private static final long serialVersionUID = 1L;

        /**
         * Kept unchanged from construction; for example Sender with NoAuthentication for an
         * unsigned request.
         */
        private final String _resultMajor;
        private final String _resultMinor;

        private XkmsException(String resultMajor, String resultMinor, String msg) {
            super(msg);
            _resultMajor = resultMajor;
            _resultMinor = resultMinor;
        }

        private XkmsException(String resultMajor, String resultMinor, Exception cause) {
            super(cause);
            _resultMajor = resultMajor;
            _resultMinor = resultMinor;
        }

        private String getResultMajor() {
            return _resultMajor;
        }

        private String getResultMinor() {
            return _resultMinor;
        }
    }

} // end XkmsEngine
