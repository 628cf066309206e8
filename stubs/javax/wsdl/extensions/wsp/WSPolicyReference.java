/*
 * Stand-in for javax.wsdl.extensions.wsp.WSPolicyReference, a class of a patched wsdl4j that is not
 * on Maven Central (the served wsdl4j 1.6.3 lacks it): a wsp:PolicyReference extensibility element
 * holding its DOM element. The served extension registry maps no type to wsp:PolicyReference.
 */
package javax.wsdl.extensions.wsp;

import javax.wsdl.extensions.UnknownExtensibilityElement;

public class WSPolicyReference extends UnknownExtensibilityElement
{
    private static final long serialVersionUID = 1L;
}
