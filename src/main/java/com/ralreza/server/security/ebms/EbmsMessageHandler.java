package com.ralreza.server.security.ebms;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.AbstractContentHandler;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestHandlerType;
import com.ralreza.server.listener.mime.CachingMimeBodyPart;
import com.ralreza.server.listener.mime.ContentTypeParser;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.listener.mime.MimePartDataSource;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.Ebms;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.SoapEncryptor;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.VerificationRequest;
import com.ralreza.server.security.XmlSecurityPolicy;
import com.ralreza.server.security.XmlSignaturePolicy;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles ebXML Messaging messages, including sending and processing of acknowledgments and message error messages.
 */
public final class EbmsMessageHandler {
    /**
     * The instance is created on the first getInstance call, and JVM class initialisation
     * guarantees it happens once. Creating it also starts the async MDN thread.
     */
    private static class SingletonHolder {
        public static final EbmsMessageHandler INSTANCE = new EbmsMessageHandler();
    }

    private static final CodecPool requestFilter = CodecPool.getInstance();

    private static final String TRANSFER_ENCODING = "8bit";
    private static final String MANIFEST_FILE_NAME = "ebms.xml";
    private static final String PAYLOAD_CONTENT_ID = "payload";
    private static final String EBXML_SOAP_ACTION = "ebXML";

    /**
     * 60 seconds. It is used both as the idle wait and as the retry delay, which run() converts to
     * 60000 ms.
     */
    private static final long ASYNC_RETRY_DELAY_SECONDS = TimeUnit.MINUTES.toSeconds(1);
    private static final int MAX_ATTEMPTS = 3;
    private static final int MAX_QUEUE_SIZE = 100;

    /**
     * Items waiting for their first send. Both lists are only touched under queueLock, and
     * together they hold at most MAX_QUEUE_SIZE items.
     */
    private static final LinkedList<PendingMdn> pendingMdns = new LinkedList<>();
    /**
     * Items whose send failed, each waiting for its nextAttemptMillis.
     */
    private static final LinkedList<PendingMdn> retryMdns = new LinkedList<>();
    private static AsyncMdnThread asyncMdnThread;
    private static final Object queueLock = new Object();

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * asyncMdnThread is static but is started only here. That is exactly once, through the holder.
     */
    private EbmsMessageHandler() {
        asyncMdnThread = new AsyncMdnThread();
        asyncMdnThread.start();
    }

    public static EbmsMessageHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void processOutbound(Ebms ebms, DataFunnel dataFunnel, ProcessState context) throws SecurityProcessingException {
        if (context.getProcessAs().isRequest()) {
            buildOutbound(ebms, dataFunnel, context);
        } else {
            verifyAcknowledgment(ebms, dataFunnel, context);
        }
    }

    /**
     * Builds the outbound ebXML message.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @throws com.ralreza.server.security.SecurityProcessingException thrown for any errors that occur while processing the message
     */
    private static void buildOutbound(Ebms ebms, DataFunnel funnel, ProcessState context) throws SecurityProcessingException {
        try {
            // Read before buildMimeBody runs, because buildMimeBody replaces the state's content
            // type with the multipart/related one. The payload part keeps the original content
            // type.
            String payloadContentType = context.getContentType();
            String transferEncoding = TRANSFER_ENCODING;
            AttachmentList attachments = buildMimeBody(context);

            // Create empty document.
            DocumentBuilderPool builderPool = DocumentBuilderPool.getInstance();
            // The builder goes back to the pool right after creating the document. The document
            // stays in use.
            DocumentBuilder docBuilder = builderPool.acquire();
            Document document = docBuilder.newDocument();
            builderPool.release(docBuilder);

            // The header value includes quotes: "ebXML".
            context.getHeadersForWrite().replace("SOAPAction", "\"" + EBXML_SOAP_ACTION + "\"");

            // Add attachment for the SOAP payload.
            CachingMimeBodyPart payloadPart = new CachingMimeBodyPart();
            payloadPart.setContentID("<" + PAYLOAD_CONTENT_ID + ">");
            payloadPart.setContentType(payloadContentType);
            payloadPart.setTransferEncoding(TRANSFER_ENCODING);
            // The payload is copied out of the funnel before setDocument below replaces the funnel
            // content with the new empty envelope. Reversing these steps would attach the empty
            // envelope as the payload.
            payloadPart.loadFromFunnel(funnel, transferEncoding);
            attachments.addBody(payloadPart);

            funnel.setDocument(document);
            funnel.setMimeContent(attachments);
            EbmsHeader headerBuilder = new EbmsHeader(funnel, context, true, null);

            // Build SOAP message with an ebMS header.
            List referencedPartIds = new ArrayList();

            headerBuilder.setFromParty(ebms.getLocalId(), ebms.getLocalIdType());
            headerBuilder.setFromRole(ebms.getLocalRole());
            headerBuilder.setToParty(ebms.getRemoteId(), ebms.getRemoteIdType());
            headerBuilder.setToRole(ebms.getRemoteRole());
            headerBuilder.setCpaId(ebms.getCpaId());
            // A fresh conversation id for each outbound message. The acknowledgment must echo it.
            headerBuilder.setConversationId(generateUuid());
            headerBuilder.setService(ebms.getService(), ebms.getServiceType());
            headerBuilder.setAction(ebms.getAction());
            // Form: "<random UUID>@<host name>".
            headerBuilder.setMessageId(createMessageId());
            if (ebms.isExpires()) {
                headerBuilder.setTimeToLive(ebms.getTimeToLiveMillis());
            }
            headerBuilder.setDuplicateElimination(ebms.isDuplicateElimination());
            headerBuilder.setAckRequested(ebms.isAcknowledgment(), ebms.isVerify());
            headerBuilder.setSyncReply(ebms.isSyncReply());

            // Add attachment Ids
            for (MimePart part : attachments.getParts()) {
                referencedPartIds.add(part.getPartId());
            }
            headerBuilder.setPayloadReferences((String[]) referencedPartIds.toArray(new String[0]));

            // Security is applied only after the header and payload references are complete, so a
            // signature covers them.
            applySecurity(funnel, context, ebms);

            // Save outgoing message info so the acknowledgment can be matched up later.
            MessageInfo info = new MessageInfo(headerBuilder);

            context.putState(ProcessStateKey.EBMS_SENDER_INFO, info);
        } catch (Exception ex) {
            throw new SecurityProcessingException(ex);
        }
    }

    /**
     * Ensures the SWA MIME type is set as a request filter in the process state.
     *
     * @param state the process state
     * @return the SWA MIME type filter in the process state.
     */
    private static AbstractContentHandler ensureMimeHandler(ProcessState state) {
        // A null filter stays null, and the caller then falls back to a standalone parser. A
        // non-SwA filter is returned to the pool before it is replaced.
        RequestHandler filter = state.getRequestFilter();

        if (filter != null && filter.getType() != RequestHandlerType.SWA) {
            // create a new filter
            requestFilter.release(filter);
            filter = requestFilter.acquireSwaFilter();
            state.setRequestFilter(filter);
        }
        return (AbstractContentHandler) filter;
    }

    /**
     * Builds a MIME multi-part body for a SOAP message.
     *
     * @param state the process state
     * @return an attachment list
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
     */
    private static final AttachmentList buildMimeBody(ProcessState state) throws MessagingException, IOException {
        AbstractContentHandler filter = ensureMimeHandler(state);

        MimePartDataSource dataSource = new MimePartDataSource();
        CachingMimeBodyPart soapMimePart = new CachingMimeBodyPart();
        String transferEncoding = TRANSFER_ENCODING;
        ContentTypeParser wssParser;

        // Without a request filter the parser is not registered with the state. It is only
        // returned as the attachment list.
        if (filter == null) {
            wssParser = new ContentTypeParser();
        } else {
            wssParser = (ContentTypeParser) filter.getConfig();
        }

        String soapMimeBodyPartCID = MANIFEST_FILE_NAME;
        soapMimePart.setContentID("<" + soapMimeBodyPartCID + ">");
        soapMimePart.setContentType("text/xml; charset=\"utf-8\"");
        soapMimePart.setTransferEncoding(TRANSFER_ENCODING);
        soapMimePart.loadFromBytes(new byte[0], transferEncoding);
        dataSource.setSubType("related");
        dataSource.addBodyPart(soapMimePart);

        wssParser.setMultipart(dataSource);
        wssParser.setRootPart(soapMimePart);

        ContentType ct = new javax.mail.internet.ContentType(dataSource.getContentType());
        // start holds the root part's Content-ID as the part is labelled, <ebms.xml>.
        ct.setParameter("start", "<" + soapMimeBodyPartCID + ">");
        ct.setParameter("type", "text/xml");
        // ContentType.toString() may fold long parameter lists onto continuation lines with CRLF
        // and a tab. Removing that sequence keeps the header on one line.
        state.setContentTypeHeader(ct.toString().replace("\r\n\t", ""));
        // The parser itself serves as the attachment list. Its first part is the empty root part
        // added above.
        return wssParser;
    }

    /**
     * Verifies the acknowledgment for a message sent by this server.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @throws com.ralreza.server.security.SecurityProcessingException thrown when an exception occurs while processing the acknowledgment
     */
    private static void verifyAcknowledgment(Ebms ebms, DataFunnel funnel, ProcessState context) throws SecurityProcessingException {
        MessageInfo senderInfo = (MessageInfo) context.getStateValue(ProcessStateKey.EBMS_SENDER_INFO);

        try {
            // Checked when a synchronous acknowledgment is configured, or whenever the response
            // has a body. An empty response with asynchronous or no acknowledgment passes
            // unchecked.
            if ((ebms.isAcknowledgment() && ebms.isSyncReply()) || funnel.getSize() > 0) {
                verifyAckFields(senderInfo, ebms, funnel, context);
            }
        } catch (Exception ex) {
            throw new SecurityProcessingException(ex);
        }
    }

    /**
     * Verifies the acknowledgment fields for a message sent by this server.
     *
     * @param senderInfo the sender's message info
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @throws com.ralreza.server.security.SecurityProcessingException thrown when an exception occurs while processing the acknowledgment
     */
    private static void verifyAckFields(MessageInfo senderInfo, Ebms ebms, DataFunnel funnel, ProcessState context)
        throws SecurityProcessingException
    {
        EbmsHeader headerProcessor = null;

        try {
            // throwProcessingFailure always throws, so headerProcessor is non-null past this
            // block.
            headerProcessor = new EbmsHeader(funnel, context);
        } catch (Exception ex) {
            throwProcessingFailure(ex, "EBMS_PARSE_FAILED");
        }

        String localId = ebms.getLocalId();
        String localIdType = ebms.getLocalIdType();
        String localRole = ebms.getLocalRole();
        String remoteId = ebms.getRemoteId();
        String remoteIdType = ebms.getRemoteIdType();
        String remoteRole = ebms.getRemoteRole();
        String cpaId = ebms.getCpaId();

        // Fixed values for an acknowledgment: service and action are always these. The empty
        // serviceType means the service type check below never triggers.
        String service = "urn:oasis:names:tc:ebxml-msg:service";
        String serviceType = "";
        String action = "Acknowledgment";
        String conversationId = senderInfo.getConversationId();
        String messageId = senderInfo.getMessageId();

        // Fields to verify
        String expectedToId = headerProcessor.getFromPartyId();
        String expectedToIdType = headerProcessor.getFromPartyIdType();
        String expectedToRole = headerProcessor.getFromRole();

        String expectedFromId = headerProcessor.getToPartyId();
        String expectedFromIdType = headerProcessor.getToPartyIdType();
        String expectedFromRole = headerProcessor.getToRole();

        String expectedCpaId = headerProcessor.getCpaId();
        String expectedService = headerProcessor.getService();
        String expectedServiceType = headerProcessor.getServiceType();
        String expectedAction = headerProcessor.getAction();
        String expectedConversationId = headerProcessor.getConversationId();
        String expectedRefToMessageId = headerProcessor.getRefToMessageId();
        String expectedRefToMessage = headerProcessor.getAckRefToMessageId();

        // A null or empty configured value turns off that check. Header values are only compared
        // against values that are configured.
        if (!StringUtils.isEmpty(localId) && !localId.equals(expectedFromId)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"To", localId, expectedFromId});
        }

        if (!StringUtils.isEmpty(localIdType) && !localIdType.equals(expectedFromIdType)) {
            throwLocalizedError("EBMS_TYPE_MISMATCH", new Object[]{"To", localIdType, expectedFromIdType});
        }

        if (!StringUtils.isEmpty(localRole) && !localRole.equals(expectedFromRole)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"To", localRole, expectedFromRole});
        }

        if (!StringUtils.isEmpty(remoteId) && !remoteId.equals(expectedToId)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"From", remoteId, expectedToId});
        }

        if (!StringUtils.isEmpty(remoteIdType) && !remoteIdType.equals(expectedToIdType)) {
            throwLocalizedError("EBMS_TYPE_MISMATCH", new Object[]{"From", remoteIdType, expectedToIdType});
        }

        if (!StringUtils.isEmpty(remoteRole) && !remoteRole.equals(expectedToRole)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"From", remoteRole, expectedToRole});
        }

        if (!StringUtils.isEmpty(cpaId) && !cpaId.equals(expectedCpaId)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"CPAId", cpaId, expectedCpaId});
        }

        if (!StringUtils.isEmpty(service) && !service.equals(expectedService)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"Service", service, expectedService});
        }

        if (!StringUtils.isEmpty(serviceType) && !serviceType.equals(expectedServiceType)) {
            throwLocalizedError("EBMS_TYPE_MISMATCH", new Object[]{"Service", serviceType, expectedServiceType});
        }

        if (!StringUtils.isEmpty(action) && !action.equals(expectedAction)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"Action", action, expectedAction});
        }

        // No empty-value guard here, so senderInfo must exist. buildOutbound stores it under
        // EBMS_SENDER_INFO on the request side, and without it senderInfo is null.
        if (!conversationId.equals(expectedConversationId)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"ConversationId", conversationId, expectedConversationId});
        }

        // RefToMessageId is compared only when the response carries one. The Acknowledgment
        // element's reference below is required when acknowledgments are configured.
        if (!StringUtils.isEmpty((CharSequence) expectedRefToMessageId) && !messageId.equals(expectedRefToMessageId)) {
            throwLocalizedError("EBMS_MISMATCH", new Object[]{"RefToMessageId", messageId, expectedRefToMessageId});
        }

        if (ebms.isAcknowledgment()) {
            if (!headerProcessor.hasAcknowledgment()) {
                throwLocalizedError("EBMS_ELEMENT_NOT_FOUND", new Object[]{"Acknowledgment"});
            }

            if (!messageId.equals(expectedRefToMessage)) {
                throwLocalizedError("EBMS_MISMATCH", new Object[]{"RefToMessageId", messageId, expectedRefToMessage});
            }
        }

        if (ebms.isVerify()) {
            try {
                verifySignature(funnel, context, ebms.getVerifyPolicy());
            } catch (Exception ex) {
                throwProcessingFailure(ex, "EBMS_VERIFY_FAILED");
            }
        }

        // A verified acknowledgment is consumed: the response body, headers and content type are
        // emptied.
        funnel.setBytes(new byte[0]);
        context.setResponseHeaders(new MultiMap());
        context.setContentTypeHeader(null);
    }

    /**
     * Applies security to SOAP bodies.
     *
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param ebms the configured ebms
     * @throws com.ralreza.server.security.SecurityException
     * @throws com.ralreza.server.process.DataFunnelExportException
     */
    private static void applySecurity(DataFunnel funnel, ProcessState context, Ebms ebms)
        throws com.ralreza.server.security.SecurityException, DataFunnelExportException
    {
        // Signing precedes encryption, so the signature covers the content before it is encrypted.
        if (ebms.isSign()) {
            signMessage(funnel, context, ebms.getSignPolicy());
        }
        if (ebms.isEncrypt()) {
            encryptPayload(funnel, context, ebms.getEncryptPolicy());
        }
    }

    /**
     * Encrypts a SOAP body.
     *
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param policyName the encryption policy name
     * @throws com.ralreza.server.security.SecurityException
     */
    private static void encryptPayload(DataFunnel funnel, ProcessState context, String policyName)
        throws com.ralreza.server.security.SecurityException
    {
        SecurityPolicyManager policyManager = SecurityPolicyManager.getInstance();
        SoapEncryptor encryptor = SoapEncryptor.getInstance();
        EncryptionPolicy policy = policyManager.getEncryptionPolicy(policyName);
        XmlSecurityPolicy xpolicy = WsTrustSupport.createSecurityContext(
            funnel, context, policy, new String[]{}, new Map[]{}, true, true,
            4, 1);

        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("EBMS_ENCRYPTING");
        }
        encryptor.encrypt(xpolicy);
    }

    /**
     * Processes inbound SOAP request.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @throws com.ralreza.server.security.SecurityProcessingException
     */
    public void processInbound(Ebms ebms, DataFunnel funnel, ProcessState context) throws SecurityProcessingException {
        FSVirtualDirectoryNode server = context.getVirtualDirectoryNode();
        // Without a directory node, proxy mode is assumed
        boolean proxyMode = (server != null ? server.isProxyMode() : true);

        if (context.getProcessAs().isRequest()) {
            verifyInbound(ebms, funnel, context, proxyMode);
        } else {
            sendAcknowledgment(ebms, funnel, context);
        }
    }

    /**
     * Verifies the inbound SOAP message.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param proxyMode if {@code true} then forward the payload to the endpoint; if {@code false} then act as an end point
     * @throws com.ralreza.server.security.SecurityProcessingException
     */
    private static void verifyInbound(Ebms ebms, DataFunnel funnel, ProcessState context, boolean proxyMode) throws SecurityProcessingException {
        EbmsHeader headerProcessor = null;

        try {
            // EbmsException from header parsing is rethrown so the outer catch turns it into a
            // MessageError MDN. Any other parse failure becomes a SecurityProcessingException,
            // which leaves this method without any MDN being sent.
            try {
                headerProcessor = new EbmsHeader(funnel, context);
            } catch (EbmsException ex) {
                // rethrow
                throw ex;
            } catch (Exception ex) {
                throwProcessingFailure(ex, "EBMS_PARSE_FAILED");
            }

            String localId = ebms.getLocalId();
            String localIdType = ebms.getLocalIdType();
            String localRole = ebms.getLocalRole();
            String remoteId = ebms.getRemoteId();
            String remoteIdType = ebms.getRemoteIdType();
            String remoteRole = ebms.getRemoteRole();

            String cpaId = ebms.getCpaId();
            String service = ebms.getService();
            String serviceType = ebms.getServiceType();
            String action = ebms.getAction();

            String expectedFromId = headerProcessor.getFromPartyId();
            String expectedFromIdType = headerProcessor.getFromPartyIdType();
            String expectedFromRole = headerProcessor.getFromRole();
            String expectedToId = headerProcessor.getToPartyId();
            String expectedToIdType = headerProcessor.getToPartyIdType();
            String expectedToRole = headerProcessor.getToRole();

            String expectedCpaId = headerProcessor.getCpaId();
            String expectedService = headerProcessor.getService();
            String expectedServiceType = headerProcessor.getServiceType();
            String expectedAction = headerProcessor.getAction();

            // Check expected parties and service
            if (!StringUtils.isEmpty(localId) && !localId.equals(expectedToId)) {
                throwInconsistent("EBMS_MISMATCH", new Object[]{"To", localId, expectedToId});
            }
            if (!StringUtils.isEmpty(localIdType) && !localIdType.equals(expectedToIdType)) {
                throwInconsistent("EBMS_TYPE_MISMATCH", new Object[]{"To", localIdType, expectedToIdType});
            }
            if (!StringUtils.isEmpty(localRole) && !localRole.equals(expectedToRole)) {
                throwInconsistent("EBMS_MISMATCH", new Object[]{"To", localRole, expectedToRole});
            }
            if (!StringUtils.isEmpty(remoteId) && !remoteId.equals(expectedFromId)) {
                throwInconsistent("EBMS_MISMATCH", new Object[]{"From", remoteId, expectedFromId});
            }
            if (!StringUtils.isEmpty(remoteIdType) && !remoteIdType.equals(expectedFromIdType)) {
                throwInconsistent("EBMS_TYPE_MISMATCH", new Object[]{"From", remoteIdType, expectedFromIdType});
            }
            if (!StringUtils.isEmpty(remoteRole) && !remoteRole.equals(expectedFromRole)) {
                throwInconsistent("EBMS_MISMATCH", new Object[]{"From", remoteRole, expectedFromRole});
            }
            if (!StringUtils.isEmpty(cpaId) && !cpaId.equals(expectedCpaId)) {
                throwValueNotRecognized("EBMS_MISMATCH", new Object[]{"CPAId", cpaId, expectedCpaId});
            }
            if (!StringUtils.isEmpty(service) && !service.equals(expectedService)) {
                throwValueNotRecognized("EBMS_MISMATCH", new Object[]{"Service", service, expectedService});
            }
            if (!StringUtils.isEmpty(serviceType) && !serviceType.equals(expectedServiceType)) {
                throwValueNotRecognized("EBMS_TYPE_MISMATCH", new Object[]{"Service", serviceType, expectedServiceType});
            }
            if (!StringUtils.isEmpty(action) && !action.equals(expectedAction)) {
                throwValueNotRecognized("EBMS_MISMATCH", new Object[]{"Action", action, expectedAction});
            }

            // Runs only after the header checks pass. Failures here become "SecurityFailure"
            // EbmsExceptions and so lead to an error MDN.
            decryptAndVerify(ebms, funnel, context);

            try {
                MessageInfo info = new MessageInfo(headerProcessor);

                if (proxyMode) {
                    // We are only proxying so just resend the request to the actual endpoint
                    MultiMap headers = new MultiMap();
                    // Only the part named by the first payload reference is forwarded. Other parts
                    // are dropped. With no references, no attachments or no matching part, an
                    // empty body with a null content type is forwarded.
                    String[] bodyIds = headerProcessor.getPayloadReferences();
                    AttachmentList attachments = funnel.getMimeContent();
                    MimePart soapMimePart = null;
                    String contentType = null;
                    if ((bodyIds.length > 0) && (attachments != null)) {
                        soapMimePart = attachments.getPart(bodyIds[0]);
                    }
                    context.setRequestHeaders(headers);
                    funnel.clear();

                    if (soapMimePart != null) {
                        funnel.setStream(soapMimePart.getRawStream());
                        contentType = soapMimePart.getContentType();
                    } else {
                        funnel.setBytes(new byte[0]);
                    }
                    context.setContentTypeHeader(contentType);

                    // release the request filter
                    sendAsyncMdnCleanup(context);

                    // Stored for the response phase: sendAcknowledgment reads it to send the MDN
                    // after the forwarded request has been answered.
                    context.putState(ProcessStateKey.EBMS_RECEIVER_INFO, info);
                } else {
                    // We are emulating an endpoint and should send a MessageDeliveryNotification (if applicable)
                    funnel.clear();
                    // In endpoint mode the MDN is produced immediately during the request phase,
                    // and there is no downstream call.
                    sendMdn(ebms, funnel, context, info);

                    // release the request filter
                    sendAsyncMdnCleanup(context);
                }
            } catch (Exception ex) {
                throwProcessingFailure(ex, "EBMS_PARSE_FAILED");
            }
        } catch (EbmsException ex) {
            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("EBMS_FAILED", ex.getMessage(), ex);
            }
            // In proxy mode the flag lets later stages see that this message failed verification, and
            // the error notification built below goes back to the sender instead of on to the endpoint.
            if (proxyMode) {
                // We did not verify and decrypt, but we do want the resulting error handled
                context.setProcessAs(ProcessState.ProcessAs.ERROR);
                context.setAsync(true);
            }
            funnel.clear(); // clear the stream
            // send MDN with error and receiver information
            MessageInfo receiverInfo = new MessageInfo(headerProcessor);
            sendMdnWithError(ebms, funnel, context, receiverInfo, true, ex.getErrorCode(), ex.getMessage());
            // release the request filter
            sendAsyncMdnCleanup(context);
        }
    }

    /**
     * Replaces a request filter that is not a simple one with a simple filter to free up its resources.
     *
     * @param context the process state
     */
    private static void sendAsyncMdnCleanup(ProcessState context) {
        // The SwA filter is swapped for a pooled simple filter on every exit path of
        // verifyInbound, including the error path.
        RequestHandler listenerFilter = context.getRequestFilter();

        if (listenerFilter != null && listenerFilter.getType() != RequestHandlerType.SIMPLE) {
            // Replace with a simple filter to free up existing resources
            requestFilter.release(listenerFilter);
            context.setRequestFilter(requestFilter.acquireSimpleFilter());
        }
    }

    /**
     * Sends or queues an acknowledgment for the original message sender.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     */
    private static void sendAcknowledgment(Ebms ebms, DataFunnel funnel, ProcessState context) {
        // Receiver info is stored only on the proxy-mode success path. In endpoint mode, or after
        // a failed verification, the MDN was already handled on the request side and nothing is
        // sent here.
        MessageInfo receiverInfo = (MessageInfo) context.getStateValue(ProcessStateKey.EBMS_RECEIVER_INFO);

        if (receiverInfo != null) {
            // The status is forced to 200 so the MessageError is returned as a normal response.
            // The error code "Unknown" is used because the original failure is not known here.
            if (context.hasError()) {
                // see if there was an error in the other module processors that needs to be sent back
                context.setStatusCode(200);
                sendMdnWithError(
                    ebms, funnel, context, receiverInfo, true, "Unknown", ResourceBundleWrapper.LOGGING.getString("EBMS_SERVER_ERROR"));
            } else {
                sendMdn(ebms, funnel, context, receiverInfo);
            }
        }
    }

    /**
     * Sends or queues a positive acknowledgment for the original message sender.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param info some attributes of the original message
     */
    private static void sendMdn(Ebms ebms, DataFunnel funnel, ProcessState context, MessageInfo info) {
        sendMdnWithError(ebms, funnel, context, info, false, null, null);
    }

    /**
     * Sends or queues an acknowledgment (or error notification) for the original message sender.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param info some attributes of the original message
     * @param causeError when {@code true} generates and sends or queues an error; otherwise generates and sends or queues a positive acknowledgment
     * @param errorCode such as 'InvalidPayload'
     * @param errorMsg some error message
     */
    private static void sendMdnWithError(
        Ebms ebms, DataFunnel funnel, ProcessState context,
        MessageInfo info,
        boolean causeError, String errorCode, String errorMsg)
    {
        boolean clearContext = true;

        // A positive acknowledgment needs both the configuration and the sender's AckRequested. An
        // error notification is always attempted, whatever either side asked for.
        if ((ebms.isAcknowledgment() && info.isAcknowledgmentRequested()) || causeError) {
            try {
                dispatchMdn(ebms, funnel, context, info, causeError, errorCode, errorMsg);
                clearContext = false;
            } catch (Exception ex) {
                if (LOGGER.isWarningEnabled()) {
                    LOGGER.fine("EBMS_SEND_MDN_FAILED", ex);
                }
            }
        } else {
            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("EBMS_NO_MDN_REQUESTED");
            }
        }

        // Unless dispatchMdn completed, the response is emptied. This covers the case where no MDN
        // was wanted and the case where building or sending one failed. In both cases the response
        // carries no body.
        if (clearContext) {
            funnel.setBytes(new byte[0]);
            context.setResponseHeaders(new MultiMap());
            context.setContentTypeHeader(null);
        }
    }

    /**
     * Decrypts and verifies an inbound message.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @throws EbmsException
     */
    private static void decryptAndVerify(Ebms ebms, DataFunnel funnel, ProcessState context)
        throws EbmsException
    {
        // Decryption runs before verification, so the signature check sees the decrypted
        // attachments.
        if (ebms.isDecrypt()) {
            try {
                decryptAttachments(funnel, context, ebms.getDecryptPolicy());
            } catch (Exception ex) {
                throwSecurityFailure(ex, "EBMS_DECRYPT_FAILED");
            }
        }

        if (ebms.isVerify()) {
            try {
                verifySignature(funnel, context, ebms.getVerifyPolicy());
            } catch (Exception ex) {
                throwSecurityFailure(ex, "EBMS_VERIFY_FAILED");
            }
        }
    }

    /**
     * Dispatches the acknowledgment message that is appropriate in synchronous mode. Queues a message for asynchronous dispatch.
     *
     * @param ebms the configured ebms
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param info some attributes of the original message
     * @param causeError when {@code true} generates and sends or queues an error; otherwise generates and queues a positive acknowledgment
     * @param errorCode such as 'InvalidPayload'
     * @param errorMsg some error message
     * @throws com.ralreza.server.security.SecurityProcessingException
     * @throws com.ralreza.server.process.DataFunnelExportException
     * @throws javax.xml.soap.SOAPException
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws EbmsException
     */
    private static void dispatchMdn(
        Ebms ebms, DataFunnel funnel, ProcessState context,
        MessageInfo info,
        boolean causeError, String errorCode, String errorMsg)
        throws SecurityProcessingException, DataFunnelExportException, SOAPException,
        ParserConfigurationException, EbmsException
    {
        byte[] bytes = buildMdnMessage(ebms, info, funnel, context, causeError, errorCode, errorMsg);

        // Synchronous versus asynchronous is decided by local configuration, not by the sender's
        // SyncReply header.
        if (ebms.isSyncReply()) {
            // Send now as a synchronous HTTP return response.
            context.setResponseHeaders(new MultiMap());
            context.setContentTypeHeader("text/xml; charset=\"utf-8\"");
            funnel.setBytes(bytes);

            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("EBMS_SENDING_SYNC_MDN");
            }
        } else {
            // Queue for later dispatch as an asynchronous HTTP request.
            funnel.setBytes(new byte[0]);
            context.setResponseHeaders(new MultiMap());
            context.setContentTypeHeader(null);

            // The asynchronous path leaves the HTTP response empty and hands the bytes to the
            // background thread.
            queueAsyncMdn(bytes, ebms);
        }
    }

    /**
     * Represents a deferred asynchronous MDN dispatch.
     */
    static final class PendingMdn {
        private final byte[] payload;
        private final String policyName;
        private final String path;
        private long nextAttemptMillis;
        private int attempts;

        PendingMdn(byte[] payload, String policyName, String path) {
            this.payload = payload;
            this.policyName = policyName;
            this.path = path;
            this.nextAttemptMillis = 0L;
            this.attempts = 0;
        }

        public byte[] getPayload() {
            return payload;
        }

        public String getPolicyName() {
            return policyName;
        }

        public String getPath() {
            return path;
        }

        public long getNextAttemptMillis() {
            return nextAttemptMillis;
        }

        public void setNextAttemptMillis(long millis) {
            nextAttemptMillis = millis;
        }

        public int getAttempts() {
            return attempts;
        }

        public void setAttempts(int attempts) {
            this.attempts = attempts;
        }
    }

    /**
     * A daemon thread, so it does not keep the JVM alive.
     */
    private static final class AsyncMdnThread extends Thread {
        private boolean stopRequested;

        private AsyncMdnThread() {
            super("ebMS SendAsyncMDN Thread");
            setDaemon(true);
        }

        /**
         * The flag is read only at the top of the loop under queueLock. No notify is sent, so a
         * thread in its timed wait sees the stop only after that wait ends, up to 60 seconds
         * later.
         */
        public void requestStop() {
            synchronized (queueLock) {
                stopRequested = true;
            }
        }

        @Override
        public void run() {
            long waitMs = TimeUnit.SECONDS.toMillis(ASYNC_RETRY_DELAY_SECONDS);

            while (true) {
                long nowMs = System.currentTimeMillis();
                PendingMdn item = null;

                // Look for something to do.
                synchronized (queueLock) {
                    if (stopRequested) {
                        break;
                    }

                    // New MDNs always take precedence over retries. A steady stream of new items
                    // postpones due retries.
                    if (!pendingMdns.isEmpty()) {
                        // Oldest first.
                        item = pendingMdns.removeFirst();
                    } else {
                        // retryMdns stays ordered by due time. Every failed item is appended with
                        // "failure time + the same fixed delay", so the head is always the
                        // earliest due. Checking only the head is enough.
                        if ((item = retryMdns.peek()) != null) {
                            if (item.getNextAttemptMillis() <= nowMs) {
                                // Oldest ready.
                                item = retryMdns.removeFirst();
                            } else {
                                // Oldest not quite ready.
                                item = null;
                            }
                        }
                    }
                }

                if (item == null) {
                    // Nothing to do.
                    synchronized (queueLock) {
                        try {
                            // The timed wait also makes retries fire once they fall due, because
                            // nothing notifies when a retry's time arrives. queueAsyncMdn's
                            // notifyAll wakes the thread early for new items. An interrupt only
                            // ends the wait.
                            queueLock.wait(waitMs);
                        } catch (InterruptedException ex) {
                            // Ignore
                        }
                        continue;
                    }
                }

                // Sending runs outside queueLock, so queueAsyncMdn is never blocked by a slow
                // delivery.
                if (!sendAsyncMdn(item)) {
                    // Send attempt failed.
                    int attempts = item.getAttempts();
                    // attempts starts at 0 and is only checked after a failure. With MAX_ATTEMPTS
                    // = 3, an MDN is sent at most four times: once, then three retries. After the
                    // fourth failure it is dropped silently.
                    if (attempts < MAX_ATTEMPTS) {
                        // Requeue for later retry.
                        long nextAttemptMillis = System.currentTimeMillis();

                        item.setAttempts(attempts + 1);
                        // Next attempt is the failure time plus 60000 ms. For example, a failure
                        // at 1,000,000 ms makes the item eligible at 1,060,000 ms at the earliest.
                        item.setNextAttemptMillis(nextAttemptMillis + waitMs);
                        synchronized (queueLock) {
                            retryMdns.add(item);
                        }
                    }
                }
            }
        }

    }

    /**
     * Attempts to send a pending asynchronous MDN.
     *
     * @param pendingMdn the pending MDN to send
     * @return {@code true} if sending was successful; otherwise {@code false}
     */
    private static boolean sendAsyncMdn(PendingMdn pendingMdn) {
        // Set up new context.
        DocIdentificationManager.getInstance().advanceKey();

        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("EBMS_SENDING_ASYNC_MDN");
        }

        // Any exception counts as a failed attempt and triggers a retry. The document context is
        // cleared in the finally block after every attempt, successful or not.
        try {
            return deliverMdn(pendingMdn);
        } catch (Exception ex) {
            if (LOGGER.isWarningEnabled()) {
                LOGGER.fine("EBMS_SEND_MDN_FAILED", ex);
            }
            return false;
        } finally {
            // Throw away context
            DocIdentificationManager.clearContext();
        }
    }

    /**
     * Sends the asynchronous MDN through the request processor.
     *
     * @param pendingMdn the pending MDN to send
     * @return {@code true} if sending was successful; otherwise {@code false}
     * @throws com.ralreza.server.listener.AbortException
     * @throws com.ralreza.server.listener.PolicyNotFoundException
     * @throws com.ralreza.server.idp.ConstraintException
     * @throws com.ralreza.util.LowMemoryException
     */
    static boolean deliverMdn(PendingMdn pendingMdn)
        throws AbortException, PolicyNotFoundException, ConstraintException, LowMemoryException
    {
        RequestProcessor requestProcessor = RequestProcessor.getInstance();
        // Each attempt builds fresh request and response states. The same payload bytes are reused
        // across retries.
        ListenerSettings settings = new ListenerSettings.Builder()
            .setRemotePolicyName(pendingMdn.getPolicyName()).setName(pendingMdn.getPath())
            .setFunnel(new DataFunnel(pendingMdn.getPayload(), null))
            .setParameters(buildMdnHeaders()).setRequestState(new ProcessState())
            .setResponseState(new ProcessState()).build();
        ProcessState context = requestProcessor.processRequest(settings);

        // Delivery counts as successful only when the request processor reports no error.
        return !context.hasError();
    }

    /**
     * Builds the HTTP headers for a MDN.
     *
     * @return the MDN headers
     */
    @Nonnull
    static MultiMap buildMdnHeaders() {
        MultiMap parameters = new MultiMap();
        parameters.add("Content-Type", "text/xml; charset=\"utf-8\"");
        parameters.add("SOAPAction", "\"" + EBXML_SOAP_ACTION + "\"");

        return parameters;
    }

    /**
     * Builds an acknowledgment or error notification message.
     *
     * @param ebms the configured ebms
     * @param info some attributes of the original message
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param causeError when {@code true} generates and sends or queues an error; otherwise generates and sends or queues a positive acknowledgment
     * @param errorCode such as 'InvalidPayload'
     * @param errorMsg some error message
     * @return the generated acknowledgment message
     * @throws com.ralreza.server.security.SecurityProcessingException
     */
    private static byte[] buildMdnMessage(
        Ebms ebms,
        MessageInfo info,
        DataFunnel funnel, ProcessState context,
        boolean causeError, String errorCode, String errorMsg)
        throws SecurityProcessingException, DataFunnelExportException,
        SOAPException, ParserConfigurationException, EbmsException
    {
        // Create empty document.
        DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
        DocumentBuilder docBuilder = pool.acquire();
        Document document = docBuilder.newDocument();
        pool.release(docBuilder);

        funnel.setDocument(document);

        // The original message's id is passed here. buildOutbound passes null in the same
        // position.
        EbmsHeader headerBuilder = new EbmsHeader(funnel, context, true, info.getMessageId());
        // Switch from and to roles
        headerBuilder.setFromParty(info.getLocalId(), info.getLocalIdType());
        headerBuilder.setFromRole(info.getLocalRole());
        headerBuilder.setToParty(info.getRemoteId(), info.getRemoteIdType());
        headerBuilder.setToRole(info.getRemoteRole());

        headerBuilder.setCpaId(info.getCpaId());
        headerBuilder.setConversationId(info.getConversationId());
        headerBuilder.setService("urn:oasis:names:tc:ebxml-msg:service", null);
        if (causeError) {
            headerBuilder.setAction("MessageError");
        } else {
            headerBuilder.setAction("Acknowledgment");
        }
        headerBuilder.setMessageId(createMessageId());

        if (causeError) {
            headerBuilder.addError(errorCode, "Error", errorMsg);
        } else {
            // The acknowledgment references the inbound message's id.
            headerBuilder.setAcknowledgment(info.getMessageId());
        }

        // Error notifications are never signed. An acknowledgment is signed only when signing is
        // configured and the original sender asked for a signed acknowledgment.
        if (ebms.isSign() && info.isSignedReply() && !causeError) {
            try {
                signMessage(funnel, context, ebms.getSignPolicy());
            } catch (Exception ex) {
                throwProcessingFailure(ex, "EBMS_SIGN_FAILED");
            }
        }
        return funnel.getBytes();
    }

    /**
     * Stores minimal information about a message
     * that will be used later during acknowledgment processing.
     */
    private static final class MessageInfo {
        private String messageId;
        private String remoteId;
        private String remoteIdType;
        private String remoteRole;
        private String localId;
        private String localIdType;
        private String localRole;
        private String cpaId;
        private String conversationId;
        private String service;
        private String serviceType;
        private String action;
        private String refToMessageId;

        private boolean acknowledgmentRequested;
        private boolean signedReply;

        /**
         * A null header leaves every field null and both flags false. verifyInbound relies on this
         * when header parsing itself failed.
         */
        private MessageInfo(EbmsHeader header) {
            if (header != null) {
                messageId = header.getMessageId();
                remoteId = header.getFromPartyId();
                remoteIdType = header.getFromPartyIdType();
                remoteRole = header.getFromRole();
                localId = header.getToPartyId();
                localIdType = header.getToPartyIdType();
                localRole = header.getToRole();
                cpaId = header.getCpaId();
                conversationId = header.getConversationId();
                service = header.getService();
                serviceType = header.getServiceType();
                action = header.getAction();
                refToMessageId = header.getRefToMessageId();
                acknowledgmentRequested = header.isAckRequested();
                signedReply = header.isSignedAckRequested();
            }
        }

        public String getMessageId() {
            return messageId;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public String getRemoteIdType() {
            return remoteIdType;
        }

        public String getRemoteRole() {
            return remoteRole;
        }

        public String getLocalId() {
            return localId;
        }

        public String getLocalIdType() {
            return localIdType;
        }

        public String getLocalRole() {
            return localRole;
        }

        public String getCpaId() {
            return cpaId;
        }

        public String getConversationId() {
            return conversationId;
        }

        public String getService() {
            return service;
        }

        public String getServiceType() {
            return serviceType;
        }

        public String getAction() {
            return action;
        }

        public String getRefToMessageId() {
            return refToMessageId;
        }

        public boolean isAcknowledgmentRequested() {
            return acknowledgmentRequested;
        }

        public boolean isSignedReply() {
            return signedReply;
        }

    }

    /**
     * Queues an MDN for asynchronous dispatch.
     *
     * @param bytes the MDN message payload
     * @param ebms the configured ebms
     */
    private static void queueAsyncMdn(byte[] bytes, Ebms ebms) {
        String policyName = ebms.getAsyncRemotePolicyName();
        String path = ebms.getAsyncRemotePath();

        // Example: "ack" becomes "/ack". A null or empty path is left unchanged.
        if (!StringUtils.isEmpty((CharSequence) path) && path.charAt(0) != '/') {
            path = "/" + path;
        }
        PendingMdn pendingMdn = new PendingMdn(bytes, policyName, path);

        synchronized (queueLock) {
            // The limit counts new and retry items together. At 100 queued MDNs a new one is
            // dropped with only a warning.
            if (pendingMdns.size() + retryMdns.size() < MAX_QUEUE_SIZE) {
                pendingMdns.add(pendingMdn);
                queueLock.notifyAll();
            } else {
                LOGGER.warning("EBMS_QUEUE_OVERLOW");
            }
        }
    }

    /**
     * Creates a message ID.
     *
     * @return a message ID
     */
    private static String createMessageId() {
        return generateUuid() + '@' + SystemUtil.getLocalHostName();
    }

    /**
     * Creates a UUID.
     *
     * @return a UUID
     */
    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Decrypts an inbound message.
     *
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param policyName the decryption policy name
     * @throws com.ralreza.server.security.SecurityException
     * @throws com.ralreza.server.security.SecurityProcessingException
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
     * @throws com.ralreza.server.process.DataFunnelExportException
     */
    private static void decryptAttachments(DataFunnel funnel, ProcessState context, String policyName)
        throws com.ralreza.server.security.SecurityException, SecurityProcessingException,
        MessagingException, IOException, DataFunnelExportException
    {
        SecurityPolicyManager policyManager = SecurityPolicyManager.getInstance();
        SoapEncryptor encryptor = SoapEncryptor.getInstance();
        DecryptionPolicy policy = policyManager.getDecryptionPolicy(policyName);
        AttachmentList attachments = funnel.getMimeContent();

        // Decryption needs at least one attachment. Without one it fails, which the caller turns
        // into a SecurityFailure.
        if (attachments == null || attachments.size() == 0) {
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("EN_NO_ATTACHMENTS_FOUND"));
        }

        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("EBMS_DECRYPTING");
        }

        // Each part must hold an XML wrapper whose root element carries MimeType and Encoding
        // attributes. The decrypted bytes replace the part content in place.
        for (MimePart mimePart : attachments.getParts()) {
            // Write unprocessed data to new funnel.
            DataFunnel attachmentFunnel = new DataFunnel(mimePart.getRawBytes(), null);
            Element wrappingElement = attachmentFunnel.getDocument().getDocumentElement();
            String mimeType = wrappingElement.getAttributeNS(null, "MimeType");
            String encoding = wrappingElement.getAttributeNS(null, "Encoding");

            encryptor.decrypt(
                attachmentFunnel, new XPath[]{new XPath(wrappingElement)},
                policy, context, false, true);

            byte[] decrypted = attachmentFunnel.getBytes();

            // Without an Encoding attribute the encoding is chosen from MimeType. A given encoding
            // is tried first, and if MessagingException is thrown the choice falls back to
            // MimeType.
            if (StringUtils.isEmpty((CharSequence) encoding)) {
                mimePart.chooseEncoding(mimeType);
                mimePart.setBytes(decrypted);
            } else {
                mimePart.setEncoding(encoding);

                try {
                    mimePart.setBytes(decrypted);
                } catch (MessagingException ex) {
                    // Try another encoding.
                    mimePart.chooseEncoding(mimeType);
                    mimePart.setBytes(decrypted);
                }
            }

            // The part's content type is replaced only when the wrapper names one.
            if (!StringUtils.isEmpty((CharSequence) mimeType)) {
                mimePart.setContentType(mimeType);
            }
        }
    }

    /**
     * Signs an outbound message.
     *
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param policyName the signature policy name
     * @throws com.ralreza.server.security.SecurityException
     * @throws com.ralreza.server.process.DataFunnelExportException
     */
    private static void signMessage(DataFunnel funnel, ProcessState context, String policyName)
        throws com.ralreza.server.security.SecurityException, DataFunnelExportException
    {
        SecurityPolicyManager policyManager = SecurityPolicyManager.getInstance();
        SecurityChecker signatureHandler = SecurityChecker.getInstance();
        SignaturePolicy policy = policyManager.getSignaturePolicy(policyName);

        // We will be signing from the top of the document.
        String keyPairAlias = policy.getKeyPairAlias();
        String algorithm = policy.getAlgorithm();
        String digestAlgorithm = policy.getDigestAlgorithm();

        // The whole document is signed from its root element. All attachments are included
        // whenever at least one exists.
        Element documentElement = funnel.getDocument().getDocumentElement();
        XPath path = new XPath(documentElement);
        String[] xpathExpressions = new String[]{path.getXPath()};
        Map[] namespaces = new Map[]{path.getNamespaces()};
        int depth = 0;
        String canonicalization = "canonical";
        AttachmentList attachments = funnel.getMimeContent();
        boolean processAllAttachments = ((attachments != null) && (attachments.size() > 0));
        int mode = 3;
        boolean xmlDecl = false;
        String uri = "";

        // Create the signature policy.
        XmlSignaturePolicy xmlSigPolicy = new XmlSignaturePolicy(
            keyPairAlias, algorithm, digestAlgorithm,
            xpathExpressions, namespaces,
            depth, canonicalization,
            true, false,
            processAllAttachments, mode, xmlDecl,
            uri, funnel, context);

        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("EBMS_SIGNING");
        }

        signatureHandler.sign(xmlSigPolicy);
    }

    /**
     * Verifies the signature for an inbound message.
     *
     * @param funnel the DataFunnel that holds the SOAP request
     * @param context the process state
     * @param policyName the verification policy name
     * @throws com.ralreza.server.security.SecurityException
     * @throws com.ralreza.server.process.DataFunnelExportException
     */
    private static void verifySignature(DataFunnel funnel, ProcessState context, String policyName)
        throws com.ralreza.server.security.SecurityException, DataFunnelExportException
    {
        SecurityPolicyManager policyManager = SecurityPolicyManager.getInstance();
        SecurityChecker signatureHandler = SecurityChecker.getInstance();
        VerificationPolicy policy = policyManager.getVerificationPolicy(policyName);
        Element documentElement = funnel.getDocument().getDocumentElement();
        // The signature is expected as a direct child of the SOAP Header, in the envelope root's
        // namespace. Only the first Signature element is used.
        Element soapHeaderElement = XmlUtils.firstChildNamespaced((Node) documentElement, documentElement.getNamespaceURI(), "Header");
        Element signatureElement = XmlUtils.firstChildNamespaced((Node) soapHeaderElement, "http://www.w3.org/2000/09/xmldsig#", "Signature");
        XPath path = new XPath(signatureElement);
        String[] signatureXPaths = new String[]{path.getXPath()};
        Map[] namespaces = new Map[]{path.getNamespaces()};
        // The citation selects the document root.
        XPath[] citations = new XPath[]{new XPath("/", Collections.<String, String>emptyMap())};
        boolean signRequired = false;
        boolean signEnforced = true;
        boolean xmlDecl = false;
        VerificationRequest vRequest = new VerificationRequest(
            policy,
            signatureXPaths,
            namespaces,
            signRequired,
            citations,
            true,
            signEnforced,
            xmlDecl,
            funnel,
            context
        );

        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("EBMS_VERIFYING");
        }
        signatureHandler.verify(vRequest);
    }

    private static void throwProcessingError(String tag) throws SecurityProcessingException {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(tag));
    }

    private static void throwLocalizedError(String tag, Object[] params) throws SecurityProcessingException {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(tag, params));
    }

    private static void throwInconsistent(String tag, Object[] params) throws EbmsException {
        throw new EbmsException("Inconsistent", ResourceBundleWrapper.LOGGING.getString(tag, params));
    }

    private static void throwValueNotRecognized(String tag, Object[] params) throws EbmsException {
        throw new EbmsException("ValueNotRecognized", ResourceBundleWrapper.LOGGING.getString(tag, params));
    }

    /**
     * The resulting message reads "<localized text> : <cause message>".
     */
    private static void throwSecurityFailure(Exception cause, String tag) throws EbmsException {
        throw new EbmsException("SecurityFailure",
            ResourceBundleWrapper.LOGGING.getString(tag) + " : "
                + cause.getMessage(), cause);
    }

    private static void throwProcessingFailure(Exception cause, String tag) throws SecurityProcessingException {
        throw new SecurityProcessingException(
            ResourceBundleWrapper.LOGGING.getString(tag) + " : " + cause.getMessage(), cause);
    }
}
