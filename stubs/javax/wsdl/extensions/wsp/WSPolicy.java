/*
 * Stand-in for javax.wsdl.extensions.wsp.WSPolicy, a class of a patched wsdl4j that is not on Maven
 * Central (the served wsdl4j 1.6.3 lacks it): a wsp:Policy extensibility element holding its DOM
 * element. The served extension registry maps no type to wsp:Policy, so createExtension for it
 * throws WSDLException unless a caller maps this class.
 */
package javax.wsdl.extensions.wsp;

import javax.wsdl.extensions.UnknownExtensibilityElement;

public class WSPolicy extends UnknownExtensibilityElement
{
    private static final long serialVersionUID = 1L;
}
