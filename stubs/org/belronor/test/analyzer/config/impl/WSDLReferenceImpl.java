// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer.config.impl;

import org.belronor.test.analyzer.config.WSDLReference;

/**
 * A WSDL element and the location of its description.
 */
public class WSDLReferenceImpl implements WSDLReference {

    private final WSDLElementImpl element;
    private final String wsdlLocation;
    private final String serviceLocation;

    /**
     * @param serviceLocation the endpoint of the service, or null to take it from the description
     */
    public WSDLReferenceImpl(final WSDLElementImpl element, final String wsdlLocation, final String serviceLocation) {
        this.element = element;
        this.wsdlLocation = wsdlLocation;
        this.serviceLocation = serviceLocation;
    }

    @Override
    public WSDLElementImpl getWSDLElement() {
        return element;
    }

    @Override
    public String getWSDLLocation() {
        return wsdlLocation;
    }
}
