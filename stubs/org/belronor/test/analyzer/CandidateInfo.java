// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer;

import org.belronor.wsdl.WSDLDocument;

/**
 * The WSDL description a service is checked against.
 */
public class CandidateInfo {

    private final ServiceReference serviceReference;
    private final WSDLDocument wsdlDocument;

    public CandidateInfo(final ServiceReference serviceReference, final WSDLDocument wsdlDocument) {
        this.serviceReference = serviceReference;
        this.wsdlDocument = wsdlDocument;
    }

    public WSDLDocument getWsdlDocument() {
        return wsdlDocument;
    }
}
