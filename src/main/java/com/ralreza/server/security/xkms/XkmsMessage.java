/*
 * Wraps one XKMS message for the engine: the DOM document, root message element, service URL and
 * answered request are fixed at construction, while the key binding element, signature value and
 * unsupported flag are set as the engine processes the message. Accessors read the Id,
 * RespondWith, ResponseMechanism and ResponseLimit straight from the root element through
 * XkmsEngine constants and helpers.
 */
package com.ralreza.server.security.xkms;

import com.ralreza.server.process.wsdl.SoapMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XKMS request or result: its document, its root element (the XKMS message element, inside a
 * SOAP body or not), the key binding it carries, and the values the engine keeps while it
 * answers or checks it.
 */
public final class XkmsMessage {

    private final Document document;

    private final Element rootElement;

    private final String serviceUrl;

    private final Element requestElement;

    private Element bindingElement;

    private String signatureValue;

    private boolean unsupported;

    /**
     * A message read from a document: a received request or result.
     */
    public XkmsMessage(final Document document, final SoapMessage soapMessage, final Element rootElement) {
        // For a received message, the service URL is read from the root's service attribute and
        // the root itself stands as the request element; a null root gives a null service URL.
        this(document, soapMessage, rootElement,
                rootElement == null ? null : rootElement.getAttributeNS(null, XkmsEngine.SERVICE), rootElement);
    }

    /**
     * A message being built.
     *
     * @param serviceUrl the URL of the XKMS service
     * @param requestElement the root element of the request answered; {@code null} for a request
     */
    public XkmsMessage(final Document document, final SoapMessage soapMessage, final Element rootElement,
                       final String serviceUrl, final Element requestElement) {
        this.document = document;
        this.rootElement = rootElement;
        this.serviceUrl = serviceUrl;
        this.requestElement = requestElement;
    }

    public Document getDocument() {
        return document;
    }

    public Element getRootElement() {
        return rootElement;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public Element getRequestElement() {
        return requestElement;
    }

    /**
     * @return the Id of the message element
     */
    public String getRequestId() {
        // Needs a non-null root element; with the DOM API an absent Id attribute gives the empty
        // string.
        return rootElement.getAttributeNS(null, XkmsEngine.ID);
    }

    /**
     * @return the values of the RespondWith elements
     */
    public String[] getRespondWith() {
        return XkmsEngine.getTextValues(rootElement, XkmsEngine.RESPOND_WITH);
    }

    /**
     * @return the values of the ResponseMechanism elements
     */
    public String[] getResponseMechanisms() {
        return XkmsEngine.getTextValues(rootElement, XkmsEngine.RESPONSE_MECHANISM);
    }

    /**
     * @return the ResponseLimit of the request; -1 when it sets none
     */
    public int getResponseCount() {
        final String limit = rootElement.getAttributeNS(null, XkmsEngine.RESPONSE_LIMIT);
        // An absent attribute comes back from getAttributeNS as the empty string, so this check
        // also covers a request with no ResponseLimit.
        if (limit == null || limit.trim().isEmpty()) {
            return -1;
        }
        try {
            // Surrounding spaces are ignored: " 5 " gives 5, while "abc" or a number too large for
            // an int gives -1.
            return Integer.parseInt(limit.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the key binding element, the payload of a result
     */
    public Element getPayloadElement() {
        return bindingElement;
    }

    public void setBindingElement(final Element bindingElement) {
        this.bindingElement = bindingElement;
    }

    public String getSignatureValue() {
        return signatureValue;
    }

    public void setSignatureValue(final String signatureValue) {
        this.signatureValue = signatureValue;
    }

    /**
     * @return whether part of the request could not be answered
     */
    public boolean isFault() {
        // Reports the flag set through setUnsupported; nothing else in this class sets it, so it
        // stays false until the engine marks the message.
        return unsupported;
    }

    public void setUnsupported(final boolean unsupported) {
        this.unsupported = unsupported;
    }
}
