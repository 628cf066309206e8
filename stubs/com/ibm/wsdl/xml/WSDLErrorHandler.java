/*
 * Stand-in for com.ibm.wsdl.xml.WSDLErrorHandler, a class of a patched wsdl4j that is not on Maven
 * Central (the served wsdl4j 1.6.3 lacks it): receives the errors of a WSDL read that does not stop
 * at the first one. The served WSDLReaderImpl takes no such handler; it throws WSDLException.
 */
package com.ibm.wsdl.xml;

import javax.wsdl.WSDLException;

public interface WSDLErrorHandler
{
    /**
     * @param wsdle the error found
     */
    void error(WSDLException wsdle);
}
