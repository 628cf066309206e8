/*
 * Keeps the server's registry of active WS-ReliableMessaging sequences and handles the protocol
 * messages that drive them. createSequence registers a new Sequence under a unique id in the
 * singleton's expiring cache. processSequenceMessage looks that sequence up for each wsrm:Sequence
 * header, rejects bad or out-of-range message numbers, suppresses duplicates and may push an
 * acknowledgement. handleCloseSequence, closeSequence, terminateSequence and terminate move a
 * sequence toward its end and drop it from the cache. Replies to the caller are written into the
 * request's own DOM, while messages for the AcksTo address go out on a SequenceSender thread.
 * Cache access holds the cache's monitor, and changes to one Sequence hold that Sequence's
 * monitor.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.util.TimedCache;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Groups all WSRM sequence handling.
 */
public final class SequenceProcessor {
    /** Logger. */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /** The singleton instance. */
    private static SequenceProcessor instance;
    /** A cache of the currently active sequences by Id. */
    private final TimedCache<String, Sequence> sequences;

    /**
     * Constructor.
     */
    private SequenceProcessor() {
        // The cache is built once, when the singleton is first created, so every caller shares the
        // same sequence registry.
        sequences = new ExpiringCache<String, Sequence>("wsrm", 1L);
    }

    /**
     * Retrieve the singleton instance.
     * @return  The singleton instance.
     */
    public static synchronized SequenceProcessor getInstance() {
        // getInstance is synchronized, so two threads calling at once cannot each build an
        // instance and split the registry into two caches.
        if (instance == null) {
            instance = new SequenceProcessor();
        }
        return instance;
    }

    /**
     * Process a CreateSequence request.
     * @param funnel A data container for the original request.
     * @param message The SOAP message that needs to be handled.
     * @param wsaNamespace The WS Addressing namespace.
     * @param wsrmNamespace The WS RM namespace.
     * @throws ProcessException If error occurred processing the request.
     * @throws AbortException if this request should be aborted.
     */
    public void createSequence(final DataFunnel funnel, final SoapMessage message,
            final String wsaNamespace, final String wsrmNamespace) throws ProcessException, AbortException {
        // The SOAP envelope namespace is read before the document changes, because every fault
        // raised here must match the SOAP version of the request.
        String soapNamespace = message.getBody().getNamespaceURI();

        CreateSequence createSequenceRequest = new CreateSequence(message, wsaNamespace, wsrmNamespace);
        Sequence sequence = new Sequence();
        sequence.setNamespace(wsrmNamespace);
        String ackTo = createSequenceRequest.getAcksTo();
        sequence.setAcksTo(ackTo);
        // An AcksTo ending in "anonymous" marks the sequence as not addressable. closeSequence,
        // terminate and the acknowledgement path of processSequenceMessage all skip sending to
        // such a sequence.
        sequence.setAddressable(!ackTo.endsWith("anonymous"));
        // The parsed expiry is treated as milliseconds by the cache insert below, and a value of
        // zero or less means the sequence is stored without an expiry.
        sequence.setExpires(WsrmNames.parseExpires(createSequenceRequest.getExpires()));
        try {
            // The identifier is derived from AcksTo. When AcksTo is not a valid URI, the sequence
            // is refused with a CreateSequenceRefused fault and nothing is stored.
            sequence.setIdentifier(WsrmNames.createIdentifier(ackTo));
        } catch (URISyntaxException use) {
            logger.warning("WSRM_ACKSTO_NOT_URI", use);
            throw new AbortException(ErrorInfo.createSequenceRefused(
                ResourceBundleWrapper.LOGGING.getString("WSRM_ACKSTO_NOT_URI"),
                wsaNamespace, wsrmNamespace, soapNamespace));
        }

        // Ensure uniqueness of sequence ID
        String sequenceId = sequence.getIdentifier();
        // The clash check and the insert happen under one lock, so two concurrent CreateSequence
        // requests cannot claim the same identifier.
        synchronized (sequences) {
            if (sequences.containsKey(sequenceId)) {
                // Check for uniqueness by appending integer to end of invalid sequence ID to make it unique
                int i = 1;
                // Probes the suffixes 1, 2, 3 and so on, and the post-increment leaves i one past
                // the free suffix. With "abc" and "abc1" taken, "abc1" is found, "abc2" is not, i
                // ends at 3, and the id becomes "abc2".
                while (sequences.containsKey(sequenceId + i++)) {
                    // These braces belong to the while statement.
                }
                sequenceId += i - 1;
                sequence.setIdentifier(sequenceId);
            }

            // Confirmed at this point that sequenceId is unique
            try {
                if (sequence.getExpires() > 0) {
                    // The expiry is given to the cache in whole seconds; for example, 90000
                    // milliseconds becomes 90.
                    sequences.putWithExpiry(sequenceId, sequence, TimeUnit.MILLISECONDS.toSeconds(sequence.getExpires()));
                } else {
                    sequences.put(sequenceId, sequence);
                }
            } catch (LowMemoryException e) {
                logger.warning("WSRM_LOW_MEMORY", e);
                throw new AbortException(ErrorInfo.createSequenceRefused(
                    ResourceBundleWrapper.LOGGING.getString("WSRM_LOW_MEMORY"),
                    wsaNamespace, wsrmNamespace, soapNamespace));
            }
        }

        if (logger.isFineEnabled()) {
            logger.fine("WSRM_CREATE_SEQUENCE", sequenceId);
        }

        // The reply is written into the request's own document, so afterwards the funnel holds a
        // CreateSequenceResponse with the final identifier, including any suffix added above.
        sendCreateSequenceResponse(funnel, sequence, message, wsaNamespace, wsrmNamespace, "CreateSequenceResponse");
    }

    /**
     * Generates a <code>CreateSequenceResponse</code> message and sets it in the given DataFunnel.
     * @param funnel The DataFunnel to use.
     * @param sequence The Sequence.
     * @param soapMessage The request message object.
     * @param wsaNamespace The WS Addressing namespace.
     * @param wsrmNamespace The WS RM namespace.
     * @param action One of CreateSequenceResponse or TerminateSequenceResponse.
     */
    private static void sendCreateSequenceResponse(final DataFunnel funnel, final Sequence sequence,
                                                   final SoapMessage soapMessage, final String wsaNamespace,
                                                   final String wsrmNamespace, final String action) {
        // Serves both CreateSequence and TerminateSequence replies. Only the body element and the
        // Action suffix depend on action, and any value other than "TerminateSequenceResponse"
        // builds a CreateSequenceResponse body.
        Element body = soapMessage.getBody();
        // Replace the request body content with the response
        Document doc = body.getOwnerDocument();
        // Removes the first child element of the body, which is the request operation, so the
        // reply takes its place instead of sitting beside it.
        body.removeChild(XmlUtils.firstChildElement(body));
        Element responseMessage = "TerminateSequenceResponse".equals(action)
            ? buildTerminateSequenceResponse(doc, sequence) : buildCreateSequenceResponse(doc, sequence);
        // The elements are created with prefixed names but no namespace, so the prefix is bound
        // explicitly through an xmlns attribute on the response element.
        responseMessage.setAttribute("xmlns:" + WsrmConstants.NAMESPACE_PREFIX, wsrmNamespace);
        body.appendChild(responseMessage);

        Element header = soapMessage.getHeader();
        // Without a SOAP header, the Action and addressing entries are left alone and the body
        // change is the whole reply.
        if (null != header) {
            Element actionHeader = soapMessage.findHeaderEntry(wsaNamespace, "Action");
            // The existing wsa:Action entry is rewritten in place rather than replaced, so it
            // keeps its position in the header.
            actionHeader.setTextContent(wsrmNamespace + '/' + action);
            addAddressingHeaders(soapMessage, doc, sequence, header, wsaNamespace);
        }
        // Storing the edited document back in the funnel makes it the content returned to the
        // client.
        funnel.setDocument(body.getOwnerDocument());
    }

    /**
     * Return element representing a CreateSequenceResponse element.
     * @param owningDocument Document that should be used to build element.
     * @param sequence The Sequence.
     * @return the CreateSequenceResponse Element.
     */
    public static Element buildCreateSequenceResponse(final Document owningDocument, final Sequence sequence) {
        // The response carries only the sequence Identifier.
        Element createSequenceResponseElement = owningDocument.createElement(
            WsrmNames.qualifyWsrm("CreateSequenceResponse"));

        Element identifierElement = owningDocument.createElement(WsrmNames.qualifyWsrm("Identifier"));
        createSequenceResponseElement.appendChild(identifierElement);
        identifierElement.setTextContent(sequence.getIdentifier());

        return createSequenceResponseElement;
    }

    /**
     * Return element representing a TerminateSequenceResponse element.
     * @param owningDocument Document that should be used to build element.
     * @param sequence The Sequence.
     * @return the TerminateSequenceResponse Element.
     */
    private static Element buildTerminateSequenceResponse(final Document owningDocument, final Sequence sequence) {
        // Same shape as the CreateSequenceResponse, differing only in the outer element name.
        Element responseElement = owningDocument.createElement(WsrmNames.qualifyWsrm("TerminateSequenceResponse"));
        Element identifierElement = owningDocument.createElement(WsrmNames.qualifyWsrm("Identifier"));
        responseElement.appendChild(identifierElement);
        identifierElement.setTextContent(sequence.getIdentifier());
        return responseElement;
    }

    /**
     * Perform the standard handling for a wsrm:Sequence element.
     * @param funnel A data container for the original request.
     * @param state The state of the current request, including the processors, the handler and the handler settings.
     * @param soapMessage the original <code>SoapMessage</code>
     * @param wrmPolicy the reliable messaging policy to use
     * @param wsaNamespace The WS Addressing namespace.
     * @param wsrmNamespace The WS RM namespace.
     * @throws AbortException To be thrown if we want the request to abort immediately.
     */
    public void processSequenceMessage(final DataFunnel funnel, final ProcessState state,
                                       final SoapMessage soapMessage, final ReliableMessagingPolicy wrmPolicy,
                                       final String wsaNamespace, final String wsrmNamespace) throws AbortException {
        // Read before the header is edited, for use in any fault raised below.
        String soapNamespace = soapMessage.getBody().getNamespaceURI();
        Element header = soapMessage.getHeader();

        // Parse the wsrm:Sequence element
        Element wsrmSequenceElem = soapMessage.findHeaderEntry(wsrmNamespace, "Sequence");

        // Items we care about that might be present in the Sequence element
        String sequenceIdentifier = "";
        String messageNumberString = "";
        // Used if the namespace declares it as legacy
        boolean lrmLastMessageParam = false;

        // Grab all the relevant info
        for (Element element = XmlUtils.firstChildElement(wsrmSequenceElem);
                null != element; element = XmlUtils.nextSiblingElement(element)) {
            String name = element.getLocalName();
            String value = XmlUtils.getElementText(element);
            if ("Identifier".equals(name)) {
                sequenceIdentifier = value;
            } else if ("MessageNumber".equals(name)) {
                messageNumberString = value;
            } else if (WsrmConstants.LEGACY_NAMESPACE.equals(wsrmNamespace) && "LastMessage".equals(name)) {
                lrmLastMessageParam = true;
            }
        }

        // We got what we wanted out, now discard the Sequence element
        header.removeChild(wsrmSequenceElem);

        // Reset the data funnel with the Document, now that we've fiddled with it
        try {
            funnel.setDocument(funnel.getDocument());
        } catch (DataFunnelExportException dfee) {
            // Shouldn't happen
        }


        Sequence sequence;
        synchronized (sequences) {
            // An unknown identifier leaves sequence null, which validateMessageNumber turns into
            // an UnknownSequence fault.
            sequence = sequences.get(sequenceIdentifier);
        }
        // validateMessageNumber will throw an AbortException if a num is out of range. Otherwise, return the num.
        long messageNumber = validateMessageNumber(
            wsaNamespace, wsrmNamespace, soapNamespace, sequenceIdentifier, messageNumberString, sequence);


        DeliveryAssurance deliveryAssurance = wrmPolicy.getDeliveryAssurance();

        if (null != sequence) {
            // Last-message state and received numbers are updated under the sequence's own lock,
            // so two messages of one sequence arriving together cannot both see a number as new.
            synchronized (sequence) {
                // If we've been told that this was the last message to the sequence
                if (lrmLastMessageParam) {
                    // Records the legacy last-message mark; later messages numbered above it are
                    // rejected by validateMessageNumber.
                    sequence.setLastMessageReceived(true);
                    sequence.setLastMessageNumber(messageNumber);
                }

                // MUST discard message if we process it already
                // We use the message number to check this
                if (sequence.isReceived(messageNumber)) {
                    // Under AtMostOnce or ExactlyOnce, a repeated number is not delivered again:
                    // the request is marked async with empty response headers, and that async flag
                    // also picks the log message below. Under other assurances the duplicate
                    // passes through.
                    if (DeliveryAssurance.AT_MOST_ONCE == deliveryAssurance
                            || DeliveryAssurance.EXACTLY_ONCE == deliveryAssurance) {
                        state.setAsync(true);
                        state.setResponseHeaders(new MultiMap());
                    }
                } else { // Otherwise, we mark the number in the sequence as having been received
                    sequence.markReceived(messageNumber);
                }
            }
            if (logger.isFineEnabled()) {
                // The raw message number text is logged, not the parsed value.
                String[] infoParams = {messageNumberString, sequence.getIdentifier()};
                if (state.isAsync()) {
                    logger.fine("WSRM_DISCARDING_DUPLICATE_MESSAGE", infoParams);
                } else {
                    logger.fine("WSRM_PROCESSING_MESSAGE", infoParams);
                }
            }
        }

        // Everything was good, so we can continue issuing this message
        state.setBuffered(true);
        // The token carries the message number text and the authorization carries the sequence
        // identifier, both as read from the Sequence header.
        state.setToken(messageNumberString);
        state.setAuthorization(sequenceIdentifier);
        // A new ReliableMessagingListener, built from this sequence and policy, becomes the
        // protocol handler for the rest of the request.
        state.setProtocolHandler(new com.ralreza.server.listener.reliable.ReliableMessagingListener(sequence, wrmPolicy));

        // Process the AckRequested header, if present
        Element wsrmAckRequested = soapMessage.findHeaderEntry(wsrmNamespace, "AckRequested");
        // An acknowledgement is sent only when one was requested, or the legacy LastMessage flag
        // was set, and the sequence has an addressable AcksTo; otherwise no
        // SequenceAcknowledgement goes out.
        if ((null != wsrmAckRequested || lrmLastMessageParam) && null != sequence && sequence.isAddressable()) {
            // Legacy version could potentially have an AckRequested element but not include a sequence ID
            if (null != wsrmAckRequested) {
                Element identifierElement = XmlUtils.firstChildElement(wsrmAckRequested);

                // The identifier element is optional
                if (null != identifierElement) {
                    // An Identifier inside AckRequested replaces the one from the Sequence header
                    // for the acknowledgement that follows.
                    sequenceIdentifier = XmlUtils.getElementText(identifierElement);
                }
                // AckRequested is taken out of the header once it has been read.
                header.removeChild(wsrmAckRequested);
            }

            // Create a new action and make everything else pretty
            Document owningDocument = header.getOwnerDocument();
            // A new wsa:Action naming SequenceAcknowledgement is appended to the same header that
            // belongs to the request.
            Element actionElement = owningDocument.createElement(WsrmNames.qualifyWsa("Action"));
            actionElement.setTextContent(wsrmNamespace + '/' + "SequenceAcknowledgement");
            soapMessage.appendHeaderEntry(actionElement);

            // The acknowledgement is marked final only when the sequence has reached the CLOSED
            // state.
            boolean finalFlag = sequence.getState() == Sequence.State.CLOSED;
            Element sequenceAcknowledgement = buildSequenceAcknowledgement(
                wsrmNamespace, owningDocument, sequenceIdentifier, sequence.getRanges(), finalFlag);
            // Binds the WSRM prefix on the acknowledgement, because its elements carry prefixed
            // names without a namespace.
            sequenceAcknowledgement.setAttribute("xmlns:" + WsrmConstants.NAMESPACE_PREFIX, wsrmNamespace);
            soapMessage.appendHeaderEntry(sequenceAcknowledgement);
            // To is redirected to AcksTo and MessageID becomes RelatesTo, so the acknowledgement
            // is addressed back to the source of the sequence.
            addAddressingHeaders(soapMessage, owningDocument, sequence, header, wsaNamespace);

            // Reset the data funnel with the Document, now that we've changed it
            try {
                funnel.setBytes(funnel.getBytes());
            } catch (DataFunnelExportException dfee) {
                // Shouldn't happen
            }

            // Send the acknowledgement on a separate thread
            DataFunnel clientFunnel = new DataFunnel(null, null);
            // The acknowledgement funnel shares the request's Document, including the Action,
            // acknowledgement and addressing changes made above.
            clientFunnel.setDocument(owningDocument);

            MultiMap headers = state.getRequestHeaders();
            // The sender thread gets its own copy of the headers
            if (null != headers) {
                headers = headers.clone();
            }

            // The sender runs as a separate daemon thread, so this request carries on without
            // waiting for the acknowledgement to be delivered.
            new SequenceSender(clientFunnel, state, headers, sequence).start();
        }
    }

    /**
     * Ensure that the sequence and message numbers are valid, and return the numeric message number.
     * @param wsaNamespace The namespace WS Addressing is using
     * @param wsrmNamespace The namespace WS ReliableMessaging is using
     * @param soapNamespace The namespace SOAP is using
     * @param sequenceIdentifier The actual identifier of the sequence
     * @param messageNumberString The actual identifier of the message (should be a positive integer <= MAX_LONG)
     * @param sequence The Sequence
     * @return The numeric message number
     * @throws AbortException if the sequence ID is unknown or the message number is out of range.
     */
    private long validateMessageNumber(final String wsaNamespace, final String wsrmNamespace, final String soapNamespace,
                                       final String sequenceIdentifier, final String messageNumberString,
                                       final Sequence sequence) throws AbortException {
        // Stays 0 when parsing fails, so the range check below treats unparseable text like any
        // non-positive number.
        long messageNumber = 0L;

        if (null == sequence) {
            // This sequence has not been created
            throwUnknownSequence(sequenceIdentifier, true, wsaNamespace, wsrmNamespace, soapNamespace);
        } else {
            // A closed sequence is refused with a SequenceClosed fault that embeds the sequence's
            // final acknowledgement XML.
            if (sequence.isClosed()) {
                logger.warning("WSRM_SEQUENCE_CLOSED", sequenceIdentifier);
                throw new AbortException(ErrorInfo.sequenceClosed(sequenceIdentifier,
                    buildAcknowledgementXml(sequence), wsaNamespace, wsrmNamespace, soapNamespace));
            } else if (sequence.isTerminated()) {
                // This sequence has been terminated
                throwSequenceTerminated(sequenceIdentifier, true, wsaNamespace, wsrmNamespace, soapNamespace);
            } else {
                try {
                    // Text that is not a number, or one above Long.MAX_VALUE, throws
                    // NumberFormatException, a subclass of IllegalArgumentException, so
                    // messageNumber keeps its 0.
                    messageNumber = Long.parseLong(messageNumberString);
                } catch (IllegalArgumentException ignored) {
                    // Let it roll over and throw MessageNumberRollover
                }
                // Zero, negative and unparseable numbers all raise the MessageNumberRollover
                // fault; for example, "0", "-3" and "abc" each end here.
                if (messageNumber <= 0) {
                    logger.warning("WSRM_NUMBER_OUT_OF_RANGE");
                    throw new AbortException(ErrorInfo.messageNumberRollover(
                        ResourceBundleWrapper.LOGGING.getString("WSRM_NUMBER_OUT_OF_RANGE"),
                        sequenceIdentifier, messageNumberString,
                        wsaNamespace, wsrmNamespace, soapNamespace));
                }
            }
        }

        // If the last message to this sequence has already been received
        // and we are getting new messages that exceed the number, log it and throw a fault.
        if (null != sequence && sequence.isLastMessageReceived() && messageNumber > sequence.getLastMessageNumber()) {
            // The same three values fill both the localized fault text and the log entry.
            String[] bundleInfo = {messageNumberString,
                    Long.toString(sequence.getLastMessageNumber()),
                    sequenceIdentifier};
            String logMessage = ResourceBundleWrapper.LOGGING.getString(
                "WSRM_LAST_MESSAGE_NUMBER_EXCEEDED", bundleInfo);
            logger.warning("WSRM_LAST_MESSAGE_NUMBER_EXCEEDED", bundleInfo);
            throw new AbortException(ErrorInfo.lastMessageNumberExceeded(
                logMessage, sequenceIdentifier, wsaNamespace, wsrmNamespace, soapNamespace));
        }
        // Reaching here means the number is positive and within any recorded last-message limit.
        return messageNumber;
    }

    /**
     * Adds a <code>SequenceAcknowledgement</code> header for the given sequence to the funnel's document.
     * @param funnel A data container for the original request.
     * @param state The state of the current request, including the processors, the handler and the handler settings.
     * @param sequenceIdentifier The Identifier for this sequence
     * @throws SOAPException if there is a problem accessing the current SOAP message
     * @throws DataFunnelExportException When there is error exporting the document.
     */
    public void sendSequenceAcknowledgement(
        final DataFunnel funnel, final ProcessState state, final String sequenceIdentifier)
        throws SOAPException, DataFunnelExportException {
        // The sequence is looked up under the cache lock, and an unknown identifier makes this
        // method do nothing.
        Sequence sequence;
        synchronized (sequences) {
            sequence = sequences.get(sequenceIdentifier);
        }
        if (null != sequence) {
            // The SoapMessage wraps the funnel so that the acknowledgement can be appended as a
            // header entry of the funnel's document.
            SoapMessage soapMessage = new SoapMessage(funnel, state);
            Document document = funnel.getDocument();
            List<SequenceRange> activeChunks = sequence.getRanges();
            boolean finalFlag = sequence.getState() == Sequence.State.CLOSED;
            // Uses the namespace that createSequence recorded on the sequence, not a namespace
            // from the current message.
            String nsel = sequence.getNamespace();
            Element sequenceAcknowledgement = buildSequenceAcknowledgement(
                nsel, document, sequenceIdentifier, activeChunks, finalFlag);
            sequenceAcknowledgement.setAttribute("xmlns:" + WsrmConstants.NAMESPACE_PREFIX, nsel);
            soapMessage.appendHeaderEntry(sequenceAcknowledgement);
            // Writing the document back makes the added header part of the funnel content.
            funnel.setDocument(document);
        }
    }

    /**
     * Returns a wsrm:SequenceAcknowledgement element from the given Document and sequence.
     * @param namespace WSRM namespace to use.
     * @param document Document to generate element.
     * @param sequenceIdentifier Identifier of the sequence to acknowledge.
     * @param activeChunks the currently active Chunks
     * @param closed true if the sequence is closed
     * @return a wsrm:SequenceAcknowledgement element from the given Document and sequence.
     */
    public static Element buildSequenceAcknowledgement(
        final String namespace, final Document document, final String sequenceIdentifier,
        final List<SequenceRange> activeChunks, final boolean closed) {
        // Builds the acknowledgement for several callers: live acknowledgements, close responses,
        // and the final acknowledgement embedded in faults and outgoing messages.
        Element sequenceAcknowledgement = document.createElement(WsrmNames.qualifyWsrm("SequenceAcknowledgement"));
        Element sequenceIdentifierElement = document.createElement(WsrmNames.qualifyWsrm("Identifier"));
        sequenceAcknowledgement.appendChild(sequenceIdentifierElement);
        sequenceIdentifierElement.setTextContent(sequenceIdentifier);

        // With no ranges, a None child is added only for NAMESPACE_WITH_NONE; for any other
        // namespace the element holds just the Identifier.
        if (activeChunks.isEmpty()) {
            if (WsrmConstants.NAMESPACE_WITH_NONE.equals(namespace)) {
                sequenceAcknowledgement.appendChild(document.createElement(WsrmNames.qualifyWsrm("None")));
            }
        } else {
            // Writes one AcknowledgementRange per range, in list order. For ranges 1 to 3 and 5 to
            // 5, the output is Lower="1" Upper="3" followed by Lower="5" Upper="5".
            for (SequenceRange chunk : activeChunks) {
                Element acknowledgementRange = document.createElement(WsrmNames.qualifyWsrm("AcknowledgementRange"));
                sequenceAcknowledgement.appendChild(acknowledgementRange);
                acknowledgementRange.setAttribute("Lower", Long.toString(chunk.getLower()));
                acknowledgementRange.setAttribute("Upper", Long.toString(chunk.getUpper()));
            }
        }
        // Final is added after the ranges and only for NAMESPACE_WITH_NONE; other namespaces
        // ignore the closed flag.
        if (closed && WsrmConstants.NAMESPACE_WITH_NONE.equals(namespace)) {
            sequenceAcknowledgement.appendChild(document.createElement(WsrmNames.qualifyWsrm("Final")));
        }
        return sequenceAcknowledgement;
    }

    /**
     * Returns a wsrm:SequenceAcknowledgement element from the given Document and sequence.
     * @param document Document to generate element.
     * @param sequenceIdentifier Identifier of the sequence to acknowledge.
     * @param nacks  A List of missing message IDs
     * @return a wsrm:SequenceAcknowledgement element from the given Document and sequence.
     */
    public static Element buildNackAcknowledgement(
        final Document document, final String sequenceIdentifier, final List<Integer> nacks) {

        // Writes one Nack element per missing number instead of ranges, and binds no prefix. For
        // nacks 4 and 7, it emits Nack 4 then Nack 7 after the Identifier.
        Element sequenceAcknowledgement = document.createElement(WsrmNames.qualifyWsrm("SequenceAcknowledgement"));
        Element sequenceIdentifierElement = document.createElement(WsrmNames.qualifyWsrm("Identifier"));
        sequenceAcknowledgement.appendChild(sequenceIdentifierElement);
        sequenceIdentifierElement.setTextContent(sequenceIdentifier);
        for (Integer nack : nacks) {
            Element acknowledgementNack = document.createElement(WsrmNames.qualifyWsrm("Nack"));
            sequenceAcknowledgement.appendChild(acknowledgementNack);
            acknowledgementNack.setTextContent(nack.toString());
        }
        return sequenceAcknowledgement;
    }

    /**
     * Close this sequence and send a CloseSequence message to the client.
     * @param sequence The sequence to close
     * @throws DataFunnelExportException if there is an error generating the message
     */
    public void closeSequence(final Sequence sequence) throws DataFunnelExportException {
        // Closing runs under the sequence lock so it cannot interleave with
        // processSequenceMessage's updates to the same sequence.
        synchronized (sequence) {
            sequence.close();
        }

        if (logger.isFineEnabled()) {
            logger.fine("WSRM_CLOSING_SEQUENCE", sequence.getIdentifier());
        }
        // Only an addressable sequence is sent a CloseSequence message; for an anonymous AcksTo,
        // the state change is all that happens.
        if (sequence.isAddressable()) {
            DataFunnel clientFunnel = new DataFunnel(null, null);
            // The funnel is filled with the message bytes and asked for its Document before the
            // sender thread starts.
            byte[] closeSequenceMessage = buildCloseSequenceMessage(sequence);
            clientFunnel.setBytes(closeSequenceMessage);
            clientFunnel.getDocument();

            // Uses a fresh process state and empty headers, because this message is not tied to
            // any incoming request.
            ProcessState state = new ProcessState();
            MultiMap headers = new MultiMap();
            new SequenceSender(clientFunnel, state, headers, sequence).start();
        }
    }

    /**
     * Construct a CloseSequence message to send to the client.
     * @param sequence The Sequence to close
     * @return The SOAP message, in byte form.
     */
    private static byte[] buildCloseSequenceMessage(final Sequence sequence) {
        return buildSequenceMessage("CloseSequence", sequence);
    }

    /**
     * Construct a TerminateSequence message to send to the client.
     * @param sequence The Sequence to terminate
     * @return The SOAP message, in byte form.
     */
    private static byte[] buildTerminateSequenceMessage(final Sequence sequence) {
        return buildSequenceMessage("TerminateSequence", sequence);
    }

    /**
     * The generic message building process for sequence related messages.
     * @param opName The operation name; e.g. "TerminateSequence"
     * @param sequence The Sequence the message is for
     * @return The SOAP message, in byte form.
     */
    private static byte[] buildSequenceMessage(final String opName, final Sequence sequence) {
        // Builds the envelope as text rather than DOM. The result is a SOAP 1.2 envelope declaring
        // the WSRM and WSA namespaces, a header with the Action and the final
        // SequenceAcknowledgement, and a body holding the operation element with the sequence
        // Identifier.
        StringBuilder sb = new StringBuilder();

        // The binding is not known here, so SOAP 1.2 is used
        XmlUtils.appendOpenTagWithNamespace(sb, "Envelope", Namespace.SOAP12);
        XmlUtils.appendNamespaceDeclaration(sb, Namespace.WSRM);
        XmlUtils.appendNamespaceDeclaration(sb, Namespace.WSA);
        // Need to close with > since no attributes
        sb.append(">\n  ");

        XmlUtils.appendOpenTagNamespaced(sb, "Header", Namespace.SOAP12, false);

        sb.append("\n  ");
        XmlUtils.appendOpenTag(sb, WsrmNames.qualifyWsa("Action"));
        // The Action is always NAMESPACE_WITH_NONE plus "/" and opName, for example
        // ".../CloseSequence", whatever namespace the sequence itself uses.
        sb.append(WsrmConstants.NAMESPACE_WITH_NONE).append('/').append(opName);
        XmlUtils.appendEndTag(sb, WsrmNames.qualifyWsa("Action"));

        // The final acknowledgement is embedded as serialized XML. If building it fails, an empty
        // string goes in and the header holds only the Action.
        sb.append("\n    ").append(buildAcknowledgementXml(sequence));

        XmlUtils.appendEndTagNamespaced(sb, "Header", Namespace.SOAP12);

        sb.append("\n  ");
        // CloseSequence and TerminateSequence messages differ only in this element name and in the
        // Action text.
        String opNameElement = WsrmNames.qualifyWsrm(opName);
        XmlUtils.appendOpenTag(sb, opNameElement);

        sb.append("\n    ");
        String idElement = WsrmNames.qualifyWsrm("Identifier");
        XmlUtils.appendOpenTag(sb, idElement);
        sb.append(sequence.getIdentifier());
        XmlUtils.appendEndTag(sb, idElement);

        sb.append("\n  ");
        XmlUtils.appendEndTag(sb, opNameElement);

        sb.append("\n");
        XmlUtils.appendEndTagNamespaced(sb, "Envelope", Namespace.SOAP12);

        // Returned as UTF-8 bytes, ready to load into a DataFunnel.
        return StringUtils.getUtf8Bytes(sb.toString());
    }

    /**
     * Called to process a TerminateSequence request from the client.
     * @param funnel A data container for the original request.
     * @param soapMessage the original <code>SoapMessage</code>
     * @param wsaNamespace The used WS-A namespace
     * @param wsrmNamespace The used WS-RM namespace
     * @throws AbortException if this request should be aborted.
     */
    public void terminateSequence(final DataFunnel funnel, final SoapMessage soapMessage,
                                  final String wsaNamespace, final String wsrmNamespace) throws AbortException {
        Element body = soapMessage.getBody();
        String soapNamespace = body.getNamespaceURI();
        // The first body element is the TerminateSequence request. A body with no element makes
        // this method return without a reply or a fault.
        Element seqIDElem = XmlUtils.firstChildElement(body);

        if (seqIDElem != null) {
            String sequenceIdentifier = getSequenceIdentifier(seqIDElem);

            Sequence sequence;
            // Lookup and removal share one lock, so of two concurrent TerminateSequence requests
            // for the same id, only one finds the sequence and the other gets an UnknownSequence
            // fault.
            synchronized (sequences) {
                sequence = sequences.get(sequenceIdentifier);
                sequences.remove(sequenceIdentifier);
            }

            if (null == sequence) {
                // The false flag marks this fault as raised for a body request rather than a
                // wsrm:Sequence header.
                throwUnknownSequence(sequenceIdentifier, false, wsaNamespace, wsrmNamespace, soapNamespace);
            } else {
                // Send the response
                sendCreateSequenceResponse(funnel, sequence, soapMessage,
                    wsaNamespace, wsrmNamespace, "TerminateSequenceResponse");
                if (logger.isFineEnabled()) {
                    logger.fine("WSRM_TERMINATE_SEQUENCE", sequence.getIdentifier());
                }
            }
        }
    }

    /**
     * Extract the Identifier value from an element.
     * @param seqIDElem The message body that contains the wsrm:Identifier
     * @return The string value of the Identifier, or the empty string if none is found.
     */
    private String getSequenceIdentifier(final Element seqIDElem) {
        // Scans the request element's children and keeps the text of the last Identifier found;
        // when there is no Identifier child, the result is the empty string.
        Element seqElem = XmlUtils.firstChildElement(seqIDElem);
        String sequenceIdentifier = "";
        while (null != seqElem) {
            String name = seqElem.getLocalName();
            String value = XmlUtils.getElementText(seqElem);
            if ("Identifier".equals(name)) {
                sequenceIdentifier = value;
            }
            seqElem = XmlUtils.nextSiblingElement(seqElem);
        }
        return sequenceIdentifier;
    }

    /**
     * Process an "incoming" CloseSequence message from the client.
     * @param funnel A data container for the original request.
     * @param soapMessage the original <code>SoapMessage</code>
     * @param wsaNamespace The used WS-A namespace
     * @param wsrmNamespace The used WS-RM namespace
     * @throws AbortException if this request should be aborted.
     */
    public void handleCloseSequence(final DataFunnel funnel, final SoapMessage soapMessage,
                                    final String wsaNamespace, final String wsrmNamespace) throws AbortException {
        Element body = soapMessage.getBody();
        String soapNamespace = body.getNamespaceURI();
        // As in terminateSequence, a body without any element makes this method return without a
        // reply or a fault.
        Element seqIDElem = XmlUtils.firstChildElement(body);

        if (seqIDElem != null) {
            String sequenceIdentifier = getSequenceIdentifier(seqIDElem);
            Sequence sequence;
            synchronized (sequences) {
                sequence = sequences.get(sequenceIdentifier);
            }

            // Unknown ids and terminated sequences get faults; every other known sequence is
            // closed and answered.
            if (null == sequence) {
                throwUnknownSequence(sequenceIdentifier, false, wsaNamespace, wsrmNamespace, soapNamespace);
            } else if (sequence.isTerminated()) {
                // This sequence has been terminated
                throwSequenceTerminated(sequenceIdentifier, false, wsaNamespace, wsrmNamespace, soapNamespace);
            } else { // Alright, close the sequence and reply in kind
                // Locked on the sequence, as in closeSequence, so the state change cannot
                // interleave with message processing.
                synchronized (sequence) {
                    sequence.close();
                }

                // Replace the request body content with the response
                Document doc = body.getOwnerDocument();
                // As in sendCreateSequenceResponse, the request element is removed before the
                // response is appended.
                body.removeChild(XmlUtils.firstChildElement(body));
                Element responseElement = buildCloseSequenceResponse(doc, sequence);
                responseElement.setAttribute("xmlns:" + WsrmConstants.NAMESPACE_PREFIX, wsrmNamespace);
                body.appendChild(responseElement);

                Element header = soapMessage.getHeader();
                // The Action rewrite, the addressing changes and the acknowledgement header are
                // added only when the request has a header.
                if (null != header) {
                    Element action = soapMessage.findHeaderEntry(wsaNamespace, "Action");
                    action.setTextContent(wsrmNamespace + '/' + "CloseSequenceResponse");
                    addAddressingHeaders(soapMessage, doc, sequence, header, wsaNamespace);
                    // Always marked final, because the sequence has just been closed. It uses the
                    // namespace of this request rather than the one stored on the sequence.
                    Element sa = buildSequenceAcknowledgement(wsrmNamespace, doc, sequenceIdentifier, sequence.getRanges(), true);
                    sa.setAttribute("xmlns:" + WsrmConstants.NAMESPACE_PREFIX, wsrmNamespace);
                    soapMessage.appendHeaderEntry(sa);
                }

                funnel.setDocument(body.getOwnerDocument());

                if (logger.isFineEnabled()) {
                    logger.fine("WSRM_CLOSING_SEQUENCE", sequence.getIdentifier());
                }
            }
        }
    }

    /**
     * Build a CloseSequenceResponse element for the given sequence.
     * @param document Document to generate element.
     * @param sequence The Sequence to close
     * @return The CloseSequenceResponse body element.
     */
    private static Element buildCloseSequenceResponse(final Document document, final Sequence sequence) {
        // Same Identifier-only shape as the other response builders.
        Element responseElement = document.createElement(WsrmNames.qualifyWsrm("CloseSequenceResponse"));
        Element identifierElement = document.createElement(WsrmNames.qualifyWsrm("Identifier"));
        responseElement.appendChild(identifierElement);
        identifierElement.setTextContent(sequence.getIdentifier());
        return responseElement;
    }

    /**
     * Replaces/adds headers for WS-Addressing based on a new transaction.
     * @param soapMessage The SOAP message object in the original funnel.
     * @param document The document being used.
     * @param sequence The sequence with the needed data, such as Address.
     * @param header The SOAP header of the transaction.
     * @param namespace The name of the WS-Addressing namespace.
     */
    private static void addAddressingHeaders(final SoapMessage soapMessage, final Document document,
                                             final Sequence sequence,  final Element header, final String namespace) {
        // Set the To to the Address specified in the sequence
        // Remove From, ReplyTo and FaultTo; MessageID becomes RelatesTo
        Element thing = soapMessage.findHeaderEntry(namespace, "To");
        // Each entry is changed only when present, so a request lacking one of them is left
        // unchanged for that entry.
        if (null != thing) {
            // Redirects the message to the AcksTo address stored when the sequence was created.
            thing.setTextContent(sequence.getAcksTo());
        }

        thing = soapMessage.findHeaderEntry(namespace, "From");
        if (null != thing) {
            header.removeChild(thing);
        }

        thing = soapMessage.findHeaderEntry(namespace, "ReplyTo");
        if (null != thing) {
            header.removeChild(thing);
        }

        thing = soapMessage.findHeaderEntry(namespace, "FaultTo");
        if (null != thing) {
            header.removeChild(thing);
        }

        thing = soapMessage.findHeaderEntry(namespace, "MessageID");
        if (null != thing) {
            // The MessageID text is read before its element is removed, then reused as RelatesTo.
            // RelatesTo goes at the end of the header, after any entries already appended.
            String content = XmlUtils.getElementText(thing);
            header.removeChild(thing);
            Element relatesElement = document.createElement(WsrmNames.qualifyWsa("RelatesTo"));
            relatesElement.setTextContent(content);
            header.appendChild(relatesElement);
        }
    }

    /**
     * Builds the final SequenceAcknowledgement of the sequence and returns it as a string.
     * @param sequence  The sequence
     * @return  The resulting string, or the empty string if it could not be built
     */
    private static String buildAcknowledgementXml(final Sequence sequence) {
        String authString = "";
        // A pooled DocumentBuilder supplies a fresh empty document, so building the
        // acknowledgement never touches a request DOM.
        DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
        DocumentBuilder docBuilder = null;
        String nsel = sequence.getNamespace();
        // Any exception here, including from the pool, leaves the empty string as the result
        // instead of propagating.
        try {
            docBuilder = pool.acquire();
            Document document = docBuilder.newDocument();

            // Always built with the final flag set; the callers use it for closed sequences and
            // for outgoing close or terminate messages.
            authString = XmlUtils.nodeToString(buildSequenceAcknowledgement(
                nsel, document, sequence.getIdentifier(), sequence.getRanges(), true));
        } catch (Exception e) {
            // Do nothing, authString is already empty string
        } finally {
            // Released in finally, so the builder goes back to the pool whether or not
            // serialization succeeded.
            pool.release(docBuilder);
        }

        return authString;
    }

    /**
     * Logs and throws exception when sequence cannot be found.
     * Always throws an Exception, provided so that calling methods can use single line of code.
     * @param sequenceIdentifier The missing sequence's identifier, if available
     * @param createSequence true when raised for a wsrm:Sequence header
     * @param wsAddressing The used WS-Addressing namespace.
     * @param wsReliableMessaging The used WS-RM namespace.
     * @param soap The used SOAP namespace.
     * @throws AbortException Always thrown.
     */
    private static void throwUnknownSequence(
        final String sequenceIdentifier, final boolean createSequence, final String wsAddressing,
        final String wsReliableMessaging, final String soap) throws AbortException {
        // The identifier is logged as given, possibly empty, and the same values then build the
        // fault.
        logger.warning("WSRM_UNKNOWN_SEQUENCE", sequenceIdentifier);
        throw new AbortException(ErrorInfo.unknownSequence(
            sequenceIdentifier, createSequence, wsAddressing, wsReliableMessaging, soap));
    }

    /**
     * Logs and throws exception when sequence terminated.
     * Always throws an Exception, provided so that calling methods can use single line of code.
     * @param sequenceIdentifier The missing sequence's identifier, if available
     * @param createSequence true when raised for a wsrm:Sequence header
     * @param wsAddressing The used WS-Addressing namespace.
     * @param wsReliableMessaging The used WS-RM namespace.
     * @param soap The used SOAP namespace.
     * @throws AbortException Always thrown.
     */
    private static void throwSequenceTerminated(
        final String sequenceIdentifier, final boolean createSequence,
        final String wsAddressing, final String wsReliableMessaging, final String soap)
        throws AbortException {
        // Follows the same log-then-throw pattern as throwUnknownSequence, with a
        // SequenceTerminated fault.
        logger.warning("WSRM_SEQUENCE_TERMINATED", sequenceIdentifier);
        throw new AbortException(ErrorInfo.sequenceTerminated(
            sequenceIdentifier, createSequence, wsAddressing, wsReliableMessaging, soap));
    }

    /**
     * Terminate this sequence and send a terminate message to the client. The message is sent only if the
     * sequence's AcksTo address is addressable.
     * @param sequence The sequence to terminate
     * @throws DataFunnelExportException If there is an error generating the message
     */
    public void terminate(final Sequence sequence) throws DataFunnelExportException {
        // Marks TERMINATING under the sequence lock. The sequence is dropped from the cache only
        // at the end, after any TerminateSequence message has been prepared.
        synchronized (sequence) {
            sequence.setState(Sequence.State.TERMINATING);
        }

        if (logger.isFineEnabled()) {
            logger.fine("WSRM_TERMINATE_SEQUENCE", sequence.getIdentifier());
        }
        // As in closeSequence, only an addressable AcksTo gets a TerminateSequence message, sent
        // on its own thread with fresh state and empty headers.
        if (sequence.isAddressable()) {
            DataFunnel clientFunnel = new DataFunnel(null, null);
            byte[] terminateSequenceMessage = buildTerminateSequenceMessage(sequence);

            ProcessState state = new ProcessState();
            MultiMap headers = new MultiMap();
            clientFunnel.setBytes(terminateSequenceMessage);
            clientFunnel.getDocument();
            new SequenceSender(clientFunnel, state, headers, sequence).start();
        }

        // Removal happens whether or not a message was sent. The sender thread keeps its own
        // reference to the sequence, so it can still finish after the cache entry is gone.
        synchronized (sequences) {
            sequences.remove(sequence.getIdentifier());
        }
    }

    /**
     * Ensure that the sequence with this ID exists and, unless closed, is not terminated.
     * @param soapMessage the original <code>SoapMessage</code>
     * @param wsaNamespace The used WS-A namespace
     * @param wsrmNamespace The used WS-RM namespace
     * @throws AbortException if this request should be aborted.
     */
    private void checkSequenceNotClosed(
        final SoapMessage soapMessage, final String wsaNamespace, final String wsrmNamespace)
        throws AbortException {
        Element body = soapMessage.getBody();
        String soapNamespace = body.getNamespaceURI();
        Element seqIDElem = XmlUtils.firstChildElement(body);

        if (seqIDElem != null) {
            String sequenceIdentifier = getSequenceIdentifier(seqIDElem);
            Sequence sequence;
            synchronized (sequences) {
                sequence = sequences.get(sequenceIdentifier);
            }

            // An unknown id raises UnknownSequence. A terminated sequence raises
            // SequenceTerminated only while it is not closed, so a closed sequence passes even
            // once terminated.
            if (null == sequence) {
                throwUnknownSequence(sequenceIdentifier, false, wsaNamespace, wsrmNamespace, soapNamespace);
            } else if (!sequence.isClosed() && sequence.isTerminated()) {
                // This sequence has been terminated
                throwSequenceTerminated(sequenceIdentifier, false, wsaNamespace, wsrmNamespace, soapNamespace);
            }
        }
    }

    /**
     * Remove the sequence specified by the given SoapMessage.
     * @param soapMessage the original <code>SoapMessage</code>
     * @param wsaNamespace The used WS-A namespace
     * @param wsrmNamespace The used WS-RM namespace
     * @throws AbortException if this request should be aborted.
     */
    private void removeSequence(final SoapMessage soapMessage, final String wsaNamespace,
                                final String wsrmNamespace) throws AbortException {
        Element body = soapMessage.getBody();
        String soapNamespace = body.getNamespaceURI();
        Element seqIDElem = XmlUtils.firstChildElement(body);

        if (seqIDElem != null) {
            String seqID = getSequenceIdentifier(seqIDElem);

            Sequence sequence;
            synchronized (sequences) {
                // Lookup and removal share one lock, and a missing sequence is reported after the
                // lock is released.
                sequence = sequences.get(seqID);
                sequences.remove(seqID);
            }
            if (null == sequence) {
                throwUnknownSequence(seqID, false, wsaNamespace, wsrmNamespace, soapNamespace);
            }
        }
    }
}
