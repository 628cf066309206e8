// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer.config;

import org.belronor.test.analyzer.config.impl.WSDLElementImpl;

/**
 * Where the WSDL element to check is found.
 */
public interface WSDLReference {

    WSDLElementImpl getWSDLElement();

    String getWSDLLocation();
}
