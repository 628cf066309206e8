/*
 * Parses a SOAP request body into a create-sequence request, keeping its acknowledgement address,
 * expiry text and any offer. The constructor does all the parsing: it checks the body's first
 * child element, walks that element's children by local name, then refuses the request if no
 * acknowledgement address was found. Each refusal is an AbortException built from a message key,
 * the action and target names, and the body's namespace.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import org.w3c.dom.Element;

/**
 * Parsed wsrm:CreateSequence request body:
 * <p/>
 * <wsrm:CreateSequence>
 * <ul>
 * <li><wsrm:AcksTo></wsrm:AcksTo> <wsrm:Expires></wsrm:Expires>? <wsrm:Offer></wsrm:Offer>?
 * </ul>
 * </wsrm:CreateSequence>
 */
public final class CreateSequence {
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    private String acksTo;
    /**
     * Stays as the value when the request has no Expires element.
     */
    private String expires = "PT0S";
    private Offer offer;

    public CreateSequence(SoapMessage soapRequest,
                           String actionName,
                           String targetName)
            throws ProcessException, AbortException {

        Element body = soapRequest.getBody();
        String ns = body.getNamespaceURI();
        Element current = XmlUtils.firstChildElement(body);
        // Only the body's first child element is checked, and only by local name, so a different
        // namespace still passes while any other first element aborts.
        if (current == null || !"CreateSequence".equals(current.getLocalName())) {
            logger.warning("WSRM_NO_CREATE_SEQUENCE");
            throw new AbortException(ErrorInfo.createSequenceRefused(
                    ResourceBundleWrapper.LOGGING.getString("WSRM_NO_CREATE_SEQUENCE"),
                    actionName,
                    targetName,
                    ns));
        }

        Element element = XmlUtils.firstChildElement(current);
        // Children are matched by local name only, and unknown names are skipped. A repeated
        // Expires or Offer replaces the earlier one.
        while (element != null) {
            String elementName = element.getLocalName();
            if ("AcksTo".equals(elementName)) {
                parseAcksTo(element);
            } else if ("Expires".equals(elementName)) {
                setExpires(XmlUtils.getElementText(element));
            } else if ("Offer".equals(elementName)) {
                setOffer(new Offer(element));
            }

            element = XmlUtils.nextSiblingElement(element);
        }

        // AcksTo is required. It stays null when the element is absent or its first child is not
        // Address, and either case refuses the sequence.
        if (getAcksTo() == null) {
            logger.warning("WSRM_ACKSTO_MISSING");
            throw new AbortException(ErrorInfo.createSequenceRefused(
                    ResourceBundleWrapper.LOGGING.getString("WSRM_ACKSTO_MISSING"),
                    actionName,
                    targetName,
                    ns));
        }
    }

    private void parseAcksTo(Element acksToElem) {
        Element element = XmlUtils.firstChildElement(acksToElem);
        // Only the first child element is examined, so an Address placed later inside AcksTo is
        // ignored and any earlier value is kept.
        if (element != null && "Address".equals(element.getLocalName())) {
            setAcksTo(XmlUtils.getElementText(element));
        }
    }

    public void setAcksTo(String acksTo) {
        this.acksTo = acksTo;
    }

    public String getAcksTo() {
        return this.acksTo;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getExpires() {
        return this.expires;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public Offer getOffer() {
        return this.offer;
    }
}
