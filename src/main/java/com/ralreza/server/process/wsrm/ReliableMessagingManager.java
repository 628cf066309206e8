package com.ralreza.server.process.wsrm;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The {@link ReliableMessagingPolicy} manager class.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = ReliableMessagingPolicy.class)
public final class ReliableMessagingManager extends ManagerBase {

    private static ReliableMessagingManager instance;

    private static final String POLICY_TYPE_KEY = "rmPolicies";

    private static final String[] POLICY_TYPE_NAMES = new String[]{POLICY_TYPE_KEY};

    private static final ReliableMessagingPolicy[] EMPTY_POLICIES = new ReliableMessagingPolicy[0];

    /**
     * The trailing '/' keeps startsWith from matching an action whose namespace merely begins with
     * the same text. parseAction also relies on it when it cuts the operation name out of the
     * action.
     */
    private static final String RM_1_1_NAMESPACE_PREFIX = WsrmConstants.NAMESPACE_WITH_NONE + '/';
    private static final String RM_1_0_NAMESPACE_PREFIX = WsrmConstants.LEGACY_NAMESPACE + '/';

    /**
     * Name of the system-provided default Ws-ReliableMessaging policy.
     */
    public static final String DEFAULT_POLICY_NAME = "DEFAULT";

    private static final String DEFAULT_POLICY_DISPLAY_NAME =
            ResourceBundleWrapper.LOGGING.getString("WSRM_POLICY_DEFAULT_NAME");

    private ReliableMessagingManager() {
        super("PSC_RELIABLE_MESSAGING_MANAGER", 4);
    }

    /**
     * Returns the one and only instance of the RM manager.
     *
     * @return the one and only instance of the RM manager.
     */
    @ManagedOperation
    public static synchronized ReliableMessagingManager getInstance() {
        if (instance == null) {
            instance = new ReliableMessagingManager();
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDirectoryNames() {
        // A copy is returned so callers cannot change the shared name array.
        return POLICY_TYPE_NAMES.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDirectoryLoading(String name) {
    }

    /**
     * Ensure that the default policy is present once the policies are loaded.
     *
     * {@inheritDoc}
     */
    @Override
    public void onObjectsLoaded(String key, ManagedObject[] objects) {
        // Only the policy directory is handled. A missing DEFAULT policy is created after each
        // load. A failure to add it is logged and not rethrown, so loading goes on without a
        // default.
        if (POLICY_TYPE_KEY.equals(key)) {
            ReliableMessagingPolicy defaultPolicy = getReliableMessagingPolicy(DEFAULT_POLICY_NAME);
            if (defaultPolicy == null) {
                try {
                    addReliableMessagingPolicy(createDefaultPolicy());
                } catch (Exception e) {
                    systemLog.warning("WSRM_COULD_NOT_ADD_DEFAULT_POLICY", e);
                }
            }
        }
    }

    /**
     * Returns the configuration parameters of this manager, which bind the
     * {@link ReliableMessagingPolicy} type to a {@link ReliableMessagingPolicyStore}.
     *
     * @return the configuration parameters of this manager.
     */
    @Override
    public Set<ConfigurationParameter<?>> getDependencies() {
        // LinkedHashSet keeps the dependencies in insertion order.
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<ConfigurationParameter<?>>();
        dependencies.add(new ConfigurationParameter<ReliableMessagingPolicy>(
                ReliableMessagingPolicy.class, new ReliableMessagingPolicyStore()));
        return dependencies;
    }

    /**
     * Get the named WS-ReliableMessaging policy.
     *
     * @param name name of the policy to get
     * @return the named policy, or {@code null} if not present
     */
    @ManagedOperation
    public ReliableMessagingPolicy getReliableMessagingPolicy(String name) {
        return (ReliableMessagingPolicy)getObject(POLICY_TYPE_KEY, name);
    }

    /**
     * Add a WS-ReliableMessaging policy.
     *
     * @param policy policy to add
     * @throws ManagerException if the policy cannot be added
     */
    @ManagedOperation
    public void addReliableMessagingPolicy(ReliableMessagingPolicy policy) throws ManagerException {
        addObject(POLICY_TYPE_KEY, policy);
    }

    /**
     * Modify a WS-ReliableMessaging policy.
     *
     * @param policy policy to modify
     * @throws ManagerException if the modification cannot take place
     */
    @ManagedOperation
    public void modifyReliableMessagingPolicy(ReliableMessagingPolicy policy) throws ManagerException {
        modifyObject(POLICY_TYPE_KEY, policy);
    }

    /**
     * Remove a WS-ReliableMessaging policy.
     *
     * @param name name of the policy to remove
     * @throws ManagerException if the policy cannot be removed
     * @throws com.ralreza.server.DependencyException
     *                          if the removal would conflict with other objects currently being held
     */
    @ManagedOperation
    public void removeReliableMessagingPolicy(String name) throws ManagerException, DependencyException {
        removeObject(POLICY_TYPE_KEY, name);
    }

    /**
     * Get all currently defined WS-ReliableMessaging policies.
     *
     * @return current policies
     */
    @ManagedOperation
    public ReliableMessagingPolicy[] getReliableMessagingPolicies() {
        // EMPTY_POLICIES has no elements, so one instance is shared across calls and serves as the
        // typed array argument.
        return listObjects(POLICY_TYPE_KEY, false, EMPTY_POLICIES);
    }

    /**
     * Get the name of all currently defined WS-ReliableMessaging policies.
     *
     * @return a the names of all policies.
     */
    public String[] getPolicyNames() {
        return listNames(POLICY_TYPE_KEY, false);
    }

    /**
     * Applies the WS-ReliableMessaging policy configured on the virtual directory or, failing that, on the
     * service description, according to the role of the policy and the direction of the message.
     * <p>
     * The SOURCE role is not supported and causes a {@link ProcessException}.
     * </p>
     *
     * @param dataFunnel   data funnel holding the message
     * @param messageInfo  processing context information; not null
     * @return true if the message was recognised as an RM control message
     * @throws javax.xml.soap.SOAPException if a SOAP-related exception occurs
     * @throws com.ralreza.server.process.DataFunnelExportException if a document-related exception occurs
     * @throws com.ralreza.server.process.ProcessException if exception occurs during message processing
     * @throws com.ralreza.server.listener.AbortException   if aborting the message is required
     * @throws com.ralreza.util.LowMemoryException if the message size is limited to below the size of the message
     */
    public static boolean handleMessage(DataFunnel dataFunnel, ProcessState messageInfo)
            throws SOAPException, DataFunnelExportException, ProcessException, AbortException, LowMemoryException {
        boolean outgoingRmHeaders = false;
        FSWsdlProjectNode serviceDescription = (FSWsdlProjectNode)messageInfo.getProjectNode();

        // The virtual directory's policy takes precedence over the service description's
        FSVirtualDirectoryNode listener = messageInfo.getVirtualDirectoryNode();
        String policyName = null;
        if (listener.isWsrmEnabled()) {
            policyName = listener.getWsrmPolicyName();
        } else if (serviceDescription.isEnableReliableMessaging()) {
            policyName = serviceDescription.getReliableMessagingPolicy();
        }

        // A null or blank policy name means no RM processing and a false result.
        if (!StringUtils.isBlank(policyName)) {
            ReliableMessagingPolicy policy = getInstance().getReliableMessagingPolicy(policyName);
            ProcessorType role = policy.getRole();

            if (messageInfo.isRequestOrNone()) {
                switch (role) {
                    // SOURCE is rejected in both directions. throwNotYetImplementedInbound and
                    // throwNotYetImplementedOutbound both always throw a ProcessException with the
                    // same message.
                    case SOURCE: {
                        throwNotYetImplementedInbound();
                        break;
                    }
                    case DESTINATION: {
                        outgoingRmHeaders = processDestinationRequest(dataFunnel, messageInfo, policy);
                        break;
                    }
                    default: {
                        outgoingRmHeaders = processNonDestinationRequest(dataFunnel, messageInfo);
                        break;
                    }
                }
            } else { // Response
                switch (role) {
                    case SOURCE: {
                        throwNotYetImplementedOutbound();
                        break;
                    }
                    // The destination branch for responses always leaves the result false.
                    case DESTINATION: {
                        processDestinationResponse(dataFunnel, messageInfo);
                        break;
                    }
                    default: {
                        outgoingRmHeaders = processResponse(dataFunnel, messageInfo);
                    }
                }
            }
        }

        return outgoingRmHeaders;
    }

    private static void throwNotYetImplementedInbound() throws ProcessException {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("WSRM_NOT_YET_IMPLEMENTED"));
    }

    private static boolean processDestinationRequest(DataFunnel dataFunnel,
                                                     ProcessState messageInfo,
                                                     ReliableMessagingPolicy policy)
            throws SOAPException, ProcessException, AbortException {
        SoapMessage message = new SoapMessage(dataFunnel, messageInfo);
        ActionInfo actionInfo = parseAction(message, true, messageInfo);
        String operation = actionInfo.getOperation();
        String rmNamespace = actionInfo.getRmNamespace();
        String wsaNamespace = actionInfo.getWsaNamespace();
        SequenceProcessor processor = SequenceProcessor.getInstance();

        if (systemLog.isDebugEnabled()) {
            systemLog.debug("WSRM_PROCESSING_OPERATION", operation);
        }

        // operation cannot be null here. parseAction was called with wsrmRequired true, and
        // throwMissingAction always throws when no RM namespace is found. A null String in a
        // switch would throw NullPointerException.
        switch (operation) {
            case "CreateSequence":
                processor.createSequence(dataFunnel, message, wsaNamespace, rmNamespace);
                break;
            case "CloseSequence":
                // CloseSequence is accepted only under RM 1.1, and LastMessage only under RM 1.0.
                // throwInvalidAction always throws, so the processor is never reached for the
                // wrong version.
                if (WsrmConstants.LEGACY_NAMESPACE.equals(rmNamespace)) {
                    throwInvalidAction(operation);
                }
                processor.handleCloseSequence(dataFunnel, message, wsaNamespace, rmNamespace);
                break;
            case "TerminateSequence":
                processor.terminateSequence(dataFunnel, message, wsaNamespace, rmNamespace);
                break;
            case "Sequence":
                processor.processSequenceMessage(dataFunnel, messageInfo, message, policy, wsaNamespace, rmNamespace);
                break;
            case "LastMessage":
                if (WsrmConstants.NAMESPACE_WITH_NONE.equals(rmNamespace)) {
                    throwInvalidAction(operation);
                }
                processor.processSequenceMessage(dataFunnel, messageInfo, message, policy, wsaNamespace, rmNamespace);
                break;
            default:
                throwInvalidAction(operation);
        }

        // Only a plain Sequence message returns false and keeps its state. LastMessage goes
        // through the same processor call, but like the control operations it is marked
        // asynchronous and returns true.
        if ("Sequence".equals(operation)) {
            return false;
        }

        // Other RM messages are handled as asynchronous requests with empty attributes
        messageInfo.setAsync(true);
        messageInfo.setRequestAttributes(new HashMap<>());

        return true;
    }

    private static boolean processNonDestinationRequest(DataFunnel dataFunnel, ProcessState messageInfo)
            throws SOAPException, ProcessException, AbortException, LowMemoryException, DataFunnelExportException {
        SoapMessage message = new SoapMessage(dataFunnel, messageInfo);
        ActionInfo actionInfo = parseAction(message, false, messageInfo);
        String operation = actionInfo.getOperation();
        String wsaNamespace = actionInfo.getWsaNamespace();
        String rmNamespace = actionInfo.getRmNamespace();

        // Stays false for "Sequence", for a null operation and for any name not listed.
        // CloseSequence counts only under RM 1.1 and LastMessage only under RM 1.0; the other
        // listed operations count under either version.
        boolean incomingRm1_1 = false;
        if (operation != null) {
            switch (operation) {
            case "CreateSequence":
            case "TerminateSequence":
            case "AckRequested":
            case "SequenceAcknowledgement":
                incomingRm1_1 = true;
                break;
            case "CloseSequence":
                incomingRm1_1 = WsrmConstants.NAMESPACE_WITH_NONE.equals(rmNamespace);
                break;
            case "LastMessage":
                incomingRm1_1 = WsrmConstants.LEGACY_NAMESPACE.equals(rmNamespace);
                break;
            }
        }

        Element body = message.getBody();
        String rmManageUrl = body.getNamespaceURI();
        Element toElement = WSAddressing.getHeader(message, wsaNamespace, "To");
        Element relatesTo = WSAddressing.getHeader(message, wsaNamespace, "RelatesTo");
        Element wsaMessageId = WSAddressing.getHeader(message, wsaNamespace, "MessageID");
        // This is read before updateToHeader runs further down, so destinationAddress holds the To
        // address as received. That original value is the one saved under WSRM_INCOMING_TO_KEY.
        String destinationAddress = WSAddressing.getDestination(toElement, wsaNamespace, rmManageUrl);
        WSAddressing.checkForNone(destinationAddress, toElement, wsaNamespace);

        if (wsaMessageId != null) {
            messageInfo.putState(ProcessStateKey.WSA_MESSAGE_ID_KEY, wsaMessageId);
        }

        // RelatesTo is rejected on requests, while processResponse requires it on responses.
        if (relatesTo != null) {
            WSAddressing.invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_RELATES_TO_DISALLOWED"),
                                       relatesTo);
        }

        // Validate the reply and fault destinations of the message
        boolean hasMessageId = wsaMessageId != null;
        // ReplyTo and FaultTo are each checked against whether a MessageID header was present.
        WSAddressing.checkReplyAddress(message, wsaNamespace, "ReplyTo", hasMessageId);
        WSAddressing.checkReplyAddress(message, wsaNamespace, "FaultTo", hasMessageId);

        // For CreateSequence, AcksTo is mandatory and must be anonymous. Offer is optional, but
        // when present it must contain an Endpoint that is also anonymous.
        if ("CreateSequence".equals(operation)) {
            Element createSequence =
                    XmlUtils.firstChildNamespaced((Node)body, rmNamespace, operation);
            requireElement(createSequence, "CreateSequence", wsaNamespace,
                           rmNamespace, rmManageUrl);

            Element acksTo = XmlUtils.firstChildNamespaced((Node)createSequence, rmNamespace, "AcksTo");
            Element offer = XmlUtils.firstChildNamespaced((Node)createSequence, rmNamespace, "Offer");

            requireElement(acksTo, "AcksTo", wsaNamespace, rmNamespace, rmManageUrl);
            requireAnonymousAddress(wsaNamespace, rmNamespace, rmManageUrl, acksTo);

            if (offer != null) {
                Element endpoint = XmlUtils.firstChildNamespaced((Node)offer, rmNamespace, "Endpoint");
                requireElement(endpoint, "Endpoint", wsaNamespace, rmNamespace, rmManageUrl);
                requireAnonymousAddress(wsaNamespace, rmNamespace, rmManageUrl, endpoint);
            }
        }

        String requestUrl = WSAddressing.updateToHeader(message, wsaNamespace, dataFunnel, messageInfo);
        // Must stay after updateToHeader so that the document is parsed after the To header
        // update.
        dataFunnel.setDocument(dataFunnel.parseDocument(messageInfo));

        // Save incoming and outgoing addresses if there was a replacement
        if (requestUrl != null) {
            // Both keys are set together, and only when the To header was replaced.
            // processResponse compares an accepted AcksTo address with the outgoing value and puts
            // the incoming one back. If To was rewritten from A to B, an AcksTo address of B in
            // the CreateSequenceResponse becomes A.
            messageInfo.putState(ProcessStateKey.WSRM_INCOMING_TO_KEY, destinationAddress);
            messageInfo.putState(ProcessStateKey.WSRM_OUTGOING_TO_KEY, requestUrl);
        }

        return incomingRm1_1;
    }

    private static void throwNotYetImplementedOutbound() throws ProcessException {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("WSRM_NOT_YET_IMPLEMENTED"));
    }

    public static void handleSequenceTermination(DataFunnel dataFunnel, ProcessState messageInfo, Sequence sequence)
            throws DataFunnelExportException, SOAPException {
        // Nothing happens for an empty funnel or for a message without a fault. Only
        // UnknownSequence and SequenceTerminated faults terminate the sequence; other fault codes
        // leave it as it is.
        if (!dataFunnel.isEmpty()) {
            SequenceProcessor processor = SequenceProcessor.getInstance();
            SoapMessage message = new SoapMessage(dataFunnel, messageInfo);
            if (message.hasFault()) {
                String faultCode = message.getFaultCode();

                // These faults terminate the sequence
                if ("UnknownSequence".equals(faultCode) ||
                    "SequenceTerminated".equals(faultCode)) {
                    processor.terminate(sequence);
                }
            }
        }
    }

    /**
     * The acknowledgement is sent with the authorization held in messageInfo.
     */
    private static void processDestinationResponse(DataFunnel dataFunnel, ProcessState messageInfo)
            throws SOAPException, DataFunnelExportException {
        SequenceProcessor processor = SequenceProcessor.getInstance();
        processor.sendSequenceAcknowledgement(dataFunnel, messageInfo, messageInfo.getAuthorization());
    }

    private static boolean processResponse(DataFunnel dataFunnel, ProcessState messageInfo)
            throws SOAPException, ProcessException, AbortException, DataFunnelExportException {
        boolean incomingRm = false;

        // An empty funnel skips all checks and returns false.
        if (!dataFunnel.isEmpty()) {
            SoapMessage message = new SoapMessage(dataFunnel, messageInfo);
            ActionInfo actionInfo = parseAction(message, false, messageInfo);
            String operation = actionInfo.getOperation();
            String wsaNamespace = actionInfo.getWsaNamespace();
            String rmNamespace = actionInfo.getRmNamespace();

            if (operation != null) {
                switch (operation) {
                    case "CreateSequenceResponse":
                    case "AckRequested":
                    case "SequenceAcknowledgement":
                    // "fault" is matched as the text after the RM namespace prefix of the action,
                    // so RM fault actions count as RM responses.
                    case "fault":
                        incomingRm = true;
                        break;
                    // These responses count only under RM 1.1; under RM 1.0 they leave incomingRm
                    // false.
                    case "CloseSequenceResponse":
                    case "TerminateSequenceResponse":
                        incomingRm = WsrmConstants.NAMESPACE_WITH_NONE.equals(actionInfo.getRmNamespace());
                        break;
                }
            }

            Element body = message.getBody();
            String rmManageUrl = body.getNamespaceURI();
            Element toElement = WSAddressing.getHeader(message, wsaNamespace, "To");
            Element relatesTo = WSAddressing.getHeader(message, wsaNamespace, "RelatesTo");
            String destinationAddress = WSAddressing.getDestination(toElement, wsaNamespace, rmManageUrl);
            WSAddressing.checkForNone(destinationAddress, toElement, wsaNamespace);

            // This runs for every non-empty response, including ones whose action was not
            // recognised as RM.
            if (relatesTo == null) {
                WSAddressing.headerRequired("RelatesTo", wsaNamespace, rmManageUrl);
            }
            if ("CreateSequenceResponse".equals(operation)) {
                Element createSequenceResponse =
                        XmlUtils.firstChildNamespaced((Node)body, rmNamespace, operation);
                requireElement(createSequenceResponse, "CreateSequenceResponse",
                               wsaNamespace, rmNamespace, rmManageUrl);
                Element accept = XmlUtils.firstChildNamespaced((Node)createSequenceResponse, rmNamespace,
                                                               "Accept");
                if (accept != null) {
                    Element acksTo = XmlUtils.firstChildNamespaced((Node)accept, rmNamespace, "AcksTo");
                    requireElement(acksTo, "AcksTo", wsaNamespace, rmNamespace, rmManageUrl);
                    Element address = XmlUtils.firstChildNamespaced((Node)acksTo, wsaNamespace, "Address");
                    String incomingDestination = messageInfo.getStringState(ProcessStateKey.WSRM_INCOMING_TO_KEY);
                    String outgoingDestination = messageInfo.getStringState(ProcessStateKey.WSRM_OUTGOING_TO_KEY);

                    requireElement(address, "Address", wsaNamespace, rmNamespace, rmManageUrl);

                    // A null outgoing destination means no To replacement happened on the request,
                    // so the AcksTo must then be anonymous.
                    if (outgoingDestination == null || !outgoingDestination.equals(address.getTextContent())) {
                        // The acksTo address was not replaced in the create sequence, require anonymous
                        requireAnonymousAddress(wsaNamespace, rmNamespace, rmManageUrl, acksTo);
                    } else {
                        // Swap the acks address with the one we got from the source
                        address.setTextContent(incomingDestination);
                        // As after updateToHeader in processNonDestinationRequest, the funnel's
                        // document is set again once the message has been edited.
                        dataFunnel.setDocument(dataFunnel.parseDocument(messageInfo));
                    }
                }
            }
        }

        return incomingRm;
    }


    /**
     * Abort if the role element contains a non-anonymous address.
     *
     * @param wsaNamespace wsa namespace
     * @param rmNamespace rm namespace
     * @param rmManageUrl namespace uri of the soap body
     * @param roleElement the role element
     * @throws ProcessException if the address cannot be read
     * @throws AbortException if the address is not anonymous
     */
    private static void requireAnonymousAddress(final String wsaNamespace,
                                                final String rmNamespace,
                                                final String rmManageUrl,
                                                final Element roleElement)
            throws ProcessException, AbortException {
        final String address = WSAddressing.getAddress(wsaNamespace, roleElement);
        if (!WSAddressing.isAnonymous(address, wsaNamespace)) {
            abort(ResourceBundleWrapper.LOGGING.getString("WSRM_ADDRESS_DISALLOWED", new Object[]{roleElement.getLocalName(), address}),
                  wsaNamespace, rmNamespace, rmManageUrl);
        }
    }

    /**
     * Get the action URL and the Reliable Messaging namespace
     * @param message       soap message context
     * @param wsrmRequired  if true, throw when the message is not recognised as an RM message
     * @param messageInfo   process state info
     * @return              action info; the rm namespace will be null if not a recognized RM message; wsa namespace may also be null
     * @throws ProcessException if the action is missing or not allowed
     */
    private static ActionInfo parseAction(SoapMessage message, boolean wsrmRequired, final ProcessState messageInfo)
            throws ProcessException {
        String wsaNamespace = null;
        String rmNamespace = null;
        String operation = null;
        String action;
        Element actionElement;

        // rmManageUrl is the namespace URI of the SOAP body element. It is passed to the header
        // and SOAPAction checks and to the error builders.
        String rmManageUrl = message.getBody().getNamespaceURI();
        // The current WS-Addressing namespace is tried first, and WSA_04_NAMESPACE only when no
        // Action header exists in it. When neither is present, the required-header error names
        // WSA_NAMESPACE.
        actionElement = WSAddressing.getHeader(message, WSAddressing.WSA_NAMESPACE, "Action");
        if (actionElement != null) {
            wsaNamespace = WSAddressing.WSA_NAMESPACE;
        } else {
            actionElement = WSAddressing.getHeader(message, WSAddressing.WSA_04_NAMESPACE, "Action");
            if (actionElement != null) {
                wsaNamespace = WSAddressing.WSA_04_NAMESPACE;
            } else {
                WSAddressing.headerRequired("Action", WSAddressing.WSA_NAMESPACE, rmManageUrl);
            }
        }

        action = XmlUtils.getElementText(actionElement);

        WSAddressing.checkSoapAction(actionElement, rmManageUrl, messageInfo);

        // Determine the RM version from the action
        if (action.startsWith(RM_1_1_NAMESPACE_PREFIX)) {
            rmNamespace = WsrmConstants.NAMESPACE_WITH_NONE;
        } else if (action.startsWith(RM_1_0_NAMESPACE_PREFIX)) {
            rmNamespace = WsrmConstants.LEGACY_NAMESPACE;
        }

        if (rmNamespace != null) {
            // The version prefixes end in '/', so skipping rmNamespace.length() + 1 characters
            // drops both the namespace and its slash. For a namespace of length n, an action of
            // length n + 15 ending in "/CreateSequence" yields "CreateSequence".
            operation = action.substring(rmNamespace.length() + 1);
        } else {
            // Maybe there is an RM:Sequence header?
            if (message.findHeaderEntry(WsrmConstants.NAMESPACE_WITH_NONE, "Sequence") != null) {
                rmNamespace = WsrmConstants.NAMESPACE_WITH_NONE;
            } else if (message.findHeaderEntry(WsrmConstants.LEGACY_NAMESPACE, "Sequence") != null) {
                rmNamespace = WsrmConstants.LEGACY_NAMESPACE;
            }

            // When the message is not RM and wsrmRequired is false, both rmNamespace and operation
            // stay null. Callers passing false test operation for null before switching on it.
            if (rmNamespace != null) {
                operation = "Sequence";
            } else if (wsrmRequired) {
                throwMissingAction(wsaNamespace, rmManageUrl);
            }
        }
        return new ActionInfo(wsaNamespace, rmNamespace, operation);
    }

    private static void throwInvalidAction(String operation)
            throws ProcessException {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("WSRM_INVALID_ACTION", operation));
    }

    private static void throwMissingAction(String wsaNamespace, String rmManageUrl)
            throws ProcessException {
        // No RM version could be detected here, so the error always names RM 1.1. The
        // AbortException travels wrapped in a ProcessException.
        throw new ProcessException(new AbortException(
                     ErrorInfo.wsrmRequired(wsaNamespace, WsrmConstants.NAMESPACE_WITH_NONE, rmManageUrl)));
    }

    /**
     * Abort the message with the indicated error message if the indicated
     * element is null
     *
     * @param element      element to check
     * @param elementName  name of the element for error message
     * @param wsaNamespace wsa namespace
     * @param rmNamespace  rm namespace
     * @param namespaceUri soap envelope namespace uri
     * @throws AbortException if the element is null
     */
    private static void requireElement(final Element element,
                                       final String elementName,
                                       final String wsaNamespace,
                                       final String rmNamespace,
                                       final String namespaceUri)
            throws AbortException {
        if (element == null) {
            final String msg = ResourceBundleWrapper.LOGGING.getString("WSRM_ELEMENT_NOT_FOUND", elementName);
            abort(msg, wsaNamespace, rmNamespace, namespaceUri);
        }
    }

    /**
     * Abort with the indicated error message
     *
     * @param message message to include
     * @param wsaNamespace wsa namespace
     * @param rmNamespace  rm namespace
     * @param namespaceUri namespace uri of soap message
     * @throws AbortException always
     */
    private static void abort(final String message,
                              final String wsaNamespace,
                              final String rmNamespace,
                              final String namespaceUri)
            throws AbortException {
        // Every abort from this class is reported with createSequenceRefused error info, including
        // those raised while checking responses.
        throw new AbortException(
            ErrorInfo.createSequenceRefused(message, wsaNamespace, rmNamespace, namespaceUri));
    }

    /**
     * Create the default system WS-ReliableMessaging policy.
     *
     * @return the default policy
     * @throws ValidationException if the policy values are invalid
     */
    private static ReliableMessagingPolicy createDefaultPolicy()
            throws ValidationException {
        ReliableMessagingPolicy defaultPolicy = new ReliableMessagingPolicy();

        defaultPolicy.setReferenceName(DEFAULT_POLICY_NAME);
        defaultPolicy.setDisplayName(DEFAULT_POLICY_DISPLAY_NAME);
        // Marks this policy as the system default. onObjectsLoaded recreates it under
        // DEFAULT_POLICY_NAME whenever it is missing after loading.
        defaultPolicy.setSystemDefault(true);

        return defaultPolicy;
    }

    /**
     * Immutable result of parseAction. rmNamespace and operation are null together for a message
     * not recognised as RM. wsaNamespace is set from whichever Action header was found.
     */
    private static final class ActionInfo {
        private final String wsaNamespace;
        private final String rmNamespace;
        private final String operation;

        public ActionInfo(String wsaNamespace, String rmNamespace, String operation) {
            this.wsaNamespace = wsaNamespace;
            this.rmNamespace = rmNamespace;
            this.operation = operation;
        }

        public String getWsaNamespace() {
            return wsaNamespace;
        }

        public String getRmNamespace() {
            return rmNamespace;
        }

        public String getOperation() {
            return operation;
        }
    }
}
