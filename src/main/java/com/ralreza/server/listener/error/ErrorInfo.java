/*
 * Collects what is needed to answer a failed request (reason text, SOAP fault codes, HTTP status
 * and optional header and body XML) through static factories that each preset one kind of fault:
 * SOAP client or server, plain HTTP status, WS-Security, XKMS, WS-Trust, WS-Addressing, WS-RM
 * sequence or redirect. At response time resolveStatus, contentType and render are called with the
 * same ProcessState and Template. All three go through computeStatus and usesSoapEnvelope, so they
 * agree on whether a SOAP envelope or the template's default format is written. The inner
 * EnvelopeWriter builds the envelope as text from the instance's fields, and addWsaHeaders then
 * reparses it to add WS-Addressing reply headers when the request carried a message ID.
 */
package com.ralreza.server.listener.error;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.http.filter.HandlerRef;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.process.wsrm.WsrmConstants;
import com.ralreza.server.process.wsrm.WsrmNames;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ErrorInfo is a holder for all the information needed to generate an error response. It can be carried by an
 * {@link AbortException}. The Template will use this data to generate the appropriate response document.
 */
public final class ErrorInfo {
    /**
     * Unlike the other codes this is a literal using the soap prefix, which is the prefix build
     * declares on the Envelope. versionMismatch() stores it as the actor, and that is what makes
     * build add the Upgrade header.
     */
    private static final String versionMismatchCode = "soap:VersionMismatch";
    /**
     * Qualified SOAP codes. Client and server are the actors set by the constructors; sender and
     * receiver replace them only when writeSoap12Fault writes the code.
     */
    private static final String clientCode = soapQName("Client");
    private static final String senderCode = soapQName("Sender");
    private static final String serverCode = soapQName("Server");
    private static final String receiverCode = soapQName("Receiver");

    // WS-Security subcodes
    private static final String securityUnsupportedTokenCode = wsseQName("UnsupportedSecurityToken");
    /**
     * These qualified names become the action of a wsseFault and are written as the faultcode text
     * or the Subcode value.
     */
    private static final String securityUnsupportedAlgorithmCode = wsseQName("UnsupportedAlgorithm");
    private static final String securityInvalidCode = wsseQName("InvalidSecurity");
    private static final String securityInvalidTokenCode = wsseQName("InvalidSecurityToken");
    private static final String securityFailedAuthenticationCode = wsseQName("FailedAuthentication");
    private static final String securityFailedCheckCode = wsseQName("FailedCheck");
    private static final String securityTokenUnavailableCode = wsseQName("SecurityTokenUnavailable");
    /**
     * The only WSU code; wsuFault pairs it with the utility namespace instead of the security
     * namespace.
     */
    private static final String messageExpiredCode = wsuQName("MessageExpired");

    // XKMS subcodes
    private static final String messageNotSupportedCode = xkmsQName("MessageNotSupported");
    /**
     * XKMS faults are built without mustUnderstand, so their detail stays inside the Fault
     * element.
     */
    private static final String badMessageCode = xkmsQName("BadMessage");

    // WS-Trust 1.2 subcodes
    private static final String wstInvalidRequestCode = wst12QName("InvalidRequest");
    /**
     * The WS-Trust codes are also the keys of errorInfoMessages, which buildFault uses to prefix a
     * standard message.
     */
    private static final String wstFailedAuthenticationCode = wst12QName("FailedAuthentication");
    private static final String wstRequestFailedCode = wst12QName("RequestFailed");
    private static final String wstInvalidSecurityTokenCode = wst12QName("InvalidSecurityToken");
    private static final String wstAuthenticationBadElementsCode = wst12QName("AuthenticationBadElements");
    private static final String wstBadRequestCode = wst12QName("BadRequest");
    private static final String wstExpiredDataCode = wst12QName("ExpiredData");
    private static final String wstInvalidTimeRangeCode = wst12QName("InvalidTimeRange");
    private static final String wstInvalidScopeCode = wst12QName("InvalidScope");
    private static final String wstRenewNeededCode = wst12QName("RenewNeeded");
    private static final String wstUnableToRenewCode = wst12QName("UnableToRenew");

    // WSRM sequence fault subcodes
    private static final String wsrmSequenceTerminatedCode = wsrmQName("SequenceTerminated");
    /**
     * Qualified through WsrmNames rather than Namespace. These become the action of sequenceFault,
     * or move into the body's FaultCode element for generic faults.
     */
    private static final String wsrmUnknownSequenceCode = wsrmQName("UnknownSequence");
    private static final String wsrmInvalidAcknowledgementCode = wsrmQName("InvalidAcknowledgement");
    private static final String wsrmMessageNumberRolloverCode = wsrmQName("MessageNumberRollover");
    private static final String wsrmCreateSequenceRefusedCode = wsrmQName("CreateSequenceRefused");
    private static final String wsrmSequenceClosedCode = wsrmQName("SequenceClosed");
    private static final String wsrmRequiredCode = wsrmQName("WSRMRequired");
    private static final String wsrmLastMessageNumberExceededCode = wsrmQName("LastMessageNumberExceeded");

    /**
     * Returned by contentType: text/xml for the SoapMessage.soapNamespace envelope,
     * application/soap+xml for any other envelope namespace.
     */
    public static final String textXmlContentType = "text/xml; charset=\"utf-8\"";
    public static final String soapXmlContentType = "application/soap+xml; charset=\"utf-8\"";

    /**
     * Resolved once at class load from the logging bundle. defaultMessage replaces a null reason
     * in initialize, and language is written as xml:lang on every fault text.
     */
    private static final String defaultMessage = ResourceBundleWrapper.LOGGING.getString("FSRV_DEFAULT_MESSAGE");
    private static final String defaultUnauthorizedMessage = ResourceBundleWrapper.LOGGING.getString("FSRV_DEFAULT_UNAUTHORIZED_MESSAGE");
    private static final String language = ResourceBundleWrapper.LOGGING.getString("FSRV_LANG");
    private static final String maxConnectionsLicenseMessage = ResourceBundleWrapper.LOGGING.getString("FSVR_MAX_CONNECTIONS_LICENSE_REACH");
    private static final String idpBlockedMessage = ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_IDP_BLOCKED");
    private static final String soapVersionMismatchMessage = ResourceBundleWrapper.LOGGING.getString("WS_SOAP_VERSION_MISMATCH");
    private static final String unsupportedTokenMessage = ResourceBundleWrapper.LOGGING.getString("CU_UNSUPPORTED_TOKEN");
    private static final String invalidSecurityMessage = ResourceBundleWrapper.LOGGING.getString("CU_INVALID_SECURITY");
    private static final String wsrmRequiredMessage = ResourceBundleWrapper.LOGGING.getString("WSRM_REQUIRED");
    private static final String wsrmInvalidAcknowledgementMessage = ResourceBundleWrapper.LOGGING.getString("WSRM_INVALID_ACKNOWLEDGEMENT");

    /**
     * Qualified element names spliced as text into header and body XML. Each carries a prefix that
     * the surrounding code must declare with xmlns.
     */
    private static final String actionName = wsaQName("Action");
    private static final String faultDetailName = wsaQName("FaultDetail");
    private static final String problemHeaderQName = wsaQName("ProblemHeaderQName");

    private static final String detailName = wsrmQName("Detail");
    private static final String faultCodeName = wsrmQName("FaultCode");
    private static final String identifierName = wsrmQName("Identifier");
    private static final String maxMessageNumberName = wsrmQName("MaxMessageNumber");
    private static final String sequenceFaultName = wsrmQName("SequenceFault");

    /**
     * Threshold used throughout. Statuses at or above it select the server actor in the int
     * constructor and allow usesSoapEnvelope; lower ones are plain HTTP errors.
     */
    private static final int internalErrorStatus = 500;

    /**
     * Read-only after the static block. It maps only the eleven WS-Trust codes, so buildFault
     * finds no extra text for any other action.
     */
    private static final Map<String, String> errorInfoMessages;

    static {
        Map<String, String> errorInfo = new LinkedHashMap<>();
        errorInfo.put(wstInvalidRequestCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_INVALID_REQUEST"));
        errorInfo.put(wstFailedAuthenticationCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_FAILED_AUTHENTICATION"));
        errorInfo.put(wstRequestFailedCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_REQUEST_FAILED"));
        errorInfo.put(wstInvalidSecurityTokenCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_INVALID_SECURITY_TOKEN"));
        errorInfo.put(wstAuthenticationBadElementsCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_AUTHENTICATION_BAD_ELEMENTS"));
        errorInfo.put(wstBadRequestCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_BAD_REQUEST"));
        errorInfo.put(wstExpiredDataCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_EXPIRED_DATA"));
        errorInfo.put(wstInvalidTimeRangeCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_INVALID_TIME_RANGE"));
        errorInfo.put(wstInvalidScopeCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_INVALID_SCOPE"));
        errorInfo.put(wstRenewNeededCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_RENEW_NEEDED"));
        errorInfo.put(wstUnableToRenewCode, ResourceBundleWrapper.LOGGING.getString("ERRORINFO_WST_UNABLE_TO_RENEW"));
        errorInfoMessages = Collections.unmodifiableMap(errorInfo);
    }

    /**
     * Walks the cause chain from the given throwable and returns the ErrorInfo of the first
     * AbortException found, so a fault chosen deep in the call stack survives wrapping. Without
     * one it falls back to a client fault that uses only the outermost message. The throwable must
     * not be null, because getMessage is then called on it. Example: a RuntimeException whose
     * cause is an AbortException holding info X yields X.
     */
    public static ErrorInfo fromThrowable(Throwable throwable) {
        ErrorInfo info = null;
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof AbortException) {
                AbortException ae = (AbortException) current;
                info = ae.getErrorInfo();
                break;
            }
            current = current.getCause();
        }
        // A null outer message is allowed here; initialize then substitutes the default message.
        if (info == null) {
            info = new ErrorInfo(throwable.getMessage(), clientCode);
        }
        return info;
    }

    /**
     * Status 500 with the client actor. For a request answered in an envelope other than
     * SoapMessage.soapNamespace, resolveStatus later lowers this to 400.
     */
    public static ErrorInfo clientFault(String reason) {
        return new ErrorInfo(reason, clientCode);
    }

    public static ErrorInfo serverFault(String reason) {
        return new ErrorInfo(reason, serverCode);
    }

    /**
     * Uses TypedLogger's description of the throwable as the reason instead of its bare message.
     */
    public static ErrorInfo serverFaultOf(Throwable t) {
        String reason = TypedLogger.describeError(t);
        return new ErrorInfo(reason, serverCode);
    }

    /**
     * The int constructor picks the actor from the status: 403 is below 500, so this becomes a
     * client-side error.
     */
    public static ErrorInfo licenseLimitReached() {
        return new ErrorInfo(maxConnectionsLicenseMessage, 403);
    }

    /**
     * 503 is at or above 500, so the server actor is chosen and the error may be rendered as a
     * SOAP envelope.
     */
    public static ErrorInfo serviceUnavailable(String message) {
        return new ErrorInfo(message, 503);
    }

    /**
     * Creates an error for a response that exceeds the response limit.
     */
    public static ErrorInfo responseTooLarge(int responseSize, int responseLimit) {
        // The bundle formats both sizes into the reason, and the fault is a server fault at status
        // 500.
        String reason = ResourceBundleWrapper.LOGGING.getString("FSRV_RESPONSE_TOO_LARGE", responseSize, responseLimit);
        return new ErrorInfo(reason, serverCode);
    }

    /**
     * unauthorized and forbidden share the same default text and differ only in status, 401 versus
     * 403.
     */
    public static ErrorInfo unauthorized() {
        return new ErrorInfo(defaultUnauthorizedMessage, 401);
    }

    public static ErrorInfo unauthorizedMessage(String reason) {
        return new ErrorInfo(reason, 401);
    }

    public static ErrorInfo forbidden() {
        return new ErrorInfo(defaultUnauthorizedMessage, 403);
    }

    public static ErrorInfo forbiddenMessage(String reason) {
        return new ErrorInfo(reason, 403);
    }

    /**
     * The resource string itself becomes the reason; a null resource falls back to the default
     * message.
     */
    public static ErrorInfo notFound(String resource) {
        return new ErrorInfo(resource, 404);
    }

    public static ErrorInfo trailingFilterNoMatch(String trailingPath, String resourceFilter) {
        String reason = ResourceBundleWrapper.LOGGING.getString("FSRV_TRAILING_FILTER_NO_MATCH", trailingPath, resourceFilter);
        return new ErrorInfo(reason, 403);
    }

    /**
     * Decode failures use status 415, while encodeFailed below is a server fault at status 500.
     */
    public static ErrorInfo decodeFailed(String detail) {
        String reason = ResourceBundleWrapper.LOGGING.getString("FSRV_DECODE_FAILED", detail);
        return new ErrorInfo(reason, 415);
    }

    public static ErrorInfo encodeFailed(String detail) {
        String reason = ResourceBundleWrapper.LOGGING.getString("FSRV_ENCODE_FAILED", detail);
        return new ErrorInfo(reason, serverCode);
    }

    /**
     * Wraps a status already held by the ProcessState. Suppressing fault handling keeps
     * computeStatus from raising a status below 500 to 500, so the original code is echoed even
     * outside request processing.
     */
    private static ErrorInfo httpError(int status) {
        String reason = ResourceBundleWrapper.LOGGING.getString("FSRV_HTTP_ERROR", status);
        ErrorInfo info = new ErrorInfo(reason, status);
        info.setFaultHandlingSuppressed(true);
        return info;
    }

    /**
     * Same as fromConstraintState without a state, so the no-filter-match branch, which needs a
     * state, is skipped.
     */
    public static ErrorInfo fromConstraintException(ConstraintException ie) {
        return fromConstraintState(ie, null);
    }

    /**
     * Turns an IDP constraint violation into a response. The reason starts as the exception
     * message plus a blocked line or a criterion-specific line. An AbortException among the causes
     * supplies the ErrorInfo outright; otherwise the criterion chooses between a status taken from
     * the state, a 401, or a plain client fault. When the rule has an abort message, that becomes
     * the visible reason and the detailed text is kept as reasonOverride. Stealth is always copied
     * from the event's sensor, including onto an ErrorInfo taken from a cause.
     */
    public static ErrorInfo fromConstraintState(ConstraintException ie, ProcessState state) {
        ErrorInfo info = null;
        IdpEntry event = ie.getTriggerEvent();
        IdpRule origin = event.getRule();
        String abortMessage = origin.getAbortMessage();
        String reason = ie.getMessage();
        String description = null;
        Integer criterion = origin.getCriterion();

        String sensorMessage = event.getSensorMessage();
        String errorMessage;
        if (event.isBlocked()) {
            errorMessage = idpBlockedMessage;
        } else {
            errorMessage = IdpCriterion.getErrorMessage(event);
        }
        // Example: message "denied" with criterion text "too many" gives "denied\ntoo many".
        if (!StringUtils.isEmpty((CharSequence) errorMessage)) {
            reason += "\n" + errorMessage;
        }

        // Only the causes are searched, never ie itself.
        Throwable cause = ie.getCause();
        while (cause != null) {
            if (cause instanceof AbortException) {
                AbortException ae = (AbortException) cause;
                info = ae.getErrorInfo();
                break;
            }
            cause = cause.getCause();
        }
        // The inner message is folded into the reason only when no cause supplied an ErrorInfo and
        // the event has no sensor message.
        if (info == null) {
            cause = ie.getCause();
            if (cause != null && StringUtils.isEmpty((CharSequence) sensorMessage)) {
                String innerReason = cause.getMessage();
                if (innerReason != null) {
                    reason = ResourceBundleWrapper.LOGGING.getString("FSRV_CONSTRAINT_ERROR", reason, innerReason);
                }
            }
        }
        // The abort message is what the client sees; the detailed reason moves to description and
        // later becomes reasonOverride.
        if (!StringUtils.isEmpty(abortMessage)) {
            description = reason;
            reason = abortMessage;
        }
        // A failed HTTP filter match with a known state either echoes the state's status during
        // error processing, or maps the filter outcome to 405, 415 or 400 through statusForState.
        if (IdpCriterion.EVT_NO_HTTP_FILTER_MATCH.getIdAsInteger().equals(criterion) && info == null && state != null) {
            if (state.getProcessAs() == ProcessState.ProcessAs.ERROR) {
                info = httpError(state.getHttpStatus());
            } else {
                info = statusForState(state, reason);
                if (description != null) {
                    info.setReasonOverride(description);
                }
            }
        }
        // Authentication and authorization failures become 401. Without an abort message the
        // default unauthorized text is the reason and the detailed reason goes to reasonOverride.
        // With one, the abort message is the reason and description is not kept.
        if (info == null && (IdpCriterion.EVT_AUTHENTICATION_ERROR.getIdAsInteger().equals(criterion) || IdpCriterion.EVT_AUTHORIZATION_ERROR.getIdAsInteger().equals(criterion))) {
            if (StringUtils.isEmpty(abortMessage)) {
                info = unauthorized();
                info.setReasonOverride(reason);
            } else {
                info = unauthorizedMessage(reason);
            }
        }
        // Fallback for every other criterion: a client fault at status 500, with the detailed text
        // as override when an abort message replaced it.
        if (info == null) {
            info = new ErrorInfo(reason, clientCode);
            if (description != null) {
                info.setReasonOverride(description);
            }
        }
        info.setStealth(event.getSensor().isStealth());
        return info;
    }

    /**
     * Derives the status from how the request filter failed. The default is 400. A missing filter
     * context gives 405, as does a method that was checked and did not match. A header that was
     * checked and did not match gives 415 if it is Content-Type (in any case) and 400 otherwise.
     * The method test comes first, so a request failing both method and header gets 405. The
     * handler reference is used without a null check whenever a context exists.
     */
    private static ErrorInfo statusForState(ProcessState state, String reason) {
        int status = 400;
        RequestContext context = state.getFilterContext();
        if (context == null) {
            status = 405;
        } else {
            HandlerRef ref = context.getHandlerRef();
            if (ref.isMethodChecked() && !ref.isMethodMatched()) {
                status = 405; // method error
            } else if (ref.isHeaderChecked() && !ref.isHeaderMatched()) {
                String resourceCriterion = ref.getHeaderName();
                if ("Content-Type".equalsIgnoreCase(resourceCriterion)) {
                    status = 415;
                } else {
                    status = 400;
                }
            }
        }
        return new ErrorInfo(reason, status);
    }

    /**
     * During error processing the state's status is echoed through httpError. Otherwise the
     * exception message becomes the reason of a 400. A null state skips the first branch.
     */
    public static ErrorInfo fromException(Exception e, ProcessState state) {
        ErrorInfo info = null;
        if (state != null) {
            if (state.getProcessAs() == ProcessState.ProcessAs.ERROR) {
                info = httpError(state.getHttpStatus());
            }
        }
        if (info == null) {
            info = new ErrorInfo(e.getMessage(), 400);
        }
        return info;
    }

    /**
     * Gives the same result as clientFault.
     */
    public static ErrorInfo clientFaultWithMessage(String faultMessage) {
        return new ErrorInfo(faultMessage, clientCode);
    }

    /**
     * The actor itself is the version-mismatch code, which build recognises in order to add an
     * Upgrade header for envelopes other than SoapMessage.soapNamespace.
     */
    public static ErrorInfo versionMismatch() {
        return new ErrorInfo(soapVersionMismatchMessage, versionMismatchCode);
    }

    private static String soapQName(String localName) {
        return XmlUtils.qualifiedName(Namespace.SOAP, localName);
    }

    /**
     * This and the variants below all funnel into wsseFault. The Exception-taking ones use only
     * getMessage, so a null message yields the default reason.
     */
    public static ErrorInfo unsupportedToken() {
        return unsupportedTokenFault(unsupportedTokenMessage);
    }

    public static ErrorInfo unsupportedTokenFault(String reason) {
        return wsseFault(reason, securityUnsupportedTokenCode);
    }

    public static ErrorInfo unsupportedAlgorithm(Exception error) {
        return wsseFault(error.getMessage(), securityUnsupportedAlgorithmCode);
    }

    public static ErrorInfo unsupportedAlgorithmFault(String reason) {
        return wsseFault(reason, securityUnsupportedAlgorithmCode);
    }

    public static ErrorInfo invalidSecurity() {
        return invalidSecurityFault(invalidSecurityMessage);
    }

    /**
     * Only the first AbortException in the cause chain is considered. Its ErrorInfo is returned if
     * its subcode is already the WS-Security or utility namespace. Otherwise the search stops and
     * a generic InvalidSecurity fault is built from the outer message. Example: an AbortException
     * holding an XKMS fault yields InvalidSecurity, not the XKMS fault.
     */
    public static ErrorInfo securityFailure(Exception error) {
        Throwable current = error;
        ErrorInfo info;
        while (current != null) {
            if (current instanceof AbortException) {
                info = ((AbortException) current).getErrorInfo();
                String subcode = info.getSubcode();
                if (WsSecurityHeader.DEFAULT_SECURITY_NS.equals(subcode) || WsSecurityHeader.DEFAULT_UTILITY_NS.equals(subcode)) {
                    return info;
                }
                break;
            } else {
                current = current.getCause();
            }
        }
        return invalidSecurityFault(error.getMessage());
    }

    public static ErrorInfo invalidSecurityFault(String reason) {
        return wsseFault(reason, securityInvalidCode);
    }

    public static ErrorInfo invalidSecurityToken(Exception error) {
        return invalidSecurityTokenFault(error.getMessage());
    }

    public static ErrorInfo invalidSecurityTokenFault(String reason) {
        return wsseFault(reason, securityInvalidTokenCode);
    }

    public static ErrorInfo failedAuthentication(Exception error) {
        return failedAuthenticationFault(error.getMessage());
    }

    public static ErrorInfo failedAuthenticationFault(String reason) {
        return wsseFault(reason, securityFailedAuthenticationCode);
    }

    public static ErrorInfo failedCheck(Exception error) {
        return failedCheckFault(error.getMessage());
    }

    public static ErrorInfo failedCheckFault(String reason) {
        return wsseFault(reason, securityFailedCheckCode);
    }

    public static ErrorInfo tokenUnavailable(Exception error) {
        return wsseFault(error.getMessage(), securityTokenUnavailableCode);
    }

    public static ErrorInfo messageExpired(String reason) {
        return wsuFault(reason, messageExpiredCode);
    }

    public static ErrorInfo messageNotSupported(String reason) {
        return xkmsFault(reason, messageNotSupportedCode);
    }

    public static ErrorInfo badMessage(String reason) {
        return xkmsFault(reason, badMessageCode);
    }

    /**
     * WS-Trust faults take the namespace from the caller, so the same codes can be written under
     * whichever trust namespace the request used.
     */
    public static ErrorInfo invalidRequest(String reason, String namespace) {
        return buildFault(reason, wstInvalidRequestCode, namespace);
    }

    public static ErrorInfo requestFailed(String reason, String namespace) {
        return buildFault(reason, wstRequestFailedCode, namespace);
    }

    public static ErrorInfo failedAuthenticationWithDetail(String reason, String namespace) {
        return buildFault(reason, wstFailedAuthenticationCode, namespace);
    }

    /**
     * Sets the specific qualified code as action and the security namespace URI as subcode; build
     * uses the subcode to declare the prefix on the code element. With mustUnderstand set, the
     * detail moves into the SOAP header for SoapMessage.soapNamespace envelopes. render may
     * replace this subcode with the user role.
     */
    public static ErrorInfo wsseFault(String reason, String faultName) {
        ErrorInfo info = new ErrorInfo(reason, clientCode);
        info.setAction(faultName);
        info.setSubcode(WsSecurityHeader.DEFAULT_SECURITY_NS);
        info.setPrefix(Namespace.WSSE.getPrefix());
        info.setMustUnderstand(true);
        return info;
    }

    private static String wsseQName(String localName) {
        return XmlUtils.qualifiedName(Namespace.WSSE, localName);
    }

    /**
     * Same as wsseFault except for the utility namespace and prefix; render may replace this
     * subcode with the realm.
     */
    private static ErrorInfo wsuFault(String reason, String faultName) {
        ErrorInfo info = new ErrorInfo(reason, clientCode);
        info.setAction(faultName);
        info.setSubcode(WsSecurityHeader.DEFAULT_UTILITY_NS);
        info.setPrefix(Namespace.WSU.getPrefix());
        info.setMustUnderstand(true);
        return info;
    }

    private static String wsuQName(String localName) {
        return XmlUtils.qualifiedName(Namespace.WSU, localName);
    }

    /**
     * No mustUnderstand, so for SoapMessage.soapNamespace envelopes the detail is written inside
     * the Fault's detail element.
     */
    private static ErrorInfo xkmsFault(String reason, String faultName) {
        ErrorInfo info = new ErrorInfo(reason, clientCode);
        info.setAction(faultName);
        info.setSubcode(Namespace.XKMS.getUri());
        info.setPrefix(Namespace.XKMS.getPrefix());
        return info;
    }

    private static String xkmsQName(String localName) {
        return XmlUtils.qualifiedName(Namespace.XKMS, localName);
    }

    private static String wsaQName(String localName) {
        return XmlUtils.qualifiedName(Namespace.WSA, localName);
    }

    /**
     * Builds a WS-Addressing fault whose header carries an Action and whose body names the
     * offending header; wsaNamespace must not be null. With both namespaces supported,
     * ProblemHeaderQName is wrapped in FaultDetail, which declares the prefix. With only the SOAP
     * namespace supported, the body stays empty. In the remaining cases ProblemHeaderQName is
     * written bare and declares the prefix itself. Example: problemHeader "To" with both supported
     * gives a FaultDetail holding a ProblemHeaderQName whose text is the qualified To.
     */
    public static ErrorInfo addressingFault(String message,
                                            String soapAction,
                                            String problemHeader,
                                            String wsaNamespace,
                                            String soapNamespace) {
        boolean supportedWsa = wsaNamespace.equals(WSAddressing.WSA_NAMESPACE);
        boolean supportedSoap = SoapMessage.soapNamespace.equals(soapNamespace);
        ErrorInfo info = new ErrorInfo(message, clientCode);
        boolean appendDetail = supportedWsa && supportedSoap;
        StringBuilder bodyText = new StringBuilder();
        // soapAction is qualified with the WSA prefix and becomes the fault's specific code.
        info.setAction(wsaQName(soapAction));
        info.setSubcode(wsaNamespace);
        info.setPrefix(WSAddressing.WSA_PREFIX);
        // upgrade makes build copy headerXml into the SOAP header even when no mustUnderstand
        // header is written.
        info.setUpgrade(true);
        info.setHeaderXml(actionFaultXml(wsaNamespace));
        info.setMustUnderstand(true);
        if (!supportedWsa && supportedSoap) {
            // We don't support the WS-Addressing namespace used in the request so just generate a fault without WS-A faultcodes.
        } else {
            if (appendDetail) {
                bodyText.append("<").append(faultDetailName);
                bodyText.append(" xmlns:").append(WSAddressing.WSA_PREFIX).append("=\"").append(wsaNamespace);
                bodyText.append("\">");
            }
            bodyText.append("<").append(problemHeaderQName);
            if (!appendDetail) {
                bodyText.append(" xmlns:").append(WSAddressing.WSA_PREFIX).append("=\"").append(wsaNamespace);
                bodyText.append("\"");
            }
            bodyText.append(">");
            bodyText.append(wsaQName(problemHeader));
            bodyText.append("</").append(problemHeaderQName).append(">");
            if (appendDetail) {
                bodyText.append("</").append(faultDetailName).append(">");
            }
        }
        // An empty string is still non-null, so faultDetailText returns it instead of falling back
        // to the template's detail format.
        info.setBodyXml(bodyText.toString());
        return info;
    }

    /**
     * Produces an Action header whose prefix is bound to the given namespace and whose text is
     * that namespace followed by /fault.
     */
    private static String actionFaultXml(String namespace) {
        StringBuilder headerText = new StringBuilder();
        headerText.append("<").append(actionName).append(" xmlns:").append(WSAddressing.WSA_PREFIX).append("=\"");
        headerText.append(namespace).append("\">");
        headerText.append(namespace).append("/").append("fault");
        headerText.append("</").append(actionName).append(">");

        return headerText.toString();
    }

    private static String wsrmQName(String localName) {
        return WsrmNames.qualifyWsrm(localName);
    }

    /**
     * Shared builder for WS-RM faults; the header always carries the Action from wsaFaultXml. In
     * the SoapMessage.soapNamespace envelope a generic fault's body is a SequenceFault holding the
     * specific code in FaultCode, and Detail wraps faultText only for the supported WS-RM
     * namespace. In other envelopes faultText is written bare. A non-generic fault in the
     * SoapMessage.soapNamespace envelope gets an empty body.
     */
    private static ErrorInfo sequenceFault(String message, String faultCode, String faultText, boolean generic, String soapAction, String wsrmNamespace,
                                           String soapNamespace) {
        boolean supportedWsrm = wsrmNamespace.equals(WsrmConstants.NAMESPACE_WITH_NONE);
        boolean supportedSoap = SoapMessage.soapNamespace.equals(soapNamespace);
        ErrorInfo info = new ErrorInfo(message, clientCode);
        StringBuilder bodyText = new StringBuilder();
        info.setAction(faultCode);
        info.setSubcode(wsrmNamespace);
        info.setPrefix(WsrmConstants.NAMESPACE_PREFIX);
        info.setUpgrade(true);
        info.setHeaderXml(wsaFaultXml(soapAction, wsrmNamespace));
        info.setMustUnderstand(true);

        if (supportedSoap) {
            if (generic) {
                bodyText.append("<").append(sequenceFaultName);
                bodyText.append(" xmlns:").append(WsrmConstants.NAMESPACE_PREFIX).append("=\"").append(wsrmNamespace);
                bodyText.append("\">");
                bodyText.append("<").append(faultCodeName).append(">");
                bodyText.append(faultCode);
                bodyText.append("</").append(faultCodeName).append(">");
                // The specific code now lives in FaultCode, so the SOAP code written by build
                // falls back to the client code.
                info.setAction(clientCode);
                if (supportedWsrm) {
                    bodyText.append("<").append(detailName).append(">");
                }
            }
        }

        // Example: SoapMessage.soapNamespace envelope, generic, unsupported WS-RM namespace. The
        // SequenceFault holds FaultCode only, and faultText is dropped.
        if ((supportedWsrm && generic) || !supportedSoap) { // sequence elements are inline
            if (faultText != null) { // null for createSequenceRefused
                bodyText.append(faultText);
            }
        }

        if (supportedSoap) {
            if (generic) {
                if (supportedWsrm) {
                    bodyText.append("</").append(detailName).append(">");
                }
                bodyText.append("</").append(sequenceFaultName).append(">");
            }
        }

        info.setBodyXml(bodyText.toString());
        return info;
    }

    /**
     * identifierXml escapes the identifier into an Identifier element; the identifier is also
     * formatted into the message.
     */
    public static ErrorInfo sequenceTerminated(String identifier, boolean generic, String soapAction, String wsrmNamespace, String soapNamespace) {
        String message = ResourceBundleWrapper.LOGGING.getString("WSRM_SEQUENCE_TERMINATED", identifier);
        String faultText = identifierXml(identifier, wsrmNamespace, soapNamespace);
        return sequenceFault(message, wsrmSequenceTerminatedCode, faultText, generic, soapAction, wsrmNamespace, soapNamespace);
    }

    public static ErrorInfo unknownSequence(String identifier, boolean generic, String soapAction, String wsrmNamespace, String soapNamespace) {
        String message = ResourceBundleWrapper.LOGGING.getString("WSRM_UNKNOWN_SEQUENCE", identifier);
        String faultText = identifierXml(identifier, wsrmNamespace, soapNamespace);
        return sequenceFault(message, wsrmUnknownSequenceCode, faultText, generic, soapAction, wsrmNamespace, soapNamespace);
    }

    /**
     * faultText is supplied by the caller as ready XML and is always treated as generic.
     */
    public static ErrorInfo invalidAcknowledgement(String faultText, String soapAction, String wsrmNamespace, String soapNamespace) {
        return sequenceFault(wsrmInvalidAcknowledgementMessage, wsrmInvalidAcknowledgementCode, faultText, true, soapAction, wsrmNamespace, soapNamespace);
    }

    /**
     * MaxMessageNumber is added only for the WS-RM namespace equal to NAMESPACE_WITH_NONE; other
     * namespaces get the Identifier alone.
     */
    public static ErrorInfo messageNumberRollover(String message,
                                                  String identifier,
                                                  String maxMessageNumber,
                                                  String soapAction,
                                                  String wsrmNamespace,
                                                  String soapNamespace) {
        StringBuilder faultText = new StringBuilder();
        faultText.append(identifierXml(identifier, wsrmNamespace, soapNamespace));
        if (WsrmConstants.NAMESPACE_WITH_NONE.equals(wsrmNamespace)) {
            faultText.append(maxMessageNumberXml(maxMessageNumber, wsrmNamespace, soapNamespace));
        }
        return sequenceFault(message, wsrmMessageNumberRolloverCode, faultText.toString(), true, soapAction, wsrmNamespace, soapNamespace);
    }

    /**
     * Non-generic with null faultText, so the body is empty whatever the envelope namespace.
     */
    public static ErrorInfo createSequenceRefused(String message, String soapAction, String wsrmNamespace, String soapNamespace) {
        return sequenceFault(message, wsrmCreateSequenceRefusedCode, null, false, soapAction, wsrmNamespace, soapNamespace);
    }

    /**
     * The message ID is appended to headerXml after the Action exactly as given, so it must
     * already be valid header XML.
     */
    public static ErrorInfo sequenceClosed(String identifier, String messageId, String soapAction, String wsrmNamespace, String soapNamespace) {
        String message = ResourceBundleWrapper.LOGGING.getString("WSRM_SEQUENCE_CLOSED", identifier);
        String faultText = identifierXml(identifier, wsrmNamespace, soapNamespace);
        ErrorInfo info = sequenceFault(message, wsrmSequenceClosedCode, faultText, true, soapAction, wsrmNamespace, soapNamespace);
        StringBuilder text = new StringBuilder(info.getHeaderXml());
        text.append(messageId);
        info.setHeaderXml(text.toString());
        return info;
    }

    /**
     * There is no faultText, so a supported namespace produces an empty Detail inside the
     * SequenceFault.
     */
    public static ErrorInfo wsrmRequired(String soapAction, String wsrmNamespace, String soapNamespace) {
        return sequenceFault(wsrmRequiredMessage, wsrmRequiredCode, null, true, soapAction, wsrmNamespace, soapNamespace);
    }

    /**
     * Generic, with only the Identifier as fault text.
     */
    public static ErrorInfo lastMessageNumberExceeded(String message, String identifier, String soapAction, String wsrmNamespace, String soapNamespace) {
        String faultText = identifierXml(identifier, wsrmNamespace, soapNamespace);
        return sequenceFault(message, wsrmLastMessageNumberExceededCode, faultText, true, soapAction, wsrmNamespace, soapNamespace);
    }

    /**
     * Action header for WS-RM faults. The prefix declaration takes the soapAction argument, and
     * the text is the WS-RM namespace followed by /fault.
     */
    private static String wsaFaultXml(String soapAction, String wsrmNamespace) {
        StringBuilder headerText = new StringBuilder();
        headerText.append("<").append(actionName).append(" xmlns:").append(WSAddressing.WSA_PREFIX).append("=\"");
        headerText.append(soapAction).append("\">");
        headerText.append(wsrmNamespace).append("/").append("fault");
        headerText.append("</").append(actionName).append(">");

        return headerText.toString();
    }

    /**
     * Inside a SoapMessage.soapNamespace SequenceFault the wrapper already declares the prefix.
     * The declaration is therefore added only for other envelopes, where the element stands alone.
     * The identifier is markup-escaped.
     */
    private static String identifierXml(String identifier, String wsrmNamespace, String soapNamespace) {
        boolean supportedSoap = SoapMessage.soapNamespace.equals(soapNamespace);
        StringBuilder faultText = new StringBuilder();
        faultText.append("<").append(identifierName);
        if (!supportedSoap) {
            faultText.append(" xmlns:").append(WsrmConstants.NAMESPACE_PREFIX).append("=\"").append(wsrmNamespace);
            faultText.append("\"");
        }
        faultText.append(">");
        faultText.append(XmlUtils.escapeMarkup(identifier));
        faultText.append("</").append(identifierName).append(">");
        return faultText.toString();
    }

    /**
     * Same declaration rule as identifierXml; only messageNumberRollover calls it.
     */
    private static String maxMessageNumberXml(String maxMessageNumber, String wsrmNamespace, String soapNamespace) {
        boolean isSoapNamespace = SoapMessage.soapNamespace.equals(soapNamespace);
        StringBuilder faultText = new StringBuilder();
        faultText.append("<").append(maxMessageNumberName);
        if (!isSoapNamespace) {
            faultText.append(" xmlns:").append(WsrmConstants.NAMESPACE_PREFIX).append("=\"").append(wsrmNamespace);
            faultText.append("\"");
        }
        faultText.append(">");
        faultText.append(XmlUtils.escapeMarkup(maxMessageNumber));
        faultText.append("</").append(maxMessageNumberName).append(">");
        return faultText.toString();
    }

    /**
     * Combines the caller's reason with the standard text for the action. When both are present
     * the result is the standard text, ": ", then the reason. When only the standard text exists
     * it is used alone; otherwise the reason is kept. Example: reason "token expired" with
     * InvalidRequest gives the bundle text for InvalidRequest, a colon, then "token expired".
     * mustUnderstand is false, so the detail lands in the Fault body.
     */
    private static ErrorInfo buildFault(String reason, String action, String namespace) {
        String message = reason;
        String secondaryMessage = errorInfoMessages.get(action);
        if (StringUtils.isEmpty((CharSequence) message)) {
            if (!StringUtils.isEmpty((CharSequence) secondaryMessage)) {
                message = secondaryMessage;
            }
        } else {
            if (!StringUtils.isEmpty((CharSequence) secondaryMessage)) {
                message = secondaryMessage + ": " + message;
            }
        }
        ErrorInfo info = new ErrorInfo(message, clientCode);
        info.setAction(action);
        info.setSubcode(namespace);
        info.setPrefix(WsTrustSupport.WST12_PREFIX);
        info.setMustUnderstand(false);
        return info;
    }

    private static String wst12QName(String localName) {
        return XmlUtils.qualifiedName(Namespace.WST12, localName);
    }

    /**
     * Classifies a failing element by namespace. Either WSSE version yields an InvalidSecurity
     * WS-Security fault; anything else yields a client fault marked mustUnderstand.
     */
    public static ErrorInfo fromElement(Element element, String message) {
        String ns = element.getNamespaceURI();
        ErrorInfo info;
        if (WsSecurityHeader.WSSE_2004_NS.equals(ns) || WsSecurityHeader.WSSE_NS.equals(ns)) {
            info = wsseFault(message, securityInvalidCode);
        } else {
            info = new ErrorInfo(message, ErrorInfo.clientCode);
            info.setMustUnderstand(true);
        }
        return info;
    }

    public static ErrorInfo redirect(String location) {
        return redirectWithStatus(303, location);
    }

    /**
     * A redirect is carried as an ErrorInfo whose role holds the location. computeStatus leaves
     * the status unchanged when HttpUtil counts it as a redirect.
     */
    public static ErrorInfo redirectWithStatus(int status, String location) {
        String reason = ResourceBundleWrapper.LOGGING.getString("FSRV_REDIRECT_MESSAGE", location);
        ErrorInfo info = new ErrorInfo(reason, status);
        info.setRole(location); // use role to store the location

        return info;
    }

    /**
     * Created in initialize for every instance. It reads the enclosing instance's upgrade flag,
     * headerXml and bodyXml.
     */
    private EnvelopeWriter envelopeWriter;

    /**
     * Status set by the factory. computeStatus may raise it to 500, and resolveStatus may lower it
     * to 400 or swap it for the template's error code, without changing this field.
     */
    private int statusCode;
    /**
     * Holds the Location for redirects.
     */
    private String role;
    /**
     * Client, server or version-mismatch code; build writes it as the main fault code.
     */
    private String actor;
    /**
     * Specific qualified fault code. It is written as faultcode for SoapMessage.soapNamespace
     * envelopes, or as the Subcode value for others, in place of the actor.
     */
    private String action;
    private String reason;
    /**
     * Read only through getEffectiveReason; render writes reason, not this.
     */
    private String reasonOverride;
    private boolean mustUnderstand;
    /**
     * Holds the namespace URI declared for prefix on the fault code element; render may overwrite
     * it.
     */
    private String subcode;
    private String prefix;
    /**
     * Copied from the IDP sensor by fromConstraintState.
     */
    private boolean stealth;

    /**
     * Set only by httpError; it keeps computeStatus from raising the status.
     */
    private boolean faultHandlingSuppressed;

    /**
     * When set, headerXml is copied into the SOAP header. bodyXml, when non-null, replaces the
     * template's fault detail.
     */
    private boolean upgrade;
    private String headerXml;
    private String bodyXml;

    /**
     * Statuses below 500 get the client actor, 500 and up the server actor. Example: 404 gives
     * client, 503 gives server.
     */
    private ErrorInfo(String reason, int statusCode) {
        String actor = clientCode;
        if (statusCode >= internalErrorStatus) {
            actor = serverCode;
        }
        initialize(reason, actor, statusCode);
    }

    /**
     * Fault-code constructor. The status is always 500, so these errors take the SOAP envelope
     * path when the template allows it.
     */
    private ErrorInfo(String reason, String actor) {
        initialize(reason, actor, internalErrorStatus);
    }

    /**
     * Substitutes the default message for a null reason, so reason is never null after
     * construction unless setReason changes it.
     */
    private void initialize(String reason, String actor, int statusCode) {
        String fixedReason = reason;
        if (fixedReason == null) {
            fixedReason = defaultMessage;
        }
        this.reason = fixedReason;
        this.actor = actor;
        this.statusCode = statusCode;
        envelopeWriter = new EnvelopeWriter();
    }

    /**
     * Starts from computeStatus. When an envelope is written, a client-actor fault answering a
     * request in any envelope other than SoapMessage.soapNamespace drops to 400. Without an
     * envelope, a 500 becomes the template's error code. Example: clientFault during request
     * processing returns 400 with another envelope namespace and stays 500 with
     * SoapMessage.soapNamespace.
     */
    public int resolveStatus(ProcessState state, Template template) {
        int output = computeStatus(state);
        if (usesSoapEnvelope(state, template, output)) {
            String language = state.getContentLanguage();
            // The content language is non-null here because usesSoapEnvelope already checked it.
            if (actor.equals(clientCode) && !language.equals(SoapMessage.soapNamespace)) {
                if (state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
                    output = 400;
                }
            }
        } else if (output == internalErrorStatus) {
            output = template.getErrorCode();
        }
        return output;
    }

    /**
     * Outside request processing, a status below 500 that is not a redirect is raised to 500,
     * unless httpError suppressed fault handling. Example: unauthorized() rendered while
     * processing a response yields 500, while redirect() stays 303 if HttpUtil counts 303 as a
     * redirect.
     */
    private int computeStatus(ProcessState state) {
        int output = statusCode;
        if (state.getProcessAs() != ProcessState.ProcessAs.REQUEST && !faultHandlingSuppressed && statusCode < internalErrorStatus) {
            if (!isErrorStatus()) {
                output = internalErrorStatus;
            }
        }
        return output;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Prefers reasonOverride, which fromConstraintState sets when the visible reason differs from
     * the detailed one.
     */
    public String getEffectiveReason() {
        return reasonOverride == null ? getReason() : reasonOverride;
    }

    public void setReasonOverride(String reasonOverride) {
        this.reasonOverride = reasonOverride;
    }

    public String getSubcode() {
        return subcode;
    }

    public void setSubcode(String subcode) {
        this.subcode = subcode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isStealth() {
        return stealth;
    }

    public void setStealth(boolean stealth) {
        this.stealth = stealth;
    }

    private void setFaultHandlingSuppressed(boolean faultHandlingSuppressed) {
        this.faultHandlingSuppressed = faultHandlingSuppressed;
    }

    public boolean isMustUnderstand() {
        return mustUnderstand;
    }

    public void setMustUnderstand(boolean mustUnderstand) {
        this.mustUnderstand = mustUnderstand;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    public String getHeaderXml() {
        return headerXml;
    }

    public void setHeaderXml(String headerXml) {
        this.headerXml = headerXml;
    }

    public String getBodyXml() {
        return bodyXml;
    }

    public void setBodyXml(String bodyXml) {
        this.bodyXml = bodyXml;
    }

    /**
     * Writes a SOAP fault envelope when usesSoapEnvelope holds for the computed status. Otherwise
     * it uses the template's default format with the resolved status. In both cases addWsaHeaders
     * may then add WS-Addressing reply headers.
     */
    public String render(ProcessState state, Template template) {
        String output;
        String envelopeUri = state.getContentLanguage();
        int status = computeStatus(state);

        if (usesSoapEnvelope(state, template, status)) {
            String userRole = state.getUserRole();
            // With a user role present, a WS-Security subcode is replaced by that role and a
            // utility one by the realm. The change is stored in the field, so later calls see the
            // replaced value.
            if (userRole != null) {
                if (Objects.equals(subcode, WsSecurityHeader.DEFAULT_SECURITY_NS)) {
                    subcode = userRole;
                } else if (Objects.equals(subcode, WsSecurityHeader.DEFAULT_UTILITY_NS)) {
                    subcode = state.getRealm();
                }
            }
            // The reason is escaped before being placed inside faultstring or Text; reasonOverride
            // is not used here.
            String fixedReason = XmlUtils.escapeMarkup(reason);
            // Arguments map by position: actor becomes faultCode, action becomes faultSubcode and
            // subcode becomes faultNamespace.
            output = envelopeWriter.build(envelopeUri, actor, action, subcode, prefix, fixedReason, mustUnderstand, template, state);
        } else {
            output = template.applyDefaultFormat(state, resolveStatus(state, template));
        }
        output = addWsaHeaders(output, state);
        return output;
    }

    /**
     * Runs only when the request's WS-Addressing MessageID element was stored in the state. The
     * output is parsed as a SOAP message. Action (namespace plus /soap/fault), MessageID (a fresh
     * UUID) and RelatesTo (the incoming message ID) are appended where missing, and the prefix is
     * declared on the Header. The document is then serialised back. Any of the caught exceptions
     * returns the input unchanged.
     */
    private static String addWsaHeaders(String input, ProcessState state) {
        String output = input;
        Element messageIdHeader = (Element) state.getStateValue(ProcessStateKey.WSA_MESSAGE_ID_KEY);
        if (messageIdHeader != null) {
            try {
                byte[] bytes = StringUtils.getUtf8Bytes(input);
                DataFunnel funnel = new DataFunnel(bytes, null);
                SoapMessage soap = new SoapMessage(funnel, state);
                Element body = soap.getBody();
                Document doc = body.getOwnerDocument();
                String wsaNamespace = messageIdHeader.getNamespaceURI();
                // The namespace of the incoming MessageID decides the namespace of every reply
                // header.
                String action = wsaNamespace + "/soap/fault";

                Element actionHeader = WSAddressing.getHeader(soap, wsaNamespace, "Action");
                Element messageID = WSAddressing.getHeader(soap, wsaNamespace, "MessageID");
                Element relatesTo = WSAddressing.getHeader(soap, wsaNamespace, "RelatesTo");

                if (actionHeader == null) {
                    actionHeader = WSAddressing.createWsaElement(doc, wsaNamespace, "Action");
                    soap.appendHeaderEntry(actionHeader);
                    actionHeader.setTextContent(action);
                    // An empty SOAPAction response header is added only for bodies in
                    // SoapMessage.soapNamespace.
                    if (SoapMessage.soapNamespace.equals(body.getNamespaceURI())) { // fault semantics with empty SOAPAction
                        state.addResponseHeader("SOAPAction", "\"\"");
                    }
                } else {
                    // An existing Action header came from headerXml with its own prefix
                    // declaration. That declaration is removed, leaving the one set on Header
                    // below.
                    actionHeader.removeAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, WSAddressing.WSA_PREFIX);
                }
                if (messageID == null) {
                    messageID = WSAddressing.createWsaElement(doc, wsaNamespace, "MessageID");
                    soap.appendHeaderEntry(messageID);
                    messageID.setTextContent(WSAddressing.generateUuid());
                }
                if (relatesTo == null) {
                    relatesTo = WSAddressing.createWsaElement(doc, wsaNamespace, "RelatesTo");
                    soap.appendHeaderEntry(relatesTo);
                    relatesTo.setTextContent(messageIdHeader.getTextContent());
                }
                Element header = soap.getHeader();
                WsTrustSupport.setNamespaceDeclaration(header, WSAddressing.WSA_PREFIX, wsaNamespace);
                funnel.setDocument(funnel.parseDocument(state));
                output = StringUtils.newStringUtf8(funnel.getBytes());
            } catch (SOAPException | ProcessException | DataFunnelExportException e) {
                // Need to continue.
            }
        }
        return output;
    }

    /**
     * Uses the same envelope test as render, so the content type matches the body that is written.
     */
    public String contentType(ProcessState state, Template template) {
        String contentType;
        String envelopeUri = state.getContentLanguage();
        int status = computeStatus(state);
        if (usesSoapEnvelope(state, template, status)) {
            if (envelopeUri.equals(SoapMessage.soapNamespace)) {
                contentType = textXmlContentType;
            } else {
                contentType = soapXmlContentType;
            }
        } else {
            contentType = template.getContentType();
        }
        return contentType;
    }

    /**
     * An envelope is written only when the template does not suppress fault handling, a content
     * language (the envelope namespace) is known, and the status is 500 or more. So 4xx errors and
     * redirects in request processing always use the template format.
     */
    private boolean usesSoapEnvelope(ProcessState state, Template template, int status) {
        return !template.isSuppressFaultHandling() &&
                state.getContentLanguage() != null &&
                envelopeWriter != null &&
                status >= internalErrorStatus;
    }

    /**
     * True only for statuses HttpUtil treats as redirects; computeStatus relies on it to leave
     * redirects alone.
     */
    public boolean isErrorStatus() {
        return HttpUtil.isRedirectStatus(statusCode);
    }

    /**
     * Inner class so it can read the enclosing instance's upgrade flag, headerXml and bodyXml.
     */
    private final class EnvelopeWriter {
        public EnvelopeWriter() {
        }

        /**
         * Writes the envelope as plain text. In response or error processing the fault is
         * rewritten as a server fault with a prefixed reason and no subcode, namespace or
         * mustUnderstand. The header is chosen in order: an Upgrade block for a version mismatch
         * in envelopes other than SoapMessage.soapNamespace, a detail header for mustUnderstand
         * faults in SoapMessage.soapNamespace, or the raw headerXml when upgrade is set. The Fault
         * body then uses the matching layout.
         */
        public String build(String envelopeNamespace,
                            String faultCode,
                            String faultSubcode,
                            String faultNamespace,
                            String faultNamespacePrefix,
                            String faultReason,
                            boolean mustUnderstand,
                            Template template,
                            ProcessState state) {
            StringBuilder output = new StringBuilder();
            ProcessState.ProcessAs processAs = state.getProcessAs();
            boolean soapNamespace = envelopeNamespace.equals(SoapMessage.soapNamespace);
            // A null reason becomes empty text before the bundle formatting and the append.
            if (faultReason == null) {
                faultReason = "";
            }
            if (processAs == ProcessState.ProcessAs.RESPONSE) {
                faultCode = serverCode;
                faultSubcode = null; // the fault trapped was done by the server
                faultReason = ResourceBundleWrapper.LOGGING.getString("FSRV_RESP_PROC_ERROR_PREFIX", new Object[]{faultReason});
                faultNamespace = null;
                mustUnderstand = false;
            } else if (processAs == ProcessState.ProcessAs.ERROR) {
                faultCode = serverCode;
                faultSubcode = null;
                faultReason = ResourceBundleWrapper.LOGGING.getString("FSRV_ERR_PROC_ERROR_PREFIX", new Object[]{faultReason});
                faultNamespace = null;
                mustUnderstand = false;
            }
            output.append("<soap:Envelope xmlns:soap=\"").append(envelopeNamespace).append("\">\n");
            // faultCode is the actor, so only versionMismatch() reaches this branch.
            if (!soapNamespace && Objects.equals(faultCode, versionMismatchCode)) {
                writeUpgradeHeader(output);
            } else if (soapNamespace && mustUnderstand) {
                writeHeaderWithDetail(template, state, output);
            } else if (isUpgrade()) {
                writeHeader(output); // upgrade headers are passed through
            }
            output.append("  <soap:Body>\n");
            output.append("    <soap:Fault>\n");
            if (soapNamespace) {
                writeSoap11Fault(faultNamespacePrefix, template, state, faultCode, faultSubcode, faultNamespace, faultReason, mustUnderstand, output);
            } else {
                writeSoap12Fault(faultNamespacePrefix, template, state, faultCode, faultSubcode, faultNamespace, faultReason, output);
            }
            output.append("    </soap:Fault>\n");
            output.append("  </soap:Body>\n");
            output.append("</soap:Envelope>\n");
            return output.toString();
        }

        /**
         * Advertises the supported envelope through the soap prefix bound to the request's
         * envelope namespace, then appends headerXml when upgrade is set.
         */
        public void writeUpgradeHeader(StringBuilder output) {
            output.append("  <soap:Header>\n");
            output.append("    <soap:Upgrade>\n");
            output.append("      <soap:SupportedEnvelope qname=\"soap:Envelope\"/>\n");
            output.append("    </soap:Upgrade>\n");
            if (isUpgrade()) {
                output.append(getHeaderXml());
            }
            output.append("  </soap:Header>\n");
        }

        public void writeHeader(StringBuilder output) {
            output.append("  <soap:Header>\n");
            output.append(getHeaderXml());
            output.append("  </soap:Header>\n");
        }

        /**
         * Places the fault detail in the header, so writeSoap11Fault omits the body detail for the
         * same fault.
         */
        public void writeHeaderWithDetail(Template template, ProcessState state, StringBuilder output) {
            output.append("  <soap:Header>\n");
            output.append(headerDetailText(template, state));
            if (isUpgrade()) {
                output.append(getHeaderXml());
            }
            output.append("  </soap:Header>\n");
        }

        /**
         * faultcode holds the specific code (faultSubcode) when set and the actor otherwise, with
         * the prefix declared from faultNamespace. For mustUnderstand faults the detail was
         * already written to the header, so no detail element appears here. Example: an
         * InvalidSecurity wsseFault gives a faultcode declaring the WSSE prefix, with the
         * qualified code as its text.
         */
        public void writeSoap11Fault(String faultNamespacePrefix,
                                     Template template,
                                     ProcessState state,
                                     String faultCode,
                                     String faultSubcode,
                                     String faultNamespace,
                                     String faultReason,
                                     boolean mustUnderstand,
                                     StringBuilder output) {
            String value = faultCode;
            if (faultSubcode != null) {
                value = faultSubcode;
            }
            output.append("      <faultcode");
            if (faultNamespace != null) {
                output.append(" xmlns:").append(faultNamespacePrefix).append("=\"").append(faultNamespace).append("\"");
            }
            output.append(">").append(value).append("</faultcode>\n");
            output.append("      <faultstring xml:lang=\"").append(language).append("\">").append(faultReason).append("</faultstring>\n");
            if (!mustUnderstand) { // the detail goes in the body unless it is a must understand fault
                output.append("      <detail>\n");
                output.append(faultDetailText(template, state));
                output.append("      </detail>\n");
            }
        }

        /**
         * The actor is mapped from client or server to Sender or Receiver, and the specific code
         * goes into a Subcode. The prefix declaration sits on the Value that uses it: the top
         * Value when there is no subcode, the Subcode Value otherwise. Detail is always written,
         * whatever mustUnderstand says.
         */
        public void writeSoap12Fault(String faultNamespacePrefix,
                                     Template template,
                                     ProcessState state,
                                     String faultCode,
                                     String faultSubcode,
                                     String faultNamespace,
                                     String faultReason,
                                     StringBuilder output) {
            String value = faultCode;

            // SOAP 1.1.  client/Server
            // SOAP 1.2. Sender/Receiver
            if (Objects.equals(value, clientCode)) {
                value = senderCode;
            } else if (Objects.equals(value, serverCode)) {
                value = receiverCode;
            }
            output.append("      <soap:Code>\n");
            output.append("        <soap:Value");
            if (faultSubcode == null && faultNamespace != null) {
                output.append(" xmlns:").append(faultNamespacePrefix).append("=\"").append(faultNamespace).append("\"");
            }
            output.append(">").append(value).append("</soap:Value>\n");
            if (faultSubcode != null) {
                output.append("        <soap:Subcode>\n");
                output.append("          <soap:Value");
                if (faultNamespace != null) {
                    output.append(" xmlns:").append(faultNamespacePrefix).append("=\"").append(faultNamespace).append("\"");
                }
                output.append(">").append(faultSubcode).append("</soap:Value>\n");
                output.append("        </soap:Subcode>\n");
            }
            output.append("      </soap:Code>\n");
            output.append("      <soap:Reason>\n");
            output.append("        <soap:Text xml:lang=\"").append(language).append("\">").append(faultReason).append("</soap:Text>\n");
            output.append("      </soap:Reason>\n");
            output.append("      <soap:Detail>\n");
            output.append(faultDetailText(template, state));
            output.append("      </soap:Detail>\n");
        }

        /**
         * bodyXml, even when empty, wins over the template. With neither available, the detail is
         * empty.
         */
        private String faultDetailText(Template template, ProcessState state) {
            String detail = ErrorInfo.this.getBodyXml();
            if (detail == null) {
                if (template == null) {
                    detail = "";
                } else {
                    detail = template.applySoapFaultDetailFormat(state);
                }
            }
            return detail;
        }

        /**
         * Same rule as faultDetailText but uses the template's header detail format. It is called
         * only for mustUnderstand faults in SoapMessage.soapNamespace envelopes.
         */
        private String headerDetailText(Template template, ProcessState state) {
            String detail = ErrorInfo.this.getBodyXml();
            if (detail == null) {
                if (template == null) {
                    detail = "";
                } else {
                    detail = template.applySoapHeaderFaultDetailFormat(state);
                }
            }
            return detail;
        }
    }
}
