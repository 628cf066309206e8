/*
 * Wraps the DOM document of a DataFunnel and reads or builds the ebMS elements in place, so every
 * setter changes the funnel's document itself. The first constructor reads a received message: it
 * requires a MessageHeader and keeps its MessageData for the getters. The second starts an
 * outgoing message: it can create the envelope, Body and Header, and it adds a new MessageHeader
 * that the setters then fill. Reading helpers return null anywhere along a missing path instead of
 * throwing, and writing helpers skip null values. Setters append, so the order of setter calls
 * becomes the order of children in the XML.
 */
package com.ralreza.server.security.ebms;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.XmlUtils;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the ebXML Message Service 2.0 headers of a SOAP message: the MessageHeader
 * (parties, roles, CPA, conversation, service, action, message data), the AckRequested,
 * SyncReply, Acknowledgment and ErrorList headers, and the Manifest of the body.
 */
public class EbmsHeader {

    private static final String EB_NS = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
    private static final String EB = "eb:";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final String NEXT_ACTOR = "http://schemas.xmlsoap.org/soap/actor/next";
    private static final String TO_PARTY_ACTOR = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";
    private static final String ERROR_CONTEXT = "urn:oasis:names:tc:ebxml-msg:service:errors";
    private static final String CID = "cid:";

    /**
     * The funnel's own document. All new elements are created from it, so they can be appended
     * into it.
     */
    private final Document document;

    private final Element header;

    private final Element body;

    /**
     * Never null: the reading constructor throws without one, and the writing constructor creates
     * one.
     */
    private final Element messageHeader;

    /**
     * Set only by the writing constructor, and copied into MessageData by setMessageId. The
     * reading constructor sets it to null, so getRefToMessageId reads the document instead.
     */
    private final String refToMessageId;

    /**
     * Not final, because setMessageId replaces it. It is null for a new message until that call,
     * and null for a received message without MessageData; then its getters return null and
     * setTimeToLive writes nothing.
     */
    private Element messageData;

    /**
     * Reads the ebMS headers of the message.
     *
     * @throws EbmsException if the message has no MessageHeader
     * @throws DataFunnelExportException if the message is not XML
     */
    public EbmsHeader(final DataFunnel funnel, final ProcessState state) throws EbmsException, DataFunnelExportException {
        document = funnel.getDocument();
        final Element envelope = document.getDocumentElement();
        // Children are matched by namespace and local name, so the prefix the sender chose does
        // not matter.
        header = child(envelope, SOAP_NS, "Header");
        body = child(envelope, SOAP_NS, "Body");
        // A message without a SOAP Header counts as having no MessageHeader.
        messageHeader = header == null ? null : child(header, EB_NS, "MessageHeader");
        if (messageHeader == null) {
            throw new EbmsException("ValueNotRecognized", "MessageHeader");
        }
        // MessageData may be absent; getMessageId and getRefToMessageId then return null.
        messageData = child(messageHeader, EB_NS, "MessageData");
        refToMessageId = null;
    }

    /**
     * Starts the ebMS headers of a new message in its SOAP header.
     *
     * @param create whether the SOAP header is created when the message has none
     * @param refToMessageId the id of the message this one answers; null for none
     * @throws DataFunnelExportException if the message is not XML
     */
    public EbmsHeader(final DataFunnel funnel, final ProcessState state, final boolean create,
                      final String refToMessageId) throws DataFunnelExportException {
        document = funnel.getDocument();
        Element envelope = document.getDocumentElement();
        // With create false the document must already have a root element, because the lines below
        // dereference it.
        if (envelope == null && create) {
            // a new message starts as an empty SOAP envelope
            envelope = document.createElementNS(SOAP_NS, "SOAP:Envelope");
            envelope.setAttributeNS(XMLNS_NS, "xmlns:SOAP", SOAP_NS);
            document.appendChild(envelope);
            envelope.appendChild(document.createElementNS(SOAP_NS, "SOAP:Body"));
        }
        // The eb and xlink prefixes used by later elements and attributes are declared once on the
        // envelope. createElementNS does not add these declarations by itself.
        envelope.setAttributeNS(XMLNS_NS, "xmlns:eb", EB_NS);
        envelope.setAttributeNS(XMLNS_NS, "xmlns:xlink", XLINK_NS);
        Element soapHeader = child(envelope, SOAP_NS, "Header");
        body = child(envelope, SOAP_NS, "Body");
        if (soapHeader == null && create) {
            // The new Header reuses the envelope's prefix: SOAP:Header under SOAP:Envelope, or a
            // bare Header when the envelope has no prefix.
            soapHeader = document.createElementNS(SOAP_NS, prefixed(envelope, "Header"));
            // Inserted as the first child, so the Header comes before the Body.
            envelope.insertBefore(soapHeader, envelope.getFirstChild());
        }
        header = soapHeader;
        // headerEntry attaches the MessageHeader only when a Header exists. With create false and
        // no Header, it stays detached and the setters fill an element outside the document.
        messageHeader = headerEntry("MessageHeader", null);
        this.refToMessageId = refToMessageId;
    }

    // ==================== reading ====================

    public String getFromPartyId() {
        // party finds the first From element and text reads its first PartyId, so any further
        // PartyIds are ignored.
        return text(party("From"), "PartyId");
    }

    public String getFromPartyIdType() {
        return attribute(child(party("From"), EB_NS, "PartyId"), "type");
    }

    public String getFromRole() {
        return text(party("From"), "Role");
    }

    public String getToPartyId() {
        return text(party("To"), "PartyId");
    }

    public String getToPartyIdType() {
        return attribute(child(party("To"), EB_NS, "PartyId"), "type");
    }

    public String getToRole() {
        return text(party("To"), "Role");
    }

    public String getCpaId() {
        return text(messageHeader, "CPAId");
    }

    public String getConversationId() {
        return text(messageHeader, "ConversationId");
    }

    public String getService() {
        return text(messageHeader, "Service");
    }

    public String getServiceType() {
        return attribute(child(messageHeader, EB_NS, "Service"), "type");
    }

    public String getAction() {
        return text(messageHeader, "Action");
    }

    public String getMessageId() {
        return text(messageData, "MessageId");
    }

    /**
     * @return the id of the message this one answers; null when it answers none
     */
    public String getRefToMessageId() {
        // Reads the document's MessageData, not the refToMessageId field, so it shows what the
        // message actually holds.
        return text(messageData, "RefToMessageId");
    }

    /**
     * @return the id of the message the Acknowledgment acknowledges; null without one
     */
    public String getAckRefToMessageId() {
        // header may be null for a message built without a SOAP Header; child then returns null,
        // and so does this method.
        return text(child(header, EB_NS, "Acknowledgment"), "RefToMessageId");
    }

    public boolean hasAcknowledgment() {
        return child(header, EB_NS, "Acknowledgment") != null;
    }

    public boolean isAckRequested() {
        return child(header, EB_NS, "AckRequested") != null;
    }

    public boolean isSignedAckRequested() {
        // Only the exact string "true" counts, so "TRUE" or "1" read as unsigned.
        return "true".equals(attribute(child(header, EB_NS, "AckRequested"), "signed"));
    }

    /**
     * @return the Content-IDs of the payloads the Manifest refers to
     */
    public String[] getPayloadReferences() {
        // Only element children with the local name Reference are taken, so whitespace text is
        // skipped. A "cid:" prefix is removed: "cid:part1" gives "part1". Other hrefs come back as
        // written, and a missing href gives an empty string.
        final List<String> ids = new ArrayList<>();
        final Element manifest = child(body, EB_NS, "Manifest");
        if (manifest != null) {
            for (Node n = manifest.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "Reference".equals(n.getLocalName())) {
                    final String href = ((Element) n).getAttributeNS(XLINK_NS, "href");
                    ids.add(href.startsWith(CID) ? href.substring(CID.length()) : href);
                }
            }
        }
        return ids.toArray(new String[0]);
    }

    // ==================== writing ====================

    public void setFromParty(final String partyId, final String type) {
        // Each call appends a new From element, so calling it twice leaves two.
        setParty("From", partyId, type);
    }

    public void setFromRole(final String role) {
        // Appends the Role to the first From, so setFromParty must be called first; without a From
        // nothing is written.
        appendText(party("From"), "Role", role);
    }

    public void setToParty(final String partyId, final String type) {
        setParty("To", partyId, type);
    }

    public void setToRole(final String role) {
        appendText(party("To"), "Role", role);
    }

    public void setCpaId(final String cpaId) {
        // Appended after whatever the MessageHeader already holds, so the element order follows
        // the order of setter calls.
        appendText(messageHeader, "CPAId", cpaId);
    }

    public void setConversationId(final String conversationId) {
        appendText(messageHeader, "ConversationId", conversationId);
    }

    public void setService(final String service, final String type) {
        // The type is set only when it is non-empty and the Service element was written, which
        // needs a non-null service.
        final Element element = appendText(messageHeader, "Service", service);
        if (element != null && type != null && !type.isEmpty()) {
            element.setAttributeNS(EB_NS, EB + "type", type);
        }
    }

    public void setAction(final String action) {
        appendText(messageHeader, "Action", action);
    }

    /**
     * Writes the MessageData: the message id, the current time and the id of the message this
     * one answers.
     */
    public void setMessageId(final String messageId) {
        // Each call creates and appends a new MessageData and rebinds the field, so later getters
        // and setTimeToLive use the newest one.
        messageData = create("MessageData");
        messageHeader.appendChild(messageData);
        appendText(messageData, "MessageId", messageId);
        // now(0) gives the current instant, formatted by ISO_INSTANT in UTC with a trailing Z.
        appendText(messageData, "Timestamp", now(0L));
        // Skipped when refToMessageId is null, because appendText writes nothing for null text.
        appendText(messageData, "RefToMessageId", refToMessageId);
    }

    /**
     * @param timeToLive how long the message may be delivered, in milliseconds
     */
    public void setTimeToLive(final long timeToLive) {
        // An absolute time, not a duration: a timeToLive of 60000 gives the current instant plus
        // one minute. Call it after setMessageId; otherwise messageData is null and nothing is
        // written.
        appendText(messageData, "TimeToLive", now(timeToLive));
    }

    public void setDuplicateElimination(final boolean duplicateElimination) {
        if (duplicateElimination) {
            // Only true adds the empty element; false writes nothing and leaves any existing
            // element in place.
            messageHeader.appendChild(create("DuplicateElimination"));
        }
    }

    /**
     * @param ackRequested whether an Acknowledgment is requested
     * @param signed whether the Acknowledgment must be signed
     */
    public void setAckRequested(final boolean ackRequested, final boolean signed) {
        if (ackRequested) {
            // signed is written as "true" or "false", which isSignedAckRequested reads back.
            final Element ack = headerEntry("AckRequested", TO_PARTY_ACTOR);
            ack.setAttributeNS(EB_NS, EB + "signed", Boolean.toString(signed));
        }
    }

    public void setSyncReply(final boolean syncReply) {
        if (syncReply) {
            headerEntry("SyncReply", NEXT_ACTOR);
        }
    }

    /**
     * Writes the Manifest of the body, a Reference for each payload by Content-ID.
     */
    public void setPayloadReferences(final String[] contentIds) {
        // Without a Body the call returns quietly and no Manifest is written.
        if (body == null) {
            return;
        }
        final Element manifest = create("Manifest");
        manifest.setAttributeNS(EB_NS, EB + "version", "2.0");
        // contentIds must not be null; an empty array gives an empty Manifest.
        for (final String id : contentIds) {
            final Element reference = create("Reference");
            // The inverse of getPayloadReferences: the id "part1" is written as "cid:part1".
            reference.setAttributeNS(XLINK_NS, "xlink:href", CID + id);
            reference.setAttributeNS(XLINK_NS, "xlink:type", "simple");
            manifest.appendChild(reference);
        }
        body.appendChild(manifest);
    }

    /**
     * Writes an Acknowledgment of the message with the given id.
     */
    public void setAcknowledgment(final String ackRefToMessageId) {
        // Each call adds another Acknowledgment entry. A null ackRefToMessageId leaves out the
        // RefToMessageId.
        final Element ack = headerEntry("Acknowledgment", TO_PARTY_ACTOR);
        appendText(ack, "Timestamp", now(0L));
        appendText(ack, "RefToMessageId", ackRefToMessageId);
    }

    /**
     * Adds an Error to the ErrorList header, creating the list.
     *
     * @param errorCode the ebMS error code
     * @param severity "Error" or "Warning"
     * @param description the description of the error
     */
    public void addError(final String errorCode, final String severity, final String description) {
        // An existing ErrorList is reused, so all errors go into one list.
        Element errorList = child(header, EB_NS, "ErrorList");
        if (errorList == null) {
            errorList = headerEntry("ErrorList", null);
        }
        // Each new severity overwrites highestSeverity until it reads "Error", and from then on it
        // stays. Warning then Error gives Error; Error then Warning keeps Error. A new list has an
        // empty value, so its first severity is always written.
        if (!"Error".equals(errorList.getAttributeNS(EB_NS, "highestSeverity"))) {
            errorList.setAttributeNS(EB_NS, EB + "highestSeverity", severity);
        }
        final Element error = create("Error");
        error.setAttributeNS(EB_NS, EB + "errorCode", errorCode);
        error.setAttributeNS(EB_NS, EB + "severity", severity);
        error.setAttributeNS(EB_NS, EB + "codeContext", ERROR_CONTEXT);
        appendText(error, "Description", description);
        errorList.appendChild(error);
    }

    // ==================== helpers ====================

    private Element headerEntry(final String localName, final String actor) {
        // Every header entry gets version 2.0 and mustUnderstand "1". The SOAP attribute names
        // take the envelope's prefix, for example SOAP:mustUnderstand.
        final Element entry = create(localName);
        entry.setAttributeNS(EB_NS, EB + "version", "2.0");
        entry.setAttributeNS(SOAP_NS, prefixed(document.getDocumentElement(), "mustUnderstand"), "1");
        if (actor != null) {
            entry.setAttributeNS(SOAP_NS, prefixed(document.getDocumentElement(), "actor"), actor);
        }
        // Without a SOAP Header the entry is built but not attached; callers still get it back to
        // fill in.
        if (header != null) {
            header.appendChild(entry);
        }
        return entry;
    }

    private void setParty(final String localName, final String partyId, final String type) {
        // Each call adds a new party element instead of replacing an existing one.
        final Element party = create(localName);
        messageHeader.appendChild(party);
        final Element id = appendText(party, "PartyId", partyId);
        if (id != null && type != null && !type.isEmpty()) {
            id.setAttributeNS(EB_NS, EB + "type", type);
        }
    }

    private Element party(final String localName) {
        return child(messageHeader, EB_NS, localName);
    }

    private Element create(final String localName) {
        return document.createElementNS(EB_NS, EB + localName);
    }

    /**
     * A null parent or null text writes nothing and returns null, so setters can chain without
     * checks. Empty text still writes an element.
     */
    private Element appendText(final Element parent, final String localName, final String text) {
        if (parent == null || text == null) {
            return null;
        }
        final Element element = create(localName);
        element.appendChild(document.createTextNode(text));
        parent.appendChild(element);
        return element;
    }

    private static String prefixed(final Element envelope, final String localName) {
        // Only the given element's prefix counts: "SOAP" gives "SOAP:Header", and no prefix gives
        // the bare local name.
        final String prefix = envelope.getPrefix();
        return prefix == null ? localName : prefix + ":" + localName;
    }

    private static Element child(final Element parent, final String ns, final String localName) {
        // A null parent gives null without calling XmlUtils, so lookups can chain through missing
        // elements.
        return parent == null ? null : XmlUtils.firstChildNamespaced((Node) parent, ns, localName);
    }

    private static String text(final Element parent, final String localName) {
        final Element element = child(parent, EB_NS, localName);
        // The text is trimmed, so whitespace around a value is dropped.
        return element == null ? null : XmlUtils.getElementText(element).trim();
    }

    private static String attribute(final Element element, final String localName) {
        if (element == null) {
            return null;
        }
        // getAttributeNS returns an empty string, not null, when the attribute is absent. An empty
        // result therefore falls back to the unqualified attribute, which covers messages that
        // write type or signed either way.
        final String value = element.getAttributeNS(EB_NS, localName);
        return value.isEmpty() ? element.getAttribute(localName) : value;
    }

    private static String now(final long plusMillis) {
        // Formatted in UTC with a trailing Z. A negative offset gives an earlier instant.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now().plusMillis(plusMillis));
    }
}
