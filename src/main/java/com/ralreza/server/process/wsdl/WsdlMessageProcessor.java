/*
 * Decides whether an incoming SOAP message matches a known WSDL operation and message, records
 * IdpManager events about the outcome, and validates the matched message. processMessage parses
 * the message with a SAX handler or a SOAP object view, chosen by USE_SAX, then reads the
 * operation name and resolves the operation node. It picks the request, response or named fault
 * node and stores it in the ProcessState, then calls validateMessage. validateMessage checks ACL
 * access and then runs envelope, header, body and WS-I checks, using either project-level or
 * message-level switches. ProcessState carries the operation node, matched node, project node and
 * remote policy between calls, so a request must be processed before its response or error, which
 * reuse the operation node the request stored. checkAccess and runPreProcess are static entry
 * points that also work on their own.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.StopParsingException;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.ValidationProcessor;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.wsi.WsiMessageAnalyzer;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Handles processing of a message that may be a valid WSDL operation/message.
 */
public final class WsdlMessageProcessor {

    /**
     * Shared system logger; several methods gate info-level messages behind isDebugEnabled, so
     * those messages appear only when debug is on.
     */
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    private static final PartnerManager PARTNER_MANAGER = PartnerManager.getInstance();

    /**
     * Holds no instance state; everything a call needs travels in the DataFunnel and ProcessState
     * arguments, so one instance can serve many messages.
     */
    public WsdlMessageProcessor() {
    }

    /**
     * Determines if the message being processed is a valid WSDL message and, if it is, validates it.
     *
     * @param funnel document being processed
     * @param processState state of the current process
     * @return matching message node, or null if there is none
     * @throws ConstraintException thrown per IDP
     * @throws ProcessException thrown if there is a problem processing the message
     */
    public Node processMessage(DataFunnel funnel, ProcessState processState)
            throws ConstraintException, ProcessException {
        final IdpManager idpManager = IdpManager.getInstance();
        final DocIdentificationManager docIdManager = DocIdentificationManager.getInstance();
        // exception collects the parse and export failures caught below so they can be examined
        // after the try block; ProcessException and ConstraintException are not caught there and
        // leave the method directly.
        Exception exception = null;
        Node matchingNode = null;
        // Stays null if parsing fails before the operation name is read, and the error path below
        // may then record that null.
        String operationName = null;
        boolean isNoWsdlMatch = false;
        boolean isUnknownFault = false;
        try {
            // A response for an operation the doc identification manager marks as having no
            // response returns null before any parsing happens.
            if (processState.getProcessAs() == ProcessState.ProcessAs.RESPONSE
                    && docIdManager.hasNoResponse(processState.getOperationNode())) {
                return null;
            }
            // USE_SAX is fixed when the class loads, so every call in the process uses the same
            // parsing path.
            SoapMessageView message = USE_SAX ? createSaxMessage(funnel, processState)
                    : createDefaultMessage(funnel, processState);
            // The operation QName comes from the message view and may be null; later code maps
            // null to an empty name or to empty namespace and local parts.
            RuntimeOperation runtimeOperation = message.extractOperation(processState);
            QName name = runtimeOperation.getQName();
            // For requests this looks up the operation and stores it in processState; for
            // responses and errors it reuses the operation the request stored there.
            Node operationNode = resolveOperationNode(runtimeOperation, processState);
            final ProcessState.ProcessAs processAs = processState.getProcessAs();
            // With no operation node, matchingNode stays null, so partner processing and all
            // validation are skipped and only the no-match event can be recorded.
            if (operationNode == null) {
                isNoWsdlMatch = true;
            } else {
                switch (processAs) {
                    case REQUEST:
                        matchingNode = docIdManager.getRequestNode(operationNode);
                        break;
                    case RESPONSE:
                        // The response node is kept even when its root element differs from the
                        // message, so it is still set on processState and validated; the mismatch
                        // only adds the no-WSDL-match event.
                        matchingNode = docIdManager.getResponseNode(operationNode);
                        if (!matchesRootElement((FSMessageNode) matchingNode, name)) {
                            isNoWsdlMatch = true;
                        }
                        break;
                    case ERROR:
                        // A plain SOAP Fault name leaves matchingNode null, so no validation runs.
                        // Any other name is looked up as a named fault message, and a failed
                        // lookup is reported as an unknown fault.
                        if (!name.equals(SoapMessageView.FAULT_NAME)) {
                            matchingNode = docIdManager.getNamedMessage(operationNode, name);
                            if (matchingNode == null) {
                                isUnknownFault = true;
                            }
                        }
                        break;
                }
                // validateMessage reads this node back through processState.getNode(), so it must
                // be stored before that call.
                if (matchingNode != null) {
                    processState.setNode(matchingNode);
                }
                // Partner processing runs for every resolved operation, whether or not a message
                // node matched.
                PARTNER_MANAGER.processSoapMessage(funnel, processState, name);
            }
            if (name == null) {
                operationName = "";
            } else {
                operationName = name.toString();
            }
            // A suspended process skips the no-match event; the unknown-fault and SOAP-fault
            // events below are recorded either way.
            if (isNoWsdlMatch && !processState.isSuspended()) {
                String description = ResourceBundleWrapper.LOGGING.getString("WS_NO_WSDL_MATCH", operationName);
                idpManager.recordNamedValue(IdpCriterion.EVT_NO_WSDL_MATCH.getId(), description,
                        "", processState);
            }
            if (isUnknownFault) {
                idpManager.recordNamedValue(IdpCriterion.EVT_UNKNOWN_SOAP_FAULT.getId(), operationName,
                        "", processState);
            }
            // A fault message is always recorded with its reason text, even when it also matched a
            // named fault node.
            if (message.hasFault()) {
                String description = message.getFaultReason(funnel);
                idpManager.recordNamedValue(IdpCriterion.EVT_SOAP_FAULT.getId(), description, "", processState);
            }

            // The operation is recorded first; only requests then get evaluateOperation, before
            // validation runs.
            if (matchingNode != null) {
                idpManager.recordNamedValue(IdpCriterion.NEW_OPERATION.getId(), operationName, "",
                        processState);
                if (processAs == ProcessState.ProcessAs.REQUEST) {
                    idpManager.evaluateOperation(processState);
                }
                validateMessage(funnel, message, processState, name);
            }
        } catch (LowMemoryException | SAXException | DataFunnelExportException | SOAPException ex) {
            exception = ex;
        }
        // A ConstraintException wrapped anywhere in the cause chain is rethrown as is, so its
        // constraint action is not reduced to a logged error. Only the causes are walked, because
        // the caught exception types themselves are not ConstraintException.
        if (exception != null) {
            // check to see if there is a constraint command embedded in this exception...
            Throwable tempException = exception.getCause();
            while (tempException != null) {
                if (tempException instanceof ConstraintException) {
                    throw (ConstraintException) tempException;
                }
                tempException = tempException.getCause();
            }
            // not a constraint exception, so log it...
            LOG.error("WS_EXCEPTION_MESSAGE", exception);
            try {
                // The failure is reported as a no-WSDL-match event only when the message was not
                // already flagged that way and the process is not suspended. The exception message
                // is the description, or the operation name when the message is null.
                if (!isNoWsdlMatch) {
                    if (!processState.isSuspended()) {
                        String description = exception.getMessage();
                        if (description == null) {
                            description = operationName;
                        }
                        idpManager.recordNamedValue(IdpCriterion.EVT_NO_WSDL_MATCH.getId(), description, "", processState);
                    }
                }
            } catch (LowMemoryException ex) {
                // A low-memory failure while recording becomes a ProcessException; the parse
                // failure itself is otherwise swallowed after logging, and the method returns
                // whatever node matched so far.
                throw new ProcessException(ex);
            } catch (ConstraintException ex) {
                // Links the original parse failure to the constraint raised while recording it, so
                // both remain visible to the caller.
                ex.initCause(exception);
                throw ex;
            }
        }
        return matchingNode;
    }

    /**
     * Returns the operation node for this message and, for requests, prepares processState with it
     * and with any remote policy and context path it names.
     */
    private Node resolveOperationNode(RuntimeOperation runtimeOperation, ProcessState processState)
            throws ProcessException {
        final FSOperationNode node;
        if (processState.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
            node = RuntimeOperation.lookupRuntimeOpNode(processState.getVirtualDirectoryNode(), runtimeOperation);
            // Stored even when null, so a later response or error for this exchange finds no
            // operation and is treated as a no-WSDL match.
            processState.setOperationNode(node);
            if (node == null) {
                return null;
            }
            if (LOG.isDebugEnabled()) {
                LOG.info("WS_OPERATION_FOUND", NamespaceManager.getDisplayPath(node));
            }
            // A disabled operation fails with a ProcessException. processMessage does not catch
            // it, so it reaches that method's caller instead of being recorded as a no-match.
            if (!node.isEnabled()) {
                String displayPath = NamespaceManager.getDisplayPath(node);
                if (LOG.isDebugEnabled()) {
                    LOG.info("WS_DISABLED_OPERATION", displayPath);
                }
                throw new ProcessException(ResourceBundleWrapper.LOGGING
                        .getString("WS_DISABLED_OPERATION", displayPath));
            }
            final String remotePolicyName = node.getRemotePolicyName();
            // Only a non-empty remote policy name sets a policy and context path; an unknown name
            // becomes a ProcessException.
            if ((remotePolicyName != null) && (remotePolicyName.length() > 0)) {
                final CommunicationManager mgr = CommunicationManager.getInstance();
                try {
                    processState.setRemotePolicy(mgr.getPolicyOfType(remotePolicyName, AbstractRemotePolicy.class));
                } catch (PolicyNotFoundException ex) {
                    throw new ProcessException(ex);
                }

                processState.setContextPath(node.getRemotePath());
            }
        } else {
            node = processState.getOperationNode();
        }
        return node;
    }

    /**
     * Creates a SoapMessageView using SAX parsing.
     *
     * @param funnel transformation funnel with document
     * @param processState current state of processing
     * @return the created SoapMessageView
     * @throws DataFunnelExportException if there is a problem accessing or writing the document
     * @throws SAXException any parsing exception
     */
    public SoapMessageView createSaxMessage(DataFunnel funnel, ProcessState processState)
            throws DataFunnelExportException, SAXException {
        // The SaxSoapMessage is both the SAX handler and the resulting message view, filled in as
        // parsing proceeds.
        SaxSoapMessage message = new SaxSoapMessage(processState);
        try {
            // The handler can stop parsing early by throwing StopParsingException. That is treated
            // as success, and the partly parsed message is returned.
            XmlParserPool.parseStream(funnel.getStream(), message, false);
        } catch (StopParsingException ex) {
            // this is only a signal the end element was hit
            return message;
        } catch (UnsupportedEncodingException ex) {
            // Encoding problems and other I/O failures are rethrown as SAXException, which
            // processMessage catches and records.
            throw new SAXException(ResourceBundleWrapper.LOGGING
                    .getString("WS_UNSUPPORTED_ENCODING", ex.getMessage()), ex);
        } catch (IOException ex) {
            throw new SAXException(ex);
        }
        return message;
    }

    /**
     * Creates a SoapMessageView using the non-SAX parsing.
     *
     * @param funnel transformation funnel with document
     * @param processState current state of processing
     * @return the created SoapMessage
     * @throws SOAPException if there is a problem creating the SOAP message
     */
    public SoapMessageView createDefaultMessage(DataFunnel funnel, ProcessState processState)
            throws SOAPException {
        final String contentLanguage = processState.getContentLanguage();
        return new SoapMessage(funnel, processState, false, contentLanguage, "");
    }

    private void validateMessage(DataFunnel funnel, SoapMessageView messageRef,
                                 ProcessState processState, QName operationQName)
            throws ProcessException, ConstraintException {
        // The original funnel is kept because the funnel parameter may be replaced below by a
        // re-parsed copy with XOP content removed.
        final SoapMessageView message = messageRef;
        final DataFunnel origFunnel = funnel;
        try {
            final boolean isLogLevelGreater = LOG.isDebugEnabled();
            if (isLogLevelGreater) {
                LOG.debug("WS_ENTERING_VALIDATION");
            }
            final FSOperationNode operation = processState.getOperationNode();
            // Authorization runs before any validation. A denied user produces an authorization
            // event and a ProcessException, whatever the validation switches say.
            checkAuthorization(processState, operation);
            final FSMessageNode matchingNode = (FSMessageNode) processState.getNode();
            if (matchingNode != null) {
                final NamespaceManager mgr = NamespaceManager.getInstance();
                final FSWsdlProjectNode projectNode = resolveProjectNode(processState, operation, mgr);
                if (isLogLevelGreater) {
                    LOG.info("WS_MESSAGE_FOUND", matchingNode.getDisplayName());
                }
                final boolean doBodyValidation;
                final boolean doHeaderValidation;
                final boolean allowAdditionalHeaders;
                final boolean doEnvelopeValidation;
                final boolean doWsiValidation;
                // Each message either follows its project's five switches or uses its own; the
                // switches are never mixed between the two sources.
                if (matchingNode.isUseProjectSettings()) {
                    doBodyValidation = projectNode.isBodyValidation();
                    doHeaderValidation = projectNode.isHeaderValidation();
                    allowAdditionalHeaders = projectNode.isAllowAdditionalHeaders();
                    doEnvelopeValidation = projectNode.isEnvelopeValidation();
                    doWsiValidation = projectNode.isWsiValidation();
                } else {
                    doBodyValidation = matchingNode.isBodyValidation();
                    doHeaderValidation = matchingNode.isHeaderValidation();
                    allowAdditionalHeaders = matchingNode.isAllowAdditionalHeaders();
                    doEnvelopeValidation = matchingNode.isEnvelopeValidation();
                    doWsiValidation = matchingNode.isWsiValidation();
                }
                // When envelope, header and body validation are all on, one full-document
                // validation against the WSDL schemas covers all three, so the separate header
                // pass is skipped and the body pass only checks the root element and detail
                // entries.
                final boolean validateSoapMessage =
                        doEnvelopeValidation && doHeaderValidation && doBodyValidation;
                Map<String, Schema> schemas = null;
                // When the message node has a plain buffer, the first WsdlInfo parsed from it
                // supplies the schemas. Otherwise they come from the project's cached WSDL.
                byte[] plainBuffer = NodeTypes.getPlainBuffer(matchingNode);
                WsdlInfo tempWsdlInfo = null;
                if (plainBuffer != null) {
                    tempWsdlInfo = WsdlInfo.parse(plainBuffer)[0];
                }
                // When the process ignores the body but header or body validation is on, the
                // document is parsed into a new funnel and its XOP content is removed, and all
                // later validation uses that copy.
                if ((doBodyValidation || doHeaderValidation) && processState.isIgnoreBody()) {
                    final DataFunnel newFunnel = new DataFunnel(null, origFunnel.getTaskList());
                    newFunnel.setDocument(origFunnel.parseDocument(processState));
                    ValidationProcessor.removeXop(newFunnel, processState);
                    funnel = newFunnel;
                }
                if (doEnvelopeValidation) {
                    if (isLogLevelGreater) {
                        LOG.debug("WS_ENVELOPE_VALIDATING");
                    }
                    // Full validation uses copies of the WSDL schemas. Envelope-only validation
                    // uses the shared WsdlInfo.schemaCache, whose contents are not changed here.
                    if (validateSoapMessage) {
                        if (tempWsdlInfo != null) {
                            schemas = tempWsdlInfo.getSchemaCopies();
                        } else {
                            // need to get the schema from cached wsdl
                            schemas = mgr.getCachedWsdl(projectNode).getSchemaCopies();
                        }
                    } else {
                        schemas = WsdlInfo.schemaCache;
                    }
                    ValidationProcessor.validateDocument(funnel, processState, null, schemas,
                            schemas, false, false, "");
                    // After the envelope validates, any body content the message view still
                    // reports is rejected with the WS_SOAP_TRAILER text.
                    if (message.hasBodyContent()) {
                        final String errorMessage = ResourceBundleWrapper.LOGGING
                                .getString("WS_SOAP_TRAILER");
                        throw new ProcessException(errorMessage);
                    }
                    if (isLogLevelGreater) {
                        LOG.debug("WS_ENVELOPE_VALIDATED");
                    }
                }
                // The header name check runs even when envelope validation is off, because
                // rejecting undeclared headers depends only on allowAdditionalHeaders.
                final Set<QName> headerElemNames =
                        checkHeaders(message, isLogLevelGreater, matchingNode, doHeaderValidation,
                                allowAdditionalHeaders);
                if (validateSoapMessage) {
                    // do nothing, leave it to validation processor since it validates it
                } else { // doing header or body only validation
                    // If envelope-only validation left the shared schemaCache in schemas, it is
                    // replaced here by the WSDL schemas before header or body validation.
                    if (doHeaderValidation || doBodyValidation) {
                        if (tempWsdlInfo != null) {
                            schemas = tempWsdlInfo.getSchemaCopies();
                        } else {
                            schemas = mgr.getCachedWsdl(projectNode).getSchemaCopies();
                        }
                    }
                    if (doHeaderValidation) {
                        validateHeaders(message, processState, funnel, schemas, headerElemNames);
                    }
                }
                // Body validation runs in both modes; with full validation it only checks the root
                // element and the number of detail entries.
                if (doBodyValidation) {
                    validateBody(message, processState, operationQName, funnel, matchingNode,
                            validateSoapMessage, schemas);
                }
                // WS-I validation always comes last and runs against the same funnel, which may be
                // the XOP-stripped copy.
                validateWsi(processState, funnel, isLogLevelGreater, projectNode, doWsiValidation);
            }
            if (isLogLevelGreater) {
                LOG.debug("WS_LEFT_VALIDATION");
            }
        } catch (UnboundNodeException e) {
            throw new ProcessException(e);
        } catch (ConstraintException | ProcessException e) {
            //we need to throw this out completely
            throw e;
        } catch (Exception e) {
            LOG.severe("validation exception", e);
            throw new ProcessException(e);
        }
    }

    /**
     * Returns null only when additional headers are allowed and header validation is off.
     * validateHeaders runs only when header validation is on, so it always receives a non-null
     * set.
     */
    private Set<QName> checkHeaders(SoapMessageView message, boolean isLogLevelGreater,
                                    FSMessageNode matchingNode, boolean doHeaderValidation, boolean allowAdditionalHeaders)
            throws ProcessException {
        Set<QName> headerElemNames = null;
        if (!allowAdditionalHeaders || doHeaderValidation) {
            headerElemNames = toQNameSet(matchingNode.getHeaders());
            if (isLogLevelGreater) {
                LOG.debug("WS_HEADER_CHECKING");
            }
            // The message's actual header names are checked against the names the message node
            // declares.
            checkHeaderNames(message.getHeaderEntryNames(), headerElemNames, allowAdditionalHeaders, doHeaderValidation);
            if (isLogLevelGreater) {
                LOG.debug("WS_HEADER_CHECKED");
            }
        }
        return headerElemNames;
    }

    private void validateHeaders(SoapMessageView message, ProcessState processState,
                                 DataFunnel funnel, Map<String, Schema> schemaCache, Set<QName> headerElemNames)
            throws Exception {
        // Validates each declared header element found in the message; headers the node does not
        // declare are passed over here.
        if (LOG.isDebugEnabled()) {
            LOG.debug("WS_HEADER_VALIDATING");
        }
        validateElements(funnel, processState, message.getHeader(funnel),
                schemaCache, headerElemNames);
        if (LOG.isDebugEnabled()) {
            LOG.debug("WS_HEADER_VALIDATED");
        }
    }

    private void validateBody(SoapMessageView message, ProcessState processState, QName operationQName,
                              DataFunnel funnel, FSMessageNode matchingNode, boolean validateSoapMessage,
                              Map<String, Schema> schemaCache) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("WS_BODY_VALIDATING");
        }
        // The body root must match the message node's element, for example {urn:a}Foo against
        // {urn:a}Foo. A null operation name is compared as an empty namespace and local part and
        // therefore fails against any named element.
        if (!matchesRootElement(matchingNode, operationQName)) {
            String operationName = operationQName == null ? "" : operationQName.toString();
            throw new ProcessException(ResourceBundleWrapper.LOGGING
                    .getString("WS_INVALID_ROOT_ELEMENT", operationName));
        }
        if (!validateSoapMessage) {
            // For a fault only the first child of the fault detail is validated; otherwise only
            // the first child of the body. This step is skipped when full-document validation
            // already covered the body.
            validateChildElement(funnel, processState,
                    message.hasFault() ? message.getFaultDetail(funnel)
                            : message.getBody(funnel), schemaCache);
        }

        // More than one detail entry is rejected even when the schema validation above passed.
        if (message.hasMultipleDetailEntries()) {
            final String detailMultiPartError = ResourceBundleWrapper.LOGGING
                    .getString("WS_MULTI_PART");
            throw new ProcessException(detailMultiPartError);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("WS_BODY_VALIDATED");
        }
    }

    private void validateWsi(ProcessState processState, DataFunnel funnel, boolean isLogLevelGreater,
                             FSWsdlProjectNode projectNode, boolean doWsiValidation) throws Exception {
        if (doWsiValidation) {
            if (isLogLevelGreater) {
                LOG.debug("WS_WSI_VALIDATING");
            }
            runWsiValidation(funnel, processState, projectNode);
            if (isLogLevelGreater) {
                LOG.debug("WS_WSI_VALIDATED");
            }
        }
    }

    private FSWsdlProjectNode resolveProjectNode(ProcessState processState, FSOperationNode operation,
                                                 NamespaceManager mgr) throws UnboundNodeException {
        final FSWsdlProjectNode projectNode;
        // A project node already set in processState takes priority; otherwise the namespace
        // manager finds the project that owns the operation.
        if (processState.getProjectNode() == null) {
            projectNode = (FSWsdlProjectNode) mgr.getProjectOf(operation);
        } else {
            projectNode = (FSWsdlProjectNode) processState.getProjectNode();
        }
        return projectNode;
    }

    private void checkAuthorization(ProcessState processState, FSOperationNode operation)
            throws ConstraintException, LowMemoryException, ProcessException {
        // The same "WS_UNAUTHORIZED" text is used for both the recorded event and the thrown
        // exception.
        if (!checkAccess(processState.getAccessUser(), operation.getAclPolicyName(),
                operation.getDisplayName(), processState)) {
            final IdpManager mgr = IdpManager.getInstance();
            mgr.recordNamedValue(IdpCriterion.EVT_AUTHORIZATION_ERROR.getId(),
                    ResourceBundleWrapper.LOGGING.getString("WS_UNAUTHORIZED"), "", processState);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("WS_UNAUTHORIZED"));
        }
    }

    /**
     * Checks whether the given user has access according to the given ACL policy.
     *
     * @param user     user to check against
     * @param aclPolicyName ACL policy associated with the entity undergoing the access control
     */
    public static boolean checkAccess(final AccessUser user, final String aclPolicyName,
                                      final String nodeDisplayName, final ProcessState state) {
        final boolean isLogLevelGreater = LOG.isDebugEnabled();
        boolean result = true;
        // An empty or null policy name grants access without consulting AccessManager; only a
        // debug message notes that no ACL is associated.
        if (!StringUtils.isEmpty((CharSequence) aclPolicyName)) {
            String username = "";
            if (user != null) {
                username = user.getUsername();
            }
            // result is cleared before the check, so a ValidationException from AccessManager
            // denies access and logs it only at info level.
            result = false;
            try {
                // The client host, request path and HTTP method from the process state are passed
                // to the ACL check along with the user and policy name; a null user is passed
                // through, and only the logged username falls back to an empty string.
                result = AccessManager.getInstance().checkAclAccess(user, aclPolicyName, state.getClientHost(), state.getRequestPath(), state.getHttpMethod(), state);
                if (!result) {
                    LOG.warning("WS_ACL_REJECT_USER", new Object[]{username, aclPolicyName});
                }
            } catch (ValidationException ve) {
                LOG.info("WS_ACL_UNKNOWN_ERR", new Object[]{username, aclPolicyName});
            }
            if (result) {
                if (isLogLevelGreater) {
                    LOG.debug("WS_ACL_ALLOW_USER", new Object[]{username, aclPolicyName});
                }
            }
        } else {
            if (isLogLevelGreater) {
                LOG.info("WS_ACL_NO_ACL_ASSOCIATED", nodeDisplayName);
            }
        }
        return result;
    }

    /**
     *
     * @param qNames array of QName objects
     * @return Set of QName objects
     */
    private Set<QName> toQNameSet(QName[] qNames) {
        // Duplicate names in the array collapse into one entry, so a header declared twice is
        // expected only once by checkHeaderNames.
        final Set<QName> qNameSet = new HashSet<>();
        Collections.addAll(qNameSet, qNames);
        return qNameSet;
    }

    /**
     * Compares only namespace URI and local part, so a prefix difference such as a:Foo against
     * b:Foo in the same namespace still matches.
     */
    private boolean matchesRootElement(FSMessageNode matchingNode, QName operationQName) {
        final String localPart = operationQName == null ? "" : operationQName.getLocalPart();
        final String namespaceUri = operationQName == null ? "" : operationQName.getNamespaceURI();
        final QName bodyElement = matchingNode.getQName();
        return bodyElement.getLocalPart().equals(localPart)
                && bodyElement.getNamespaceURI().equals(namespaceUri);
    }

    private void checkHeaderNames(List<QName> headerEntryNames, Set<QName> headerElemNames,
                                  boolean allowAdditionalHeaders, boolean doHeaderValidation) throws ProcessException {
        // Works on a copy so that removing seen names leaves headerElemNames intact for the later
        // per-element validation.
        final Set<QName> headerNameCopy = new HashSet<>(headerElemNames);
        // Example: declared {A, B} and message headers A and C. With additional headers
        // disallowed, C fails at once. With them allowed and header validation on, C is accepted,
        // B is left over and the count check fails.
        for (QName checkName : headerEntryNames) {
            if (!allowAdditionalHeaders && !headerElemNames.contains(checkName)) {
                String errorMessage = ResourceBundleWrapper.LOGGING.getString("WS_INVALID_HEADER_ELEMENT",
                        new Object[]{checkName});
                throw new ProcessException(errorMessage);
            }
            // it's kosher, remove it from the working copy (it's okay if it's not there)
            headerNameCopy.remove(checkName);
        }
        // leftovers are expected headers that the message does not contain
        if (doHeaderValidation && headerNameCopy.size() > 0) {
            String errorMessage = ResourceBundleWrapper.LOGGING
                    .getString("WS_INVALID_NUMBER_OF_HEADER_ELEMENTS");
            throw new ProcessException(errorMessage);
        }
    }

    private void validateElement(DataFunnel funnel, ProcessState processState,
                                 Element element, Map<String, Schema> schemaCache) throws Exception {
        final boolean isLogLevelG = LOG.isDebugEnabled();
        if (isLogLevelG) {
            LOG.info("WS_ELEMENT_VALIDATING", element.getTagName());
        }
        // One schema map is passed for both schema arguments, and only the given element is
        // validated rather than the whole document.
        ValidationProcessor.validateDocument(funnel, processState, element, schemaCache, schemaCache, false,
                false, "");
        if (isLogLevelG) {
            LOG.debug("WS_ELEMENT_VALIDATED");
        }
    }

    /**
     * Validates each child element whose name is among the given header names.
     *
     * @param funnel
     * @param element
     * @param headerElemNames
     * @throws Exception
     */
    private void validateElements(DataFunnel funnel, ProcessState processState,
                                  Element element, Map<String, Schema> schemaCache, Set<QName> headerElemNames) throws Exception {
        // A message without a header element validates nothing here; the missing-header check has
        // already run in checkHeaderNames.
        if (element != null) {
            //first iterate through all elements
            for (Element headerElem = XmlUtils.firstChildElement(element); headerElem != null;
                 headerElem = XmlUtils.nextSiblingElement(headerElem)) {
                // Header elements are matched by namespace and local name, the same way
                // checkHeaderNames compares entry names.
                if (headerElemNames.contains(new QName(headerElem.getNamespaceURI(),
                        headerElem.getLocalName()))) {
                    validateElement(funnel, processState, headerElem, schemaCache);
                }
                // do nothing, we accept it
            }
        }
    }

    private void validateChildElement(DataFunnel funnel, ProcessState processState,
                                      Element element, Map<String, Schema> schemaCache) throws Exception {
        // Only the first child element is validated; any later siblings are not checked by this
        // method.
        final Element validationElement = XmlUtils.firstChildElement(element);
        if (validationElement != null) {
            validateElement(funnel, processState, validationElement, schemaCache);
        }
    }

    private void runWsiValidation(DataFunnel funnel, ProcessState processState,
                                  FSWsdlProjectNode projectNode) throws Exception {
        WsiMessageAnalyzer.validate(funnel, processState, projectNode);
    }

    /**
     * Runs the request or response pre-process if defined within the given node.
     * @param matchingNode matching node with request/response pre-processing
     * @param processAs type of pre-processing to run
     * @param funnel document to validate
     * @param processState state of the process
     * @throws ConstraintException thrown per IDP
     * @throws ProcessException     thrown if there was a problem performing the validation
     */
    public static void runPreProcess(final FSWsdlProjectNode matchingNode,
                                     final ProcessState.ProcessAs processAs, final DataFunnel funnel,
                                     final ProcessState processState) throws ConstraintException, ProcessException {
        boolean runPreProcess;
        String processName = null;
        // processType keeps this default only when no pre-process applies, and in that case it is
        // never used.
        ProcessType processType = ProcessType.TASK_LIST_GROUP;
        DebugProcessContext preProcessContext;
        runPreProcess = false;
        preProcessContext = null;
        // Requests use the request pre-process. Responses and errors share the response
        // pre-process, and each runs only when the node enables it.
        if ((processAs == ProcessState.ProcessAs.REQUEST) && matchingNode.isProcessRequest()) {
            processName = matchingNode.getRequestProcessName();
            processType = matchingNode.getRequestProcessType();
            runPreProcess = true;
            preProcessContext = DebugProcessContext.WSDL_REQUEST_PRE_PROCESS;
        } else if ((processAs == ProcessState.ProcessAs.RESPONSE || processAs == ProcessState.ProcessAs.ERROR)
                && matchingNode.isProcessResponse()) {
            processName = matchingNode.getResponseProcessName();
            processType = matchingNode.getResponseProcessType();
            runPreProcess = true;
            preProcessContext = DebugProcessContext.WSDL_RESPONSE_PRE_PROCESS;

        }
        if (runPreProcess) {
            // Runs the named task list with a debug context that tells a request pre-process apart
            // from a response pre-process.
            DocIdentificationManager.runTaskList(processName, processType, funnel, processState, preProcessContext);
        }

    }

    /**
     * Defaults to true when the property is absent. Any value other than exactly "true", such as
     * "TRUE", selects the SOAP object path instead of SAX.
     */
    private static final boolean USE_SAX =
            "true".equals(System.getProperty("com.ralreza.server.process.wsdl.useSax", "true"));

}
