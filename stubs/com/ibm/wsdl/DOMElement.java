/*
 * Stand-in for com.ibm.wsdl.DOMElement, a class of a patched wsdl4j that is not on Maven Central
 * (the served wsdl4j 1.6.3 lacks it): a WSDL element that keeps the DOM element it was read from.
 * DOMElementFactory, the WSDL factory the served wsdl4j finds, reads messages, port types, bindings and services
 * that implement it.
 */
package com.ibm.wsdl;

import org.w3c.dom.Element;

public interface DOMElement
{
    /**
     * @return the DOM element the WSDL element was read from, or null
     */
    Element getElement();
}
