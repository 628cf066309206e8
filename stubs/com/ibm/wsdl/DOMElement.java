/*
 * Stand-in for com.ibm.wsdl.DOMElement, a class of a patched wsdl4j that is not on Maven Central
 * (the served wsdl4j 1.6.3 lacks it): a WSDL element that keeps the DOM element it was read from.
 * The served wsdl4j objects do not implement it, so a cast of them to it fails at run time.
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
